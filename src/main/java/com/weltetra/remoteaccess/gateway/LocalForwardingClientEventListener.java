package com.weltetra.remoteaccess.gateway;

import com.sshtools.net.ForwardingClientListener;
import com.sshtools.ssh.SshTunnel;
import com.sshtools.ssh2.Ssh2Client;
import com.weltetra.remoteaccess.util.Range;

import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwarding listener of the stand-alone tunneling client: logs the forwardings and tunnels of the
 * connection to the bridge. Tunnels on ports of the connectionless range (web ports, whose
 * connections come and go) are logged at debug level only.
 */
public class LocalForwardingClientEventListener implements ForwardingClientListener {
	private static Log log = LogFactory.getLog(LocalForwardingClientEventListener.class);
	private final Range connectionlessPortRange;

	public LocalForwardingClientEventListener(Ssh2Client ssh, Range connectionlessPortRange) {
		this.connectionlessPortRange = connectionlessPortRange;
	}

	public void forwardingStarted(int type, String key, String host, int port) {
		log.info("Forwarding started " + key + " -> " + host + ":" + port);
	}

	public void forwardingStopped(int type, String key, String host, int port) {
		log.info("Forwarding stopped " + key + " -> " + host + ":" + port);
	}

	public void channelFailure(int type, String key, String host, int port, boolean isConnected, Throwable t) {
		log.warn("Tunnel failure " + key + " -> " + host + ":" + port, t);
	}

	public void channelOpened(int type, String key, SshTunnel tunnel) {
		logTunnel("Tunnel opened ", key, tunnel);
	}

	public void channelClosed(int type, String key, SshTunnel tunnel) {
		logTunnel("Tunnel closed ", key, tunnel);
	}

	public boolean acceptLocalForwarding(SocketAddress remoteAddress, String host, int port) {
		return true;
	}

	private void logTunnel(String what, String key, SshTunnel tunnel) {
		if (!connectionlessPortRange.contains(tunnel.getListeningPort())) {
			log.info(what + key);
		} else if (log.isDebugEnabled()) {
			log.debug(what + key);
		}
	}
}
