/*
 * Holds shared constants for site server management: version prefixes, operation and XML tag
 * names, settings file names, property keys, relative directory paths and a few integer codes.
 * Nothing here runs beyond static initialization. Several values are built from others, such as
 * the license file path and the SiteServer root tags, so changing a base constant also changes the
 * values built from it. Directory constants end with File.separator so callers can append a file
 * name directly.
 */
package com.weltetra.domain.management;

import java.io.File;

public interface IManagementConsts {
	public static final String c_PETRUS_VERSION_PREFIX = "2.4";
	public static final String c_OPUS_VERSION_PREFIX = "2.6";
	public static final String c_MEDOC_VERSION_PREFIX = "2.7";
	public static final String c_POMEROL_VERSION_PREFIX = "3.0";

	public static final String c_SET_DATA_BASE_QUOTA_LIMITS = "Set DataBase Quota Limits";
	public static final String c_SET_SITE_SERVER_PROPERTIES = "Set Site Server Properties";
	public static final String c_SMTP = "smtp";
	public static final String c_SSP_SUBSCRIBER_INFORMATION = "SubscriberInformation";
	public static final String c_SSP_VSE_CERT = "VSECert";
	public static final String c_SSP_SUBSCRIBER_INFORMATION_FILE = "SSPSubscriberInformationFile";
	public static final String c_TIME_ZONE = "TimeZone";
	public static final String c_TYPE = "Type";
	public static final String c_PROXY_SETTINGS_FILE_NAME = "proxy.properties";
	public static final String c_TIMEZONE_SETTINGS_FILE_NAME = "tz.properties";
	public static final String c_GENERAL_DYNAMIC_SETTINGS_FILE_NAME = "general_dynamic.properties";
	/**
	 * The message prefix ends with a space so that a source name can be appended straight after
	 * it.
	 */
	public static final String c_CANT_BUILD_DOCUMENT_FROM = "Can't build document from ";
	public static final String c_REMOTE_VENDOR_SERVER_1 = "RemoteVendorServer1";
	public static final String c_INSTALL_FILE = "site.properties";
	public static final String c_LICENSE_FILE_NAME = "license.dat";
	/**
	 * Evaluates to License, then the platform separator, then license.dat, e.g.
	 * License/license.dat on Unix or License\license.dat on Windows. It is relative, so it
	 * resolves against whatever base the caller joins it to.
	 */
	public static final String c_LICENSE_FILE = "License"+ File.separator + c_LICENSE_FILE_NAME;
	public static final String c_EXPORT_REGISTRATION = "Export Site Server Registration Settings";
	public static final String c_MAX_DEVICES = "MaxDevices";
	public static final String c_SITE_SERVER_ID = "SiteServerID";
	public static final String c_SITE_SERVER_NAME = "SiteServerName";
	/**
	 * Ends in the separator, e.g. tmp/, so a file name can be concatenated directly. The log,
	 * alarms, audit, operational and CustomActions paths below follow the same rule.
	 */
	public static final String c_TEMP_PATH = "tmp" + File.separator;
	public static final String c_BACKUP_DIR = "backup";
	public static final String c_MAIN_PARAM_TYPE	=	"SystemParameters";
	public static final String c_ID = "ID";
	public static final String c_SITE_SERVER = "SiteServer";
	/**
	 * The start tag is left open with a trailing space, "<SiteServer ", so attributes and the
	 * closing > must be appended by whoever uses it. The end tag is already complete.
	 */
	public static final String c_SITE_SERVER_ROOT_START = "<" + c_SITE_SERVER + " ";
	public static final String c_SITE_SERVER_ROOT_END = "</" + c_SITE_SERVER + ">";

	/**
	 * These three omit static, but fields of an interface are implicitly public static final, so
	 * they behave the same as their neighbours.
	 */
	public final String c_NEEDFUL_OS_SCO = "UnixWare";
	public final String c_NEEDFUL_OS_SOLARIS = "SunOS";
	public final String c_NEEDFUL_OS_LINUX = "Linux";
	/**
	 * Read from the user.dir system property once, when the interface is first initialized, so
	 * later changes to that property are not seen here. It ends with a separator, so relative
	 * paths such as c_INSTALL_PATH can be appended.
	 */
	public static final String c_USER_DIR_PATH = System.getProperty("user.dir") + File.separator;
	public static final String c_INSTALL_PATH = "Install" + File.separator;
	
	public static final String c_LOG_PATH = "log" + File.separator;
	public static final String c_ALARMS_PATH = "alarms" + File.separator;	
    public static final String c_AUDIT_PATH = "audit" + File.separator;
    public static final String c_OPERATIONAL_PATH = "operational" + File.separator;	
    public static final String c_CUSTOM_ACTIONS_PATH = "CustomActions" + File.separator;    

