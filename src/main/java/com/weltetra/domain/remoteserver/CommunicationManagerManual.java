/*
 * Models servers reached by hand, with no network traffic. initSendExecutors is overridden to
 * create nothing, every activation, master and heartbeat hook is empty, and queries answer null,
 * false or 0. addMessageForSending hands back a new result handler without queuing the file, so no
 * queued request holds that handler.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubManual;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CommunicationManagerManual extends CommunicationManager {

	CommunicationManagerManual(RemoteServerEntity remoteServerEntity) {
		super(remoteServerEntity);
	}

	/**
	 * Left empty so that no send executors are created from the message queues.
	 */
	protected void initSendExecutors(
			Map<MessagePriority, LinkedList<RequestEntity>> allMessages) {
	}

	public RequestStatusAndResultHandler retrieveToolkit() {
		return null;
	}

	public boolean checkRemoteAccess() {
		return false;
	}

	public RequestStatusAndResultHandler checkCommunication() throws SiteException {
		return null;
	}

	protected CommunicationStub generateStub() {
		return new CommunicationStubManual();
	}

	public RequestStatusAndResultHandler addMessageForSending(File message,
			SendablePackage sendablePackage) {

		// Nothing is queued; the returned handler is a fresh one not linked to any request.
		return new RequestStatusAndResultHandler();
	}

	public void deactivateCommunication(char stopReason) {
	}
	
	public void activateCommunication() {
	}

	public void addMasterCommunication() {
	}

	public void removeMasterCommunication(char reason) {
	}

	public void setMasterCommunication() {
	}

	public void activateHearBeatEvents(Date timeToSendHB) {
	}

	public void deactivateHeartBeatEvents(char reason) {
	}

	public String getUrl() {
		return null;
	}

	/**
	 * Any two manual managers are equal, whatever server they belong to.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof CommunicationManagerManual)) {
			return false;
		}
		return true;
	}

	public long getCommAckTimeout() {
		return 0;
	}

	public long getHBMinInterval() {
		return 0;
	}

	public long getInitialTimeoutInterval() {
		return 0;
	}

	/**
	 * Only the method name is written, since manual communication has no further settings.
	 */
	public String toXML() {
		Hashtable<String, String> attrs = new Hashtable<String, String>();
		JDocument doc = new JDocument();
		attrs.put("Method", "Manual");
		doc.addElement( "CommunicationMethod", attrs );
		return doc.toString();
	}
	
	public String getHeaderForExport(String port){
		
		JDocument doc = new JDocument();
        JElement el = doc.addElement( "CommunicationMethod", "" );
        el.addAttribute( "Method", "Manual");
       
        el.addChild( "Url", "");
        el.addChild( "InEmail", "");
        el.addChild( "OutEmail", "");
        el.addChild( "Port", "");
        
        return doc.toString();
		
	}

	/**
	 * Reads the server ID straight from the entity.
	 */
	public String getSrvId() {
		return remoteServerEntity.getServerId();
	}

	public float getCorrectingCof() {
		return 0;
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
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManager#getDefaultPort()
	 */
	public int getDefaultPort() {
		return 0;
	}
}
