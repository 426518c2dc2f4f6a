/*
 * Raises a system alarm, waits, then exits the JVM. A shutdown hook registered by
 * addShutdownHookToTheSystem stops the server components in a fixed order through stopComponents.
 * The static flag isStopSisAlarmCreate is shared by both stop methods and the hook thread, so the
 * alarm is raised once per shutdown. The hook must be registered before System.exit is called, or
 * the components are never stopped. Each stop step is wrapped on its own, so one failure is logged
 * and the sequence carries on.
 */
package com.weltetra.domain.management;

import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SisDB;
import com.weltetra.common.tool.TasksScheduler;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.collector.CollectorFactory;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TelnetDaemonManager;
import com.weltetra.domain.task.vpn.VPNService;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.SnmpEventGatewayFactory;
import com.weltetra.protocol.listener.SyslogGatewayFactory;
import com.weltetra.protocol.opc.ClientFactory;

import java.util.Date;
import java.util.HashMap;

import zenmeren.Server;

public final class ShutdownService {
    /**
     * Set to true by either stop method once it has raised alarm 2097165. The shutdown hook reads
     * it and raises the alarm itself only when no stop method already did.
     */
    private static boolean isStopSisAlarmCreate = false;

    /**
     * Reports the caller's user name and originator type with the alarm, then calls System.exit on
     * the calling thread, so this method never returns normally. The exit triggers the registered
     * shutdown hook.
     */
    public void stopSiteServer(String userName, String origType) {
        HashMap<String, String> alarmParams = new HashMap<String, String>(3);
        alarmParams.put("$originator_user", userName);
        alarmParams.put("$originator_type", origType);
        // System stopped alarm
        CorrelationHandler.getInstance().handleSystemAlarm(2097165, true, alarmParams);
        isStopSisAlarmCreate = true;

        try {
            // An interrupt during the three-second pause is only logged, and the exit still
            // follows.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            Logger.LOG(e.getMessage());
        }

        System.exit(0);
    }

    /**
     * Reports the fixed originator "Service" of type "External". The exit runs on a separate
     * thread t, so after the pause this method returns to its caller while the JVM shuts down.
     */
    public void stopSiteServer() {
        // Stop sis alarm
        HashMap<String, String> alarmParams = new HashMap<String, String>(3);
        alarmParams.put("$originator_user", "Service");
        alarmParams.put("$originator_type", "External");
        CorrelationHandler.getInstance().handleSystemAlarm(2097165, true, alarmParams);
        isStopSisAlarmCreate = true;

        // Created here but started only after the pause below, so the exit cannot begin before the
        // three seconds have passed.
        Thread t = new Thread() {
            public void run() {
                System.exit(0);
            }
        };

        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            Logger.LOG(e.getMessage());
        }

