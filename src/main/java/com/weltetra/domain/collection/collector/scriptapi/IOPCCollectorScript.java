package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Vector;

/**
 * each opc collectionScript has to implement this interface.
 */
public interface IOPCCollectorScript
{
	
	/**
	 * Return a key that is used to query the connectivity return status
	 * from the dictionary vec.
	 */
	public static final String SCRIPT_API_RETURN_VALUE_KEY = "value";
	
	/**
	 * Return a key that is used to return an error string that saved in vec.
	 */
	public static final String SCRIPT_API_RETURN_ERROR_STRING = "errString";
	
	/**
	 * Return a key that is used to return an error code from the query.
	 */
	public static final String SCRIPT_API_RETURN_ERROR_CODE = "errCode";
	
	
	
	/**
	 * this function will come with the ValueName.
	 * @param i_valueName the variable to query.
	 * @return return the value
	 */

	public Vector<String> opcGetValue(String i_valueName);
	
	/**
	 * 	Do a login to the default site.
		 @return the login result.
	 */

	public abstract Vector<String> doDefaultSiteLogin();

}
