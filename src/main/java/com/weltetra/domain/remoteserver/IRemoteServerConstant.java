/*
 * Shared string constants for the remote-server package: XML element and attribute names, HTTP
 * method names, URL prefixes, result codes, directory names and label prefixes and suffixes. As
 * interface fields they are implicitly public, static and final, so the explicit modifiers change
 * nothing. Any implementing class can use these constants without qualification.
 */
package com.weltetra.domain.remoteserver;

public interface IRemoteServerConstant
{
	//HttpRequest Types
	final String c_HTTP_REQUEST_TYPE_PUT    = "PUT";
	final String c_HTTP_REQUEST_TYPE_POST   = "POST";
	final String c_HTTP_REQUEST_TYPE_GET    = "GET";
	final String c_FRIENDLY_NAME_ELM = "FriendlyName";
	final String c_DYNAMIC_TIMEOUT = "DynamicTimeout";

	final String c_HTTP_INTERVAL_ATTR = "HttpInterval";					//interval between direct connect messages in seconds
	final String c_COMMUNICATION_METHOD_ELM     = "CommunicationMethod";
	/**
	 * Attribute names used on the CommunicationMethod element; the three method values below are
	 * matched as exact, case-sensitive strings.
	 */
	final String	c_METHOD_ATTR	                = "Method";
	final String  c_METHOD_TYPE_ATTR = "MethodType";
	final String	c_ACTIVE_ATTR	                = "Active";
	final String	c_COMMUNICATION_METHOD_VALUE_AUTO_HTTP	= "AutoHttp";
	final String	c_COMMUNICATION_METHOD_VALUE_AUTO_TCP	= "AutoTcp";
	final String	c_COMMUNICATION_METHOD_VALUE_DIRECT	    = "Direct";
	final String  c_DESTINATION_ELM                         = "Destination";
	final String  c_DIRECT_URL_ATTR                         = "DirectUrl";
	final String	c_HTTP_URL_ATTR	                = "HttpUrl";

	final String	c_COMMUNICATION_METHOD_VALUE_MANUAL	    = "Manual";

	/**
	 * Keys describing a destination; they differ from the originator keys below in capitalisation
	 * style, so each must be used exactly as written.
	 */
	final String c_DESTINATION_ID = "destinationID";
	final String c_SITE           = "Site";
	final String c_VENDOR         = "Vendor";
	final String c_PORT           = "Port";


	final String	c_ORIGINATOR_ID	                = "originatorID";
	final String	c_ORIGINATOR_FRIENDLY_NAME	      = "originatorFriendlyName";
	final String 	c_ORIGINATOR_TYPE     	          = "originatorType";

	final String 	c_DESTINATION_TYPE     	          = "destinationType";

	final String	c_ENTITY_TYPE	                  = "entityType";
	final String	c_ENTITY_NAME	                  = "entityName";
	final String	c_SESSION_TIMESTAMP	              = "sessionTimestamp";
	final String	c_TOOLKIT	                      = "toolkit";

	final String	c_MESSAGE	                      = "message";
	final String	c_CLIENT_ID	                      = "ClientID";

    final String    c_SSP_MESSAGE                     = "SSPMsg";         // The kind of message contains an SSP message in it
	final String	c_URL	                          = "Url";
	final String	c_SSL_CONNECTION                  = "SSLConnection";
	final String	c_GETTER_QUERY_STRINGS	          = "GetterQueryStrings";

	/**
	 * Tag names for remote destinations and get executors; the singular and plural forms differ
	 * only by a trailing s.
	 */
	public final String c_REMOTE_VSE_DESTINATIONS_TAG     = "RemoteVSEDestinations";
	public final String c_REMOTE_VSE_DESTINATION_TAG      = "RemoteVSEDestination";
	public final String c_GET_EXECUTORS_TAG               = "GetExecutors";
	public final String c_EXECUTOR_TAG                    = "Executor";

	public final String c_LOCAL_ID_TAG  = "LocalId";
	public final String c_DESTINATION_IDS_TAG  = "DestinationIds";
	public final String c_REMOTE_VSES_DESCRIPTION_TAG          = "RemoteVSEDescription";
//------------------------------------------------------------------------------
	public final String c_REMOTE_ACCESS_ENABLE_ATTR = "EnableRemoteAccess";
	public final String c_REMOTE_ACCESS_URL_ATTR    = "RemoteAccessServer";
	public final String c_REMOTE_ACCESS_ELM         = "RemoteAccess";
	public final String c_PROTOCOL_TAG              = "Protocol";
	public final String c_APPLICATION_TAG           = "Application";
	public final String c_CONNECTION_STRING_TAG     = "ConnectionString";
    public final String c_CONTEXT_PATH_TAG          = "ContextPath";

	final String c_REVERSE_RA_TYPE_ATTR = "Type";
	/**
	 * Result codes are held as strings, so a numeric code must be turned into text before it is
	 * compared with these.
	 */
	final String c_COMM_SEV_ERR_CODE_PING_SUCCEDED = "106";
	final String c_DIRECT_ERR_CODE_PING_SUCCEDED = "0";
	/**
	 * Both prefixes include the scheme separator, so a host can be appended directly.
	 */
	final String c_HTTP_PREFIX    = "http://";
	final String c_HTTPS_PREFIX   = "https://";
	final String c_LISTENER_COMMAND_HTTP = "Http";
	final String  c_COMM_SEV_EMPTY_MAIL_BOX      = "171";

	// Message
	final String c_MASTER_ATTR = "Master";
	final String c_TYPE_ATTR = "T";
	final String c_SUBSCRIBED_ATTR = "isSubscriber";
	final String c_FILE_NAME = "FileName";
	
	//Remote Server Entity
	final String c_HEART_BEAT_STATUS = "HeartBeatStatus";
	
	// Message Center
	final String c_PENDING_QUEUE_ACTIVE = "QueueActive";
	/**
	 * Directory names for the message center and its outgoing and incoming subfolders.
	 */
	final String MSG_CNTR_DIR         = "MessageCenter";
	final String MSG_CNTR_OUT_DIR     = "Outgoing";
	final String MSG_CNTR_IN_DIR      = "Incoming";

	// Labels
	public final String c_PROXY_AUTHENTICATION   = "Proxy-Authorization";
	/**
	 * Includes the leading dot, so it can be appended straight to a file name.
	 */
	public final String IN_PROGRESS_MESSAGE_EXTENSION = ".mov";
	/**
	 * Lower-camel-case counterparts of the LocalId, DestinationIds and RemoteVSEDescription tags
	 * above.
	 */
	public final String LOCAL_ID_TAG_PREFIX = "localId";
	public final String DESTINATION_IDS_TAG_PREFIX = "destinationIds";
	public final String DESCRIPTION_TAG_PREFIX = "description";
	/**
	 * Begins with an underscore so it can be appended directly to an identifier.
	 */
	public final String COMM_EVENTS_SUFFIX = "_COMM_EVENTS";
}
