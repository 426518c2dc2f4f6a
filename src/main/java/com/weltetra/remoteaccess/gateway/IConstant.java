package com.weltetra.remoteaccess.gateway;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <code>IConstant</code> contains global constants shared accross all project
 * elements.
 */
public interface IConstant {

	//sessions 15 minutes
	public static final long c_FIFTEEN_MINUTES = 900000;
	
   // Specify where the ended sessions are saved (all data is located under this dir)
   public static final String c_SESSION_DIR_NAME = "Sessions" + File.separatorChar;
   public static final long c_DEFAULT_INBOUND_RECOVERY_INTERVAL_SECONDS = 30000;
   public static final int c_DEFAULT_CONNECTION_RETRY = 3;

   public static final short c_AUDIT_TYPE_REGULAR = 1;
   public static final short c_AUDIT_TYPE_WEB = 2;
   public static final short c_AUDIT_TYPE_SUSPEND_CONNECTION = 3;
   
   // Enums describing what auditing and collaboration types are supported.
   public static final short c_NO_COLLABORATION = 0;
   public static final short c_LOCAL_COLLABORATION = 1;
   

   /**
    * The first section describe values for the c_commands & ch_db_params from
    * the configuration file
    */
   // commands
   public static final short c_INDEX_ADDRESS_TO_BIND = 0;
   public static final short c_INDEX_REMOTE_ACCESS_BRIDGE_ADDRESS = 1;
   public static final short c_INDEX_WEB_PORT_RANGE = 2;
   public static final short c_INDEX_SERVICE_CENTER_IP = 3;
   public static final short c_INDEX_VNC_PORT_RANGE = 4;
   public static final short c_INDEX_REMOTE_ACCESS_CONCURRENT_CONNECTIONS = 5;
   public static final short c_INDEX_RECORDED_SESSION_REPOSITORY = 6;
   public static final short c_INDEX_TIME_ZONE = 7;
   public static final short c_INDEX_SERVICE_CENTER_ID = 8;
   
   // db params
   public static final short c_DB_PARAMS_ARRAY_LENGTH = 9;


   /**
    * This section describe what are the values from the command. This values
    * are currently the values from the HTTP command in the request that is sent
    * from the GUI. <Pre> <html ssUser="..." ssPass="..."
    * requestID="123" subRequestID="456" commandNum="3" operation="OpenAllLocal;
    * localPort=1002, VNCOutgoingEncrypted;" /> </html> </pre>
    */
   public static final short c_INDEX_REQUEST_ID = 0;
   public static final short c_INDEX_SUB_REQUEST_ID = 1;
   public static final short c_INDEX_LOCAL_PORT = 2;
   public static final short c_INDEX_REQUIRE_SESSION_RECORD = 3;
   public static final short c_INDEX_APPLICATION_TYPE = 4;
   public static final short c_INDEX_REMOTE_TUNNEL_PORT = 5;
   

   /**
    * The next block of constants determine what operation needs to be perform
    * When a command received from the Gui.
    */
   public static final short MASK_FOR_INTERNAL = 0x0200;
   public static final short MASK_MARK_AS_FINISHED = 0x0400;
   public static final short MASK_AUDIT = 0x0800;

   //
   // The error codes returned to the caller from
   // the processWebRequest & processXMLRequest
   //
   public static final short c_ERR_CODE_SUCCESS = (short) 0;
   public static final short c_ERR_CODE_FAIL_CONNECT_TO_SERVER = (short) (MASK_AUDIT + 0x0001);
   public static final short c_ERR_CODE_FAIL_EXE_CMD = (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x0002);
   public static final short c_ERR_CODE_REQUEST_IS_ACTIVE = (short) 3;
   public static final short c_ERR_CODE_FAIL_REQUEST_TUNNEL = (short) (MASK_MARK_AS_FINISHED + 0x0004);
   public static final short c_ERR_CODE_REQUEST_IS_FINISHED = (short) 5;
   public static final short c_ERR_CODE_UNKNOWN_REQUEST = (short) 6;

   //
   // for bad values or numbers in the commands
   //
   public static final short c_ERR_CODE_WRONG_NUM_OF_ARGS = (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x0007);
   public static final short c_ERR_CODE_LOCAL_PORT_NOT_INT = (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x0008);
   public static final short c_ERR_CODE_REQUEST_ID_NOT_INT = (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x0009);
   public static final short c_ERR_CODE_SUB_REQUEST_ID_NOT_INT =  (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x000A);
   public static final short c_ERR_CODE_APPLICATION_TYPE_NOT_INT = (short) (MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x000C);
	public static final short c_ERR_CODE_RECORD_SESSION_NOT_INT = (short)(MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x000E);
	public static final short c_ERR_CODE_FAILED_BIND_PORT = (short) 0x000F;
   public static final short c_ERR_CODE_REQUEST_NOT_ACTIVE = (short) 0x00010;
	public static final short c_ERR_CODE_MAX_CONCURRENT_CONN_REACHED = (short)0x011;
	public static final short c_ERR_CODE_REMOTE_TUNNEL_PORT_NOT_INT = (short)(MASK_FOR_INTERNAL + MASK_MARK_AS_FINISHED + 0x0012);
	
	
   ////////////////////////////////////////////////////////////////////////////////////////////////
   // The last set of commands describe a command line interface to the the configuration manager.
   // operations such as killing a session, refreshing the tunnels to all or some ...
   // several "special" characters are need for this interface:
   // prefix - prefix wrapping the command
   // suffix - suffix wrapping the command
   // separator - separates between the command and its arguments (thrue away all the rest)
   ///////////////////////////////////////////////////////////////////////////////////////////////
   public static final byte[] c_PREFIX = { 1, 7, 7 };
   public static final byte[] c_SUFFIX = { 2, 7, 7 };
   public static final char c_PARAMETER_SEPERATOR = '\u0007'; //ascii code for BEL

   //the command text
   public static final String c_CMD_OPENSS = "OPENSS";
	public static final String c_CMD_OPENAL = "OPENAL";
   public static final String c_CMD_REOPEN = "REOPEN";
   public static final String c_CMD_RMVREQ = "RMVREQ";
   public static final String c_CMD_VIEWSS = "VIEWSS";
   public static final String c_CMD_RMVLST = "RMVLST";
   
   // Alarm codes.
   public static final long c_ALARM_CODE_FAIL_LISTEN = 34603051;
     
   public final static String c_TASK_FINISHED_DESC_TUNNEL_CLOSED = "Connection has been closed by the Site Server";
    
   public final static long c_ALARM_RECORDING_FAIL = 37748780;
   
   public final static int c_ALARM_EVENT_STATUS_SET = 1;
	public final static int c_ALARM_EVENT_STATUS_CLEAR = 0;
	
	public final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat ("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
   
}
