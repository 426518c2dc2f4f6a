/*
 * Models one remote server, either a vendor or a site, built from a property hashtable. The
 * "MethodType" value chooses the communication manager, and a dynamic timeout calculator is seeded
 * from that manager. Heartbeat status moves among NA, NR, UP and IF through postSendMessage,
 * handleHeartBeatCommAck, changeHBStatus, heartbeatExahusted and deactivateCommunication. Each of
 * these goes through set_HbStatus, which changes the status under the entity lock and raises or
 * clears correlation alarms after releasing it. Sites also keep a map from local ids to remote VSE
 * destinations, validated on construction and written out by toXML. Most communication actions are
 * passed straight to the communication manager, so it must be set before they are called.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPCommAck;
import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Represents an entity of a remote server and all it's properties
 */
public class RemoteServerEntity implements IRemoteServerConstant {

	/**
	 * One XStream instance shared by all entities, set up once in the static block with aliases
	 * for Map and RemoteVSEDestinationEntity.
	 */
	private static XStream xStream;
	private String _id;
	private String _friendlyName = "";
	private String _description;
	/**
	 * Created only by createDynamicCalculator. get_dynamicTimeout and toXML dereference it, so an
	 * entity made with the no-argument constructor needs a manager and a createDynamicCalculator
	 * call before those are used.
	 */
	private DynamicTimeoutCalc _dynamic;
	private boolean _master = false;
	private boolean _isProActive = false;
	private CommunicationManager communicationManager;
	private String _serverType = "Vendor";
	/**
	 * Starts as NA. A transition out of NA raises no alarm (see set_HbStatus).
	 */
	private HeartBeatStatus _HbStatus = HeartBeatStatus.NA;
	/**
	 * Guards heartbeat status transitions. lock() and unLock() expose it to callers.
	 */
	private Lock _lock = new Lock();

	static {
		xStream = new XStream(new DomDriver());
		xStream = new XStream(new DomDriver());
		xStream.alias("map", Map.class);
		xStream.alias(RemoteVSEDestinationEntity.class.getSimpleName(), RemoteVSEDestinationEntity.class);
	}

	public RemoteServerEntity() {
	}

	/**
	 * Keyed by the value of each "localIdN" property. Each value holds the semicolon-separated
	 * destination ids and description for that source.
	 */
	private Map<String, RemoteVSEDestinationEntity> remoteVses = new HashMap<String, RemoteVSEDestinationEntity>();

	/**
	 * constructs a remote server from a hash table of properties.
	 * 
	 * @param param
	 *            - hash table of properties
	 */
	private RemoteServerEntity(Hashtable param) throws MalformedURLException, SiteException {

		// Copying through new String means a missing ID, Description or FriendlyName property
		// throws NullPointerException. For sites, createInstance fills in Description and
		// FriendlyName first.
		_id = new String((String) param.get("ID"));
		_description = new String((String) param.get("Description"));
		_friendlyName = new String((String) param.get("FriendlyName"));
		// Boolean parsing yields true only for "true", ignoring case. A missing or other value
		// gives false.
		_master = new Boolean((String) param.get("Master")).booleanValue();
		_isProActive = new Boolean((String) param.get("isSubscriber")).booleanValue();
		String type = (String) param.get("T");

		// Only a "Site" type reads VSE destinations. Any other or missing "T" value makes the
		// entity a Vendor.
		if ("Site".equals(type)) {
			_serverType = "Site";
			initRemoteVSEDestinations(param);
		} else
			_serverType = "Vendor";

		// Order matters: createDynamicCalculator reads the initial timeout from the manager, so
		// the manager must be set first.
		setCommunicationManager(param);
		createDynamicCalculator();
	}

