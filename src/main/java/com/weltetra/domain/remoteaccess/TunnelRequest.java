/*
 * Holds the parameters of one tunnel request and the ChannelSnifferListeners created for channels
 * opened on its local port. generateListener builds a listener from the stored parameters and
 * appends it. Recording is on only if both the request and the global configuration allow it.
 * getLastPendingListener lets a new channel reuse the newest still-pending listener. setAsActive
 * and checkIfSilent use the first listener, so one must have been generated before either is
 * called. setAsInactive terminates every listener and collects the actions they return.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class TunnelRequest {

	private RequestType _requestType;
	private int _localPort;
	private TaskIdentifier _taskIden;
	private boolean _recordSession;
	private short _auditType;
	private String _daemonIP;
	private String _daemonName;
	private String _protocolName;
	private String _userName;
	private String _sessionLogExtension;
	private HashMap<String,String> _hashOfTelnetCredentials;
	private ArrayList<ChannelSnifferListener> _listeners;
	private Long silentTimeout;

	TunnelRequest(TaskIdentifier taskIden, int localPort, boolean recordSession, short auditType, String daemonIP,
			String daemonName, String protocolName, String userName, String sessionLogExtension,
			RequestType requestType, HashMap<String,String> hashOfTelnetCredentials,Long silentTimeout) {

		_localPort = localPort;
		_taskIden = taskIden;
		_recordSession = recordSession;
		_auditType = auditType;
		_daemonIP = daemonIP;
		_daemonName = daemonName;
		_protocolName = protocolName;
		_userName = userName;
		_sessionLogExtension = sessionLogExtension;
		_hashOfTelnetCredentials = hashOfTelnetCredentials;
		_listeners = new ArrayList<ChannelSnifferListener>(1);
		_requestType = requestType;
		this.silentTimeout = silentTimeout; 
	}

	ChannelSnifferListener getLastPendingListener() {
		int size = _listeners.size();
		// Scans from the newest listener back, so the most recently generated pending one wins.
		for (int i = size - 1; i >= 0; i--) {
			ChannelSnifferListener channelSnifferListener = _listeners.get(i);
			if (channelSnifferListener.isPending()) {
				return channelSnifferListener;
			}
		}
		return null;
	}

	ChannelSnifferListener generateListener() {
		try {
			boolean recordSession = _recordSession && ConfigurationParameters.getInstance().isRemoteAccessRecordingEnabled();
			ChannelSnifferListener channelSnifferListener = new ChannelSnifferListener(_taskIden, recordSession, _localPort, _auditType, _daemonIP,
					_daemonName, _protocolName, _userName, _sessionLogExtension, _requestType, _hashOfTelnetCredentials, silentTimeout);

			_listeners.add(channelSnifferListener);
			return channelSnifferListener;
		} catch (Exception e) {
			Logger.ERROR("Failed to create a channel listener " + this.toString(), e);
			// On failure null is returned and nothing is added; ForwardingClientEventListener then
			// hits an error when it uses the result, and logs it.
			return null;
		}
	}

	int getlocalPort() {
		return _localPort;
	}

	ArrayList<ChannelSnifferListener> getChannelSnifferListener() {
		// The live list is returned, so callers see and can change this request's listeners.
		return _listeners;
	}

	public TaskIdentifier getTaskIdentifier() {
		return _taskIden;
	}

	Vector<IAction> setAsActive() {
		// Throws IndexOutOfBoundsException if no listener has been generated yet.
		return _listeners.get(0).setAsActive();
	}

	Vector<IAction> setAsInactive() {
		 Vector<IAction> vecOfActions = new Vector<IAction>(1);
		for (int i = 0; i < _listeners.size(); i++) {
			ChannelSnifferListener channelSnifferListener = _listeners.get(i);
			Vector<IAction> temp = channelSnifferListener.terminate();
			if (temp != null) {
				// Null results are skipped, so the vector holds only actions actually returned by
				// the listeners.
				vecOfActions.addAll(temp);
			}
		}
		return vecOfActions;
	}
	
	AbsEvent checkIfSilent() {
		AbsEvent event = null;
		ChannelSnifferListener channelSnifferListener = _listeners.get(0);
		long lastConnectionTime = channelSnifferListener.getLastConnectionTime();

		// Example: last traffic at t = 1,000,000 ms with a 900,000 ms timeout counts as silent
		// once the clock passes 1,900,000.
		boolean isSilent = (lastConnectionTime + silentTimeout < System.currentTimeMillis());
		Logger.SYSTEM("Check if the channel is silent." +  toString());
		if (isSilent) {
			setAsInactive();
			// Only local requests produce an event here; a silent remote request is terminated and
			// the method returns null.
			if (isLocal()) {
				Logger.LOG("The request is " + "LOCAL" + " and the tunnel is silent --> remove the tunnel");
				event  = new EventNotifyLocalConnectionEnded(_localPort, _taskIden);
			} 
		}else{
			// Not yet silent: the event is dated at the time silence would be reached if no
			// traffic arrives before then.
			event = new  EventChannelSilent( _localPort, new Date(lastConnectionTime + silentTimeout));
		}
		return event;
	}

	boolean isLocal() {
		return _requestType == RequestType.LOCAL;
	}

	@Override
	public String toString() {
		return  " [" + _taskIden.toString() + " Local-port: " +_localPort + " Audit Type: " + _auditType + "] "  ;
	}
}
