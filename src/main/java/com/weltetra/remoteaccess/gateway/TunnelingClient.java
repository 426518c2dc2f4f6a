/*
 * Holds an SSH2 connection to the 'Remote Access Bridge' and manages port forwardings over it.
 * Callers call init, then openConnection, which connects, authenticates with a password, builds
 * the forwarding client, opens a shell session and starts a guard thread. The forwarding methods
 * all go through that forwarding client. The guard polls the client, and when the link drops it
 * calls handleConnectionFailure, which notifies the ConnectionListener at most once per
 * openConnection and then runs terminate to clear the shared fields.
 */
package com.weltetra.remoteaccess.gateway;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshIOException;
import com.sshtools.ssh.SshSession;
import com.sshtools.ssh.components.NoneCipher;
import com.maverick.ssh.custom.CustomForwardingClient;
import com.maverick.ssh.custom.CustomSocketTransport;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.Ssh2Context;
import com.weltetra.remoteaccess.util.Range;
import com.sshtools.net.ForwardingClientListener;

import java.io.IOException;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>TunnelingClient</code> builds a secure channel with the 'Remote
 * Access Bridge' (Server side). Once the connection has been established
 * the <code> TunnelingClient</code> will instantiate a forwarding
 * client with which the basic operation of holding a connection and starting
 * new tunnels will be possible.
 */

public class TunnelingClient implements IConstant {
	/**
	 * Credentials stored by init and used by the next openConnection.
	 */
	private String userName = null;
	private String password = null;
	private Log log = LogFactory.getLog(TunnelingClient.class);
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile TunnelingClient _tunnelingClient = null;
	public String serverHostname;
	public int serverPort;
	private SshClient _ssh;
	private CustomForwardingClient _fwd;
	private SshSession _session;
	private ForwardingClientListener forwardingListener;
	private ConnectionListener connectionListener;
	private boolean useCustomForwardingListener = false;
   /**
    * Set by openConnection and cleared by closeConnection, so only unplanned drops reach the
    * listener.
    */
   private boolean _isNotifyConnFailure = false;
      
	private SSLSocketFactory sslSockFact = null;

	/**
	 * Used only when openConnection builds the dynamic listener; when null, a new Range() is used
	 * instead.
	 */
	private Range connectionlessPortRange;

	private TunnelingClient() {
	}

	/**
	 * @return the shared instance of the TunnelingClient.
	 */
	public static TunnelingClient getInstance() {
		if (_tunnelingClient == null) {
			synchronized (TunnelingClient.class) {
				if (_tunnelingClient == null) {
					_tunnelingClient = new TunnelingClient();
				}
			}
		}
		return _tunnelingClient;
	}

	/**
	 * @return a new instance of the TunnelingClient.
	 */
	public static TunnelingClient newInstance() {
		// Unlike getInstance, each call gives a separate client with its own connection and
		// fields.
		return new TunnelingClient();
	}

	/**
	 * Sets the JVM-wide trust store properties, so this affects every SSL socket in the process.
	 * It then splits the address at its first colon: "bridge:8443" gives host "bridge" and port
	 * 8443, while "bridge" keeps port 443. A port that is not a number throws
	 * NumberFormatException.
	 */
	public void init(String address, String userName, String password,
			String trustStore, String trustStorePassword) {
		this.userName = userName;
		this.password = password;
		System.setProperty("javax.net.ssl.trustStorePassword",
				trustStorePassword);
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		serverHostname = address;
		serverPort = 443;
		int idx = address.indexOf(':');
		if (idx > -1) {
			serverPort = Integer.parseInt(address.substring(idx + 1));
			serverHostname = address.substring(0, idx);
		}

		log.info("Initialize the Tunneling Client. Bridge address = "
				+ this.serverHostname + ":" + this.serverPort);

	}

	/**
	 * Parses the address the same way as the other init, but does not touch system properties. The
	 * given factory makes openConnection use the SSL transport.
	 */
	public void init(String address, String userName, String password,
			SSLSocketFactory sslSockFact) {
		this.userName = userName;
		this.password = password;
		serverHostname = address;
		serverPort = 443;
		int idx = address.indexOf(':');
		if (idx > -1) {
			serverPort = Integer.parseInt(address.substring(idx + 1));
			serverHostname = address.substring(0, idx);
		}
		this.sslSockFact = sslSockFact;
		log.info("Initialize the Tunneling Client. Bridge address = "
				+ this.serverHostname + ":" + this.serverPort);
	}