        // Start good by thread
        t.start();
    }

    public void addShutdownHookToTheSystem() {
        // Runs on any JVM shutdown, whether it comes from the stop methods or not. With the stop
        // methods, the alarm already exists, so the hook skips straight to its own pause.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // Stop sis alarm
                if (!isStopSisAlarmCreate) {
                    // Only the originator type is reported here, with no originator user, because
                    // no caller is known on this path.
                    HashMap<String, String> alarmParams = new HashMap<String, String>(2);
                    alarmParams.put("$originator_type", "External");
                    CorrelationHandler.getInstance().handleSystemAlarm(2097165, true,
                            alarmParams);
                }

                try {
                    // Adds a second pause, so a shutdown started by stopSiteServer waits about 3 +
                    // 3 = 6 seconds before any component is stopped.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    Logger.LOG(e.getMessage());
                }

                stopComponents();
            }
        });
    }

    /**
     * Runs on the shutdown hook thread. Each step prints to stdout and writes a SYSTEM log entry
     * on success. On an exception it writes an ERROR log entry instead, and the next step still
     * runs.
     */
    private void stopComponents() {
        System.out.println(new Date().toString() + " Terminating the Site Server ..."); //$NON-NLS-1$
        com.weltetra.logger.Logger.SYSTEM("Terminating the Site Server ..."); //$NON-NLS-1$

        try {
            // stop() reports whether every connector stopped. When it returns false, the message
            // reads "Not all" instead of "All", and the shutdown continues either way.
            boolean isAllConnectorsStopped = Server.getInstance().stop();
            System.out.println("The Server has been stopped. " //$NON-NLS-1$
                    + (isAllConnectorsStopped ? "All" : "Not all ") + " connectors succeeded to stop"); //$NON-NLS-1$ //$NON-NLS-2$
            com.weltetra.logger.Logger.SYSTEM("The Server has been stopped. " + (isAllConnectorsStopped ? "All" : "Not all ") //$NON-NLS-1$ //$NON-NLS-2$
                    + " connectors succeeded to stop"); //$NON-NLS-1$ 
        } catch (Exception e) {
            Logger.ERROR("Failed to close the server " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Flush active db
            CollectionExecutionFactory.createCollectionExecution().get_activeCollectionDB().flush();
            System.out.println("The active DB has been stopped."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The active DB has been stopped."); //$NON-NLS-1$ 
        } catch (Exception e) {
            Logger.ERROR("Failed to stop the active DB " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop the collector
            CollectorFactory.getCollector().stopCollector();
            System.out.println("The collector has been stopped."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The collector has been stopped."); //$NON-NLS-1$ 
        } catch (Exception e) {
            Logger.ERROR("Failed to stop the collector " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Close the sessions of the OPC clients
            ClientFactory.disconnectAllClients();
            System.out.println("The OPC clients have been disconnected."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The OPC clients have been disconnected."); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Failed to disconnect the OPC clients " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop Task manager
            TaskManager.getInstance().stopAll();
            System.out.println("The task manager has been stopped."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The task manager has been stopped."); //$NON-NLS-1$ 
        } catch (Exception e) {
            Logger.ERROR("Failed to stop the Task Manager " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop Communication Proxy thread
            RemoteServerFacadeFactory.getRemoteServers().shutdown(SSPHeartBeatMessage.REASON_CODE_STOP_SITE);
            System.out.println("The communication proxy has been stopped."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The communication proxy has been stopped."); //$NON-NLS-1$ 
        } catch (Exception e) {
            Logger.ERROR("Failed to stop the communication Proxy " + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop Task scheduler
            TasksScheduler tasks = TasksScheduler.getInstance();
            // The scheduler is stopped before the database shutdown below, so scheduled jobs are
            // stopped before SisDB goes down.
            tasks.stopAll();
            System.out.println("The tasks scheduler has stopped."); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The tasks scheduler has stopped."); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Failed to stop the tasks scheduler " + e.getMessage(), e); //$NON-NLS-1$
        }

        // Shutdown db
        try {
            // The database shuts down only after the collector, the task manager and the scheduler
            // have been asked to stop.
            SisDB.getInstance().shutdown();
            System.out.println("The database of the Site Server has shutdown"); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The database of the Site Server has shutdown"); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Failed to shutdown the database" + e.getMessage(), e); //$NON-NLS-1$ 
        }

        try {
            // Stop the syslog gateway listener
            SyslogGatewayFactory.createSyslogGateWay().stop();
            System.out.println("The syslog gateway of the Site Server has stopped"); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The syslog gateway of the Site Server has stopped"); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Fail stop the syslog gateway" + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop the snmp gateway listener
            SnmpEventGatewayFactory.createSnmpEventsGateWay().stop();
            System.out.println("The snmp event gateway of the Site Server has stopped"); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The snmp event gateway of the Site Server has stopped"); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Fail stop the snmp event gateway" + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop the telnet daemon manager
            TelnetDaemonManager.getInstance().terminate();
            System.out.println("The Telnet Daemon Manager of the Site Server has stopped"); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The Telnet Daemon Manager of the Site Server has stopped"); //$NON-NLS-1$
        } catch (Exception e) {
            Logger.ERROR("Fail stop the Telnet Daemon Manager" + e.getMessage(), e); //$NON-NLS-1$
        }

        try {
            // Stop VPN Service
            VPNService.terminate(true, "VSE shuts down");
            System.out.println("The VPN Service has stopped"); //$NON-NLS-1$
            com.weltetra.logger.Logger.SYSTEM("The VPN Service has stopped"); //$NON-NLS-1$
        } catch (Exception e) {
            com.weltetra.logger.Logger.ERROR("Fail stop the VPN Server Manager", e); //$NON-NLS-1$
        }

        // Printed even if some of the steps above failed, so this line alone does not show that
        // every component stopped.
        System.out.println(new Date().toString() + " Site Server is down!"); //$NON-NLS-1$
        com.weltetra.logger.Logger.SYSTEM("Site Server is down!"); //$NON-NLS-1$
    }

}
