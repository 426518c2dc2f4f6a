package com.weltetra.protocol.opc;

import com.weltetra.common.scheduler.AbstractJobLogic;
import com.weltetra.common.scheduler.AbstractTriggerDefinition;
import com.weltetra.common.scheduler.JobDefinition;
import com.weltetra.common.scheduler.PeriodicTriggerDefinition;
import com.weltetra.common.scheduler.QuartzSchedulerFacade;
import com.weltetra.common.scheduler.SchedulingException;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.quartz.SimpleTrigger;

/**
 * Creates and caches OPC clients so that only one OPC client (connection) is
 * ever created per device id per process.
 * 
 */
public class ClientFactory {

	/**
	 * Null until init runs, so every public method checks isServiceInitialized first. It is also
	 * the lock that serializes client creation, disconnect and maintenance.
	 */
	private static Map<String, OPCClient> opcClientMap;
	private static boolean isServiceInitialized = false;
	private static boolean isConnectionMaintenanceJobStarted = false;
	private static long connectionMaintenanceJobRepeatInterval;

	/**
	 * Only the first call takes effect. Later calls log a warning and keep the earlier settings.
	 * The repeat interval is given in minutes: for example, 5 is stored as 300000 ms.
	 */
	public static void init(String pkiBasePath, String keyPassword, boolean enableCertificateRenewal,
			boolean keepSubscriptions, ServerAuthenticationCriteria serverAuthenticationCriteria,
			long connectionMaintenanceJobRepeatInterval, int tcpMaxThreadPoolSize) throws IOException, ClassNotFoundException {
		synchronized (ClientFactory.class) {
			if (isServiceInitialized) {
				Logger.WARNING("OPCService already initialized");
				return;
			}
			opcClientMap = Collections.synchronizedMap(new HashMap<>());
			OPCClient.init(new File(pkiBasePath), keyPassword, enableCertificateRenewal, keepSubscriptions,
					serverAuthenticationCriteria, tcpMaxThreadPoolSize);
			// the repeat interval of the connection maintenance job is given in minutes
			ClientFactory.connectionMaintenanceJobRepeatInterval = TimeUnit.MINUTES
					.toMillis(connectionMaintenanceJobRepeatInterval);
			isServiceInitialized = true;
		}
	}

	/**
	 * <b>Note:</b> Used to set the deviceId and by proxy the connection resource it will use.  The 
	 *              deviceId should be unique to the client. <br> Establishes and caches a new client connection to your
	 *              device (if necessary)
	 * @param deviceId  A <b>unique</b> string identifying which device connection you wish to use
	 * @param protocolSettings {@link ProtocolSettings}
	 * @return an instance of OPCClient (your OPC client)
	 * @throws GeneralAuthenticationException if authentication to the server failed
	 * @throws GeneralConnectionException if a connection to the server failed
	 * @throws GeneralConfigurationException if the client configuration failed
	 */
	public static OPCClient getOPCClient(String deviceId, ProtocolSettings protocolSettings)
			throws GeneralAuthenticationException, GeneralConnectionException, GeneralConfigurationException {

		OPCClient opcClient = null;
		if (!isServiceInitialized)
			throwUnItitializedException();

		// The cached client is returned only when both the standard and the non-standard settings
		// match. Any other case goes through the locked path below.
		if ((opcClient = opcClientMap.get(deviceId)) != null)
			if (opcClient.getProtocolSettings().isOPCStandardProtocolSettingsEqual(protocolSettings)
					&& opcClient.getProtocolSettings().isOPCNonStandardProtocolSettingsEqual(protocolSettings))
				return opcClient;

		// if we get here, then either we do not have an OPC client for the device,
		// or the protocol settings have changed.
		synchronized (opcClientMap) {

			// check to see if another thread connected while the synchronized block
			// blocked on entry.

			if ((opcClient = opcClientMap.get(deviceId)) == null) {
				// Creating the client under the lock stops a second thread from creating another
				// client for the same deviceId.
				opcClient = new OPCClient(deviceId, protocolSettings);
				// connection is managed only if client has used this factory to insure a
				// single connection instance.
				opcClientMap.put(deviceId, opcClient);
			} else if (!opcClient.getProtocolSettings().isOPCStandardProtocolSettingsEqual(protocolSettings))
				// reconnect only if standard OPC client settings have changed.
				opcClient.reConnect(protocolSettings);
			else if ((!opcClient.getProtocolSettings().isOPCNonStandardProtocolSettingsEqual(protocolSettings)))
				opcClient.resetNonStandardOPCProtocolSettings(protocolSettings);

			// The job is scheduled on the first client request. If scheduling fails, the flag
			// stays false, so the next call tries again.
			if (!isConnectionMaintenanceJobStarted) {
				try {
					ConnectionMaintenanceJob.init();
					isConnectionMaintenanceJobStarted = true;
				} catch (SchedulingException e) {
					Logger.ERROR(
							"SchedulingException. Failed to schedule connectionMaintenanceJob.  Connections will not timeout",
							e);
				}
			}
		}
		return opcClient;
	}
	
	private static void throwUnItitializedException() {
		throw new IllegalStateException("Service not initialized.  You must call the init function first.");
	}

	/**
	 * if a client is <i>not</i> being reused with each method call and you wish to
	 * shutdown all OPC clients (connections) for which this class has managed
	 * connections, call the
	 * disconnectAllClients() <br>
	 */
	public static void disconnectAllClients() {
		if (!isServiceInitialized)
			throwUnItitializedException();

		// Clients are disconnected but stay in the map, so getOPCClient later returns the same
		// instances.
		synchronized (opcClientMap) {
			Set<Map.Entry<String, OPCClient>> clientSet = opcClientMap.entrySet();
			for (Map.Entry<String, OPCClient> clientEntry : clientSet)
				clientEntry.getValue().disconnect();
		}
	}

	/**
	 * This job disconnects any stale connections
	 *
	 */
	public static class ConnectionMaintenanceJob extends AbstractJobLogic {

		static final String CONNECTION_MAINTENANCE_JOB_NAME = "CONNECTION_MAINTENANCE_JOB";
		static final String CONNECTION_MAINTENANCE_JOB_GROUP_NAME = "ARBITRARY_JOB_GROUP";

		@Override
		public void executeJob() throws Throwable {
			synchronized (opcClientMap) {
				for (OPCClient opcClient : opcClientMap.values()) {
					opcClient.conditionalDisconnect();
				}
			}

		}

		static void init() throws SchedulingException {

			JobDefinition job = new JobDefinition(CONNECTION_MAINTENANCE_JOB_NAME, CONNECTION_MAINTENANCE_JOB_GROUP_NAME,
					ConnectionMaintenanceJob.class);
			// The first run comes one interval after scheduling, then it repeats indefinitely with
			// no end date.
			Date startDate = new Date(System.currentTimeMillis() + connectionMaintenanceJobRepeatInterval);
			AbstractTriggerDefinition trigger = new PeriodicTriggerDefinition(job, startDate, null,
					SimpleTrigger.REPEAT_INDEFINITELY, connectionMaintenanceJobRepeatInterval);
			QuartzSchedulerFacade.getSchedulerFacade().schedule(trigger);
		}
	}
}
