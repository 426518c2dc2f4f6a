package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface provided to the ftp collection script for manipulating vith the collection process.
 */
public interface IFTPCollectorScript extends ICollectorScript
{
	
	/** 	
	 * Execute a command and return thre result in a vector.
	 * @param The command to execute.
	 * @return The result , each element in the result vector is line in the result data.
	 */
	public Vector ftpGetCommandResult(String i_command);
	
	/**
	 * Getting information info paprmeters- (id , pwd , port ).
	 * @return the info.
	 */
	public Hashtable ftpGetInfo();
	
	/**
	 * Get Login paramteres and return it.
	 * @return the login parameters.
	 */
	public Hashtable ftpGetLoginParams();
	
	/**
	 * Logining to the server with the id and the password.
	 * @param id The id to connect.
	 * @param pwd The password.
	 * @return succes or not.
	 */
	public Vector ftpExecuteLogin(String id , String pwd);
	
	/**
	 * 	Do a login to the default site.
		 @return the login result.
	 */

	public abstract Vector doDefaultSiteLogin();

}
