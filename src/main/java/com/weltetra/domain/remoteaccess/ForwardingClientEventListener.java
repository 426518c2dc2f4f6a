/*
 * Listens to SSH port-forwarding events and acts only when a channel opens. Ports registered
 * through addWebPort count as web tunnels, and an opened channel on one of them schedules an
 * EventChannelOpened for that port. For any other port, the TunnelRequest for that port is fetched
 * from the TunnelingClient's ChannelsHolder, and a ChannelSnifferListener is attached to the
 * tunnel. That listener is the newest pending one if there is one, otherwise a newly generated
 * one. reset replaces the set of web ports with an empty one.
 */
package com.weltetra.domain.remoteaccess;

import com.sshtools.ssh.SshTunnel;
import com.weltetra.logger.Logger;
import com.sshtools.net.ForwardingClientListener;

import java.net.SocketAddress;
import java.util.Vector;

/**
 *	This class uses the functionality of the sshtools API
 *  The main purpose of this class is to attach a ChannelSnifferListener to opened non-web channels
 */

public class ForwardingClientEventListener implements ForwardingClientListener  {

	/**
	 * Listening ports of web tunnels; Vector synchronizes add, remove and contains, so
	 * registration and event callbacks may run on different threads.
	 */
	private Vector<Integer> _vecOfWebTunnels;

	private boolean printToConsoleRecordedSession=false;

	protected ForwardingClientEventListener() {
		reset();
	}

	public void reset(){
		_vecOfWebTunnels = new Vector<Integer> (5);
	}

	public void setPrintToConsoleRecordedSession(boolean printToConsoleRecordedSession) {
		this.printToConsoleRecordedSession = printToConsoleRecordedSession;
	}

	public void forwardingStarted(int type, String key, String host, int port) {
	}

	public void forwardingStopped(int type, String key, String host, int port) {
	}

	public void forwardingCanceled(int type, String key, String host, int port) {
	}

	public void channelFailure(int type, String key, String host, int port,
			boolean isConnected, Throwable t) {
	}

	public void channelOpened(int type, String key, SshTunnel tunnel) {
		int port=tunnel.getListeningPort();

		if(isWebTunnel( port)){
			EventChannelOpened event=new EventChannelOpened(port);
			ThreadPoolScheduler.ScheduleEvent(event);
		}else{
			try {
				ChannelsHolder map = TunnelingClient.getInstance().getChannelsHolder();
				// Any failure from here on, including an unusable request for the port, is caught
				// below and only logged, so the channel stays open without a sniffer.
				TunnelRequest tr = map.getChannelEntity(new Integer(port));

				ChannelSnifferListener csl = tr.getLastPendingListener();
				if (csl == null) {
					csl = tr.generateListener();
				}

				// The flag is copied at attach time, so changing it later affects only channels
				// opened afterward.
				csl.setPrintToConsoleRecordedSession(printToConsoleRecordedSession);
				tunnel.addChannelEventListener(csl);
			} catch (Exception e) {
				Logger.ERROR("Failed to attach sniffer to the session for port " + key);
			}
		}
	}

	public void channelClosed(int type, String key, SshTunnel tunnel) {
	}

	/**
	 * Every local forwarding request is accepted, whatever the address or target.
	 */
	public boolean acceptLocalForwarding(SocketAddress remoteAddress, String host, int port) {
		return true;
	}

	private boolean isWebTunnel( int  surrogate) {
		return _vecOfWebTunnels.contains(new Integer(surrogate));
	}

	protected void addWebPort( Integer surrogate) {
		_vecOfWebTunnels.add(surrogate);
	}

	protected void removeWebPort( Integer surrogate) {
		_vecOfWebTunnels.remove(surrogate);
	}

}