	/**
	 * Creates new instance of this class.
	 * 
	 * @param param
	 *            - hash table of properties
	 */
	public static RemoteServerEntity createInstance(Hashtable param) throws MalformedURLException, SiteException {
		String type = (String) param.get("T");
		// generates an id for a site when none was given
		if ("Site".equals(type)) {
			// An empty ID is replaced with "V" followed by a generated numeric id, while a missing
			// (null) ID is left as is. The caller's hashtable is modified, and any given site
			// description or friendly name is overwritten with "".
			if ("".equals((String) param.get("ID")))
				param.put("ID", "V"
						+ IDGenerator.getInstance().generateNumericID());
			param.put("Description", "");
			param.put("FriendlyName", "");
		}
		return new RemoteServerEntity(param);
	}

	/**
	 * For each key starting with "localId", the numeric suffix N selects "destinationIdsN" and
	 * "descriptionN". For example, localId3 = "SRC" and destinationIds3 = "10;20" stores "SRC"
	 * mapped to "10;20". A non-numeric suffix throws NumberFormatException, and a missing
	 * destinationIdsN throws NullPointerException on trim. If two entries share a local id value,
	 * the one iterated later replaces the other.
	 */
	void initRemoteVSEDestinations(Hashtable param) throws SiteException {
		for (Object obj : param.keySet()) {
			if (((String) obj).startsWith("localId")) {
				int id = Integer.parseInt(((String) obj).replaceAll("localId", ""));
				String destinationIDsStr = ((String) param.get("destinationIds" + id)).trim();
				// validate
				String invalidIDs = validateDestinationIds(destinationIDsStr);
				if (!"".equals(invalidIDs))
					throw new SiteException(false, "", IMessageConstants.c_MSG_RVSE_INVALID_DESTINATION_ID, new Object[] { invalidIDs });

				RemoteVSEDestinationEntity destinationIDs = new RemoteVSEDestinationEntity(destinationIDsStr,
						(String) param.get("description" + id));
				this.remoteVses.put((String) param.get("localId" + id), destinationIDs);
			}
		}
	}

	/**
	 * Splits on ";" and collects every piece that does not parse as a long after trimming, each
	 * followed by ";". Example: "12;ab; 7" gives "ab;". An empty input splits to one empty piece
	 * and returns ";". Trailing separators such as "1;2;" produce no empty pieces, so that string
	 * is valid.
	 */
	private String validateDestinationIds(String destinationIDsStr) {
		String[] idsArr;
		String id;
		String invalidIDs = "";
		idsArr = destinationIDsStr.split(";");
		for (int i = 0; i < idsArr.length; i++) {
			id = idsArr[i];
			try {
				Long.parseLong(id.trim());
			} catch (Exception e) {
				invalidIDs += id + ";";
			}
		}
		return invalidIDs;
	}

	/**
	 * Creates the appropriate instance of the communication manager according
	 * to the communication method
	 * 
	 * @param param
	 *            - hash table of properties
	 */
	private void setCommunicationManager(Hashtable param) throws MalformedURLException {
		// A missing MethodType throws NullPointerException here. Matching is exact and
		// case-sensitive, and an unrecognized value leaves the manager unset, so
		// createDynamicCalculator then fails.
		String method = (String) param.get("MethodType");

		if (method.equals("AutoHttp"))
			communicationManager = new CommunicationManagerCommServerPolling(this, param);
		if (method.equals("AutoTcp"))
			communicationManager = new CommunicationManagerCommServerContinuous(this, param);
		else if (method.equals("Direct"))
			communicationManager = new CommunicationManagerDirect(this, param);
		else if (method.equals("Manual"))
			communicationManager = new CommunicationManagerManual(this);

	}

	public void createDynamicCalculator() {
		_dynamic = new DynamicTimeoutCalc(communicationManager.getInitialTimeoutInterval());
	}

	/**
	 * Two entities are equal when their server ids are equal. A null id on this entity throws
	 * NullPointerException.
	 */
	public boolean equals(Object anObject) {
		if (this == anObject)
			return true;
		if (anObject instanceof RemoteServerEntity) {
			RemoteServerEntity re = (RemoteServerEntity) anObject;
			if (this.getServerId().equals(re.getServerId()))
				return true;
		}
		return false;
	}

