/*
 * Keeps arbitrary session objects in one process-wide table under random string keys. A caller
 * stores an object with addSession, keeps the returned key, and later passes that key to
 * getSession or removeSession. All three methods synchronize on the class, so checking a key for
 * uniqueness and inserting it happen as one step.
 */
package com.weltetra.domain.report;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

public class ReportSessionManager {

	private static Hashtable<String, Object> hash = new Hashtable<String, Object>(1);
	private static long _counter = 0 ;
	private static final SecureRandom _random = new SecureRandom();

	public  static synchronized String  addSession(Object session) {
		_counter++;
		String key;
		do {
			// 130 random bits written as a decimal string. A new key is drawn until it is not
			// already in the table.
			key = new BigInteger(130, _random).toString();
		} while (hash.containsKey(key));
		hash.put(key, session);    
		return key;
	}
	
	public  static synchronized void removeSession(String sSessionKey) {
		
		hash.remove(sSessionKey);                                                                                              
	}   
	
	public  static synchronized Object  getSession(String sSessionKey) {
		return hash.get(sSessionKey);                                                                                         		
	}
}
