package com.weltetra.domain.collection.data;

import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequestStatus;

/**
 * Factory for DataCollectionEntity.
 */
public final class DataCollectionEntityFactory {

	private DataCollectionEntityFactory() {
	}

	/**
	 * Returns a DataCollectionEntity object, created from the input
	 * SubRequestStatus object. Also, the method sets the next data collection
	 * ID for the new DataCollectionEntity created
	 *
	 * @param subRequestStatus
	 *            the SubRequestStatus object
	 * @return The newly created DataCollectionEntity object
	 */
	public static DataCollectionEntity createDataCollectionEntity(
			SubRequestStatus subRequestStatus) throws SiteException {

            // A fresh id is taken from the repository for every call. The constructor rejects a
            // null or empty id with SiteException.
            String id = DataCollectionRepository.getInstance()
                    .getNextIdAsString();
            return new DataCollectionEntity(subRequestStatus, id);
	}
}