	/**
	 * Get the timeout interval for next send message to vendor or server, if
	 * the server heartbeat connection is on the timeout will be dynamic else
	 * will be static configurable value.
	 */
	public long get_dynamicTimeout() {
		// With heartbeat on, the learned dynamic value is used. Otherwise the manager's fixed
		// comm-ack timeout applies.
		if (this.isHBon())
			return _dynamic.getDynamicValue();
		return communicationManager.getCommAckTimeout();
	}

	public HeartBeatStatus get_HbStatus() {
		return _HbStatus;
	}

	public CommunicationManager getCommunicationManager() {
		return communicationManager;
	}

	public String getDescription() {
		return _description;
	}

	public String getFriendlyName() {
		return _friendlyName;
	}

	public String getServerId() {
		return _id;
	}

	public boolean isMaster() {
		return _master;
	}

	/**
	 * returns the pending messages list of this server as xml
	 * 
	 * @return an xml document with a PendingMessagesList root element
	 */
	public String pendingQueueToXML() {
		// Root attributes: Active is false only for a manual manager, and CommMeth maps
		// comm-server managers to HTTPS or HTTP by their SSL flag, Direct to "Direct", anything
		// else to "Manual", and no manager to "none". Any exception is logged and yields "".
		String xmlString = "";
		try {
			XMLBuilder builder = new XMLBuilder();
			Hashtable<String, String> h = new Hashtable<String, String>();
			h.put("ID", getServerId());
			if (isMaster())
				h.put("Master", "true");
			else
				h.put("Master", "false");
			if (isCommunicable())
				h.put("Active", "true");
			else
				h.put("Active", "false");
			if (getFriendlyName() == null)
				h.put("FriendlyName", "");
			else
				h.put("FriendlyName", getFriendlyName());
			if (communicationManager == null)
				h.put("CommMeth", "none");
			else if (communicationManager instanceof CommunicationManagerCommServer) {
				if (((CommunicationManagerCommServer) communicationManager).isSslConnection())
					h.put("CommMeth", "HTTPS");
				else
					h.put("CommMeth", "HTTP");
			} else if (communicationManager instanceof CommunicationManagerDirect)
				h.put("CommMeth", "Direct");
			else
				h.put("CommMeth", "Manual");
			builder.createDoc("PendingMessagesList", h);
			if (xmlString == null || xmlString.equals("")) {
				Message msg = new Message(true, IMessageConstants.c_MSG_NO_PENDING_MESSAGES, null);
				builder.addNode(msg.toXml("en_US"));
			}
			builder.closeDoc();
			return builder.toString();
		} catch (Exception e) {
			Logger.ERROR("Failed in pending queue to XML", e);
			return "";
		}

	}

	/**
	 * The calculator folds the new round-trip sample into its value. The result is only logged
	 * here, and handleHeartBeatCommAck passes twice the measured round trip.
	 */
	public void set_dynamicTimeout(long newTimeout) {

		long dynamicTimeout = _dynamic.calculateAndGet(newTimeout);
		Logger.LOG("New HB dynamic timeout " + dynamicTimeout + " was calculated for " + _id + " using round trip "
				+ newTimeout);

	}

	/**
	 * Only an UP status drops to NR. IF, NR and NA stay unchanged.
	 */
	void heartbeatExahusted() {
		try {
			lock();
			if (get_HbStatus() == HeartBeatStatus.UP)
				set_HbStatus(HeartBeatStatus.NR);

		} finally {
			unLock();
		}

	}

