/*
 * Opens a remote-access session by setting up remote forwarding through TunnelingClient. It first
 * reads daemon settings from the task parameters. For DestType 2 it checks that the device exists.
 * It then opens the tunnel connection and requests forwarding, retrying each step up to the
 * configured count. Success registers the task with the VPN service or telnet recording and sends
 * its state to TaskManager. Each failure only sets _msg and returns; the finally block then calls
 * updateQ for any unsuccessful _msg. stop() removes the forwarding for the task's RA_PORT.
 */
package com.weltetra.domain.task;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshIOException;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteaccess.TunnelingClient;
import com.weltetra.domain.task.vpn.VPNException;
import com.weltetra.domain.task.vpn.VPNMode;
import com.weltetra.domain.task.vpn.VPNService;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ExecuterRemoteAccess extends AbsTaskExecuter
{
    public static final int CONNECTION_RETRIES_UPPER_BOUND = 10;
    public static final int CONNECTION_RETRIES_LOWER_BOUND = 1;

    /**
     * Daemon settings filled by extractParams() from the DAEMON_TYPE and DAEMON_PORT task
     * parameters, then passed to requestRemoteForwarding.
     */
    private String _protocolName;
    private int _daemonPort;
    private short _auditType;
    private boolean _recordSession;
    private String _sessionLogExtension;
    private VPNMode _vpnMode;
    private HashMap _hashOfTelnetCredentials = null;

    protected ExecuterRemoteAccess(HashMap params, Vector vecOfParameters)
    {
        super(params, vecOfParameters);
    }

    @Override
    public void run()
    {
        try {
            //check that the device with the given serial number exists
            extractParams();
            short destinationType = ((Short)_params.get("DestType")).shortValue();
            if (destinationType == 2)
            { 
                // Only DestType 2 is checked against the device facade; other destination types go
                // straight to the tunnel.
                boolean isDeviceOk = checkIfDeviceExist();
                if (isDeviceOk == false)
                {
                    _msg = new Message(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, new Object[]{
                            _params.get("DeviceName"),
                            _params.get("DeviceSN"),
                            _params.get("DeviceIP")});
                    Logger.LOG(_msg.getText());
                    // updateQ from the final block
                    return;
                }
            } 
            
            //Try to open a tunneling connection 
            TunnelingClient tc = TunnelingClient.getInstance();
            boolean success = false;
            String failureReason = null;

            // If the configured count is 0 or less, neither retry loop runs. The connection then
            // fails with a null failureReason, and the forwarding step would report errCode 2.
            int connectionRetries = ConfigurationParameters.getInstance().getRemoteAccessConnectionRetries();

            int i;
            // Try i sleeps i seconds before the next try, except after the last one. With 3
            // retries the waits are 1 s and 2 s.
            for (i=1; i<=connectionRetries; i++) {
                Logger.SYSTEM("RA Connection Try #" + i);
                failureReason = "";

                try {
                    success = tc.openConnection();
                    if (!success) {
                        failureReason = "Authentication Failure";
                    }
                } catch (SshException sshe) {
                    failureReason = sshe.toString();
                    //the exception will contain the reason
                    Logger.ERROR("Failed to open connection to bridge, reason: general failure " + 
                            (TaskIdentifier)_params.get("TaskIdentifier"), sshe);
                } catch (ChannelOpenException coe) {
                    failureReason = "failed to open session channel";
                    Logger.ERROR("Failed open connection to bridge, reason: " + failureReason +
                            (TaskIdentifier)_params.get("TaskIdentifier"), coe);
                } catch (SshIOException sshioe) {
                    failureReason = "failed to get Input stream out of the socket";
                    Logger.ERROR("Failed open connection to bridge, reason: " + failureReason +
                            (TaskIdentifier)_params.get("TaskIdentifier"), sshioe);
                } catch (IOException ioe) {
                    failureReason = "failed to create a secured socket";
                    Logger.ERROR("Failed open connection to bridge, reason: " + failureReason +
                            (TaskIdentifier)_params.get("TaskIdentifier"), ioe);
                } catch (SiteException se) {
                	_msg = new Message(false, se.get_errorMsgID(), se.get_msgParams());
                	Logger.ERROR("Failed to open connection to bridge, reason: " + _msg);
                	return;
                }

                if(success == true)
                    break;
                else if (i < connectionRetries) {
                    // wait a while, and try again.
                    Thread.sleep(i * 1000);
                }
            }
            // A failure to raise the connectivity alarm is only logged; the bridge-connect failure
            // message is still set.
            if ( success == false)
            {
            	//trigger a connectivity alarm
            	try {
					CorrelationHandler.getInstance().handleSystemAlarm(2097203, true, new HashMap(0));
				} catch (Exception e) {
					Logger.ERROR("Failed cretae an alarm id: " + 2097203);
				}
                _msg = new Message(false, IMessageConstants.c_TASK_RA_FAIL_CONNECT_TO_BRIDGE, new Object[]{failureReason});
                return;
            }

            //Request remote forwarding - if this succeeds we return success
            int raPort = ((Integer)_params.get("RA_PORT")).intValue();
            // Only this local copy is remapped below. _params keeps the original value; the
            // telnet check later uses this local copy.
            String daemonIP = (String)_params.get("DeviceIP");

            // map the 0.0.0.0 device IP to the loopback address
            if (daemonIP.equals("0.0.0.0")) {
                daemonIP = "127.0.0.1";
            }
            // Starts at 2 so that with no forwarding attempts the failure branch below is taken.
            // Code 2 is the only value that is retried.
            short errCode = 2;
            for (i=1; i<=connectionRetries; i++) {
                Logger.SYSTEM("Request Remote Forwarding Try #" + i);
                failureReason = "";
                errCode = tc.requestRemoteForwarding(
                    (TaskIdentifier)_params.get("TaskIdentifier"),
                    raPort,
                    daemonIP,
                    (String)_params.get("DeviceName"),
                    _daemonPort,
                    _recordSession,
                    _auditType,
                    _protocolName,
                    (String)_params.get("Username"),
                    _sessionLogExtension, // audit log extension
                    _hashOfTelnetCredentials);

                if (errCode != 2)
                    break;

                // Remote forwarding failed, sleep and try again
                Thread.sleep(i * 1000);
            }

            // If the request for remote forwarding failed, set the failure message.
            // Otherwise set the task as executing.
            if (errCode == 2) {
                // Code 2 after every attempt and code 1 lead to two different internal-error
                // parameters. Any other code counts as success.
                _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2040"});
                return;
            } else if (errCode == 1) {
                _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2049"});
                return;
            } else {
                if (_vpnMode != null && _vpnMode != VPNMode.NONE) {
                    VPNService.addActivity((TaskIdentifier)_params.get("TaskIdentifier"));
                } else if (_protocolName.equalsIgnoreCase("telnet") && isExecutedOnLocalIp(daemonIP)) {
                    TelnetDaemonManager.getInstance().addRecordedActivity((TaskIdentifier)_params.get("TaskIdentifier")); 
                }
                Logger.SYSTEM("Send 'Executing' Task state to the master");

                // Remote forwarding has been enabled, the task should be set as executing.
                // The forwarding is removed when stop is called
                TaskManager.getInstance().sendTaskState((TaskIdentifier)_params.get("TaskIdentifier"));
                return;
            }
        } catch (VPNException vpne) {
            _msg = new Message(vpne.is_success(), vpne.get_errorMsgID(), vpne.get_msgParams());
            Logger.ERROR(_msg.getText());
            return;
        } catch (Exception e) {
            _msg = new Message(false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2039"});
            Logger.ERROR(_msg.getText(), e);
            return;
        } finally {
            // Runs for every return above, so each failure path only sets _msg and relies on this
            // block for the queue update.
            if (_msg.is_success() == false) {
                updateQ();
            }
        }
    }

    private boolean checkIfDeviceExist()
    {
        try {
            DeviceFacade deviceFacade = DeviceFacadeFactory.getDeviceFacade();
            // Both a null device and a SiteException count as a device that does not exist.
            Device dev = deviceFacade.getClonedDevice((String)_params.get("DeviceSN"));
            if (dev != null) {
                return true;
            } else {
                return false;
            }
        } catch (SiteException se) {
            return false;
        }
    }

    private void extractParams()
    {
        // Counts matches rather than distinct names, so the scan stops after any two entries named
        // DAEMON_TYPE or DAEMON_PORT.
        int numOfParamsNeeded = 2;

        for (int i=0; i<_vecOfParameters.size(); i++)
        {
            TaskParameter tp = (TaskParameter)_vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("DAEMON_TYPE"))
            {
                --numOfParamsNeeded;
                _protocolName = tp.getParentSelectionValue();
                // A non-numeric audit type or port throws NumberFormatException, which run() turns
                // into the generic internal-error message.
                _auditType = Short.parseShort(tp.getAuditType());
                _recordSession = tp.getIsRecordSessionRequired().equalsIgnoreCase("1");
                _sessionLogExtension = tp.getSessionLogExtension();
                _vpnMode = tp.getVPNMode();
            } else if (name.equals("DAEMON_PORT")) {
                --numOfParamsNeeded;
                _daemonPort = Integer.parseInt(tp.getValue());
            }

            if (numOfParamsNeeded == 0)
                break;
        }

        // If the VPN should be used (VPNMode.REGULAR),
        // then remote forwarding is done to the local IP address and port of the VPN server
        if (_vpnMode == VPNMode.REGULAR) {
            ConfigurationParameters configurationParams = ConfigurationParameters.getInstance();
            _params.put("DeviceIP", configurationParams.getVPNServerLocalIP());
            _daemonPort = configurationParams.getVPNServerLocalPort();
        }
        
    }
    
    @Override
    public boolean stop(short reason) {
    	Logger.SYSTEM("Remove a Remote Forwarding");
        // -1000 is only seen in the log message when reading RA_PORT fails; stop() returns true
        // whether or not removal succeeds.
        int raPort = -1000;
        try
        {
            TunnelingClient tc = TunnelingClient.getInstance();
            raPort = ((Integer)_params.get("RA_PORT")).intValue();
            tc.removeRemoteForwarding(raPort);
            return true;
        } catch (Exception e) {
            Logger.ERROR("Fail remove a Remote Forwarding " + raPort, e);
            return true;
        }
    }
    
    /**
     * Checks if the specified IP is one of the local IP addresses of the machine on which the task is executed
     * or if it is the loopback IP (127.0.0.1).
     * @param ip
     * @return
     */
    private boolean isExecutedOnLocalIp(String ip) {
        boolean result = false;
        
        if ("127.0.0.1".equals(ip)) {
            result = true;
        } else {
            List localIps = NetworkInfo.getLocalIpAddresses();
            if (localIps.contains(ip)) {
                result = true;
            }        
        }
        return result;
    }
}
