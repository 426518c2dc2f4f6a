/*
 * Holds element names, attribute values and markup fragments for building and reading XML as plain
 * strings. Every member is a public static final String. Those set from literals are compile-time
 * constants copied into calling classes, so changing one needs those callers rebuilt. NEW_LINE and
 * SPACE are set with new String and are read from this class when used.
 */
package com.weltetra.common.tool;

/**  <b>XMLconstantes</b> - This class includes constants that can be used in other classes that needs its functionality. **/
//-----------------------------------------------------------------------------------------------------------------------
public abstract class XMLconstantes
{
    public static final String DATA_COLLECTIONES				= "DataCollections";
    public static final String COLLECTION					= "Collection";

    /**
     * new String gives a distinct object, so callers must compare with equals rather than ==.
     */
    public static final String	NEW_LINE		      = new String(String.valueOf((char)13) + String.valueOf((char)10));		// Carriage return followed by line feed
    public static final String SPACE	= new String(" ");
    /**
     * The fragments combine in this order: NODE_S + name + SPACE + attribute + ATTRIBUTE_VALUE_S +
     * value + ATTRIBUTE_VALUE_E + ATTRIBUTE_NODE_E. For example, File_Page with a="v" gives
     * <File_Page a="v" />, where the trailing space comes from ATTRIBUTE_VALUE_E.
     */
    public static final String 	ATTRIBUTE_NODE_E 	= "/>";	 // Attribute end node tag e.g. "File_Page" attribute node
    public static final String 	ATTRIBUTE_VALUE_E 	= "\" ";	 // Attribute end value
    public static final String 	ATTRIBUTE_VALUE_S	= "=\"";	 // Attribute start value
    public static final String 	FILE_TYPE_SEPARATE	= ".";	 // File type separator in the file name
    /**
     * A closing tag is NAME_NODE_E + name + NODE_E, so Header gives </Header>.
     */
    public static final String 	NAME_NODE_E 		= "</";	 // Name end node
    public static final String 	NODE_E 				= ">";	 // Node end tag
    public static final String 	NODE_S	 			= "<";			// Node start tag

    /**
     * For Surround Problem Reporter - files config
     */
    public static final String SURROUND_SUPPORT_REQUEST      = "SurroundSupport_Request";
    public static final String	SSR_FILE_CONFIG	= "SurroundSupportDataCollectionFilesConfig";
    /**
     * The declaration states UTF-8, so any text written after it must be encoded as UTF-8 to
     * match.
     */
    public static final String XML_DEFINITION				= "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";     // XML defination tag

    public static final String	SURROUND_SUPPORT_REPORT			= "SurroundSupport_Reports";

    public static final String	MIB		   	 	= "";
    public static final String	ID		   	 	= "";
    /**
     * XML element names are case-sensitive, so each value here must match the document text
     * exactly, including underscores and capitals.
     */
    public static final String	BODY		    	= "Body";
    public static final String	DESTINATION	       	= "Destination";
    public static final String	DEVICE	           	= "Device";
    public static final String	DEVICE_BODY		    	= "Device_Body";
    public static final String	DEVICE_LIST		    	= "Device_List";
    public static final String	HEADER	    	    	= "Header";
    public static final String	NUMBER_OF_TIMES	    	= "Number_Of_Times";
    public static final String	REQUEST		    	    = "Request";
    public static final String	TEMPLATE	        	= "Template";
    public static final String	TIME_INTERVAL        	= "Time_Interval";
    public static final String	ORIGINATOR		       = "Originator";
    public static final String	ORIGINATOR_TRACE     	= "Originator_Trace";
    public static final String	REQUEST_TIME	    	= "Request_Time";
    public static final String	REQUEST_TYPE    		= "Request_Type";
    public static final String	SITE_LIST			= "Site_List";
    public static final String	SITE_SERVER			= "Site_Server";
    public static final String	SURROUND_SITE			= "Surround_Site";
    public static final String	TYPE		    	    = "Type";
    public static final String	NUMBER_OF_TIMES_FROM    = "NumberOfTimesFrom";
    public static final String	NEXT_TIME		    	= "Next_Time";
    public static final String	STATUS		    	    = "Status";
    public static final String	VERSION		    	    = "Version";
    public static final String	FILE_NAME		    	    = "FileName";
    public static final String	SENT		    	    = "Sent";
    public static final String	TIME	    	    = "Time";
    public static final String	REPORT	    	    = "Report";
    public static final String	REPORT_TIME	    	    = "Report_Time";
    public static final String	INTERVAL		    	    = "Interval";
    public static final String	ITEM		    	    = "Item";
    public static final String	ALL_REPORTS_LIST    	    = "All_Reports_List";
    public static final String	REPORTS_LIST	    	    = "Reports_List" ;
    /**
     * These lowercase values are what Boolean.toString produces, so Boolean.parseBoolean reads
     * them back to the same flag.
     */
    public static final String 	SENT_VALUE_FALSE 	    	= "false";
    public static final String 	SENT_VALUE_TRUE 	    	= "true";
    public static final String 	SST 		    = "";

}
