/*
 * Builds the text of an HTTP response header. Callers adjust status, protocol version, content
 * type, caching, cookies and extra headers through setters, then toString renders the status line
 * and fields, ending with the blank line that separates them from the body. A new instance starts
 * as a 200 OK HTTP/1.1 HTML response with caching disabled. setExportHeader switches an instance
 * to file-download mode, and getLastModifiedConst derives a timestamp from the build number,
 * computed once and shared.
 */
package zenmeren;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class ResponseHeader
{
	
	public static final String c_OK_STATUS = "200 OK";
	public static final String c_FORBIDDEN_STATUS = "403 Forbidden";
	public static final String c_NOT_FOUND_STATUS = "404 Not Found";
	public static final String c_CONTENT_TYPE = "Content-Type: ";
	public static final String c_CONTENT_LENGTH = "Content-Length: ";
	public static final String c_CACHE_CONTROL = "Cache-Control: ";
	public static final String c_ACCEPT_RANGES = "Accept-Ranges: ";
	public static final String c_RANGES_BYTES_TYPE = "bytes";
	public static final String c_NO_CACHE_CONTROL = "no-cache";
	public static final String c_PROGMA = "Pragma: ";
	public static final String c_CONNECTION = "Connection: ";
	public static final String c_LAST_MODIFIED = "Last-Modified: ";
	public static final String c_SET_COOKIE = "Set-Cookie: ";
	public static final String c_RM_TOKEN_KEY = "RM";
	public static final String c_RM_TOKEN_VALUE_TRUE = "1";
	public static final String c_RM_TOKEN_VALUE_FALSE = "0";
	
	public static final String c_CLOSE_CONNECTION = "close";
	
	public static final String c_HTTP_HEADER_1_0 = "HTTP/1.0";
	public static final String c_HTTP_HEADER_1_1 = "HTTP/1.1";
	public static final String c_DEFAULT_HTTP_HEADER = "HTTP/1.1";
	public static final String c_DATE = "Date: ";
	public static final String c_CONTENT_DISPOSITION = "Content-Disposition: attachment;";
	public static final String c_HTML_TYPE = "text/html; charset=utf-8";
	public static final String c_MUTI_PART_MIME_TYPE = "multipart/form-data";
	public static final String c_FILE_CONTENT_TYPE= "Document/nnz";
	public static final String c_PICTURE_GIF_CONTENT_TYPE= "image/gif";
	public static final String c_PICTURE_PNG_CONTENT_TYPE= "image/png";
	public static final String c_PICTURE_JPEG_CONTENT_TYPE= "image/jpeg";
	public static final String c_PLAIN_CONTENT_TYPE = "text/plain";
	public static final String c_CSS_CONTENT_TYPE = "text/css";
	public static final String c_JS_CONTENT_TYPE = "application/x-javascript";
	
	/**
	 * Computed once per process by getLastModifiedConst.
	 */
	private static String _sLastModified = null;
	
	boolean _enableCache = false;
	
	private String _contentLength = null;
	private String _contentType = null;
	private String _status = null;
	private String _contentDisposition = null;
	private String _cacheControl = null;
	private String _httpHeader = null;
	private String _cookieString = "";
	/**
	 * Extra header lines added by setHeader, each already ending in CRLF.
	 */
	StringBuffer _headers = new StringBuffer();
	/**
	 * Affects only how setExportHeader writes the file name.
	 */
	private int browserType = 0;
	
	public ResponseHeader()
	{
		_status = c_OK_STATUS;
		_httpHeader = c_DEFAULT_HTTP_HEADER;
		_contentType = c_HTML_TYPE;
		_cacheControl = c_NO_CACHE_CONTROL;
		
	}
	
	/**
	 * Packs a three-part version into one number, e.g. 1.2.3 gives 1*1000000 + 2*1000 + 3 =
	 * 1002003. With fewer than two dots the result is 0, and a non-numeric part throws
	 * NumberFormatException.
	 */
	private static long getVersionAsLong(String version)
	{
		long l = 0;
		
		int first = version.indexOf(".");
		if(first != -1)
		{
			int sec = version.indexOf(".", first+1);
			if(sec != -1)
			{
				l = 	Long.parseLong(version.substring(0, first)) * 1000000 + 
					Long.parseLong(version.substring(first+1, sec)) * 1000 + 
					Long.parseLong(version.substring(sec+1));
			}
		}
		
		return l;
	}
	
	/**
	 * The build number, turned into a count by getVersionAsLong, is added as minutes to a fixed
	 * base date, so the timestamp moves forward with each build; e.g. version 1.2.3 adds 1002003
	 * minutes.
	 */
	public static String getLastModifiedConst()
	{
		if(_sLastModified == null)
		{
			String buildNumber = ConfigurationParameters.getInstance().get_buildNo();
			
			try
			{
				Calendar oldDate =Calendar.getInstance();
		        oldDate.set(1900, 1, 1);
		        long siteVersion = getVersionAsLong(buildNumber);
			   
			   SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss");
			   oldDate.add(Calendar.MINUTE, (int)siteVersion);
			   _sLastModified = formatter.format(oldDate.getTime()) + " GMT";
			}
			catch(Exception e)
			{
				// A malformed build number falls back to a fixed date string, so callers still get
				// a value.
				Logger.ERROR("Bad build number format: " + buildNumber);
				_sLastModified = "Thu, 9 Nov 1975 10:15:52 GMT";
			}
			
		}
		
		return _sLastModified;
	}
	
	public void setCacheControl(String i_cache)
	{
		_cacheControl = i_cache;
	}
	
	public void setContentLength(String i_length)
	{
		_contentLength = i_length;
	}
	
	public void setContentType(String i_type)
	{
		_contentType = i_type;
	}
	
	/**
	 * Prepares a download. A null name gives a generated name like
	 * message_<year>_<month>_<day>_<hour>_<minute>_<second>.nnz, with the month shifted to start
	 * at 1; otherwise the name is UTF-encoded and quoted.
	 */
	public void setExportHeader(String name)
	{
		String fileString;
		if(name == null)		
			fileString = "filename=message_" + 
							String.valueOf(DateParser.getCalendar().get(Calendar.YEAR)) + "_" +
							String.valueOf(DateParser.getCalendar().get(Calendar.MONTH) + 1) + "_" + 
							String.valueOf(DateParser.getCalendar().get(Calendar.DAY_OF_MONTH)) + "_" + 
							String.valueOf(DateParser.getCalendar().get(Calendar.HOUR)) + "_" + 
							String.valueOf(DateParser.getCalendar().get(Calendar.MINUTE)) + "_" + 
							String.valueOf(DateParser.getCalendar().get(Calendar.SECOND)) + 
							".nnz";
		else 
		{
			try
			{
				name = StringUtils.encodeUTF(name);
			}
			catch (UnsupportedEncodingException e)
			{
				Logger.ERROR("Failed to encode file name: " + name, e);
			}
			
			// Browser type 3 gets the extended filename* form with an explicit UTF-8 charset; all
			// others get the plain quoted form.
			if(browserType == 3)
				fileString = "filename*=\"UTF-8\'\'" + name + "\"";
			else
				fileString = "filename=\""+ name +"\"";
		}
		
		// Downloads also switch to the file content type, drop the cache header and answer as
		// HTTP/1.0.
		_contentDisposition = fileString;
		setContentType(c_FILE_CONTENT_TYPE);
		setCacheControl(null);
		setHttpHeader(c_HTTP_HEADER_1_0);
	}
	
	public void setHttpHeader(String i_headerVersion)
	{
		_httpHeader = i_headerVersion;
	}

	public void setStatus(String i_status)
	{
		this._status = i_status;
	}
	
	/**
	 * Header order: status line and Date; then the optional Content-Disposition, Content-Type,
	 * Set-Cookie and cache lines; then the custom headers and Content-Length; finally an empty
	 * line.
	 */
	public String toString()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy hh:mm:ss");
		Date currentTime_1 = new Date();
		String dateString = formatter.format(currentTime_1) + " GMT";
		
		StringBuffer headerString = new StringBuffer();
		
		headerString.append(_httpHeader + " " + _status + "\r\n");
		headerString.append(c_DATE + dateString + "\r\n");
		
		if(_contentDisposition != null)
			headerString.append(c_CONTENT_DISPOSITION + _contentDisposition + "\r\n");
		
		if(_contentType != null)
			headerString.append(c_CONTENT_TYPE + _contentType + "\r\n");
		
		if (_cookieString != null && _cookieString.length() > 0)
			headerString.append(ResponseHeader.c_SET_COOKIE + _cookieString + "\r\n");
		
		if(_cacheControl != null)
		{
			if(_httpHeader.equals(c_HTTP_HEADER_1_0))
				headerString.append(c_PROGMA + _cacheControl + "\r\n");
			else
				headerString.append(c_CACHE_CONTROL + _cacheControl + "\r\n");
		}
		
		headerString.append( _headers.toString());
		
		if(_contentLength != null)
			headerString.append(c_CONTENT_LENGTH + _contentLength + "\r\n");
		
		headerString.append("\r\n");
		return headerString.toString();
	}
	public String getContentType() {
		return _contentType;
	}
	
	public void setCookieString(String i_cookieString)
	{
		_cookieString = i_cookieString;
	}
	
	/**
	 * Appends without any separator, so the caller supplies it.
	 */
	public void appendCookieString(String i_cookieString)
	{
		_cookieString += i_cookieString;
	}


	public void setHeader(String name, String value)
	{
		_headers.append(name + value + "\r\n");
		
	}


	public void setBrowserType(int browserType)
    {
	    this.browserType = browserType;	    
    }

}