	public boolean openConnection() throws SshException, IOException,
			ChannelOpenException {
      // Allowing a single failure notification.
		this._isNotifyConnFailure = true;
		// isConnected only checks that _ssh is non-null, so after any connect this returns true
		// until terminate clears it.
		if (isConnected()) {
			return true;
		}
		log.info("Connecting to 'Remote Access Bridge' at " + serverHostname
				+ ":" + serverPort);
		SshConnector con = SshConnector.createInstance();

		Ssh2Context ssh2context = con.getContext();
		// Adds the "none" cipher in both directions, so the session may run without SSH
		// encryption, inside whatever the transport provides.
		ssh2context.supportedCiphersSC().add("none", NoneCipher.class);
		ssh2context.supportedCiphersCS().add("none", NoneCipher.class);

		if (sslSockFact == null) {
			_ssh = con.connect(new CustomSocketTransport(serverHostname,
					serverPort), userName, true);
		} else {
			_ssh = con.connect(new CustomSocketTransport(sslSockFact,
					serverHostname, serverPort), userName, true);
		}

		try {
		PasswordAuthentication pwd = new PasswordAuthentication();
		pwd.setPassword(password);
		// 1 means the authentication completed
		if ((_ssh.authenticate(pwd) != 1)
				&& (_ssh.isConnected())) {
			log
					.error("Failed to connect to 'Remote Access Bridge' - Wrong Password");
			terminate();
			return false;
		} else if (!_ssh.isAuthenticated()) {
			log
					.error("Failed to connect to 'Remote Access Bridge' - Authentication failure");
			terminate();
			return false;
		}

		Ssh2Client ssh2 = (Ssh2Client) _ssh;
		// Create the forwarding client
		_fwd = new CustomForwardingClient(ssh2, true);
		if(forwardingListener != null) {
			_fwd.addListener(forwardingListener);
		} else if(useCustomForwardingListener) {
			// Stored through setForwardingListener, so later openConnection calls take the first
			// branch and attach this same listener.
			LocalForwardingClientEventListener el = 
				new LocalForwardingClientEventListener(
					ssh2, (connectionlessPortRange == null ? 
							new Range() : 
								connectionlessPortRange));
			setForwardingListener(el);
			_fwd.addListener(el);
		}
		
		// Runs last, so the guard thread only starts once authentication and forwarding setup have
		// succeeded.
		startSession();
		} catch (Exception e) {
			// A failure after the connect leaves no half-open client behind for a retry to reuse.
			terminate();
			// The rethrow keeps the checked exception types declared by the method.
			throw e;
		}
		return true;
	}

	/**
	 * Retries only on exceptions. Any returned value, including false from an authentication
	 * failure, ends the loop. With 3 retries it waits 500 ms after the first failure and 1000 ms
	 * after the second, with no wait after the last. Zero or fewer retries returns false without
	 * trying.
	 */
	public boolean openConnection(int connectionRetries) {
		boolean success = false;
		for (int i = 1; i <= connectionRetries; i++) {
			log.info("Trying to establish connection to bridge. Try #" + i);
			try {
				success = openConnection();
				break;
			} catch (Exception e) {
				log.error("Failed to connect to the Remote Access Bridge "
						+ e.toString());
				if (i < connectionRetries) {
					try {
						Thread.sleep(i * 500L);
					} catch (InterruptedException e1) {
						log.error("Interuption while waiting for next retry",
								e1);
					}
				}
			}
		}
		return success;
	}

	/**
	 * Each successful connection starts its own guard thread, which is bound to that connection's
	 * SshClient.
	 */
	private void startSession() throws SshException, ChannelOpenException,
			SshIOException {
		// Open a session and then request a shell

		log
				.info("Open a Session and Start a shell with the 'Remote Access Bridge'");
		_session = _ssh.openSessionChannel();
		_session.startShell();

		// Start a new thread that will monitor the connection
		// with the gateway
		Thread t = new Thread(new ConnectionGuard(_ssh, this));
		t.start();
	}

