package com.weltetra.common.tool.http;

import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implement http connection to a given URL.
 */
public class HttpUtil  {
	
	/**
	 * URL validation return code
	 */
	public static final int c_MALFORMED_URL = 1;
	public static final int c_WRONG_URL = 2;	
	public static final int c_VALID_URL = 3;
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	public static final String c_CONCATINATE = "&";
	public static final String c_EQUAL = "=";
	public static final String c_HTTP_GET_PREFIX = "GET";
	public static final String c_HTTP_POST_PREFIX = "POST";
	public static final String c_HTTP_PUT_PREFIX =  "PUT";

	public static final String c_PARAMS_PREFIX =  "?";
	
	/**
	 * Also used as the chunk size for PUT streaming.
	 */
	private static final int c_BUFFER_SIZE = 4096;
	private static final String c_SUCCESS = "0";
	private static final String c_SUCCESS_WRITING_TO_VIRTUAL_DIR = "Succeeded writing to virtual directory.";
	// Response codes accepted as a successful PUT
	private static final int c_IIS_WRITE_OK = 201;
	private static final int c_COMS_WRITE_OK = 200;

	
	
	/**
	 * Request streams live in fields so that handleHttpConnection's finally block can close them;
	 * getInstance returns a new object each call, so threads never share them.
	 */
	private ByteArrayOutputStream _answerFromVSN = null;
	private byte[] _buffer = null;
	// This stream is created only for request type PUT
	private DataOutputStream _dos = null;
	private FileKey _fileKey = null;
	private FileInputStream _fis = null;
	private BufferedInputStream _in = null;
	private int _responseCode = c_COMS_WRITE_OK;
	
	/**
	 * Constructor.
	 */
	private HttpUtil(){
	}
	
	/**
	 * Returns <code>HttpUtil<code> instance
	 * @return <code>HttpUtil<code> instance
	 */
	public static HttpUtil getInstance(){
		return new HttpUtil();
	}

	/**
	 * Sends a GET request with the given headers and parameters.
	 * @return the response body as a string
	 */
	private Object handleGetRequest(String i_urlAddress, String servlet, File byteArrayToSend, Hashtable<String, String> i_headers, 
			Hashtable<String, String> i_tableOfParams, HttpURLConnection conn) throws Exception{
		Enumeration<String> enumeration = null;
		PrintWriter pw =  null;
		String currentKey = null;
		
		conn.setRequestMethod(c_HTTP_GET_PREFIX);
		
		
		if(i_headers != null && i_headers.size() > 0){
			enumeration = i_headers.keys();
			while(enumeration.hasMoreElements()){
				currentKey = enumeration.nextElement();
				// Entries with an empty key are skipped.
				if(currentKey == null || currentKey.equals("")){
					continue;
				}
				conn.setRequestProperty(currentKey, i_headers.get(currentKey));
			}
		}
		
		try{
			pw = new PrintWriter(conn.getOutputStream());
			
			if(i_tableOfParams != null && i_tableOfParams.size() > 0){
				enumeration = i_tableOfParams.keys();
				while(enumeration.hasMoreElements()){
					currentKey = enumeration.nextElement();
					if(currentKey == null || currentKey.equals("")){
						continue;
					}
					// Parameters form the body as "k=v&" pairs, e.g. {a=1, b=2} gives "a=1&b=2&"
					// in Hashtable order; values are written as given, and the trailing "&" is
					// kept.
					pw.write(currentKey + c_EQUAL + i_tableOfParams.get(currentKey) + c_CONCATINATE);
				}
			}
			
			pw.flush();
			
			// The whole response is held in memory until the stream ends.
			_in = new BufferedInputStream(conn.getInputStream());
			_answerFromVSN = new ByteArrayOutputStream();
			_responseCode = conn.getResponseCode();
			int i = 1;
			_buffer = new byte[c_BUFFER_SIZE];
			while(i > 0){
				i = _in.read(_buffer);
				if(i > 0){
					if(i < c_BUFFER_SIZE){
						_answerFromVSN.write(_buffer,0,i);
					} else {
						_answerFromVSN.write(_buffer);
					}
				}
			}
		} catch(IOException e) {
			throw e;
		} catch(NullPointerException e) {
			throw e;
		} finally {

			if(pw != null){
				HandleFiles.close(pw);
				pw = null;
			}
		}
		
		// Bytes are decoded with the platform default charset.
		return new String(_answerFromVSN.toByteArray());
	}

