/*
 * Forwarding listener that ignores every channel and forwarding event except a stopped forwarding,
 * which exits the JVM with status 0, and that accepts every local forwarding connection.
 */
package com.weltetra.remoteaccess.client;

import com.sshtools.ssh.SshTunnel;
import com.sshtools.net.ForwardingClientListener;

import java.net.SocketAddress;

public class ForwardingListenerImpl implements ForwardingClientListener{


	@Override
	public void channelClosed(int type, String remoteHost, SshTunnel tunnel) {
	}

	@Override
	public void channelFailure(int type, String remoteHost, String message,
			int reason, boolean wantReply, Throwable t) {
	}

	@Override
	public void channelOpened(int type, String remoteHost, SshTunnel tunnel) {
	}

	@Override
	public void forwardingStarted(int type, String remoteHost, String address,
			int port) {
	}

	/**
	 * Any one stopped forwarding ends the process, taking all other still running forwardings down
	 * with it.
	 */
	@Override
	public void forwardingStopped(int type, String remoteHost,
			String destinationHost, int destinationport) {
		/*we close the client if one of the forwardings stopped
		 */
		
		System.exit(0);
	}

	@Override
	public boolean acceptLocalForwarding(SocketAddress localAddress,
			String remoteHost, int remotePort) {
		// No filtering: connections from any local address to any target are allowed.
		return true;
	}



}
