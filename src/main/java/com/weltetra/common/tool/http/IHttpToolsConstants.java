/*
 * Shared string and integer constants for HTTP request handling: request method names, browser
 * names, request and sub-request names, and parameter prefixes. The method strings hold the same
 * values as HttpUtil's GET/POST/PUT constants, and HttpUtil compares types with equals, so either
 * set can be passed.
 */
package com.weltetra.common.tool.http;

public interface IHttpToolsConstants {

	public static final String c_VSE_COOKIE_PREFIX = "VSE";
	public static final String c_SERVER_PREFIX = "Server.class/";
	/**
	 * Http request type string
	 */
	public static final String c_GET_REQUEST = "GET";
	/**
	 * Matches HttpUtil.c_HTTP_POST_PREFIX by value.
	 */
	public static final String c_POST_REQUEST = "POST";
	public static final String c_PUT_REQUEST = "PUT";
	
	/**
	 * Header request param
	 */
	public static final String c_USER_AGENT = "User-Agent:";
	/**
	 * These three names pair with codes 1 to 3 below, in the same order; code 0 is named unknown.
	 */
	public static final String c_BROWSER_IE = "MSIE";
	public static final String c_BROWSER_CHROME = "Chrome";
	public static final String c_BROWSER_FIREFOX = "Firefox";
	
	public static final int c_BROWSER_TYPE_UNKNOWN = 0;
	public static final int c_BROWSER_TYPE_IE = 1;
	public static final int c_BROWSER_TYPE_CHROME = 2;
	public static final int c_BROWSER_TYPE_FIREFOX = 3;
	
	/**
	 * Attachment mime type	 
	 */
	public static final String c_MUTI_PART_MIME_TYPE = "multipart/form-data";
	
	/**
	 * Request
	 */
	public static final String c_MESSAGE = "message";
	public static final String c_TEXT_DIRECT_MESSAGE_PARAMETER = "TextFile";
	public static final String c_ZIP_DIRECT_MESSAGE_PARAMETER = "ZipFile";
	public static final int c_DIRECT_SOURCE = 2;
	
	/**
	 * Sub request
	 */
	public static final String c_IMPORT_REQUEST = "ImportRef_Import";
	
	/**
	 * Short names, each next to a longer name below for a related action.
	 */
	public static final String c_SHORT_LOGIN_REQUEST = "siteserver"; 	
	public static final String c_SHORT_STOP_REQUEST = "stopsiteserver";
	public static final String c_SHORT_FILE_SHARING_REQUEST = "filesharing";
	
	public static final String c_LOGIN_REQUEST = "SiteRef_Login"; 	
	public static final String c_STOP_SITE_REQUEST = "SiteRef_stopSiteServer";
	/**
	 * Embeds c_SERVER_PREFIX followed by the C_GET_FILE_SHARING_REQUEST value. If either constant
	 * changes, this string must be changed to match.
	 */
	public static final String C_GET_INDEX_WITH_FILE_SHARING_REQUEST = "SiteRef_index?src=Server.class/ManagementRef_getFileSharing?RedirectUrl=ManagementRef_getFileSharing";
	public static final String C_GET_FILE_SHARING_REQUEST = "ManagementRef_getFileSharing";
	public static final String c_DETECT_PROXY_REQUEST = "SiteRef_autoDetectProxy";
	
	/**
	 * Sub request parameters
	*/
	public static final String c_DIRECT_PREFIX = "SendMessage";
	public static final String c_EXTERNAL_PREFIX = "External_";
	
	public static final int c_UI_SOURCE = 0;
}