	/**
	 * Names for proxy configuration. The HTTP proxy and the secured proxy each get their own tag,
	 * enable flag, host and port names below.
	 */
	public static final String c_PROXY_TAG = "Proxy";
	public static final String c_PROXY_AUTHENTICATION = "Authentication";
	public static final String c_PROXY_AUTH_SCHEME = "ProxyAuthScheme";
	public static final String c_PROXY_AUTH_USER = "ProxyAuthUser";
	public static final String c_PROXY_AUTH_PASS = "ProxyAuthPass";
	public static final String c_PROXY_AUTH_DOMAIN = "ProxyAuthDomain";

	public static final String c_PROXY_HTTP_TAG = "ProxyHTTP";
	public static final String c_PROXY_SECURED_TAG = "ProxySecured";
	public static final String c_PROXY_ENABLE_HTTP = "EnableHTTP";
	public static final String c_PROXY_ENABLE_SECURED = "EnableSecured";
	public static final String c_PROXY_HTTP_HOST = "ProxyHTTPHost";
	public static final String c_PROXY_HTTP_PORT = "ProxyHTTPPort";
	public static final String c_PROXY_SECURED_HOST = "ProxySecuredHost";
	public static final String c_PROXY_SECURED_PORT = "ProxySecuredPort";
	
	/**
	 * http.proxyHost, http.proxyPort, https.proxyHost and https.proxyPort are the standard Java
	 * networking system properties, so setting them affects proxy use for the whole JVM.
	 */
	public static final String c_SYSTEM_PROP_HTTP_PROXY_SET = "proxySet";
	public static final String c_SYSTEM_PROP_SECURED_PROXY_SET = "https.proxySet";
	public static final String c_SYSTEM_PROP_HTTP_HOST = "http.proxyHost";
	public static final String c_SYSTEM_PROP_HTTP_PORT = "http.proxyPort";
	public static final String c_SYSTEM_PROP_SECURED_HOST = "https.proxyHost";
	public static final String c_SYSTEM_PROP_SECURED_PORT = "https.proxyPort";
	
	/**
	 * Proxy-Authorization is the standard HTTP request header that carries credentials to a proxy.
	 */
	public static final String c_SITE_PROP_PROXY_AUTHENTICATION = "Proxy-Authorization";
	public static final String c_SITE_PROP_PROXY_AUTH_USER = "siteServer.ProxyAuthUser";
	public static final String c_SITE_PROP_PROXY_AUTH_PASS = "siteServer.ProxyAuthPass";
	public static final String c_SITE_PROP_PROXY_AUTH_DOMAIN = "siteServer.ProxyAuthDomain";
	public static final String c_SITE_PROP_PROXY_AUTH_SCHEME = "siteServer.ProxyAuthScheme";
	public static final String c_SITE_PROP_PROXY_AUTH_NTLM_LM_RES = "siteServer.NTLM.lmRes";
	public static final String c_SITE_PROP_PROXY_AUTH_NTLM_NT_RES = "siteServer.NTLM.ntRes";
	public static final String c_SITE_PROP_PROXY_AUTH_NTLM_MSG_FLAGS = "siteServer.NTLM.msgFlags";

	/**
	 * These keys share the siteServer.general prefix, which keeps them apart from the
	 * siteServer.db and proxy keys in the same naming scheme.
	 */
	public static final String c_GENERAL_DYNAMIC_PROP_LAST_UPDATE_DATE_OF_DEVICE_LIST="siteServer.general.lastUpdateDateOfDeviceList";
	public static final String c_GENERAL_DYNAMIC_PROP_LAST_SEND_DATE_OF_PERIODIC_REPORT="siteServer.general.lastSendDateOfPeriodicReport";	
	public static final String c_GENERAL_DYNAMIC_PROP_LAST_BUILD_NO="siteServer.general.lastBuildNo";	
	
	public static final String c_SITE_PROP_DB_REMOVE_OLD_ALARMS = "siteServer.db.removeOldAlarms"; 
	public static final String c_SITE_PROP_DB_MAX_ACTIVE = "siteServer.db.maxActive";
	public static final String c_SITE_PROP_DB_MAX_IDLE = "siteServer.db.maxIdle";
	public static final String c_SITE_PROP_DB_MIN_IDLE = "siteServer.db.minIdle";
	
	/**
	 * Zero signals success. The two message numbers that follow are separate identifiers, not
	 * offsets from it.
	 */
	public static final int c_SUCCESS_CODE = 0;
	public static final int c_MSG_ADD_LICENSE_LIMIT = 58;
	public static final int c_MSG_INIT_LICENSE_LIMIT = 59;
}
