/*
 * Base of the HTTP request parsers: it holds the raw header text and the body file and turns them
 * into a request type, a parameter table and client details. init extracts the content type, the
 * content length, the cookie id, the user agent with browser type, and the host from the header.
 * parse calls init, creates the parameter table and takes the request type from the request line,
 * mapping a few fixed paths to internal names. Subclasses call parse or init first and then add
 * their own parameters. Parsing errors are logged instead of thrown.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.SmartStringTokenizer;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpRequest implements IHttpToolsConstants
	{
	protected static final int c_BUFFER_SIZE = 4*1024;
	protected static final String c_CONTENT_TYPE_PREFIX = "Content-Type:";
	protected static final String c_CONTENT_LENGTH_PREFIX = "Content-Length:";
	protected static final String c_CONTENT_LENGTH_SHORT_PREFIX = "Content-Length";
	protected static final String c_CONTENT_LENGTH_PREFIX2 = "Content-length:";
	protected static final String c_NEXT_NINE_HTTP_HEADER = "WelteTra-header:";
	protected static final String c_COOKIE_PREFIX = "Cookie:";
	protected static final String c_HOST_PREFIX = "Host";
	protected static final String c_HTTP_PREFIX = "HTTP/";
	protected static final String c_EXTENSION_DELIMITER = ".";
	protected static final String c_HTML_EXTENSION = "html";
	protected static final String c_NEXT_NINE_HTML_EXTENSION = "nnh";
	protected static final String c_SHORT_CONTENT_DISPOSITION = "Content";
	
	
	protected String _method = null;
	/**
	 * Created by parse; values are strings, the body TempFile or numbers such as the upload size,
	 * hence Object.
	 */
	protected Hashtable<String,Object> _tableOfParam = null;
	protected String _header = null;
	protected TempFile _fileBody = null;
	protected long _contentLength = 0;
	protected String _contentType = null;
	protected String _cookieID = null;
	protected int _requestSource = 0;
	protected String _requestType = null;
	/**
	 * Cleared together with _isServerServicesRequest when the request path is neither under
	 * Server.class/ nor one of the mapped aliases.
	 */
	protected boolean _needReflection = true;
	protected boolean _isServerServicesRequest = true;
	protected String _urlPrefix = ""; // prefix for the URL if exists
	protected ZipUtil _zipUtil = null;
	protected String _userAgent = null;
	protected String _host = null;
	/**
	 * 0 for an unrecognized or missing agent, 1 when the agent contains MSIE, 2 for Chrome, 3 for
	 * Firefox.
	 */
	protected int _browserType = 0;
	protected String _browserVersion = null;
	
	public HttpRequest(String i_header, TempFile i_fileBody, String method)
		{
		_method = method;
		_header = i_header;
		_fileBody = i_fileBody;
		_zipUtil = new ZipUtil();
		}

	public String get_cookieID()
		{
		return _cookieID;
		}

	public int get_requestSource()
		{
		return _requestSource;
		}

	public String get_requestType()
		{
		return _requestType;
		}

	public Hashtable<String,Object> get_tableOfParam()
		{
		return _tableOfParam;
		}

	public String get_urlPrefix()
		{
		return _urlPrefix;
		}
	
	/**
	 * Stores -1 in _contentLength when the header is missing or unparsable, since
	 * getHTTPContentLength returns -1 in those cases.
	 */
	private long parseHTTPContentLength()
	{
		try
		{
			// populate the _contentLength
			_contentLength = getHTTPContentLength(_header);				
			return _contentLength;
		}
		catch (Exception e)
		{
			Logger.ERROR("ERROR in getting the contentLength,requestHeader=" + _header, e);
		}
		return -1;
	}

	private void parseHTTPContentType()
		{
		try
			{
				// Case-insensitive and per line: the first Content-Type header yields everything
				// up to the last semicolon on its line, so text/html; charset=UTF-8 gives
				// text/html, and a value with no semicolon leaves _contentType null.
				Pattern p = Pattern.compile("(?mi)content-type:\\s?(.+);");
				Matcher m = p.matcher( _header );
				if ( m.find() ) {
					_contentType = m.group( 1 );
				}
			}
		catch (Exception e)
			{
			Logger.ERROR("ERROR in getting the contentType,requestHeader=" + _header, e);
			}
		}
	
	private void parseHTTPUserAgent()
	{
			try
			{
				// The value runs from after the colon to CRLF untrimmed, so it may keep a leading
				// space; a header with no CRLF after it leaves _userAgent null and the browser
				// type 0.
				int userAgentPos = _header.indexOf("User-Agent:");
				if (userAgentPos == -1)
				{
					return;
				}
				
				int endPosOfUserAgent = _header.indexOf("\r\n", userAgentPos);
				if (endPosOfUserAgent == -1)
				{
					return;
				}
				
				_userAgent = _header.substring(userAgentPos + "User-Agent:".length(),
						endPosOfUserAgent);
				
				setBrowserType();
			}
			catch (Exception e)
			{
				Logger.ERROR("ERROR in getting the contentType,requestHeader=" + _header, e);
			}
	}
	
	public String getHostName()
	{
		return _host;		
	}
	private void parseHTTPHostName()
	{
		try
		{	
			// Requires exactly one space after the colon, which the +2 skips together with the
			// colon; for example, Host: srv:8080 yields srv:8080.
			int hostPos = _header.indexOf(c_HOST_PREFIX + ": ");
			if (hostPos == -1)
			{
				return;
			}
			int endPosOfHost = _header.indexOf("\r\n", hostPos);
			if (endPosOfHost == -1)
			{
				return;
			}
			
			_host = _header.substring(hostPos + c_HOST_PREFIX.length() + 2, endPosOfHost);			
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to parse the Host Address", e);			
		}
	}
	
	/**
	 * Tokens are tried in the order MSIE, Chrome, Firefox, and the first one found wins. Version
	 * examples: MSIE 8.0; gives 8.0; Chrome/90.0 Safari gives the text between the slash and the
	 * space before Safari, 90.0; Firefox/89.0 gives everything after the slash to the end of the
	 * agent.
	 */
	private void setBrowserType()
	{
		if (_userAgent == null)
		{
			return;
		}
			
		int browserPos;
		if ((browserPos = _userAgent.indexOf("MSIE")) != -1)
		{
			_browserType = 1;
			int pos = _userAgent.indexOf(";", browserPos);
			if (pos != -1)
			{
				_browserVersion = _userAgent.substring(browserPos + "MSIE".length(), pos).trim();
			}
		}
		else if ((browserPos = _userAgent.indexOf("Chrome")) != -1)
		{
			_browserType = 2;
			int pos = _userAgent.indexOf("Safari", browserPos);
			if (pos != -1)
			{
				_browserVersion = _userAgent.substring(browserPos + "Chrome".length() + 1, pos - 1).trim();
			}
		}
		else if ((browserPos = _userAgent.indexOf("Firefox")) != -1)
		{
			_browserType = 3;
			int pos = _userAgent.indexOf("/", browserPos);
			if (pos != -1)
			{
				_browserVersion = _userAgent.substring(pos + 1, _userAgent.length()).trim();
			}
		}
		else
		{
			_browserType = 0;				
		}		
	}

	/**
	 * Reads a Content-Type value from a part header up to the next newline, trimmed; returns null
	 * when it is missing, unterminated or on error.
	 */
	protected String parseHTTPContentTypeFromMultiPart(String requestHeader)
		{
		try
			{
			int contentTypePos = requestHeader.indexOf(c_CONTENT_TYPE_PREFIX);
			if (contentTypePos == -1)
				{
				return null;
				}

			int endPosOfContentType = requestHeader.indexOf("\n", contentTypePos);
			if (endPosOfContentType == -1)
				{
				return null;
				}

			return requestHeader.substring(contentTypePos +
				c_CONTENT_TYPE_PREFIX.length(), endPosOfContentType).trim();
			}
		catch (Exception e)
			{
			Logger.ERROR("ERROR in getting the contentType,requestBody=" + requestHeader, e);
			}
		return null;
		}

	/**
	 * Takes the Cookie header line, cuts it at the first Host or Content text, splits the rest on
	 * semicolons and looks for a pair whose key is VSE. The first pair with no key or no = stops
	 * the search. Because _cookieID is assigned in finally, every exit, including early returns
	 * and exceptions, stores the current candidate, which is empty unless set below.
	 */
	private void parseHTTPCookie()
		{
		int cookiePos = 0;
		int delimeterPos = 0;
		String cookieID = "";
		String cookiesString = "";
		StringTokenizer st = null;
		String key = null;
		String value = null;
		String str = null;
		
		try
			{
			if ( (cookiePos = _header.indexOf(c_COOKIE_PREFIX)) != -1)
				{

				int endPos = _header.indexOf(
					"\r\n", cookiePos);
				if (endPos == -1)
					{
					return;
					}

				cookiesString = _header.substring(cookiePos +
					c_COOKIE_PREFIX.length(), endPos).trim();

				int HostPos;
				// The text before Host becomes a fallback id, kept when no VSE pair is found.
				if ( (HostPos = cookiesString.indexOf(c_HOST_PREFIX)) != -1)
					{
					cookieID = cookiesString.substring(0, HostPos);
					}

				int ContentPos;
				if ( (ContentPos = cookiesString.indexOf(c_SHORT_CONTENT_DISPOSITION)) != -1)
					{
					cookiesString = cookiesString.substring(0, ContentPos);
					}


				st = new StringTokenizer(cookiesString.trim(), ";");
				while (st.hasMoreElements())
					{
					str = st.nextToken();
					if ( (delimeterPos = str.indexOf("=")) <= 0)
						{
						return;
						}
					key = str.substring(0, delimeterPos);
					value = str.substring(delimeterPos + 1);
					// if key is VSE this is the cookie Id else this is a parameter in the request such as X1,Y1 ,Page
					if (key.trim().equals("VSE"))
					{	
						cookieID = value.trim();
						return;
					}
				}

			}
			else
				cookieID = "";

		}
		catch (Exception e)
			{
			Logger.ERROR("ERROR in getting the cookie,CookiID=" + cookieID, e);
			}
		finally
			{
			_cookieID = cookieID;
			}

		}

	/**
	 * Splits on & and stores each key=value with the value UTF-decoded and both sides trimmed.
	 * Pairs with no = or an empty key are skipped, and a later duplicate key overwrites an earlier
	 * one. The table must exist first, as parse ensures; otherwise the first put fails and is only
	 * logged. Any exception stops the remaining pairs.
	 */
	public void getParamsFromQueryString(SmartString queryString)
		{
				
		SmartStringTokenizer st = new SmartStringTokenizer(queryString, '&');

		try
			{
			while (st.hasMoreElements())
				{
				String str = st.nextElement().toString();

				int delimeterPos = str.indexOf("=");
				if (delimeterPos <= 0)
					{
					continue;
					}

				String key = str.substring(0, delimeterPos);
				String value = StringUtils.decodeUTF(str.substring(delimeterPos + 1));

				_tableOfParam.put(key.trim(), value.trim());
				}

		}
		catch (StringIndexOutOfBoundsException e)
			{
			Logger.ERROR("ERROR IN getParamFromHeader:Next token", e);
			}
		catch (Exception e)
			{
			Logger.ERROR("Http Body Parser exception", e);
			}
		}


	public boolean is_isServerServicesRequest()
		{
		return _isServerServicesRequest;
		}

	public boolean is_needReflection()
		{
		return _needReflection;
		}


	/**
	 * Each step reads only _header and fills its own fields inside its own try, so a failure in
	 * one does not stop the others.
	 */
	protected void init()
	{
		// populate all information from the header if needed
		parseHTTPContentType();

		parseHTTPContentLength();

		parseHTTPCookie();

		parseHTTPUserAgent();

		parseHTTPHostName();
	}

	/**
	 * Takes the request type from the text between a marker and the first HTTP/ in the header,
	 * including any query string, which subclasses split off. A Server.class/ path before HTTP/
	 * wins; otherwise the text after the method and slash is used, so GET /siteserver HTTP/1.1
	 * becomes SiteRef_Login. An unmapped path such as GET /index.html keeps index.html but clears
	 * both flags and sets the Server.class/ prefix. With neither marker, _requestType keeps its
	 * previous value.
	 */
	public void parse()
		{
		int httpPos = 0;
		int ServerClassPos = 0;
		String contentType = "";
		String sspMessage = "";
		
		// populate all information from the header if needed
		init();

		try
			{
			if (_tableOfParam == null)
				{
				_tableOfParam = new Hashtable<String,Object>();
				}

			httpPos = _header.indexOf(c_HTTP_PREFIX);

			ServerClassPos = _header.indexOf("Server.class/");
			
            /* We need the position of the first relative url path */ 
			int relativeUrlPathPos = _header.indexOf(_method + " /");

			if (httpPos != -1 && ServerClassPos != -1 && ServerClassPos < httpPos)
				{
				_requestType = _header.substring(ServerClassPos + "Server.class/".length(), httpPos).trim();
				}
			else
			if (httpPos != -1 && relativeUrlPathPos != -1)
				{
				_requestType = _header.substring(relativeUrlPathPos + _method.length() + 2, httpPos).trim();
				
				// Aliases are compared case-insensitively; filesharing maps to a type that carries
				// its own nested query string.
				if (_requestType.toLowerCase().equals("siteserver"))
					{
					_requestType = "SiteRef_Login";
					}
				else
				if (_requestType.toLowerCase().equals("stopsiteserver"))
					{
					_requestType = "SiteRef_stopSiteServer";
					}
				else
				if (_requestType.toLowerCase().equals("filesharing"))
					{
					_requestType = "SiteRef_index?src=Server.class/ManagementRef_getFileSharing?RedirectUrl=ManagementRef_getFileSharing";
					}
				else
					{
					_needReflection = false;
					_isServerServicesRequest = false;
					_urlPrefix = "Server.class/";
					}
				}
			}
		catch (Exception e)
			{
			Logger.ERROR("Error in ParseHttpRequest." +
				"\nRequestHeader=" + _header +
				"\nMethod=" + _method +
				", ContentType=" + contentType + ",CookieID=" + _cookieID +
				"\nSSPMessage=" + sspMessage, e);
			}
		}



	public void set_method(String new_method)
		{
		_method = new_method;
		}

	public void set_requestSource(int new_requestSource)
		{
		_requestSource = new_requestSource;
		}

	public void set_requestType(String new_requestType)
		{
		_requestType = new_requestType;
		}

	public void set_urlPrefix(String new_urlPrefix)
		{
		_urlPrefix = new_urlPrefix;
		}
	
	/**
	 * Looks for Content-Length: and then Content-length:, and parses the text up to the next
	 * newline, trimmed of the CR; returns -1 when the header is absent, unterminated or not a
	 * number. Both prefixes have the same length, so one offset serves either; for example,
	 * Content-Length: 42 gives 42.
	 */
	public static long getHTTPContentLength(String header)
	{
		try
		{
			int contentLengthPos = header.indexOf(c_CONTENT_LENGTH_PREFIX);
			if (contentLengthPos == -1)
			{
				contentLengthPos = header.indexOf(c_CONTENT_LENGTH_PREFIX2);
			}
			if (contentLengthPos == -1)
				{
				return -1;
				}

			int endPosOfContentType = header.indexOf("\n", contentLengthPos + c_CONTENT_LENGTH_PREFIX.length());
			if (endPosOfContentType == -1)
				{
				return -1;
				}

			String res = header.substring(contentLengthPos +
				c_CONTENT_LENGTH_PREFIX.length(), endPosOfContentType).trim();
			return Long.parseLong(res);
		}
		catch (Exception e)
			{
			Logger.ERROR("ERROR in getting the contentLength,requestHeader=" + header, e);
			}
		return -1;
	}
	
	public int getBrowserType()
	{
		return _browserType;
	}
}