	/**
	 * Sends a POST request with the given headers and parameters.
	 * @return a temporary file holding the response on HTTP 200,
	 * otherwise the response body as a string
	 */
	private Object handlePostRequest(String i_urlAddress, String servlet, File byteArrayToSend, Hashtable<String, String> i_headers, 
			Hashtable<String, String> i_tableOfParams, HttpURLConnection conn) throws Exception{
		PrintWriter pw = null;
		FileOutputStream fos = null;
		Enumeration<String> enumeration = null;
		String currentKey = null;
		
		Logger.LOG("Creating http post request...");
		conn.setRequestMethod(c_HTTP_POST_PREFIX);
		
		
		if(i_headers != null && i_headers.size() > 0){
			enumeration = i_headers.keys();
			while(enumeration.hasMoreElements()){
				currentKey = enumeration.nextElement();
				if(currentKey == null || currentKey.equals("")){
					continue;
				}
				conn.setRequestProperty(currentKey, i_headers.get(currentKey));
			}
		}
		
		try{
			pw = new PrintWriter(conn.getOutputStream());
			
			if(i_tableOfParams != null && i_tableOfParams.size() > 0){
				enumeration = i_tableOfParams.keys();
				while(enumeration.hasMoreElements()){
					currentKey = enumeration.nextElement();
					if(currentKey == null || currentKey.equals("")){
						continue;
					}
					pw.write(currentKey + c_EQUAL + i_tableOfParams.get(currentKey) + c_CONCATINATE);
				}
			}
			
			pw.flush();
			
			_in = new BufferedInputStream(conn.getInputStream());
			_responseCode = conn.getResponseCode();
			
			// Only a 200 response is saved to a temp file named by this instance's FileKey; any
			// other code that reaches here is returned as a string.
			if(_responseCode == HttpURLConnection.HTTP_OK){
				_fileKey = FileKeyFactory.getFileKey(this);
				File messages = new TempFile(_fileKey.getFullPathKey());
				fos = new FileOutputStream(messages);
				
				int i = 1;
				_buffer = new byte[c_BUFFER_SIZE];
	
				// The body is copied unless the server declares a Content-Length of 0; with 0, the
				// returned file is empty.
				if(conn.getContentLength() != 0) {
					while(i > 0){
						i = _in.read(_buffer);
						if(i > 0){
							if(i < c_BUFFER_SIZE){
								fos.write(_buffer,0,i);
							} else {
								fos.write(_buffer);
							}
						}
					}
				}
				return messages;
				
			} else {
				_answerFromVSN = new ByteArrayOutputStream();
				int i = 1;
				_buffer = new byte[c_BUFFER_SIZE];
				while(i > 0){
					i = _in.read(_buffer);
					if(i > 0){
						if(i < c_BUFFER_SIZE){
							_answerFromVSN.write(_buffer,0,i);
						} else {
							_answerFromVSN.write(_buffer);
						}
					}
				}
				
				return new String(_answerFromVSN.toByteArray());
			}
		} catch(IOException e) {
			throw e;
		} catch(NullPointerException e) {
			throw e;
		} finally {

			if(pw != null){
				HandleFiles.close(pw);
				pw = null;
			}
			if(fos != null){
				HandleFiles.close(fos);
				fos = null;
			}
		}
	}

