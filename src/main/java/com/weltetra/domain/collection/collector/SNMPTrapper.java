/*
 * Keeps a registry of SNMP-trap and OPC-subscription triggers, keyed by device IP, and starts a
 * trigger's sub-request collector when a matching event arrives. addSNMPTrap and
 * addOPCSubscription register triggers into _htOfSRC through the private add. The two handleTrap
 * methods look up the sending IP's list, match trap OIDs and hand idle collectors to the collector
 * from CollectorFactory. Query and removal methods walk every list under _lock, and each removal
 * runs through the private remove helper; lists they leave empty are dropped from the map.
 * NotificationsJob runs every OPC trigger on a schedule under the same lock and unschedules itself
 * once none remain.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.common.CollectionStatus;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.scheduler.AbstractJobLogic;
import com.weltetra.common.scheduler.AbstractTriggerDefinition;
import com.weltetra.common.scheduler.JobDefinition;
import com.weltetra.common.scheduler.PeriodicTriggerDefinition;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulerFacade;
import com.weltetra.common.scheduler.SchedulingException;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.collector.tool.CollectorProtocolSettings;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.productline.OPCDeviceSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.SnmpEventGatewayFactory;
import com.weltetra.protocol.opc.ClientFactory;
import com.weltetra.protocol.opc.GeneralAuthenticationException;
import com.weltetra.protocol.opc.GeneralConfigurationException;
import com.weltetra.protocol.opc.GeneralConnectionException;
import com.weltetra.protocol.opc.OPCClient;
import com.weltetra.protocol.opc.ProtocolSettings;
import com.weltetra.protocol.opc.SubscriptionFailureException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.quartz.SimpleTrigger;

public class SNMPTrapper {
/**
 * Generic trap numbers held as strings, each paired with the full OID string that getOID returns
 * for it.
 */
