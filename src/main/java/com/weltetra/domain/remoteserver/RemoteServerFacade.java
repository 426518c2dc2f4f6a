/*
 * Defines the operations on remote servers: adding, updating and deleting vendors and remote VSEs
 * from parameter hashtables, and exporting SSP messages as strings, files or SmartStrings. It also
 * covers looking up entities and lists, choosing the master, and driving heartbeat, activation,
 * shutdown and message sending. Management calls report their outcome as a Message.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.mail.SendFailedException;

public interface RemoteServerFacade{
	
	public Message addNewRemoteServer(Hashtable params);
	
	public Message addNewRemoteVSE(Hashtable params);
	
	public Message uploadFileToSourceFolder(Hashtable params);
	
	/**
	 * Wraps one source object. The overload below wraps a list under one message id.
	 */
	public SSPMessageWrapper createExportSSPMessage(String messageType,String sspMessageID,SSPObjectWrapper sourceObject);
	
	public SSPMessageWrapper createExportSSPMessage(String messageType,
			String sspMessageId, List<SSPObjectWrapper> sourceObjects);

	public Message deleteRemoteEntity(Hashtable params) ;
	
	public String exportMessage(String messageType,SSPObjectWrapper sourceObjectWrapper);
	
	/**
	 * Writes the export to a file. The overload with a message id and a list returns a SmartString
	 * instead.
	 */
	public File exportMessageSmartString(String messageType, SSPObjectWrapper sourceObjectWrapper, Hashtable params);
	
	public File exportRegistrationInfo(RemoteServerEntity dest, SendablePackage regInfoPkg);
	
	public SmartString exportMessageSmartString(String messageType,
			String sspMessageId, List<SSPObjectWrapper> sourceObjectWrapperList); 
	
	public List<RemoteServerEntity> getActiveServiceCenters();
	public List<RemoteServerEntity> getAllServiceCenters();
	public Enumeration<RemoteServerEntity> getAllRemoteVSEs();
	
	public String getMasterVendorID();
	
	public String getRemoteServerAsXml(Hashtable criteria) throws UnknownHostException ;
	
	/**
	 * Declares UnknownHostException, as does the XML lookup above.
	 */
	public RemoteServerEntity getRemoteServerEntity(String id) throws UnknownHostException ;
	
	public String getServiceCenterList();
	public String getRemoteVSEList();
	
	public Message setMaster(Hashtable p);
	
	public Message updateRemoteServer(Hashtable params);
	
	public Message updateRemoteVSE(Hashtable params);

	public StringBuffer pingVendors(boolean bHttp, boolean bHttps);

	public Message checkRemoteAccess(Hashtable params);

	public RemoteServerEntity getMasterServieCenter();

	public void changeHBStatus(boolean heartbeatOn);

	public void activate();

	/**
	 * Hands a received comm-ack file to the server with the given id.
	 */
	public void recivedComAcknowledge(TempFile file,String serverId);

	public void updateMasterPollingInterval();

	/**
	 * @param reason termination reason
	 */
	public void shutdown(char reason);

	public void retrieveToolkit();

	/**
	 * Sends to the named server and declares failures for an unknown host, a failed send and a
	 * timeout. sendMessageToMaster declares no checked exceptions.
	 */
	public long sendMessage(String remoteServerId, SendablePackage messagePackage)throws UnknownHostException, SendFailedException, TimeOutException;

	public long sendMessageToMaster(SendablePackage messagePackage);
	
}