	/**
	 * Reflects whether terminate has run since the last connect, not whether the socket is still
	 * alive.
	 */
	private boolean isConnected() {
		if (_ssh != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires a successful openConnection. Before that, or after terminate, _fwd is null.
	 */
	public void requestLocalForwarding(String addressToBind, int portToBind,
			String hostToConnect, int portToConnect) throws SshException {
		_fwd.startLocalForwarding(addressToBind, portToBind, hostToConnect,
				portToConnect);
	}

	public boolean requestRemoteForwarding(String addressToBind,
			int portToBind, String hostToConnect, int portToConnect)
			throws SshException {
		return (_fwd.requestRemoteForwarding(addressToBind, portToBind,
				hostToConnect, portToConnect));
	}

	protected boolean hasLocalForwarding(String address, int port) {
		return _fwd.hasLocalForwarding(address, port);
	}

	protected boolean hasForwardingClient() {
		if (_fwd != null) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean hasRemoteForwarding(String address, int port) {
		return _fwd.hasRemoteForwarding(address, port);
	}
   
   /**
    * Called from the guard thread. After terminate the fields are null, so isConnected is false
    * and the next openConnection reconnects.
    */
   private void handleConnectionFailure() {
      log.info("The Connection with the 'Remote Access Bridge' breaks down, perform some clean up. Notify about this failure: " 
            + this._isNotifyConnFailure);
      if(this._isNotifyConnFailure && (this.connectionListener != null)) {
         this.connectionListener.connectionFailed();
         
      }
      terminate();
   }
	/**
	 * Stops forwardings first, then closes the session, then the client. Each step has its own
	 * catch, so one failure does not skip the later ones. Nulling the fields makes it safe to call
	 * again.
	 */
	public void terminate() {
		log.info("Terminate the Connection with the 'Remote Access Bridge'");
		try {
			if (_fwd != null) {
				_fwd.stopAllLocalForwarding(true);
			}
		} catch (SshException sshe) {
			// This call fails when the connection is already closed.
			log.warn("Failed to clean forwardings. Note that connection may already be closed", sshe);
		}
		try {
			if (_fwd != null) {
				_fwd.cancelAllRemoteForwarding(true);
			}
		} catch (SshException sshe) {
			log.warn("Failed to cancel remote forwardings. Note that connection may already be closed", sshe);
		}
		try {
			if (_session != null){
				_session.close();
			}
		} catch (Exception e) {
			log.warn("Failed to close session.");
		}
		_session = null;
		try {
			if (_ssh != null){
				_ssh.disconnect();
			}
		} catch (Exception e) {
			log.warn("Failed to disconnect ssh client.");
		}
		_ssh = null;
		_fwd = null;
	}

	/**
	 * Failures are logged and swallowed, so callers get no sign that the forwarding is still
	 * bound.
	 */
	public void removeLocalForwarding(String bindAddress, int bindPort,
			boolean killActiveTunnels) {
		try {
			log.info("Stop Local Forwarding on port " + bindPort + " killActiveTunnels="+killActiveTunnels);
			_fwd.stopLocalForwarding(bindAddress, bindPort, killActiveTunnels);
		} catch (SshException sshe) {
			sshe.printStackTrace();
			log.warn("Failed to stop a local forwarding on port " + bindPort + ". " + sshe.getMessage());
		}
	}

	public void removeRemoteForwarding(String bindAddress, int bindPort) {
		try {
			log.info("Stop Remote Forwarding on port " + bindPort);
			// Passing true asks the forwarding client to cancel this forwarding along with its
			// active tunnels.
			_fwd.cancelRemoteForwarding(bindAddress, bindPort, true);
		} catch (SshException sshe) {
			log.warn("Failed to stop a local forwarding on port " + bindPort + ". " + sshe.getMessage());
		}
	}

	/**
	 * Polls the client's connected state and runs the failure handling once, when the polling loop
	 * ends or throws.
	 */
	private class ConnectionGuard implements Runnable {
		private SshClient sshClient;
		private TunnelingClient tunnelClient;

		private ConnectionGuard(SshClient sshClient,
				TunnelingClient tunnelClient) {
			this.tunnelClient = tunnelClient;
			this.sshClient = sshClient;
		}

		public void run() {
			try {
				Thread.currentThread().setName("Gateway Guard");
				do {
					// wait needs the monitor of this; no one notifies it, so it acts as a 250 ms
					// sleep between checks.
					synchronized (this) {
						wait(250);
					}
				} while (sshClient.isConnected());
				log.error("Connection with the 'Remote Access Bridge' Failed");
			} catch (Throwable t) {
				log.error("Connection with the 'Remote Access Bridge' Failed ", t);
			} finally {
				// A guard of an earlier connection must not touch a newer one.
				if (tunnelClient._ssh == null || tunnelClient._ssh == sshClient) {
					// When _ssh is already null, terminate finds nothing to close, so only the
					// listener notification can have an effect.
					tunnelClient.handleConnectionFailure();
				}
			}
		}
	}
   
   /**
    * Closes the connection with the 'Remote Access Bridge' without notifying
    * the connection listener.
    */
  protected void closeConnection() {
	   // Clearing the flag first means the guard, which fires after the disconnect, runs cleanup
	   // without calling the listener.
	   this._isNotifyConnFailure = false;
      terminate();
   }	

	public void setDynamicForwardingListener() {
		// Takes effect at the next openConnection, and only if no forwarding listener has been
		// set.
		this.useCustomForwardingListener = true;
	}

	public void setConnectionlessPortRange(Range connectionlessPortRange) {
		this.connectionlessPortRange = connectionlessPortRange;
	}
	
	public void setForwardingListener(ForwardingClientListener forwardingListener) {
		this.forwardingListener = forwardingListener;
	}
	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}
	public String getServerHostname() {
		return serverHostname;
	}
	public int getServerPort() {
		return serverPort;
	}
}
