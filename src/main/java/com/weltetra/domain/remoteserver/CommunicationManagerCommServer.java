/*
 * Holds the HTTP-based communication settings shared by the Continuous and Polling managers and
 * turns them into get executors, XML and export headers. The constructor reads a parameter map
 * whose keys (GetterQueryStrings, SSLConnection, HttpUrl, EnableRemoteAccess, RemoteAccessServer)
 * are the attribute names toXML writes. For servers of type Vendor it creates one
 * GetMessageExecutor per query string, each with its own stub from the subclass's generateStub,
 * and stores them in the map the base class returns from getGetExecutors. Subclasses supply the
 * stub type, default queries, port, timeouts and the method name.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.GetToolkitIndexRequestEntity;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.tool.http.HttpUtil;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessFacadeFactory;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessServices;
import com.weltetra.logger.Logger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *  Communication manager for CommServer process for sending/receiving toolkit files
 */
public abstract class CommunicationManagerCommServer extends CommunicationManager
	implements IRemoteServerConstant {
	
	private String url = null;
	private boolean isSslConnection = true;
	/**
	 * Stays 0 unless setUserInterval is called; toXML writes an empty HttpInterval for 0 or less.
	 */
	private long userInterval;

	private boolean _hasRemoteAccess;
	private String _remoteAccessURL;
	private int _remoteAccessPort;
	
	/**
	 * Looked up only when remote access is enabled at construction; otherwise null until the
	 * setter is used.
	 */
	private ReverseRemoteAccessServices reverseRemoteAccessDefinition;

	/**
	 * Stays null for servers whose type is not Vendor, and toXML then leaves out the GetExecutors
	 * element.
	 */
	private List<String> getterQueryStrings;
	

	/**
	 * @param remoteServerEntity
	 * @param param
	 * @throws MalformedURLException
	 */
	CommunicationManagerCommServer(RemoteServerEntity remoteServerEntity, Map param) throws MalformedURLException{
		super(remoteServerEntity);
		// Executors are built before the URL, SSL flag and remote-access fields are set and before
		// any subclass constructor body runs, so each stub generateStub creates here sees those
		// fields at their defaults.
		initGetExecutors((List<String>)param.get("GetterQueryStrings"));
		// Boolean(String) is true only for "true" in any case, so a missing SSLConnection entry
		// turns the field's default true into false.
		isSslConnection = new Boolean((String)(param).get("SSLConnection")).booleanValue();
		setUrl((String)(param).get("HttpUrl"));
		setHasRemoteAccess(Boolean.valueOf((String) param.get("EnableRemoteAccess")).booleanValue());
		setRemoteAccessURL((String)param.get("RemoteAccessServer"));
		
		if (isHasRemoteAccess()) {
			reverseRemoteAccessDefinition = ReverseRemoteAccessFacadeFactory.getInstance().getReverseRemoteAccessServicesOfEntity(getSrvId());
		}
	}
	
	private void initGetExecutors(List<String> getterQueryStrings){
		if(this.remoteServerEntity.getServerType().equals("Vendor")){
			this.getterQueryStrings = getterQueryStrings;
			// Null and empty both fall back to the subclass's getDefaultGetterQueryStrings.
			if(getterQueryStrings == null) {
				this.getterQueryStrings = new ArrayList<String>();
			}
			// init getters
			if (this.getterQueryStrings.isEmpty()) {
				this.getterQueryStrings = getDefaultGetterQueryStrings();
			}
			
			Map<String, GetMessageExecutor> getExecutors = getGetExecutors();
			for (String query:this.getterQueryStrings) {
				// Each query gets its own stub; the map is keyed by query string, so a repeated
				// query replaces the earlier executor while the list keeps both entries.
				CommunicationStub stub = generateStub();
				GetMessageExecutor getMessageExecutor = new GetMessageExecutor(query, stub);
				getExecutors.put(query, getMessageExecutor);
				Logger.LOG("Get executor with query string " + query + " created for " + remoteServerEntity.getServerId());
		    }
		}
	}
	
	public RequestStatusAndResultHandler retrieveToolkit() {
		// The caller receives the same handler that goes into the queued request, so whatever the
		// request records there reaches the caller; nothing waits here.
		RequestStatusAndResultHandler responseResolver = new RequestStatusAndResultHandler();
		GetToolkitIndexRequestEntity getToolkitIndexRequestEntity = new GetToolkitIndexRequestEntity(responseResolver, this);
		addSendRequest(getToolkitIndexRequestEntity);
		
		return responseResolver;
	}
	
	/**
	 * checks Remote Access is reachable
	 */
	public boolean checkRemoteAccess() {
		return getAvailableStub().checkRemoteAccess();
	}

	protected abstract CommunicationStub generateStub();

	/** Method to get queries for the Get polling of toolkits
	 @return List<String>
	 */
	protected abstract List<String> getDefaultGetterQueryStrings();
	
	public String getUrl() {
		return url;
	}

	public boolean isSslConnection(){
		return isSslConnection;
	}

	public void setSslConnection(boolean new_sslConnection){
		isSslConnection = new_sslConnection;
	}

	public void setUrl(String url) throws MalformedURLException {
		// On an invalid URL the exception is thrown before assignment, keeping the previous value.
		if (!HttpUtil.getInstance().isURLValid(url)) {
			throw new java.net.MalformedURLException("Wrong Url");
		}
		
		this.url = url;
	}

	public boolean isURLValid(){
		return HttpUtil.getInstance().isURLValid(this.url);
	}
	
	
	public String toXML(){
		XMLBuilder builder = new XMLBuilder();
		Hashtable<String, String> attrs = new Hashtable<String, String>(4);

		// These attribute names are the keys the constructors read from the parameter map.
		attrs.put("Method", getCommunicationMethodType());
		attrs.put("HttpUrl", getUrl());
		attrs.put(
			"HttpInterval",
			getUserInterval() > 0 ? String.valueOf(getUserInterval()) : "");
		attrs.put("SSLConnection", String.valueOf(this.isSslConnection));
		// The two addElement calls passed false are each matched by one builder.close(): the inner
		// one after the Executor children, the last one before toString.
		builder.addElement("CommunicationMethod", attrs, false);
		
		if(getterQueryStrings != null) {
			
			builder.addElement("GetExecutors", false);
			for (int i = 0; i < getterQueryStrings.size(); i += 1) {
				attrs.clear();
				attrs.put("queryString",  getterQueryStrings.get(i));
				builder.addElement("Executor",  attrs, true);
			}
			builder.close();
		}
		
		attrs.clear();
		attrs.put("EnableRemoteAccess", String.valueOf(isHasRemoteAccess()));
		// Written in host[:port] form, which setRemoteAccessURL parses back.
		attrs.put("RemoteAccessServer", getRemoteAccessURLwithPort());
		builder.addElement("RemoteAccess", attrs, true);

		builder.close();
		
		return builder.toString();
	}

	public String toString(){
		StringBuilder builder = new StringBuilder(String.valueOf(remoteServerEntity));
		builder.append(" " + getCommunicationMethodType() + " ");
		builder.append(getUrl() + " ");
		builder.append("Interval: " + String.valueOf(getUserInterval()) + " ");
		builder.append("ssl: " + String.valueOf(isSslConnection) + " ");
		builder.append("RA: " + getRemoteAccessURLwithPort());

		return builder.toString();
	}
	
	

	/**
	 * @return Returns the hasRemoteAccess.
	 */
	public boolean isHasRemoteAccess() {
		return _hasRemoteAccess;
	}
	/**
	 * @return Returns the remoteAccessPort.
	 */
	
	public int getRemoteAccessPort() {
		return _remoteAccessPort;
	}
	/**
	 * @return Returns the remoteAccessURL.
	 */
	public String getRemoteAccessURL() {
		return _remoteAccessURL;
	}

	/**
	 * @return the remote access URL, with the port appended unless it is 443
	 */
	protected String getRemoteAccessURLwithPort() {
		// For host "rahost" and port 8443 this gives "rahost:8443"; with port 443 the stored
		// string, possibly empty, is returned as is.
		String remoteAccessURL = _remoteAccessURL;
		if (_remoteAccessPort != 443) {
			remoteAccessURL += ":" + String.valueOf(_remoteAccessPort);
		}
		return remoteAccessURL;
	}
	/**
	 * @param remoteAccessURL The remoteAccessURL to set.
	 * @throws MalformedURLException 
	 */
	public void setRemoteAccessURL(String remoteAccessURL) throws MalformedURLException {
		if (remoteAccessURL == null || remoteAccessURL.length() < 1) {
			_remoteAccessURL = "";
			_remoteAccessPort = 443;
		}
		else {
			if (!HttpUtil.getInstance().isURLValid(remoteAccessURL)) {
				throw new java.net.MalformedURLException("Wrong Url");
			}
			// Splits at the first colon: "rahost:8443" becomes "rahost" and port 8443. A colon at
			// index 0 is not a separator, and a suffix that is not an integer makes
			// Integer.parseInt throw NumberFormatException.
			int pos = remoteAccessURL.indexOf(":");
	        if (pos > 0) {
	                _remoteAccessURL = remoteAccessURL.substring(0, pos);
	                _remoteAccessPort = Integer.parseInt(remoteAccessURL.substring(pos + 1));
	        }
	        else {
	                _remoteAccessURL = remoteAccessURL;
	                _remoteAccessPort = 443;
	        }
		}
	}
	/**
	 * @param hasRemoteAccess The hasRemoteAccess to set.
	 */
	public void setHasRemoteAccess(boolean hasRemoteAccess) {
		_hasRemoteAccess = hasRemoteAccess;
	}
	
	/**
	 * @return Returns the reverseRemoteAccessDefinition.
	 */
	public ReverseRemoteAccessServices getReverseRemoteAccessDefinition() {
		return reverseRemoteAccessDefinition;
	}
	/**
	 * @param reverseRemoteAccessDefinition The reverseRemoteAccessDefinition to set.
	 */
	public void setReverseRemoteAccessDefinition(
			ReverseRemoteAccessServices reverseRemoteAccessDefinition) {
		this.reverseRemoteAccessDefinition = reverseRemoteAccessDefinition;
	}
	
	public String getHeaderForExport(String httpPort){
		
		String url = null;	
		JDocument doc = new JDocument();
        JElement el = doc.addElement( "CommunicationMethod", "" );
        el.addAttribute( "Method", getCommunicationMethodType());
        
        if(isSslConnection()){
        	url = "https://" + this.addPortToUrl();
        }else {
        	url = "http://" + this.addPortToUrl();
        }
        
        el.addChild( "Url", url);
        el.addChild( "InEmail", "");
        el.addChild( "OutEmail", "");
        el.addChild( "Port", "");
        
        return doc.toString();
	}

	public String addPortToUrl(){
		String url = null;
		// A port is added only for non-SSL URLs with no colon anywhere; the default is 8447 for
		// the continuous subclass and 8080 for polling.
		if(!isSslConnection() && (getUrl().indexOf(":") < 0)){
			url = getUrl() + ":"+ getDefaultPort();
		} else {
				url = getUrl();
		}
		return url;
	}

	void setUserInterval(long interval){
		userInterval = interval;
	}

	public long getUserInterval(){
		return userInterval;
	}

	public abstract long getCommAckTimeout();
	public abstract long getHBMinInterval();
    public abstract float getCorrectingCof();
	
	/**
	 * Compares the communication settings of two managers.
	 * @return true if instances' fields are the same or false otherwise.
	 */
	public abstract boolean equals(Object obj);
	
	public abstract String getCommunicationMethodType();
}
