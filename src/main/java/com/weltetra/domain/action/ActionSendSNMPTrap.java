/*
 * Sends one SNMP trap per alarm that meets the configured severity threshold, on a separate
 * thread, to every configured manager IP. The constructor refuses to build the action unless the
 * site manager reports add-ons value 1. execute starts run(), which builds nine varbinds per alarm
 * through createVarBinds and the static generator table. It sends the same trap event to each IP
 * in turn and closes the trap session when done.
 */
package com.weltetra.domain.action;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.agent.SnmpTrapService;
import com.adventnet.snmp.snmp2.agent.TrapRequestEvent;
import com.weltetra.common.SiteException;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class ActionSendSNMPTrap extends AbsAction {

	private static final int c_INDEX_SEVERITY = 1;
	private static final int c_INDEX_MESSAGE = 2;
	private static final int c_INDEX_SOURCE = 3;
	private static final int c_INDEX_DEVICE_NAME = 4;
	private static final int c_INDEX_DEVICE_IP = 5;
	private static final int c_INDEX_SITE_ID = 6;
	private static final int c_INDEX_ATTACHED_DATA_ = 7;
	private static final int c_INDEX_AUTO_CLEAR = 8;
	private static final int c_INDEX_RESOLUTION = 9;
	/**
	 * Slot 0 is null so the c_INDEX_* constants (1 to 9) index the array directly; each generator
	 * is built from its index and a short type argument.
	 */
	private static final SnmpObjGenerator[] ARRAY = { null,
			new SnmpObjGenerator(1, (short) 1),
			new SnmpObjGenerator(2, (short) 2),
			new SnmpObjGenerator(3, (short) 2),
			new SnmpObjGenerator(4, (short) 2),
			new SnmpObjGenerator(5, (short) 3),
			new SnmpObjGenerator(6, (short) 1),
			new SnmpObjGenerator(7, (short) 2),
			new SnmpObjGenerator(8, (short) 1),
			new SnmpObjGenerator(9, (short) 2) };

	/**
	 * @param actionTime
	 * @param alarm
	 * @throws SiteException if SNMP notifications are not supported
	 */
	public ActionSendSNMPTrap(Date actionTime, AbsAlarmEntity alarm)
			throws SiteException {
		super("SNMP Trap", actionTime, alarm);
		SiteManager manager = SiteManagerFactory.getSiteManager();
		// Thrown here, so no SNMP action object exists when the add-ons check fails.
		if (manager.getManagementAddOns() != 1) {
			throw new SiteException("SNMP Notification are not supported. Please, contact technical support.");
		}

	}

	/**
	 * Returns at once; sending happens on a new unpooled thread for each execution.
	 */
	protected AbsAction execute() {
		Thread t = new Thread(this);
		t.start();
		return null;
	}

	public void run() {
		SnmpTrapService snmpTrapService = new SnmpTrapService();
		try {
			snmpTrapService.setVersion(1);
			ConfigurationParameters configurationParameters = ConfigurationParameters
					.getInstance();
			Vector listOfIPs = configurationParameters
					.getSNMPNotificationIps();
			short severity = configurationParameters
					.getSNMPNotificationSeverity();

			// The alarms come from the base class's action entity list.
			for (int i = 0; i < _vecOfActionsEnt.size(); i++) {
				AbsAlarmEntity alarm = (AbsAlarmEntity) _vecOfActionsEnt.get(i);
				short alarmSeverity = alarm.getSeverity();
				// An alarm is sent only when its severity is at or above the configured threshold,
				// e.g. threshold 3 skips severity 2 but sends 3 and 4.
				if (severity <= alarmSeverity) {
					Vector varbindVector = createVarBinds(alarm);
					String snmpTrapOID = alarm.getOIDForActSendSNMPTrap();
					// A null trap OID or one shorter than 5 characters falls back to the
					// enterprise OID from the configuration.
					if(snmpTrapOID == null || snmpTrapOID.length()<5) 
						snmpTrapOID = configurationParameters.getNSAEnterpriseOID();
					TrapRequestEvent te = new TrapRequestEvent(
							snmpTrapService, varbindVector,
							0, snmpTrapOID, 0);
					te.setSubAgent(false);
					snmpTrapService.setManagerPort(ConfigurationParameters.getInstance().getSNMPNotificationPort());
					// The same event goes to every manager IP; an exception on any send ends the
					// whole loop, leaving the remaining IPs and alarms unsent.
					Iterator iter = listOfIPs.iterator();
					while(iter.hasNext()) {
						String ip = (String) iter.next();
						snmpTrapService.setManagerHost(ip);
						snmpTrapService.sendTrap(te);
					}
				}
			}
		} catch (Exception e) {
			Logger.ERROR("Failed send SNMP Notification", e);
		} finally {
			try {
				// Always attempted, even after a failure, so the session is released.
				snmpTrapService.closeTrapSession();
			} catch (Exception e) {
				Logger.ERROR("Failed to close trap session", e);
			}
		}
	}

	/**
	 * Creates all varbinds for notification process.
	 * 
	 * @param alarm
	 *            AbsAlarmEntity
	 * @return Vector
	 */
	private Vector createVarBinds(AbsAlarmEntity alarm) {
		ConfigurationParameters configurationParameters = ConfigurationParameters
				.getInstance();
		// Every varbind OID is derived by its generator from this shared base, the enterprise OID
		// plus ".2".
		String alarmOID = configurationParameters.getNSAEnterpriseOID() + ".2";
		Vector varbindVector = new Vector();

		SnmpObjGenerator obj = ARRAY[c_INDEX_SEVERITY];
		SnmpOID oid = obj.getOID(alarmOID);
		SnmpVar oidvar = obj.getOIDVariable(String.valueOf(alarm.getSeverity()));
		SnmpVarBind varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_MESSAGE];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getDescription());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_SOURCE];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getObjectName() + " "
				+ alarm.getIndexesStr());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_DEVICE_NAME];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getDeviceName());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_DEVICE_IP];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getDeviceIp());

		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_SITE_ID];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(configurationParameters.getSiteID());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		obj = ARRAY[c_INDEX_ATTACHED_DATA_];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getUserData());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);
		//autoClear
		obj = ARRAY[c_INDEX_AUTO_CLEAR];
		oid = obj.getOID(alarmOID);
		short alarmType = alarm.getAlarmType();
		// Alarm type 1 gives auto-clear "0"; any other type gives "1".
		oidvar = obj.getOIDVariable(alarmType == 1 ? "0"
				: "1");
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);
		//resolution
		obj = ARRAY[c_INDEX_RESOLUTION];
		oid = obj.getOID(alarmOID);
		oidvar = obj.getOIDVariable(alarm.getProblemResolution());
		varb = new SnmpVarBind(oid, oidvar);
		varbindVector.addElement(varb);

		return varbindVector;
	}

}
