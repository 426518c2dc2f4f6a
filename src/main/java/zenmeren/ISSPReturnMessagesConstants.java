/*
 * Declares the return codes and matching status texts for ping and import results; success uses
 * code "0".
 */
package zenmeren;

public interface ISSPReturnMessagesConstants {

	/**
	 * Each numeric code has a matching message text below it.
	 */
	String c_IMPORT_PARTIALY_SUCCEEDED = "1";

	String c_IMPORT_FAILED = "2";

	String c_PING_SUCCEEDED_MESSAGE = "Ping Succeeded";

	String c_IMPORT_SUCCEEDED_MESSAGE = "Import Succeeded";

	String c_IMPORT_PARTIALY_SUCCEEDED_MESSAGE = "Import Partialy Succeeded";

	String c_IMPORT_FAILED_MESSAGE = "Import Failed";

	// SSP Return Messages
	/** The normal return messaage */
	String c_SSP_RM_SUCCESS = "0";

}
