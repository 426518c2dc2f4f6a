/*
 * Immutable pair of a destination-ID string and its description, set in the constructor and only
 * read afterwards.
 */
package com.weltetra.domain.remoteserver;

class RemoteVSEDestinationEntity {
	private String destinationIds;
	private String description;

	RemoteVSEDestinationEntity(String destinationIds, String description) {
		this.destinationIds = destinationIds;
		this.description = description;
	}

	String getDestinationIds() {
		return destinationIds;
	}

	String getDescription() {
		return description;
	}
}
