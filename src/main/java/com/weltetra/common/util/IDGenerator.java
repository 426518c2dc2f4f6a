package com.weltetra.common.util;

import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;

/**
 *	A utility with useful id generating methods.
 *	GUID and numeric id generation are guarded by locks, so that
 *	only one thread at a time can generate each kind of id.
 */
public class IDGenerator {
	/**
	 *	Used to store reference to this singleton.
	 */
	private static IDGenerator idGenerator = new IDGenerator();
	
	/**
	 *	Locking object used for synchronization over
	 *	GUID generation.
	 */
	private Object guidLock = new Object();
	/**
	 *	Locking object used for synchronization over
	 *	numeric id generation.
	 */
	private Object numericLock = new Object();
	
	/**
	 *	Current counter value used as the basis to a numeric id.
	 */
	private long numericCounter = System.currentTimeMillis();
	
	/**
	 *	Creates a new IDGenerator.
	 */
	private IDGenerator() {
	}
	
	/**
	 *	Retrieves the current IDGenerator instance.
	 *	@return a reference to the IDGenerator singleton
	 */
	public static IDGenerator getInstance() {
		// The single instance is created when the class loads.
		return IDGenerator.idGenerator;
	}
	
	
	/**
	 *	Generates a GUID string that follows the standard GUID 8-4-4-4-12 format.
	 *    
	 *	@return A GUID String in the standard 8-4-4-4-12 format
	 */
	public String generateGUID() {
		synchronized(this.guidLock) {
			UUID uuid = UUID.randomUUID();
			// A random UUID in its 36-character hyphenated text form.
			return uuid.toString();
		}
	}
	
	/**
	 *	Generates a numeric id based on the current timestamp.
	 *	@return The generated numeric id.
	 */
	public long generateNumericID() {
		synchronized(this.numericLock) {
			// The counter starts at the current time in milliseconds, which has 13 digits, so at
			// least 9 digits are there to keep. For example, 1234567890123 becomes 1234567890124
			// and yields 567890124. Leading zeros are dropped by parseLong, so shorter values
			// occur.
			String ids = String.valueOf(++this.numericCounter);
			//keep only the last 9 digits to make for a 9-digit long numeric id
			return Long.parseLong(ids.substring(ids.length() - 9));
		}
	}
	
	/**
	 *	Generates an alphanumeric id of the specified length.
	 *	<p>The id will be mixed with upper-case, lower-case
	 *	letters, and numbers.</p>
	 *	<p><b>CAUTION:</b> These ids are not 100% guaranteed to produce ids that are unique</p>
	 *	@param idLength - the length of the alphanumeric id that will be returned.
	 *	@return The alphanumeric id of the specified length.
	 */
	public String generateRandomAlphanumericID(int idLength) {
		// A negative length makes RandomStringUtils throw; zero gives an empty string.
		return RandomStringUtils.randomAlphanumeric( idLength );
	}
}
