/*
 * Represents a direct connection defined only by the DirectUrl parameter, which is validated once
 * in the constructor. It creates CommunicationStubDirect stubs, reads timeouts from the direct
 * entries of ConfigurationParameters and writes the URL back under the same DirectUrl key in
 * toXML. Toolkit retrieval and remote access are not offered: those methods return null or false,
 * as do the URL and port helpers.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubDirect;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.tool.http.HttpUtil;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CommunicationManagerDirect extends CommunicationManager 
									implements IRemoteServerConstant {

	private String url = null;
	
	/**
	 * @param server
	 * @param param
	 * @throws MalformedURLException
	 */
	CommunicationManagerDirect(RemoteServerEntity server, Map param) throws MalformedURLException  {
		super(server);

		// Any value HttpUtil rejects stops construction with a MalformedURLException naming it.
		url = (String)param.get("DirectUrl");
		if (!HttpUtil.getInstance().isURLValid(url)) {
			throw new java.net.MalformedURLException("Wrong Url " + url);
		}
	}

	protected CommunicationStub generateStub() {
		return new CommunicationStubDirect(this);
	}

	public RequestStatusAndResultHandler retrieveToolkit() {
		return null;
	}

	public boolean checkRemoteAccess() {
		return false;
	}

	public boolean equals(Object obj) {

		if (!(obj instanceof CommunicationManagerDirect)) {
			return false;
		}

		// Only the URL decides equality, so two direct managers for different servers with the
		// same URL are equal.
		return this.url.equals(((CommunicationManagerDirect) obj).url);

	}

	public String getUrl() {
		return url;
	}

	public float getCorrectingCof() {

		return ConfigurationParameters.getInstance().get_directCorrectingCof();
	}

	public long getCommAckTimeout() {
		// Minutes scaled to milliseconds, as in the other managers.
		return ConfigurationParameters.getInstance().get_directMessageAckTimeout() * 60 * 1000;
	}

	public long getHBMinInterval() {
		return ConfigurationParameters.getInstance().get_directHBMinimalInterval() * 60 * 1000;
	}

	public String toXML() {

		Hashtable<String, String> attrs = new Hashtable<String, String>();
		
		JDocument doc = new JDocument();
		attrs.put("Method", "Direct");
		attrs.put("DirectUrl", getUrl());
		doc.addElement( "CommunicationMethod", attrs );
		return doc.toString();
	}
	
	public String getHeaderForExport(String port){
		
		String hostAddress = null;		
		JDocument doc = new JDocument();
        JElement el = doc.addElement( "CommunicationMethod", "" );
        el.addAttribute( "Method", "Direct");
        
        try {
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			Logger.ERROR("problem getting local host ip", e);
		}
		
		if(hostAddress != null && port != null && !port.equals("")){
			hostAddress = hostAddress +":" + port;
		}
		
		hostAddress = (hostAddress == null) ? "" : "http://" + hostAddress;
		
       
        el.addChild( "InEmail", "");
        el.addChild( "OutEmail", "");
        el.addChild( "Url", hostAddress);
        el.addChild( "Port", "");
        
        return doc.toString();
	}

	public boolean isURLValid(){
		return false;
	}
	public String addPortToUrl(){
		return null;
	}

	public boolean isSslConnection(){
		return false;
	}

	public int getRemoteAccessPort(){
		return 0;
	}
	public String getRemoteAccessURL(){
		return null;
	}
	public long getInitialTimeoutInterval() {
		return ConfigurationParameters.getInstance().get_directInitTimeoutInterval() * 60 * 1000;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManager#getDefaultPort()
	 */
	public int getDefaultPort() {
		return 8080;
	}
}
