package com.maverick.ssh.custom;

import com.sshtools.net.ForwardingClient;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh2.Ssh2Client;

import java.util.Vector;

/**
 * Forwarding client of the remote access tunnels. Besides the library's calls it can stop only
 * the listening socket of a local forwarding (its open tunnels go on), and cancel a local
 * forwarding whose listener was already stopped that way.
 */
public class CustomForwardingClient extends ForwardingClient
{
	/**
	 * The flag is taken for the callers' form; this library's client needs no such setting.
	 */
	public CustomForwardingClient(Ssh2Client ssh, boolean flag)
	{
		super(ssh);
	}

	/**
	 * Stops accepting connections on addressToBind:portToBind; established tunnels stay open.
	 */
	public synchronized void stopLocalForwardingListener(String addressToBind, int portToBind) throws SshException
	{
		SocketListener listener = socketlisteners.remove(key(addressToBind, portToBind));
		if (listener == null)
			throw new SshException("Local forwarding has not been started for " + key(addressToBind, portToBind),
					SshException.FORWARDING_ERROR);
		listener.stop();
	}

	/**
	 * Removes the local forwarding on addressToBind:portToBind, with or without its listener, and
	 * when killTunnels is set closes its open tunnels.
	 */
	public synchronized void cancelLocalForwarding(String addressToBind, int portToBind, boolean killTunnels) throws SshException
	{
		String key = key(addressToBind, portToBind);
		if (socketlisteners.containsKey(key))
		{
			stopLocalForwarding(addressToBind, portToBind, killTunnels);
			return;
		}
		Vector<ActiveTunnel> tunnels = outgoingtunnels.remove(key);
		if (killTunnels && tunnels != null)
		{
			for (ActiveTunnel tunnel : new Vector<ActiveTunnel>(tunnels))
				tunnel.stop();
		}
	}

	private static String key(String address, int port)
	{
		return "".equals(address) ? String.valueOf(port) : address + ":" + port;
	}
}