	/**
	 * Sends the given file with a PUT request; parameters are sent as request headers.
	 * @param i_urlAddress     Contains an address to access a document
	 * @return a success <code>SSPReturnMessage</code> as a string
	 */
	@SuppressWarnings("unchecked")
	private Object handlePutRequest(String i_urlAddress, String servlet, File byteArrayToSend, Hashtable<String, String> i_headers, 
		Hashtable<String, String> i_tableOfParams, HttpURLConnection conn) throws Exception{
		Enumeration<String> enumeration = null;
		String currentKey = null;
		
		if(i_headers != null && i_headers.size() > 0){
			enumeration = i_headers.keys();
			while(enumeration.hasMoreElements()){
				currentKey = enumeration.nextElement();
				if(currentKey == null || currentKey.equals("")){
					continue;
				}
				conn.setRequestProperty(currentKey, i_headers.get(currentKey));
			}
		}
		
		// For PUT, parameters travel as request headers, not in the body.
		if(i_tableOfParams != null && i_tableOfParams.size() > 0){
			enumeration = i_tableOfParams.keys();
			while(enumeration.hasMoreElements()){
				currentKey = enumeration.nextElement();
				if(currentKey == null || currentKey.equals("")){
					continue;
				}
				conn.setRequestProperty(currentKey, i_tableOfParams.get(currentKey));
			}
		}

		// Must be set before getOutputStream; the file is streamed in 4096-byte chunks without a
		// Content-Length.
		conn.setChunkedStreamingMode(c_BUFFER_SIZE);

		// These streams are closed by handleHttpConnection's finally block, not here.
		_dos = new DataOutputStream(conn.getOutputStream());
		_fis =  new FileInputStream(byteArrayToSend);
		// Send the file content only if it is not empty; write errors are logged and rethrown
		try{
			long available = _fis.available();
			if(available > 0){
				_buffer = new byte[c_BUFFER_SIZE];	

				int read = 0;
				do{
					read = _fis.read(_buffer);
					if(read > 0){
						_dos.write(_buffer, 0, read);
					}
					available = _fis.available();
				} while(available > 0);	
			}
		} catch(Exception e){
			// A failed upload is logged, the connection is dropped so the partial body is not completed, and the error is rethrown.
			Logger.ERROR("Error sending put request. File name = " + byteArrayToSend.toString() + ", servlet = " + servlet + " ,i_urlAddress = " +  i_urlAddress, e);
			conn.disconnect();
			throw e;
		}
		
		try{
			_in = new BufferedInputStream(conn.getInputStream());
			_answerFromVSN = new ByteArrayOutputStream();
			_responseCode = conn.getResponseCode();
			int i = 1;
			// Reading stops as soon as available() reports 0, even if more data may still arrive.
			long available = _in.available();
			_buffer = new byte[c_BUFFER_SIZE];
			while(available > 0){
				i = _in.read(_buffer);
				if(i > 0){
					if(i < c_BUFFER_SIZE){
						_answerFromVSN.write(_buffer, 0, i);
					} else {
						_answerFromVSN.write(_buffer);
					}
				}
				available = _in.available();
			}
		} catch(IOException e) {
			throw e;
		} catch(NullPointerException e) {
			throw e;
		} 
		// Only 201 and 200 count as success; any other code surfaces as an UnknownHostException,
		// which the caller logs on its IOException path.
		if((_responseCode != c_IIS_WRITE_OK) && 
				( _responseCode != c_COMS_WRITE_OK)){
			// Any other response code is reported as a failure
			throw new UnknownHostException();
		}
		// Prepare success response message.
		return new SSPReturnMessage(c_SUCCESS, c_SUCCESS_WRITING_TO_VIRTUAL_DIR).toString();
	}
	