private static String c_AUTENTICATION_FAILURE   = "4";
	private static String c_AUTENTICATION_FAILURE_OID   = ".1.3.6.1.6.3.1.1.5.5";
	private static String c_COLD_STAT   = "0";
	private static String c_COLD_STAT_OID   = ".1.3.6.1.6.3.1.1.5.1";
	private static String c_EGB_NEIGHBOR_LOSS   = "5";
	private static String c_EGB_NEIGHBOR_LOSS_OID   = ".1.3.6.1.6.3.1.1.5.6";
	private static String c_LINK_DOWN   = "2";
	private static String c_LINK_DOWN_OID   = ".1.3.6.1.6.3.1.1.5.3";
	private static String c_LINK_UP   = "3";
	private static String c_LINK_UP_OID   = ".1.3.6.1.6.3.1.1.5.4";
	private static String c_WARM_STAT   = "1";
	private static String c_WARM_STAT_OID   = ".1.3.6.1.6.3.1.1.5.2";
	
	
	protected static final String c_ENTERPRISE =".1.3.6.1.4.1.4246.1.1";

	/**
	 * Guards _htOfSRC and every list inside it. NotificationsJob.executeJob also takes this lock
	 * on the trapper it gets from SNMPTrapperFactory.
	 */
	private Lock _lock = new Lock();
	/**
	 * Holds the periodic OPC dispatch job; addOPCSubscription asks it to schedule after each new
	 * subscription.
	 */
	private NotificationsJob notificationsJob;
	
	/**
	 * Maps device IP to the triggers registered for that device, in registration order. One list
	 * may mix TriggerSNMP and TriggerOPC entries, and add does not check for duplicates.
	 */
	private Hashtable<String, List<TriggerWrapper>> _htOfSRC = new Hashtable<String, List<TriggerWrapper>>();// key is
																												// deviceIP

	SNMPTrapper() {
		// Creating the job holder schedules nothing; the schedule is set up only when the first
		// OPC subscription calls addJob.
		notificationsJob = new NotificationsJob();
	}
	
	/**
	 * Groups request ids first by activation reason and then by device. For example, reason R,
	 * device "D1" and request 7 into an empty table give {R: {"D1": [7]}}. A second call with R,
	 * "D1" and 9 reuses both levels and gives {R: {"D1": [7, 9]}}.
	 */
	private void addToResult(Hashtable<ActivationReason, Hashtable<String, Vector<Long>>> htOfResults,
			ActivationReason reason, String devID, Long reqID) {
		Hashtable<String, Vector<Long>> ht = htOfResults.get(reason);
		if (ht == null) {
			ht = new Hashtable<String, Vector<Long>>(1);// allocate space for 1
														// vector which size is
														// unknown
			addToResult(ht, devID, reqID);
			htOfResults.put(reason, ht);
		} else {
			addToResult(ht, devID, reqID);
		}
	}

	/**
	 * Appends reqID to the device's vector and creates the vector on first use. Duplicate ids are
	 * kept, so adding 7 twice for "D1" gives {"D1": [7, 7]}.
	 */
	private void addToResult(Hashtable<String, Vector<Long>> htOfResults, String devID, Long reqID) {
		Vector<Long> vec;

		if (!htOfResults.containsKey(devID)) {
			vec = new Vector<Long>(1);// allocate space for list of unknown size
			htOfResults.put(devID, vec);
		} else
			vec = htOfResults.get(devID);

		vec.add(reqID);
	}

	/**
	 * Groups whole sub-requests by device serial (getDeviceSN), not by IP.
	 */
	private void addToResult(Hashtable<String, Vector<SubRequest>> htOfResults, SubRequest sr) {
		String devID = sr.getDeviceSN();
		Vector<SubRequest> vec;

		if (!htOfResults.containsKey(devID)) {
			vec = new Vector<SubRequest>(1);// allocate space for 1 vector which
											// size is unknown
			htOfResults.put(devID, vec);
		} else
			vec = htOfResults.get(devID);

		vec.add(sr);
	}

	/**
	 * Asks the gateway to start trap listening before registering anything; if that returns false,
	 * no trigger is added and the caller gets false. Each successful call adds one TriggerSNMP,
	 * and the private remove calls stopListenForSnmpTrapper once for each SNMP trigger it removes.
	 */
	boolean addSNMPTrap(SubRequestCollector i_src) {
		boolean result = SnmpEventGatewayFactory.createSnmpEventsGateWay().startListenForSnmpTrapper();
		if (!result)
			return false;
		
		TriggerSNMP triggerSNMP = new TriggerSNMP(i_src);
		this.add(triggerSNMP);
		
		return true;
	}

	/**
	 * The order is subscribe, then register, then schedule. If settings lookup or subscribe
	 * throws, nothing is added and no job is scheduled. If addJob throws, the trigger stays
	 * subscribed and registered.
	 */
	void addOPCSubscription(SubRequestCollector i_src) 
		throws GeneralAuthenticationException, GeneralConnectionException, GeneralConfigurationException,
			SubscriptionFailureException, SchedulingException {
		
		// Create the trigger
		TriggerOPC triggerOPC = new TriggerOPC(i_src);
		
		// Create the appropriate CollectorProtocolSettings object for this device
		CollectorProtocolSettings deviceSettings = i_src.getDeviceSettings(512);
		// The cast assumes the settings for this request are OPC settings; any other type throws
		// ClassCastException out of this method.
		OPCDeviceSettings OPCSettings = (OPCDeviceSettings)deviceSettings.getProtocolSettings();
		
		// Subscribe to this OPC item
		OPCClient client = ClientFactory.getOPCClient(i_src.getSubRequest().getDeviceSN(),
				new ProtocolSettings(OPCSettings));
		// The TriggerOPC itself is the subscriber, and removeOPCSubscription later passes this
		// same object to unsubscribe.
		client.subscribe(triggerOPC, i_src.getSubRequest().getOPCSubscription());
		
		// Add the trigger to the SNMPTrapper's pool
		this.add(triggerOPC);
		// addJob checks whether the job is already scheduled, so every subscription can call it
		// and only the first one schedules.
		this.notificationsJob.addJob();
	}
	
	/**
	 * Returns true once unsubscribe returns, and logs and returns false on any of the four OPC
	 * exceptions. The settings lookup and cast sit outside the try block, so their exceptions
	 * reach the caller; the private remove catches and logs them.
	 */
	boolean removeOPCSubscription(SubRequestCollector i_src, TriggerOPC triggerOPC) {
		// Create the appropriate CollectorProtocolSettings object for this device
		CollectorProtocolSettings deviceSettings = i_src.getDeviceSettings(512);
		OPCDeviceSettings OPCSettings = (OPCDeviceSettings)deviceSettings.getProtocolSettings();
		
		// Get an instance of the client and unsubscribe the trigger to the SubRequest
		try {
			String deviceSN = i_src.getSubRequest().getDeviceSN();
			OPCClient client = ClientFactory.getOPCClient(deviceSN,
					new ProtocolSettings(OPCSettings));
			client.unsubscribe(triggerOPC);
		} catch (SubscriptionFailureException e) {
			Logger.ERROR("Failed to unsubscribe from OPC subscription", e);
			return false;
		} catch (GeneralConnectionException e) {
			Logger.ERROR("Failed to connect to OPC server", e);
			return false;
		} catch (GeneralConfigurationException e) {
			Logger.ERROR("Failed to connect to OPC server", e);
			return false;
		} catch (GeneralAuthenticationException e) {
			Logger.ERROR("Failed to connect to OPC server", e);
			return false;
		}
		
		return true;
	}

	/**
	 * Registers a wrapper under its sub-request's device IP and creates the list on first use.
	 */
	private void add(TriggerWrapper triggerWrapper) {
		try {
			_lock.lock();
			Logger.LOG("start handle a triggered Request");
			// The IP is read from a clone, but only the wrapper is stored. The key is therefore
			// the IP at registration time; updateCollectionsByDeviceID moves wrappers when a
			// device's IP changes.
			SubRequest sr = (SubRequest) triggerWrapper.getSubRequest().clone();
			String devIP = sr.getDeviceIP();
			List<TriggerWrapper> list;
			if (_htOfSRC.containsKey(devIP))
				list = _htOfSRC.get(devIP);
			else {
				list = new ArrayList<TriggerWrapper>();
				_htOfSRC.put(devIP, list);
			}
			list.add(triggerWrapper);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * True when any OID of the sub-request starts with enterprise and ends with genericType,
	 * compared on whole dot-separated arcs. Any exception is logged and counts as no match.
	 */
	private boolean findMatchOID(String enterprise, String genericType, TriggerWrapper triggerWrapper) {
		try {
			int i;
			Vector<String> vec = triggerWrapper.getSubRequest().get_CPHeader().getOIDs();
	
			for (i = 0; i < vec.size(); i++) {
				String oid = vec.get(i);
				// The "." on both sides forces whole-arc matching. With enterprise ".1.2.3" and
				// genericType "12", ".1.2.3.7.12" matches, while ".1.2.3.7.112" does not, because
				// it ends in "112" rather than ".12".
				if (oid.startsWith(enterprise + ".") && oid.endsWith("." + genericType))
					return true;
			}
		} catch (Exception e) {
			Logger.ERROR("Exception during finding matching OID for enterprise = " + enterprise + " generic type = "
					+ genericType, e);
		}
		return false;
	}

	/**
	 * Builds one status snapshot per trigger whose collector matches both the product line and the
	 * template id. The catch is outside the loops, so any exception ends the whole scan with null,
	 * unlike getRequestStatusList, which returns an empty list.
	 */
	List<SubRequestStatus> getByPLIdAndCPID(String i_PLId, int i_CPId) {
		try {
			_lock.lock();
			List<SubRequestStatus> retList = new LinkedList<SubRequestStatus>();			
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (int i = 0; i < vec.size(); i++) {
					TriggerWrapper rc = vec.get(i);
					SubRequestCollector src = rc.getSubRequestCollector();
					if (src.samePLId(i_PLId) && src.sameTemplateID(i_CPId)) {
						// A new CollectionStatus is built from the collector's current status
						// value instead of passing along the collector's own object.
						SubRequestStatus srs = new SubRequestStatus(src.getSubRequest(), src.getCurrentNumOfTime(), -1L, src.getTriggeringTime(), new CollectionStatus(src.getCollectionStatus()
								.getCollectionStatus()));
						retList.add(srs);
					}
				}
			}
			return retList;
		} catch (Exception e) {
			Logger.ERROR("(CPID: " + i_CPId + ", PLID:" + i_PLId + ") Error", e);
			return null;
		} finally {
			_lock.unlock();
		}
	}
	/**
	 * Maps a generic trap number to its full OID. For example, "3" returns c_LINK_UP_OID. Any
	 * other input, "6" included, comes back unchanged, so callers can also test the raw value.
	 */
	private String getOID(String oid)
	{
		if(oid.equals(c_COLD_STAT))
		{
			return c_COLD_STAT_OID;
		}
		if(oid.equals(c_WARM_STAT))
		{
			return c_WARM_STAT_OID;
		}
		if(oid.equals(c_LINK_DOWN))
		{
			return c_LINK_DOWN_OID;
		}
		if(oid.equals(c_LINK_UP))
		{
			return c_LINK_UP_OID;
		}
		if(oid.equals(c_AUTENTICATION_FAILURE))
		{
			return c_AUTENTICATION_FAILURE_OID;
		}
		if(oid.equals(c_EGB_NEIGHBOR_LOSS))
		{
			return c_EGB_NEIGHBOR_LOSS_OID;
		}
			
		return oid;
	}
	/**
	 * A failure on one entry is logged and skipped, so the other entries still reach the list. A
	 * failure outside the inner loop returns a new empty list, so this method never returns null.
	 */
	List<SubRequestStatus> getRequestStatusList(String i_deviceID) {
		try {
			_lock.lock();
			List<SubRequestStatus> retList = new LinkedList<SubRequestStatus>();
			
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (int i = 0; i < vec.size(); i++) {
					try {
						TriggerWrapper rc = vec.get(i);
						SubRequestCollector src = rc.getSubRequestCollector();
						if (src.sameDeviceID(i_deviceID)) {
							SubRequestStatus srs = new SubRequestStatus(src.getSubRequest(), src.getCurrentNumOfTime(), -1L, src.getTriggeringTime(), new CollectionStatus(src.getCollectionStatus()
									.getCollectionStatus()));
							retList.add(srs);
						}
					} catch (Exception exc) {
						Logger.ERROR("Failed to build list for device " + i_deviceID, exc);
					}
				}
			}
			return retList;
		} catch (Exception e) {
			Logger.ERROR("Failed to get list for device " + i_deviceID + ". return an empty list", e);
			return new LinkedList<SubRequestStatus>();
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Handles a trap given as one OID. Only SNMP triggers registered under i_devIP whose
	 * sub-request accepts i_trapOID through hasThisOIDTrap are considered. A collector that
	 * isNotRunning reports as running is not queued again.
	 */
	public void handleTrap(String i_devIP, String i_trapOID) {
		try {
			_lock.lock();
			Logger.LOG("handle an event from " + i_devIP + " oid is " + i_trapOID);
			// An IP with no registered triggers makes the method log the event and do nothing
			// else.
			List<TriggerWrapper> vec = _htOfSRC.get(i_devIP);
			if (vec != null) {
				Logger.LOG("Find SubRequestCollector with device IP :" + i_devIP);
				for (int i = 0; i < vec.size(); i++) {
					TriggerWrapper temp = vec.get(i);
					if (temp instanceof TriggerSNMP && temp.getSubRequest().hasThisOIDTrap(i_trapOID)) {
						Logger.LOG("Find SubRequestCollector with trapOid :" + i_trapOID);
						if (temp.getSubRequestCollector().isNotRunning()) {
							Logger.LOG("Sending the SRC to the collector to run it");
							Collector collector = CollectorFactory.getCollector();
							collector.add(temp.getSubRequestCollector());
						} else
							Logger.LOG("have trap from " + i_devIP + " but ignore it, since it allready running !!!");
					}
				}
			}
		} catch (Exception e) {
			System.out.println("While handling an event from " + i_devIP + " oid trap " + i_trapOID + e.getMessage());
		} finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Handles a trap given as generic and specific parts. It synchronizes on this instance and
	 * also takes _lock. Exceptions are logged and not rethrown.
	 */
	public synchronized  void handleTrap(String i_devIP, String i_enterprise, 
			int specificNumber, String genericType, String objReference, String eventTimeStr, String specificProblem, StringBuffer text)
	{
		try{
			_lock.lock();
			String specificType = String.valueOf(specificNumber);
			Logger.LOG("handle an event from " + i_devIP + " enterprise: " + i_enterprise + " specific Type: " +  specificType  + " genericType: " +  genericType);
			List<TriggerWrapper> vec = _htOfSRC.get(i_devIP);
			if(vec != null) {
				for (int i = 0; i < vec.size(); i++) {
					TriggerWrapper wrapper = vec.get(i);
					if (wrapper instanceof TriggerSNMP){
						// A generic type other than "6" is matched by its raw value or by its full
						// OID from getOID. For example, "3" tests both "3" and c_LINK_UP_OID. The
						// value "6" takes the enterprise-specific path below.
						if(!genericType.equalsIgnoreCase("6")){
							if(wrapper.getSubRequest().hasThisOIDTrap(genericType) || 
									wrapper.getSubRequest().hasThisOIDTrap(getOID(genericType))){
								Logger.LOG("Find SubRequestCollector with trapOid :" + genericType);
								if(wrapper.getSubRequestCollector().isNotRunning() ){
									Logger.LOG("Sending the SRC to the collector to run it");
									Collector collector = CollectorFactory.getCollector();
									collector.add(wrapper.getSubRequestCollector());
								}else
									Logger.LOG("have trap from " +  i_devIP + " but ignore it, since it allready running !!!");	
								
							}
						}
						else{
							// For enterprise-specific traps four forms are tried in order and the
							// first hit wins. With enterprise E and specific number 12:
							// ".1.3.6.1.6.3.1.1.6.12", then "E.12", then "E.6.12", then any OID of
							// the sub-request that starts with "E." and ends with ".12".
							boolean find = wrapper.getSubRequest().hasThisOIDTrap(".1.3.6.1.6.3.1.1.6." + specificType);
							if(!find){
								find = wrapper.getSubRequest().hasThisOIDTrap(i_enterprise + "." + specificType);
								if(!find){
									find = wrapper.getSubRequest().hasThisOIDTrap(i_enterprise + ".6." + specificType);
									if(!find){
										find = findMatchOID(i_enterprise, specificType, wrapper);
										if(find)
											Logger.LOG("Find SRC with: i_enterprise.oid.specificType");
									}
									else
										Logger.LOG("Find SRC with: i_enterprise.6.specificType");
								}
								else
									Logger.LOG("Find SRC with: i_enterprise.specificType");
								
							}else
								Logger.LOG("Find SRC with: .1.3.6.1.6.3.1.1.6.specificType");
							
							// A match from any of the four forms goes through the same idle check
							// as the generic path.
							if(find){
								if(wrapper.getSubRequestCollector().isNotRunning() ){
									Logger.LOG("Sending the SRC to the collector to run it");
									Collector collector = CollectorFactory.getCollector();
									collector.add(wrapper.getSubRequestCollector());
								}
								else
									Logger.LOG("have trap from " +  i_devIP + " but ignore it, since it allready running !!!");
							}
						}
							
					}
				}
			}
		}catch (Exception e) {
			Logger.ERROR("Error while handling an event from " +  i_devIP + " oid trap " + i_enterprise + " ",e);
		}finally{
			_lock.unlock();
		}
	}

	/**
	 * Returns a raw two-element Vector. Index 0 holds a table from i_devID to the removed request
	 * ids, and index 1 holds the removed sub-requests. Callers must cast by position. Every IP
	 * list is scanned because the match is by device id, not IP.
	 */
	Vector remove(String i_devID) {
		Vector vecOfResults = new Vector<Object>(2);
		Vector<SubRequest> vecOfSR = new Vector<SubRequest>();
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>(1);
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				String string = iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(string);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						if (src.sameDeviceID(i_devID)) {
							Logger.LOG("Remove request for deviceId " + i_devID);
							// Runs with isAbort false, so the wrapper leaves its list and the
							// collector's remove runs. The helper logs and swallows its own
							// errors, so the id below is recorded even when a step inside it
							// failed.
							remove(iVec, wrapper, src, false);
							addToResult(result, i_devID, new Long(src.getSubRequest().getRequestID()));
							vecOfSR.add((src.getSubRequest()));
						}
					} catch (Exception e) {
						Logger.ERROR("Failed in attempt to remove profile of device " + i_devID, e);
					}
				}
				// Drops the IP key once its list is empty. The key-set iterator's remove lets the
				// outer loop continue over the Hashtable.
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove profiles of device " + i_devID, e);
		} finally {
			_lock.unlock();
		}
		vecOfResults.add(result);
		vecOfResults.add(vecOfSR);

		return vecOfResults;
	}

	/**
	 * Removes triggers whose collector matches one of the given device ids and the cpId. Results
	 * are keyed by the matching id from vecOfDevID.
	 */
	Hashtable<String, Vector<Long>> removeByDeviceVecIdAndCpId(Vector<String> vecOfDevID, int cpId) {
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>(1);
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						for (int i = 0; i < vecOfDevID.size(); i++) {
							String devID = vecOfDevID.get(i);
							if (src.sameDeviceID(devID) && src.sameCPID(cpId)) {
								Logger.LOG("Remove request, deviceID: " + devID);
								remove(iVec, wrapper, src, false);
								addToResult(result, devID, new Long(src.getSubRequest().getRequestID()));
							}
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to remove ", e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove profile. quit operation.", e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * Same scan as removeByDeviceVecIdAndCpId without the cpId test; every trigger of any listed
	 * device is removed.
	 */
	Hashtable<String, Vector<Long>> remove(Vector<String> vecOfDevID) {
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>(1);
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						for (int i = 0; i < vecOfDevID.size(); i++) {
							String devID = vecOfDevID.get(i);
							if (src.sameDeviceID(devID)) {
								Logger.LOG("Remove request, deviceID: " + devID);
								remove(iVec, wrapper, src, false);
								addToResult(result, devID, new Long(src.getSubRequest().getRequestID()));
							}
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to remove profile.", e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove profile. quit operation.", e);
		} finally {
			_lock.unlock();
		}
		return result;

	}

	/**
	 * Removes triggers matching product line, template and one of the given reasons. Results are
	 * keyed by the sub-request's device serial. The template id here is a long passed to
	 * sameTemplateID.
	 */
	Hashtable<String, Vector<Long>> removeByPLIdAndCPId(String i_PLId, long i_CPId, Vector<ActivationReason> reason) {
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>();
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						if (src.samePLId(i_PLId) && src.sameTemplateID(i_CPId) && src.sameReason(reason)) {
							remove(iVec, wrapper, src, false);
							addToResult(result, src.getSubRequest().getDeviceSN(), new Long(src.getSubRequest()
									.getRequestID()));
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to remove profile. PLID: " + i_PLId + " CPID: " + i_CPId, e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove profile. quit operation. PLID: " + i_PLId + " CPID: " + i_CPId, e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/* remove requests matching product line, template, model and version */
	Hashtable<ActivationReason, Hashtable<String, Vector<Long>>> removeByPLIdAndCPIdAndMV(String i_PLId, int i_CPId,
			int modelID, int versionID) {
		
		// Results are grouped by activation reason, then by device serial, through the
		// three-argument addToResult.
		Hashtable<ActivationReason, Hashtable<String, Vector<Long>>> result = new Hashtable<ActivationReason, Hashtable<String, Vector<Long>>>();

		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						if (src.samePLId(i_PLId) && src.sameTemplateID(i_CPId) && src.sameModelID(modelID)
								&& src.sameVersionID(versionID)) {
							Logger.LOG("Remove request the keys are templateID =" + i_CPId + " ,deviceType =" + i_PLId);
							remove(iVec, wrapper, src, false);
							addToResult(result, src.getSubRequest().getActivationReason(), src.getSubRequest()
									.getDeviceSN(), new Long(src.getSubRequest().getRequestID()));
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to remove profile. CPID: " + i_CPId + " PLID: " + i_PLId + " modelID: "
								+ modelID + " versionID: " + versionID, e);
					}
				}

				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove profile. quit operation. CPID: " + i_CPId + " PLID: " + i_PLId + " modelID: "
					+ modelID + " versionID: " + versionID, e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * Removes triggers matching both the task identifier and one of the given reasons, with
	 * results keyed by device serial.
	 */
	Hashtable<String, Vector<Long>> removeByTaskId(TaskIdentifier taskIdentifier, Vector<ActivationReason> reason) {
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>();
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						if (src.sameReason(reason) && src.sameTaskId(taskIdentifier)) {
							remove(iVec, wrapper, src, false);
							addToResult(result, src.getSubRequest().getDeviceSN(), new Long(src.getSubRequest()
									.getRequestID()));
						}
					} catch (Exception e) {
						Logger.ERROR("failed to remove request, TaskIdentifier: " + taskIdentifier, e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to remove request. quit operation.", e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * Collects sub-requests for the reason without removing any trigger, grouped by device serial.
	 * It still drops IP keys whose list is already empty.
	 */
	Hashtable<String, Vector<SubRequest>> getByReason(ActivationReason reason) {
		Hashtable<String, Vector<SubRequest>> result = new Hashtable<String, Vector<SubRequest>>(5);
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper rc = iVec.next();
						SubRequestCollector src = rc.getSubRequestCollector();
						if (src.sameReason(reason)) {
							addToResult(result, src.getSubRequest());
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to find request by reasons.", e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to find request by reasons. quit operation.", e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * Removes every trigger whose collector matches one of the given reasons, with results keyed
	 * by device serial.
	 */
	Hashtable<String, Vector<Long>> removeByReason(Vector<ActivationReason> reason) {
		Hashtable<String, Vector<Long>> result = new Hashtable<String, Vector<Long>>();
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						if (src.sameReason(reason)) {
							remove(iVec, wrapper, src, false);
							addToResult(result, src.getSubRequest().getDeviceSN(), new Long(src.getSubRequest()
									.getRequestID()));
						}
					} catch (Exception e) {
						Logger.ERROR("failed to remove request by reasons.", e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("failed to remove request by reasons. quit operation.", e);
		} finally {
			_lock.unlock();
		}
		return result;
	}

	/**
	 * Writes one Src element per trigger, carrying the same eight fields as
	 * getListForPresentationInUI. IsRun is the negation of isNotRunning. On an exception, the
	 * elements written so far stay in the builder.
	 */
	void show(XMLBuilder builder) {
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vecOfRC = _htOfSRC.get(obj);
				for (int i = 0; i < vecOfRC.size(); i++) {
					TriggerWrapper rc = vecOfRC.get(i);
					SubRequestCollector src = rc.getSubRequestCollector();
					builder.addElement("Src", false);
					builder.addElement("IP", src.getSubRequest().getDeviceIP());
					builder.addElement("CPname", src.getSubRequest().getCPName());
					builder.addElement("CPid", String.valueOf(src.getSubRequest().getCPID()));
					builder.addElement("Num", String.valueOf(src.getCurrentNumOfTime()));
					builder.addElement("Reason", String.valueOf(src.getSubRequest().getActivationReason()));
					builder.addElement("Serial", String.valueOf(src.getSubRequest().getDeviceSN()));
					builder.addElement("ExecType", String.valueOf(src.getSubRequest().getExecutionType()));
					builder.addElement("IsRun", String.valueOf(!src.isNotRunning()));
					builder.close();
				}
			}
		} catch (Exception e) {
			Logger.ERROR("failed to show requests", e);
		} finally {
			_lock.unlock();
		}
	}
	
	/**
	 * Produces one row per registered trigger. On an exception it logs and returns the rows built
	 * so far.
	 */
	public List<HashMap<String,String>> getListForPresentationInUI()
    {
    	List<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
    	try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vecOfRC = _htOfSRC.get(obj);
				for (int i = 0; i < vecOfRC.size(); i++) {
					HashMap<String,String> row = new HashMap<String,String>();
					TriggerWrapper rc = vecOfRC.get(i);
					SubRequestCollector src = rc.getSubRequestCollector();
					row.put("IP", src.getSubRequest().getDeviceIP());
					row.put("CPname", src.getSubRequest().getCPName());
					row.put("CPid", String.valueOf(src.getSubRequest().getCPID()));
					row.put("Num", String.valueOf(src.getCurrentNumOfTime()));
					row.put("Reason", String.valueOf(src.getSubRequest().getActivationReason()));
					row.put("Serial", String.valueOf(src.getSubRequest().getDeviceSN()));
					row.put("ExecType", String.valueOf(src.getSubRequest().getExecutionType()));
					row.put("IsRun", String.valueOf(!src.isNotRunning()));
					result.add(row);
				}
			}
		} catch (Exception e) {
			Logger.ERROR("failed to build request list for UI", e);
		} finally {
			_lock.unlock();
		}
    	return result;
    }

	void stopAllCollections() {

	}

	/**
	 * Matches triggers by device serial, ignoring case. Wrappers whose IP changed get the new IP
	 * set on their sub-request and leave their old list. They are gathered and added under the new
	 * key only after the scan, because putting into the Hashtable while walking its key set would
	 * break the fail-fast iterator.
	 */
	public void updateCollectionsByDeviceID(PLSettings i_plSetting, String i_deviceID, String i_deviceIP) {
		try {
			_lock.lock();
			List<TriggerWrapper> vecOfNewSRC = new ArrayList<TriggerWrapper> (2);
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vecOfSRC = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iterV = vecOfSRC.iterator(); iterV.hasNext();) {
					TriggerWrapper wrapper = iterV.next();
					SubRequestCollector src = wrapper.getSubRequestCollector();
					if(src.getSubRequest().getDeviceSN().equalsIgnoreCase(i_deviceID)){
						// A null i_deviceIP leaves every stored IP and list position as it is.
						if(i_deviceIP != null){
							if(!i_deviceIP.equals(src.getSubRequest().getDeviceIP())){
								src.getSubRequest().setDeviceIP(i_deviceIP);
								iterV.remove();
								vecOfNewSRC.add(wrapper);
							}
						}
						// Each OPC trigger of the device asks ClientFactory for a client with the
						// product line's OPC settings, whether or not the IP changed.
						if(wrapper instanceof TriggerOPC)
							ClientFactory.getOPCClient(i_deviceID, new ProtocolSettings(i_plSetting.get_opc()));
					}
				}
				if(vecOfSRC.isEmpty())
					iterator.remove();
			}
			
			// When no wrapper moved and the new IP is not yet a key, an empty list is stored under
			// it.
			if(_htOfSRC.containsKey(i_deviceIP)){
				List<TriggerWrapper> vec = _htOfSRC.get(i_deviceIP); 
				vec.addAll(vecOfNewSRC);
			}else
				_htOfSRC.put(i_deviceIP, vecOfNewSRC);
				
		} catch (Exception e) {
			Logger.ERROR("Failed to update device settings for device " + i_deviceID, e);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Removes triggers by request id for one device and returns the ids it acted on. Ids are
	 * parsed with Long.valueOf, so a non-numeric id throws NumberFormatException for that entry,
	 * which is logged while the scan goes on. With isAbort true, the collector is stopped but the
	 * wrapper stays registered, and its id is still returned.
	 */
	Vector<Long> remove(String i_devID, Vector<String> vecOfReqID, boolean isAbort) {
		Vector<Long> vecOfRemovedReqId = new Vector<Long>(5);
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper wrapper = iVec.next();
						SubRequestCollector src = wrapper.getSubRequestCollector();
						for(int i=0; i<vecOfReqID.size(); i++ ){

							Long requestId = Long.valueOf(vecOfReqID.get(i));
							long reqId = requestId.longValue();
							if (src.sameRequestID(reqId) && src.sameDeviceID(i_devID)){
								Logger.LOG("Remove request the keys are deviceID =" + i_devID + " ,requestID =" +  reqId);
								remove(iVec, wrapper, src, isAbort);
								vecOfRemovedReqId.add(requestId);
							}
						}
					} catch (Exception e) {
						Logger.ERROR("failed to remove requests. device ID " + i_devID, e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("failed to remove requests. quit operation. device ID " + i_devID, e);
		} finally {
			_lock.unlock();
		}
		return vecOfRemovedReqId;
	}
	/**
	 * Leaves the triggers untouched and edits the caller's vectors. For each id matching a
	 * registered trigger of i_devID, it removes that id and the cp id at the same index. The two
	 * vectors must be index-aligned, and what remains are ids not registered here.
	 */
	void abort(String i_devID, Vector<String> vecOfReqID, Vector<String> vecOfCpId) {
		try {
			_lock.lock();
			Set<String> s = this._htOfSRC.keySet();
			Iterator<String> iterator = s.iterator();
			while (iterator.hasNext()) {
				Object obj = (Object) iterator.next();
				List<TriggerWrapper> vec = _htOfSRC.get(obj);
				for (Iterator<TriggerWrapper> iVec = vec.iterator(); iVec.hasNext();) {
					try {
						TriggerWrapper rc = iVec.next();
						SubRequestCollector src = rc.getSubRequestCollector();
						for(int i=0; i<vecOfReqID.size(); i++ ){

							Long requestId = Long.valueOf(vecOfReqID.get(i));
							long reqId = requestId.longValue();
							if (src.sameRequestID(reqId) && src.sameDeviceID(i_devID)){
								Logger.LOG("Abort request the keys are deviceID =" + i_devID + " ,requestID =" +  reqId);
								vecOfReqID.remove(i);
								vecOfCpId.remove(i);
							}
						}
					} catch (Exception e) {
						Logger.ERROR("Failed to abort running profile. device ID = " + i_devID, e);
					}
				}
				if (vec.size() == 0)
					iterator.remove();
			}
		} catch (Exception e) {
			Logger.ERROR("Failed to abort running profile. quit operation. device ID = " + i_devID, e);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Stops the event source first: an OPC trigger is unsubscribed, and an SNMP trigger makes the
	 * gateway stop listening. It then stops a running collector, passing isAbort along. Unless
	 * aborting, it takes the wrapper out through the caller's iterator, which must have just
	 * returned it, and then calls src.remove(). Any exception is logged, and the steps after it
	 * are skipped.
	 */
	private void remove(Iterator<TriggerWrapper> iSrc, TriggerWrapper wrapper,SubRequestCollector src, boolean isAbort) {
		try{
			if(wrapper instanceof TriggerOPC)
				removeOPCSubscription(src, (TriggerOPC)wrapper);
			else if(wrapper instanceof TriggerSNMP)
				SnmpEventGatewayFactory.createSnmpEventsGateWay().stopListenForSnmpTrapper();
			
			if(!src.isNotRunning()){
				src.stop(isAbort);
			}
			if (isAbort)
				return;	
			iSrc.remove();
			src.remove();
		}catch(Exception e){
			Logger.ERROR("unexpected 'remove' error", e);
		}
	}
	
	/**
	 * Scheduled job that runs every registered OPC trigger on each firing and unschedules itself
	 * when it finds none.
	 */
	public static class NotificationsJob extends AbstractJobLogic {
		private static final String NOTIFICATIONS_JOB_NAME = "NOTIFICATION_DISPATCH_JOB";
		private static final String NOTIFICATIONS_JOB_GROUP_NAME = "NOTIFICATION JOB GROUP NAME";
		
		private SchedulerFacade schedulerFacade;
		
		public NotificationsJob() {
			super();
			
			// The facade is fetched once here and used for every scheduling check, schedule and
			// delete this instance makes.
			this.schedulerFacade = QuartzSchedulerFacade.getSchedulerFacade();
		}
		
		/* (non-Javadoc)
		 * @see com.weltetra.common.scheduler.AbstractJobLogic#executeJob()
		 */
		public void executeJob() throws Throwable {
			// The trapper comes from SNMPTrapperFactory, and its lock is held for the whole pass,
			// so no registration or removal changes the map while triggers run.
			SNMPTrapper trapper = SNMPTrapperFactory.createSNMPTrapper();
			try {
				// Lock
				trapper._lock.lock();
				
				// Search for OPC triggers in the map
				Collection<List<TriggerWrapper>> triggerCollection = trapper._htOfSRC.values();
				boolean isAtLeastOneOPCTrigger = false;
				Iterator<List<TriggerWrapper>> outerNestedCollectionIterator = triggerCollection.iterator();
				while (outerNestedCollectionIterator.hasNext()) {
					List<TriggerWrapper> list = outerNestedCollectionIterator.next();
					Iterator<TriggerWrapper> innerCollectionIterator = list.iterator();
					while (innerCollectionIterator.hasNext()) {
						TriggerWrapper triggerWrapper = innerCollectionIterator.next();
						
						if (triggerWrapper instanceof TriggerOPC) {
							isAtLeastOneOPCTrigger = true;
							TriggerOPC triggerOPC = (TriggerOPC)triggerWrapper;
							// Each OPC trigger runs with the lock held. If one throws, the pass
							// ends and the exception leaves executeJob after the lock is released.
							triggerOPC.run();
						}
					}
				}
				// With no OPC trigger left, the job deletes its own schedule; the next
				// addOPCSubscription schedules it again through addJob.
				if (!isAtLeastOneOPCTrigger) {
					this.removeJob();
				}
			} finally {
				// Unlock
				trapper._lock.unlock();
			}
		}
		
		/**
		 * Schedules the job to start one latency interval from now and repeat indefinitely at that
		 * same interval. For example, a latency of 5 seconds gives 5000 ms: the first run comes 5
		 * s after scheduling and then every 5 s. SchedulingException propagates to
		 * addOPCSubscription.
		 */
		void addJob() throws SchedulingException {
			// Double-checked so the job is scheduled only once
			if (!this.schedulerFacade.isScheduled(NOTIFICATIONS_JOB_NAME, NOTIFICATIONS_JOB_GROUP_NAME)) {
				synchronized (this) {
					if (!this.schedulerFacade.isScheduled(NOTIFICATIONS_JOB_NAME, NOTIFICATIONS_JOB_GROUP_NAME)) {
						JobDefinition job = new JobDefinition(NOTIFICATIONS_JOB_NAME,
								NOTIFICATIONS_JOB_GROUP_NAME, NotificationsJob.class);
						final long latencyInterval = TimeUnit.SECONDS.toMillis(TriggerOPC.getLatencyIntervalInSec());
						// The start time needs to be 'run-time + latency-interval'
						Date startDate = new Date(System.currentTimeMillis() + latencyInterval);
						AbstractTriggerDefinition trigger = new PeriodicTriggerDefinition(job, startDate, null, 
								SimpleTrigger.REPEAT_INDEFINITELY, latencyInterval);
						this.schedulerFacade.schedule(trigger);
					}
				}
			}
		}
		
		/**
		 * Deletes the job only while the scheduler still reports it as scheduled; a failing delete
		 * throws SchedulingException out of executeJob.
		 */
		private void removeJob() throws SchedulingException {
			// Double-checked so the job is deleted only while it is still scheduled
			if (this.schedulerFacade.isScheduled(NOTIFICATIONS_JOB_NAME, NOTIFICATIONS_JOB_GROUP_NAME)) {
				synchronized (this) {
					if (this.schedulerFacade.isScheduled(NOTIFICATIONS_JOB_NAME, NOTIFICATIONS_JOB_GROUP_NAME)) {
						this.schedulerFacade.deleteJob(NOTIFICATIONS_JOB_NAME, NOTIFICATIONS_JOB_GROUP_NAME);
					}
				}
			}
		}
	}
}
