package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Each collection Script has to implement the ICollectorScript.
 * tis interface is the basis for all collector scripts types.
 */
public interface ICollectorScript 
{

	/**
	 * Gets the collection profile information.
	 * @return the collection profile information as a Vector.
	 */
	public abstract Vector getCollectionProfileInfo();

	/**
	 * @return  the timeout time in sec .
	 */
	public abstract int getTimeout();
	
	/** 
	 	Gets the device data as a Vector (of Hashtable).
	 	Each Hashtable is a table containing the table number, table oid and it's data. Example for the format of a Vector that contain two Hashtables in it:

		 Vector

			 Hashtable

			 	"tableNum" -> "1"

			 	"tablesOID" -> "1.3.6.1.2.1.6.13"

			 	"tableData" -> string or Vector.

		 Hashtable

		 	"tableNum" -> "2"

		 	"tablesOID" -> "1.3.6.1.2.1.2.2"

			 "tableData" -> string or Vector.

	*	@return device datas as a Vector.
	*/
	public abstract Vector getDeviceInfo() ;

	/** 
		Sets the amount of times to retry resending a data packet that didn't get replied to, by the device.
	* @parem the number of sending retries
	*/

	public abstract int setRetries(int i_maxRetryCount);

	
	/** 
		
		will return the max number of retries when trying get data from device.
	* @return the retries of device data.
	
	*/
	public abstract int getRetries();

	
	/** 
	
		Sets the timeuut period for the collection protocol (getting data from the device). Mention that timeout value is in sec.
	* @param the timeout

	*/
	public abstract int setTimeout(int i_timeOut);


	/** 
	
		Gets the configuration event dir.
	* @return the configuration event dir path.
	*/
	public abstract String getVendorServerFilesPath();


	/** 
	
		Gets the device script file dir.
	* @return the device script file dir.
	*/
	public abstract String getScriptFileDir();
	
	
	/**
	 * @return String device parameters formatted , that will helps to identifing the device.
	 */
	public abstract String getGeneralInfo();
	
	/**
	 * Get the protocol parameters for the given protocol.
	 * @param protocolName The protocol name
	 * @return the protocol settings.
	 */
	public Map API_getProtocolSettings(String protocolName);
	
	/**
	 * Set the host.
	 * @param The host.
	 * @return The Error Vector
	 */
	public Vector API_SetHost(String i_host);
	/**
	 * Set the port.
	 * @param the port.
	 * @return return an error vector.
	 */
	public Vector API_SetPort ( int i_port) ;
	
	/**
	 * Return the site parameters.
	 * @return the site parameters.
	 */
	public Hashtable API_getSiteInfo();
	
	
	/**
	 * Return list of Hashtables with server connection parameters.
	 * @return the parameters list
	 */
	public Vector API_getAdminUserInfo();
	
	/**
	 * This method allows setting values to be used by the device dictionary.
	 * User can set a value one time for each device and it will be persistent in the collection process.
	 * It is recomaned to call the  API_resetDeviceVariables() method in the script beggining.<br>
	 *
		Notice: all keys must be preceded by "cli_"<br>
			For example:<br>
			API_setDeviceVariable("cli_A", "abc");<br>
					
	* @param key The value name that will apear in the dictionary it should be cli_{your value key}.
	* @param value The value that and wanted to be set.
	* @return 0 for success , other for faluire.
	*/
	public int API_setDeviceVariable(String key, String value);
	
	
	/**
	 * this method reset all device variables so if setDeviceVariable is called in thr script
	 * it's recommened to call this method in the begining of the script.
	 */
	public void API_resetDeviceVariables();
	
	
	/**
	 * Query a value for the variable which stored in the device.
	 * @param key The value of the value user defined.
	 * @return The value of the variable.
	 */
	public String API_getDeviceVariable(String key);
	
	/**
	 * Get the javaServer toolkits path
	 * @return javaServer toolkit path
	 */
	public String API_get_toolkit_dir();
	
	/**
	 * Get the javaServer CLI output path
	 * @return javaServer CLI output path
	 */
	public String API_get_transfer_file_outgoing_dir();
	
	/**
	 * Get the javaServer CLI incoming path
	 * @return javaServer CLI incoming path
	 */
	public String API_get_transfer_file_incoming_dir();
	
	/**
	 * Get the javaServer public shared files path
	 * @return javaServer public shared files path
	 */
	public String API_get_file_sharing_public_dir();

	/**
	 * Get the javaServer private shared files path
	 * @return javaServer private shared files path
	 */
	public String API_get_file_sharing_private_dir();

}
