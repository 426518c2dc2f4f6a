/*
 * Holds collection profiles in a table keyed by string, alongside a public counter that starts at
 * zero.
 */
package com.weltetra.domain.collection.data;

import java.util.Hashtable;

public class CollectionProfilesData {

	public Hashtable<String, CollectionProfileData> CollectionProfilesTable;
	public int counter;
	
	public CollectionProfilesData() {

		CollectionProfilesTable = new Hashtable<>();
		counter = 0;
		
	}
}
