/*
 * Sends the alarms held by this action as one system alarm list to every active service center
 * that is in proactive state, but only while the auto-self-send setting is on. The constructor's
 * alarm is the first entry, and addAlarm can append more before execute runs. Before packing, an
 * alarm raised by the site server itself has its device serial number cleared. A failure for one
 * server is logged and the next server is still tried; any other failure ends the whole attempt
 * with one log line.
 */
package com.weltetra.domain.action;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.AlarmsWrapper;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.remoteserver.TimeOutException;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionSendAlarmList extends AbsAction
{
    /**
     * One facade is fetched when the action is created and is used both to list the servers and to
     * send to them.
     */
    private RemoteServerFacade remoteServerFacade = RemoteServerFacadeFactory.getRemoteServers();

    public ActionSendAlarmList(Date actionTime, AbsAlarmEntity alarm)
    {
        // The immediate flag keeps its default of false here.
        super("Send Alarm List", actionTime, alarm);
    }

    protected AbsAction execute()
    {
        // Runs on the caller's thread and returns only after every server has been tried.
        sendAlarmList();
        return null;
    }

    private void sendAlarmList()
    {
        try
        {
            // The setting is read on each execution, so changing it affects actions that are
            // already queued.
            if (!canSend())
            {
                Logger.LOG("Can't send Alarm List, this feature is disabled by the Site administrator");
                return;
            }
            List<RemoteServerEntity> servers = remoteServerFacade.getActiveServiceCenters();
            // A null list sends nothing; an empty list simply skips the loop.
            if (servers != null)
            {
                AlarmsWrapper alarmsWrapper = new AlarmsWrapper();
                for (int i = 0; i < _vecOfActionsEnt.size(); i++)
                {
                    AbsAlarmEntity alarmEnt = (AbsAlarmEntity)_vecOfActionsEnt.get(i);
                    // This changes the alarm entity itself, so anyone else holding the same alarm
                    // sees the cleared serial number.
                    removeSNForSysAlarm(alarmEnt);
                    alarmsWrapper.addAlarm(alarmEnt);
                }
                // The wrapper is built and closed once, and that same closed wrapper goes into the
                // package for every server.
                alarmsWrapper.closeBodyTag();
                for (RemoteServerEntity entity : servers)
                {
                    String serviceCenterID = entity.getServerId();
                    // Servers that are not in proactive state are skipped without a log entry.
                    if (entity.isProActiveState())
                    {
                        Logger.LOG("Send Alarm List to Service Center: " + serviceCenterID);
                        try
                        {
                            List<SSPObjectWrapper> wrappers = new ArrayList<SSPObjectWrapper>();
                            wrappers.add(alarmsWrapper);
                            Map<String, File> additionalFiles = new HashMap<String, File>();
                            SendablePackage sendablePackage =
                                    new SendablePackage(MessageType.SYSTEM_ALARM_LIST, wrappers, additionalFiles);
                            remoteServerFacade.sendMessage(serviceCenterID, sendablePackage);
                        }
                        catch (TimeOutException toe)
                        {
                            Logger.ERROR("Fail send Alarm List to Service Center: " + serviceCenterID
                                    + "due to timeout", toe);
                        }
                        catch (Exception e)
                        {
                            // The error is logged for this server only, and the loop goes on to
                            // the next server.
                            Logger.ERROR("Fail send Alarm List to Service Center: " + serviceCenterID, e);
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            // This is reached when the setting check, the server lookup or the wrapper building
            // fails, and nothing is sent.
            Logger.ERROR("Error when trying to get automatic vendor servers list " + e.toString());
        }
    }

    private boolean canSend()
    {
        return ConfigurationParameters.getInstance().is_autoSelfSend();
    }

    private void removeSNForSysAlarm(AbsAlarmEntity alarmEnt)
    {
        // Only alarms with a positive message ID are checked. The serial number is cleared only on
        // an exact match, for example friendly name "Main" and site ID 7 give "SITE SERVER Main
        // ID=7".
        if (alarmEnt.getMsgId() > 0)
        {
            ConfigurationParameters configurationParams = ConfigurationParameters.getInstance();
            String siteId = String.valueOf(configurationParams.getSiteID());
            String str = "SITE SERVER " + configurationParams.getFriendlyName() + " ID=" + siteId;

            if (alarmEnt.getDeviceSN().equals(str))
            {
                alarmEnt.setDeviceSN("");
            }
        }
    }

}