	/**
	 * This routine checks whether given URL is in fact in URL format.
	 * @return   boolean - true if valid URL.
	 */					
	public boolean isURLValid(String i_urlAddress){
		// The address is expected without a scheme, e.g. "host:8080"; a non-numeric port such as
		// "host:80/x" fails parseLong and yields false.
		boolean returnValue = false;
				
		// It is presumed that an address does not already contain HTTP_PREFIX
		try{
			// Try to create URL object. It should be fine before port number checking
			new URL(HTTP_PREFIX + i_urlAddress);
			returnValue = true;
			
			// Now, check port number. It must be below 2^16.
			StringTokenizer portToken = new StringTokenizer(i_urlAddress, ":");
			int count = portToken.countTokens();
			// More than one colon, e.g. "a:b:c", is rejected.
			if(count > 2){
				return false;
			} else if(count == 2){
				// HOST
				portToken.nextToken();
				// PORT # BUT IN A STRING FORMAT
				String portStr = portToken.nextToken();
				// thus, convert port str number to long
				long port = Long.parseLong(portStr);
				if(port >= Math.pow(2, 16)){
					Logger.ERROR("port " + portStr + " is too big");
					return false;
				}
			} 
		} catch(MalformedURLException e) {
			returnValue = false;
		} catch(Exception e) {
			returnValue = false;
		}
		
		return returnValue;
	}

	
	/**
	 * Opens a connection to the given address and servlet and sends the request.
	 * @param i_urlAddress     Contains an address to access a document
	 * @param servlet address to a VSN servlet
	 * @param type request type - PUT, GET, anything else is sent as POST
	 * @return the result of the request handler
	 */
	public Object handleHttpConnection(String i_urlAddress, String servlet, String type, File i_byteArrayToSend, Hashtable<String, String> i_headers, 
		Hashtable<String, String> i_tableOfParams, boolean sslConnection, String vendorID) throws Throwable{
	    // open up the url connection
		HttpURLConnection conn = null;
		URL url = null;
		
		try{
			if(sslConnection){
				HttpsURLConnection conns = null;
				i_urlAddress = HTTPS_PREFIX + i_urlAddress;
				url = new URL(new URL(i_urlAddress), servlet);
				conns = (HttpsURLConnection) url.openConnection();
				// The factory is cached per vendor ID and may be wrapped for proxy tunnelling.
				SSLSocketFactory sslSockFact = SSLSocketFactoryManager.getInstance().getSSLSocketFactory(vendorID, i_headers);
				conns.setSSLSocketFactory(sslSockFact);
				conn = conns;
			} else {
				i_urlAddress = HTTP_PREFIX + i_urlAddress;
				url = new URL(new URL(i_urlAddress), servlet);
				conn = (HttpURLConnection) url.openConnection();
			} 
			
			if(conn == null){
				throw new Exception("Could not open connection.URL = " + i_urlAddress);
			}
			// GET and POST handlers override this method
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// The match is case-sensitive; any type other than "PUT" or "GET" is sent as POST, and
			// a null type ends in the generic Exception catch.
			if(type.equals(HttpUtil.c_HTTP_PUT_PREFIX)){
				return handlePutRequest(i_urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn);
			} else if (type.equals(HttpUtil.c_HTTP_GET_PREFIX)){
				return handleGetRequest(i_urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn);
			} else {
				return handlePostRequest(i_urlAddress, servlet, i_byteArrayToSend, i_headers, i_tableOfParams, conn);
			}
		} catch(UnknownServiceException e){
			Logger.ERROR("Failure in HTTP Connection " + e.toString());
			throw e;
		} catch(IOException e) {
			// The FileName parameter is read only for the log message.
			String fileName = (i_tableOfParams == null) ?"FileName: NONE" : "FileName: " + i_tableOfParams.get("FileName");
			Logger.ERROR("Failed to create Http Connection [" + url + "] " + type + " to vendor id " + vendorID + " ["+ fileName +"]  " + e.toString(), e);
			throw e;
		} catch(Exception e) {
			Logger.ERROR("Error sending the request.\r\n" + "URL address = " + i_urlAddress + "\r\n" + 
				"Servlet address = " + servlet + ".\r\n", e);
			throw e;
		} finally {
			// This runs after the handler returns, so results must not depend on these streams:
			// the POST file is already written and the GET string already built.
			if(_fis != null){
				HandleFiles.close(_fis);
				_fis = null;
			}
			
			if(_dos != null){
				HandleFiles.close(_dos);
				_dos = null;
			}

			if(_answerFromVSN != null){
				HandleFiles.close(_answerFromVSN);
				_answerFromVSN = null;
			}
			
			if(_in != null){
				HandleFiles.close(_in);
				_in = null;
			}
			if(conn != null){
				conn.disconnect();
			}
			conn = null;
		}
	}
}
