/*
 * Runs one HTTP request on a worker thread and reports its outcome to a listener. run names the
 * thread, copies a Proxy-Authorization system property into the request headers, and then passes
 * every constructor argument to a new HttpUtil's handleHttpConnection. The result becomes the
 * source of a single ActionEvent sent to the listener. That source is either the handler's result
 * or the Throwable it raised, so the listener must check the source's type to tell success from
 * failure.
 */
package com.weltetra.common.tool.http;

import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Http communication is executed within this thread
 */
public class HttpThread implements Runnable{
	
	/**
	 * Used both as the system property name that is read and as the request header name that is
	 * written.
	 */
	private final static String c_PROXY_AUTHENTICATION = "Proxy-Authorization";
	private String _url;
	private String _ret = null;
	private String _vendorID = null;
	private String _type = null;
	private String _servlet;
	private ActionListener _listener;
	private boolean _sslConnection;
	private File _byteArrayToSend;
	private Hashtable _tableOfParams = null;
	/**
	 * Holds the caller's own Hashtable, so the proxy header put by setProxyAuthorization lands in
	 * the caller's table. If the caller passed null, a new table is created instead.
	 */
	private Hashtable _headersHash = null;
	
	/**
	 * Private because don't want to allow creating empty HttpThread class
	 */
	private HttpThread(){
		
	}
	
	@SuppressWarnings("unchecked")
	public HttpThread(String url, String servlet, File byteArrayToSend, Hashtable i_headersHash, 
			Hashtable i_hashtable, String type, ActionListener listener, boolean sslConnection, 
			String vendorID){
		_url = url;
		_servlet = servlet;
		_byteArrayToSend = byteArrayToSend;
		_type = type;
		_listener = listener;
		_sslConnection = sslConnection;
		_tableOfParams = i_hashtable;
		_headersHash = i_headersHash;
		_vendorID = vendorID;
	}
	
	public void run(){
		// For example, vendor "V1" with type "PUT" gives the thread name "[V1 PUT]".
		Thread.currentThread().setName("[" + _vendorID + " " + _type + "]");
		Object ret = null;
		
		HttpUtil http = HttpUtil.getInstance();
		
		Logger.LOG("Http Thread starts running for Service Center " + _vendorID);
		try{
			// copy the proxy authorization property from system properties into the headers.
			setProxyAuthorization();
			
			ret = http.handleHttpConnection(_url, _servlet, _type, _byteArrayToSend, _headersHash, 
				_tableOfParams, _sslConnection, _vendorID);
			
			// A null result is turned into an exception, so the listener always gets a non-null
			// source; ActionEvent rejects a null source.
			if (ret == null)
			{
				String message = "returned value is NULL. Unexpected value treat it as connection failure";
				Logger.ERROR(message);
				throw new Exception(message);
			}
		}catch(Throwable ex){
			// Catching Throwable means errors as well as exceptions are delivered to the listener
			// instead of ending the thread unreported.
			ret = ex;
		}
		// 1001 is the value of ActionEvent.ACTION_PERFORMED.
		ActionEvent e = new ActionEvent(ret, 1001, "Http");
		_listener.actionPerformed(e);
	}
	
	public String get_ret() {
		return _ret;
	}
	
	@SuppressWarnings("unchecked")
	private void setProxyAuthorization()
	{
		Properties systemproperties = System.getProperties( );
		String se = systemproperties.getProperty(c_PROXY_AUTHENTICATION);
		// If the property is missing or empty, the headers are left as they are, including staying
		// null.
		if(se == null || se.length() < 1)
		{
			return;
		}
		
		if(_headersHash == null)
			_headersHash = new Hashtable(3);
		// set the headers
		_headersHash.put(c_PROXY_AUTHENTICATION, se);
		
	}
}