	/**
	 * Setting the current status again returns early with no log or alarm. Leaving NA changes the
	 * status but also returns before any alarm. The return inside try still runs the finally
	 * unlock.
	 */
	public void set_HbStatus(HeartBeatStatus new_HbStatus) {
		try {
			lock();
			HeartBeatStatus previousStatus = _HbStatus;
			if (new_HbStatus == _HbStatus)
				return;
			Logger.SYSTEM("Changing HB Status " + previousStatus + "-->" + new_HbStatus);
			_HbStatus = new_HbStatus;
			if (previousStatus == HeartBeatStatus.NA)
				return;
		} catch (Exception e) {
			Logger.ERROR("Error while changing HB status for server id: " + _id, e);
		} finally {
			unLock();
		}
		// alarms are raised outside the lock
		HashMap<String, String> alarmParams = new HashMap<String, String>(2);
		alarmParams.put("$service_center", _friendlyName);
		// IF raises alarm 2228267. NR clears 2228267 and raises 2228266. UP clears 2228266. NA
		// raises and clears nothing.
		switch (new_HbStatus) {
		case IF:
			CorrelationHandler.getInstance().handleSystemAlarm(2228267, true, alarmParams);
			break;
		case NR:
			CorrelationHandler.getInstance().handleSystemAlarm(2228267, false, alarmParams);
			CorrelationHandler.getInstance().handleSystemAlarm(2228266, true, alarmParams);
			break;
		case UP:
			CorrelationHandler.getInstance().handleSystemAlarm(2228266, false, alarmParams);
			break;
		default:
			break;
		}

	}

