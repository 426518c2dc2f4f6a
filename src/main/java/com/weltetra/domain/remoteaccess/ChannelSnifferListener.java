/*
 * Listens to one SSH tunnel channel, turning its open and close callbacks into audit alarms and,
 * when required, recording the bytes sent on it to a session file. channelOpened counts
 * connections and ignores those still pending, then calls setAsActive, which marks the first
 * activation and returns the opened alarm; only then is the file created. dataSent appends to that
 * stream while it is open. channelClosed defers to EventChannelClosed, which reaches terminate
 * through ChannelsHolder to emit the closed alarm, close the file and queue an ActionSaveSession.
 * Actions are gathered in vectors and executed after the state change.
 */
package com.weltetra.domain.remoteaccess;

import com.sshtools.ssh.ChannelEventListener;
import com.sshtools.ssh.SshChannel;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TaskObject;
import com.weltetra.domain.task.TaskParameter;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ChannelSnifferListener implements ChannelEventListener {
    private RequestType _requestType;
    private int _localPort;
    private TaskIdentifier _taskIden;
    private String _daemonIP;
    private String _daemonName;
    private short _auditType;
    private String _protocolName;
    private String _userName;
    private boolean _isRequiredRecordSession;
    private boolean _isActive;
    private String _sessionFileName;
    private String _sessionLogExtensionName;
    /**
     * Milliseconds after the connection start at which the first silence check runs for audit type
     * 2.
     */
    private long silentTimeout;
    /**
     * Session recording stream; null until the first activation opens it, and set back to null
     * when opening fails, in which case dataSent skips writing.
     */
    private FileOutputStream _fos;
    private final String c_CONSOLE_MESSAGE_SESSION_CLOSED = "Finished recording Remote Access Session from device with IP: ";
    private final String c_CONSOLE_MESSAGE_SESSION_STARTED = "Start recording Remote Access Session from device with IP: ";
    private final String c_LOG_MESSAGE_SESSION_STARTED = "Generated On: ";
    /**
     * Connections that must be seen before the listener reacts; raised to 2 for audit type 3.
     */
    private int numOfExpectedConnections = 1;
    /**
     * Incremented on every channelOpened, pending ones included, and never decremented.
     */
    private int numOfActualConnections = 0;
    /**
     * Millisecond timestamps, 0 until the first activation: the start is set once per activation,
     * the last on every setAsActive.
     */
    private long _startConnectionTime;
    private long _lastConnectionTime;
    /**
     * When true the recording is echoed to standard output too; off unless
     * setPrintToConsoleRecordedSession is called.
     */
    private boolean printToConsoleRecordedSession = false;

    public ChannelSnifferListener(TaskIdentifier taskIden, boolean isRequiredRecordSession, int localPort, short auditType, String daemonIP,
                                  String daemonName, String protocolName, String userName,
        String sessionLogExtension, RequestType requestType, HashMap<String, String> hashOfTelnetCredentials, long silentTimeout) {
        _taskIden = taskIden;
        _localPort = localPort;
        _isRequiredRecordSession = isRequiredRecordSession;
        _auditType = auditType;
        if (_auditType == 3) {
            // the first connection to the port stays pending and is ignored
            numOfExpectedConnections = 2;
        }
        _daemonIP = daemonIP;
        _daemonName = daemonName;
        _protocolName = protocolName;
        _userName = userName;
        _sessionLogExtensionName = sessionLogExtension;
        _requestType = requestType;
        _isActive = false;
        _lastConnectionTime = 0;
        _startConnectionTime = 0;
        this.silentTimeout = silentTimeout;
    }

    /**
     * Runs on each opened connection. Example for audit type 3: the first call makes actual 1
     * against expected 2, so isPending is true and it returns; the second makes 2 against 2 and
     * proceeds. Other types proceed on the first call.
     */
    public void channelOpened(SshChannel channel) {
        Logger.LOG("Channel Opened" + this.toString());
        numOfActualConnections++;
        if (isPending()) {
            Logger.LOG("Channel Opened callback is ignored because the connection is pending. Actual per Expected connction rate: " + numOfActualConnections
                            + "\\" + numOfExpectedConnections);
            return;
        }
        // For local requests the listener on this port is removed by a scheduled event; this comes
        // after the pending check, so the ignored first connection of audit type 3 does not
        // trigger it.
        if (_requestType == RequestType.LOCAL) {
            AbsEvent event = new EventRemoveListener(_localPort);
            ThreadPoolScheduler.ScheduleEvent(event);
        }
        // Returns null unless this call is the first activation, in which case the vector holds
        // the opened alarm.
        Vector<IAction> vecOfActions = setAsActive();
        // The session file is opened only on the first activation; later connections keep writing
        // to the same stream.
        if (_isRequiredRecordSession && vecOfActions != null) {
            String data = null;
            try {
                if (printToConsoleRecordedSession) {
                    System.out.println(ChannelSnifferListener.this.c_CONSOLE_MESSAGE_SESSION_STARTED + _daemonIP + ".\r\n");
                    System.out.println("Recording Start Time: " + new Date() + ".\r\n\r\n");
                }
                // resolveSessionFile reads _startConnectionTime, so this must follow setAsActive,
                // which sets it.
                _fos = new FileOutputStream(resolveSessionFile());
                data = c_LOG_MESSAGE_SESSION_STARTED + new Date() + ".\r\n";
                this._fos.write(data.getBytes());
                this._fos.flush();
            } catch (Exception ioe) {
                // Nulling the stream stops dataSent from writing; the failure becomes alarm
                // 2228291, executed together with the opened alarm below.
                _fos = null;
                if (vecOfActions == null) {
                    vecOfActions = new Vector<IAction>(1);
                }
                vecOfActions.add(new ActionCreateAlarm(2228291, true, new HashMap(1)));
                Logger.ERROR("Failed to create file for session recording. " + this.toString() + ioe.toString());
            }
        }
        // Actions run here on the callback thread, after the state and the file are set up.
        if (vecOfActions != null) {
            Iterator<IAction> iter = vecOfActions.iterator();
            while (iter.hasNext()) {
                IAction action = iter.next();
                action.execute();
            }

        }

    }

    /**
     * Builds protocol_port_start plus the optional extension under the temp sessions directory,
     * creates the parent directory, and stores the name in _sessionFileName for terminate and
     * toString. Example: protocol SSH, port 2200, start 12345 and extension log give
     * SSH_2200_12345.log. The directory string is joined without a separator, so it must already
     * end with one.
     */
    private File resolveSessionFile() {
        _sessionFileName = _protocolName + "_" + _localPort + "_" + _startConnectionTime;
        _sessionFileName = addExtensionToSessionFileName(_sessionFileName, _protocolName);
        StringBuilder sessionFileName = new StringBuilder();
        sessionFileName.append(TaskDBLayer.getInstance().getTempSessionsDir()).append(
                this._sessionFileName);
        File sessionFile = new File(sessionFileName.toString());
        HandleFiles.createDir(sessionFile.getParent());
        return sessionFile;

    }

    /**
     * Appends a dot and the configured extension, or returns the name unchanged when no extension
     * is set.
     */
    private String addExtensionToSessionFileName(String fileName, String protocolType) {
        String result;
        if (this._sessionLogExtensionName != null) {
            result = fileName + "." + this._sessionLogExtensionName;
        } else {
            result = fileName;
        }
        return result;

    }

    public void channelClosing(SshChannel channel) {
        // Do nothing
    }

    public void channelEOF(SshChannel channel) {
        // Do nothing
    }

    /**
     * Termination is deferred to EventChannelClosed, so it runs through ChannelsHolder's
     * synchronized ACTION_channelClosed.
     */
    public void channelClosed(SshChannel channel) {
        AbsEvent event = new EventChannelClosed(_localPort, this);
        ThreadPoolScheduler.ScheduleEvent(event);
    }

    public void dataReceived(SshChannel channel, byte[] data, int off, int len) {
        // Do nothing
    }

    /**
     * Only outgoing data is recorded, since dataReceived ignores incoming bytes. Each chunk is
     * flushed at once, and a write error is printed while recording continues for later chunks.
     */
    public void dataSent(SshChannel channel, byte[] data, int off, int len) {
        if (_isRequiredRecordSession) {
            if (_fos != null) {
                try {
                    this._fos.write(data, off, len);
                    this._fos.flush();
                } catch (IOException e) {
                    System.out.println("FAILED write bytes " + this.toString() + e.toString());
                }
            }
            if (printToConsoleRecordedSession) {
                System.out.print(new String(data, off, len));
            }
        }

    }

    public void extendedDataReceived(SshChannel channel, byte[] data, int off, int len, int extendedDataType) {
        // Do nothing
    }

    protected boolean isActive() {
        return _isActive;
    }

    /**
     Updates the last connection time; on first activation records the start time
     and, for audit type 2, schedules the first EventChannelSilent.
     */
    protected Vector<IAction> setAsActive() {
        this._lastConnectionTime = System.currentTimeMillis();
        Vector<IAction> vecOfActions = null;
        // Only the first activation, or the first after terminate, sets the start time and returns
        // the opened alarm; later calls only refresh the last time and return null.
        if (!_isActive) {
            _startConnectionTime = _lastConnectionTime;
            vecOfActions = new Vector<IAction>(1);
            vecOfActions.add(createAlarmConnectionOpened());
            _isActive = true;
            // The check fires silentTimeout ms after the start; EventChannelSilent then
            // reschedules whatever ACTION_checkSilentTunnel returns.
            if (_auditType == 2) {
                EventChannelSilent event = new EventChannelSilent(_localPort, new Date(_startConnectionTime
                        + this.silentTimeout));
                ThreadPoolScheduler.ScheduleEvent(event);
            }
        }
        return vecOfActions;
    }

    /**
     * Local requests take the task's service name, owning user and a service-center label that
     * falls back to Unknown when the lookup throws UnknownHostException; remote requests take the
     * device IP, name, protocol and user.
     */
    private IAction createAlarmConnectionClosed() {
        if (_requestType == RequestType.LOCAL) {
            TaskObject task = TaskManager.getInstance().getTask(_taskIden);
            HashMap<String, String> alarmParams = extractRRAParams(task.getVecOfParameters());

            String destinationStr;
            try {
                RemoteServerEntity destinationSC = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(task.getVendorId());
                destinationStr = destinationSC.getFriendlyName() + "(" + destinationSC.getServerId() + ")";
            } catch (UnknownHostException e) {
                destinationStr = "Unknown";
                Logger.ERROR("Failed to get SC from DB.", e);
            }

            alarmParams.put("$service_center", destinationStr);
            alarmParams.put("$originator_user", task.getUsername());
            alarmParams.put("$originator_type", "Local");
            return new ActionCreateAlarm(2228304, true, alarmParams);
        } else {/* REMOTE */
            HashMap<String, String> params = new HashMap(4);
            params.put("$device_ip", _daemonIP);
            params.put("$device_name", _daemonName);
            params.put("$protocol", _protocolName);
            params.put("$originator_user", _userName);
            params.put("$originator_type", "Remote");

            return new ActionCreateAlarm(2097202, true, params);
        }
    }

    /**
     * Builds the same parameters as createAlarmConnectionClosed, but with the opened alarm types.
     */
    private IAction createAlarmConnectionOpened() {
        if (_requestType == RequestType.LOCAL) {
            TaskObject task = TaskManager.getInstance().getTask(_taskIden);
            HashMap<String, String> alarmParams = extractRRAParams(task.getVecOfParameters());

            String destinationStr;
            try {
                RemoteServerEntity destinationSC = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(task.getVendorId());
                destinationStr = destinationSC.getFriendlyName() + "(" + destinationSC.getServerId() + ")";
            } catch (UnknownHostException e) {
                destinationStr = "Unknown";
                Logger.ERROR("Failed to get SC from DB.", e);
            }

            alarmParams.put("$service_center", destinationStr);
            alarmParams.put("$originator_user", task.getUsername());
            alarmParams.put("$originator_type", "Local");
            return new ActionCreateAlarm(2228297, true, alarmParams);
        } else {/* REMOTE */
            HashMap<String, String> params = new HashMap(4);
            params.put("$device_ip", _daemonIP);
            params.put("$device_name", _daemonName);
            params.put("$protocol", _protocolName);
            params.put("$originator_user", _userName);
            params.put("$originator_type", "Remote");

            return new ActionCreateAlarm(2097201, true, params);
        }
    }

    /**
     * Emits the closed alarm and, when recording, closes the stream and queues ActionSaveSession
     * with the start time and the current time. Returns null when not active, so a repeated close
     * produces no second alarm or save.
     */
    protected Vector<IAction> terminate() {
        Logger.SYSTEM("Terminate the Tunnel. active=" + _isActive + this.toString());
        Vector<IAction> vecOfActions = null;
        if (_isActive) {
            vecOfActions = new Vector<IAction>(2);
            vecOfActions.add(createAlarmConnectionClosed());
            _isActive = false;
            if (_isRequiredRecordSession) {
                try {
                    if (printToConsoleRecordedSession) {
                        System.out.println("\r\nFinished recording Remote Access Session from device with IP: " + _daemonIP + ".");
                    }
                    if (_fos != null) {
                        _fos.flush();
                        _fos.close();
                    }
                } catch (IOException ioe) {
                    Logger.ERROR("Failed to close fileOutputStream to the recorded session" + this.toString(), ioe);
                }
                // Added after the try block, so the task receives the session entry even when
                // closing the stream failed.
                vecOfActions.add(new ActionSaveSession(_taskIden, _sessionFileName, new Date(_startConnectionTime), new Date()));
            }
        }
        return vecOfActions;
    }

    protected long getLastConnectionTime() {
        return _lastConnectionTime;
    }

    public long getStartConnectionTime() {
        return _startConnectionTime;
    }

    public TaskIdentifier getTaskIdentifier() {
        return _taskIden;
    }

    public String get_sessionFileName() {
        return _sessionFileName;
    }

    public void setPrintToConsoleRecordedSession(boolean printToConsoleRecordedSession) {
        this.printToConsoleRecordedSession = printToConsoleRecordedSession;
    }

    /**
     * True while fewer connections were opened than expected; see channelOpened for the audit type
     * 3 count.
     */
    boolean isPending() {
        return numOfExpectedConnections > numOfActualConnections;
    }

    /**
     * Returns a map holding only $service_name, taken from the parent value of the first
     * SERVICE_ID parameter; the map is empty when there is none.
     */
    private HashMap<String, String> extractRRAParams(Vector vecOfParameters) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < vecOfParameters.size(); i++) {
            TaskParameter tp = (TaskParameter) vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("SERVICE_ID")) {
                params.put("$service_name", tp.getParentValue());
                break;// finish loop
            }
        }
        return params;
    }

    @Override
    public String toString() {
        return " [" + _taskIden.toString() + " File-Name: " + _sessionFileName + " Local-port: " + _localPort
                + " Audit Type: " + _auditType + "] ";
    }

}