	public void setCommunicationManager(CommunicationManager communicationManager) {
		this.communicationManager = communicationManager;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public void setFriendlyName(String friendlyName) {
		this._friendlyName = friendlyName;
	}

	/**
	 * With a manager present, becoming master adds master communication. Losing master cancels
	 * urgency on polling managers only. With no manager, only the flag changes.
	 */
	public void setMaster(boolean newMaster) {
		this._master = newMaster;
		if (communicationManager != null)
			if (newMaster)
				communicationManager.addMasterCommunication();
			else if (communicationManager instanceof CommunicationManagerCommServerPolling)
				((CommunicationManagerCommServerPolling) communicationManager).cancelUrgency();
	}

	public void setServerId(String id) {
		this._id = id;
	}

	/**
	 * Needs a non-null communication manager and dynamic calculator. The Active attribute is
	 * written only when isForUI is true.
	 */
	public String toXML(boolean isForUI) {

		XMLBuilder builder = new XMLBuilder();
		Hashtable<String, String> attrs = new Hashtable<String, String>();

		attrs.put("ID", this._id);
		attrs.put("Master", String.valueOf(this._master));
		attrs.put("isSubscriber", String.valueOf(this._isProActive));
		attrs.put("T", this._serverType);
		if (isForUI)
			attrs.put("Active", String.valueOf(this.isCommunicable()));
		builder.addElement("RemoteVendorServer", attrs, false);
		builder.addElement("FriendlyName", null, false);
		builder.addCDATAElement(this._friendlyName);
		builder.close();
		builder.addElement("Description", null, false);
		builder.addCDATAElement(this._description);
		builder.close();
		builder.addNode(communicationManager.toXML());
		builder.addElement("DynamicTimeout", String.valueOf(_dynamic.getDynamicValue()));
		builder.addElement("HeartBeatStatus", String.valueOf(this._HbStatus.getStatus()));

		// The RemoteVSEDestinations block is written only for sites with at least one destination.
		if (this._serverType.equals("Site") && remoteVses != null
						&& remoteVses.size() > 0) {
			builder.addElement("RemoteVSEDestinations", false);
			Iterator keyIterator = remoteVses.keySet().iterator();
			Object objKey;
			RemoteVSEDestinationEntity destinationEntity;
			// prints all items
			while (keyIterator.hasNext()) {
				objKey = keyIterator.next();
				destinationEntity = remoteVses.get(objKey);
				builder.addElement("RemoteVSEDestination", false);
				builder.addElement("LocalId", (String) objKey);
				builder.addElement("DestinationIds", destinationEntity.getDestinationIds());
				builder.addElement("RemoteVSEDescription", null, false);
				builder.addCDATAElement(destinationEntity.getDescription());
				// The first close ends RemoteVSEDescription and the second ends the enclosing
				// RemoteVSEDestination.
				builder.close();
				builder.close();
			}
			builder.close();
		}
		// end of remote vse

		builder.close();
		return builder.toString();
	}

	public void lock() {
		_lock.lock();

	}

	public void unLock() {
		_lock.unlock();

	}

	/**
	 * Heartbeat counts as on only when the configuration enables heartbeat, the system is online,
	 * and this entity is master.
	 */
	public boolean isHBon() {
		return ConfigurationParameters.getInstance().is_HbStatus() && ConfigurationParameters.getInstance().is_online()
						&& _master;
	}

	/**
	 * Does nothing unless heartbeat is on. A successful send moves IF or NA to NR and leaves UP
	 * and NR as they are. A failed send moves any status to IF.
	 */
	public void postSendMessage(boolean success) {
		try {
			lock();
			if (!isHBon())
				return;
			if (success) {
				// if status is NA sending a message means heart beat was set to
				// ON
				if (get_HbStatus() == HeartBeatStatus.IF || get_HbStatus() == HeartBeatStatus.NA)
					set_HbStatus(HeartBeatStatus.NR);
			} else
				set_HbStatus(HeartBeatStatus.IF);

		} catch (Exception e) {
			Logger.ERROR("failure in post sent message ", e);
		} finally {
			unLock();
		}

	}

	/*
	 * for Vendor with proactive procedure this value is true other wise is
	 * false
	 */
	protected void setProActiveState(boolean proActive) {
		_isProActive = proActive;
	}

	/*
	 * for Vendor with proactive procedure this value is true other wise is
	 * false
	 */
	public boolean getProActiveState() {
		return _isProActive;
	}

	public boolean isProActiveState() {
		return _isProActive;
	}

	/*
	 * return type of vendor or site
	 */
	public String getServerType() {
		return _serverType;
	}

	public void setServerTypeVendor() {
		_serverType = "Vendor";
	}

	public void setServerTypeVSE() {
		_serverType = "Site";
	}

	/**
	 * Communication is started only when the configuration reports online.
	 */
	void activate() {
		if (ConfigurationParameters.getInstance().is_online())
			communicationManager.activateCommunication();
	}

	/**
	 * Creates the message file for the package and hands it to the
	 * communication manager for sending.
	 * 
	 * @param sendablePackage
	 *            - the package to send
	 * @return the handler returned by the communication manager
	 */
	public RequestStatusAndResultHandler sendMessage(SendablePackage sendablePackage) {

		// The message file is built first. The manager then queues it and returns the handler for
		// tracking.
		File message = RemoteServerService.createRealMessageForRemoteServerEntity(sendablePackage, this);
		return communicationManager.addMessageForSending(message, sendablePackage);
	}

	public void retrieveToolkit() {
		communicationManager.retrieveToolkit();
	}

	public void checkCommunication() throws SiteException {
		communicationManager.checkCommunication();
	}

	public boolean checkRemoteAccess() {
		return communicationManager.checkRemoteAccess();
	}

	void deactivateCommunication(char reason) {
		// The reason char is logged as its numeric code.
		Logger.LOG("stopping entity " + _id + " reason " + (int) reason);
		communicationManager.deactivateCommunication(reason);
		// A master falls back to NA, which raises no alarm.
		if (isMaster())
			set_HbStatus(HeartBeatStatus.NA);
	}

	void reviveCommunication() {
		communicationManager.revive();
	}

	/**
	 * Urgency applies only to polling managers. Other manager types ignore the call.
	 */
	void setUrgency() {

		if (this.getCommunicationManager() instanceof CommunicationManagerCommServerPolling)
			((CommunicationManagerCommServerPolling) communicationManager).setUrgency();
	}

	void activateHeartBeatEvents() {
		if (ConfigurationParameters.getInstance().is_online())
			communicationManager.activateHearBeatEvents(DateParser.getCalendar().getTime());

	}

	/**
	 * Only the change-to-not-master reason removes master communication. Any other reason does
	 * nothing.
	 */
	void deactivateHeartBeatEvents(char reason) {
		if (reason == SSPHeartBeatMessage.REASON_CODE_CHANGE_TO_NOT_MASTER)
			communicationManager.removeMasterCommunication(reason);
	}

	/**
	 * Acts only on a master, and only when the ack answers the current heartbeat message id. Other
	 * acks are logged and dropped.
	 */
	void handleHeartBeatCommAck(SSPCommAck sspCommAck) {
		if (!isMaster())
			return;
		long currentHBMsgID = RemoteServerService.getCurrentHBMsgID();
		if (sspCommAck.get_origMessageID() != currentHBMsgID) {
			Logger.LOG("received HB Ack with ID " + sspCommAck.get_origMessageID() + " while current HB ID is "
							+ currentHBMsgID + ". Ack discarded.");
			return;
		}
		Logger.LOG("received matching HB Ack with ID " + sspCommAck.get_origMessageID());
		// Round trip is measured from the original heartbeat send time. The timeout is then fed
		// twice that value, so a 400 ms round trip gives an 800 ms sample.
		long roundTrip = System.currentTimeMillis()
						- RemoteServerService.getOriginalHeartbeatSendTime().getTime();
		set_HbStatus(HeartBeatStatus.UP);
		set_dynamicTimeout(roundTrip * 2);
		long interval = System.currentTimeMillis() - sspCommAck.get_origSendDate().getTime();
		Date timeToSendHB = null;
		// If less than the minimum heartbeat interval has passed since the ack's send date, the
		// next heartbeat is set for the original send time plus that interval. Example: with a
		// 30000 ms minimum and 10000 ms elapsed, it waits until 30000 ms after the send. Otherwise
		// the next heartbeat goes now.
		if (getCommunicationManager().getHBMinInterval() > interval)
			timeToSendHB = new Date(RemoteServerService.getOriginalHeartbeatSendTime().getTime()
							+ getCommunicationManager().getHBMinInterval());
		else
			timeToSendHB = DateParser.getCalendar().getTime();
		communicationManager.activateHearBeatEvents(timeToSendHB);

	}

	/**
	 * Ignored unless master. Turning on schedules a heartbeat immediately and sets NR. Turning off
	 * sets NA, which raises no alarm.
	 */
	void changeHBStatus(boolean heartbeatOn) {
		if (!isMaster())
			return;
		if (heartbeatOn) {
			communicationManager.activateHearBeatEvents(DateParser.getCalendar().getTime());
			set_HbStatus(HeartBeatStatus.NR);
		} else {

			deactivateHeartBeatEvents('\uffff');
			set_HbStatus(HeartBeatStatus.NA);
		}

	}

	/**
	 * Returns the first new destination that matches an existing local id, ignoring case, or null
	 * if none match, including for an empty list.
	 */
	String checkDuplictyOfRemoteVSEDestinations(List<String> newDestinations) {
		for (String newDestination : newDestinations) {
			for (String currentDestination : remoteVses.keySet()) {
				if (currentDestination.equalsIgnoreCase(newDestination))
					return newDestination;
			}
		}
		return null;
	}

	/**
	 * Returns the map's live key-set view, so removals through it change this entity's
	 * destinations.
	 */
	public Set<String> getSourceNames() {
		return remoteVses.keySet();
	}

	/**
	 * An unknown source name throws NullPointerException.
	 */
	public String getDestinationIds(String sourceName) {
		return remoteVses.get(sourceName).getDestinationIds();
	}

	/**
	 * Only a manual manager makes the entity non-communicable. A null manager counts as
	 * communicable.
	 */
	boolean isCommunicable() {
		return !(communicationManager instanceof CommunicationManagerManual);
	}

	public String toString() {
		return _id;
	}
}
