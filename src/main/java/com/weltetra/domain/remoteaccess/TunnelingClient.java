/*
 * Keeps one SSH connection to a remote access server, opened over an SSL socket, and opens remote
 * and local port forwardings on it for tasks, registering each as a tunnel request in the shared
 * ChannelsHolder. openConnection reads the server address from the master service center,
 * connects, logs in with the site ID and site license, builds the forwarding client and starts a
 * guard thread that polls the link. openConnection must succeed before the request and remove
 * methods, since they use the forwarding client it builds. When the last forwarding is removed the
 * connection is closed with failure notice turned off. When the guard sees the link drop,
 * handleConnectionFailure collects actions from the holder and adds an alarm under the lock, then
 * runs them and marks the affected tasks finished outside it.
 */
package com.weltetra.domain.remoteaccess;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshIOException;
import com.sshtools.ssh.components.NoneCipher;
import com.maverick.ssh.custom.CustomForwardingClient;
import com.maverick.ssh.custom.CustomSocketTransport;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.Ssh2Context;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.http.SSLSocketFactoryManager;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.CommunicationManagerCommServer;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

public class TunnelingClient implements IConstant
{
	/**
	 * Single instance; volatile so the double-checked locking in getInstance never hands out a
	 * partly built object.
	 */
	private static volatile TunnelingClient _tunnelingClient = null;

	/**
	 * Filled by the constructor from the site ID and site license, then sent as SSH user name and
	 * password in openConnection.
	 */
	private static String c_USER_NAME = null;
	private static String c_PASSWORD = null;

	private ChannelsHolder _channelHolder = null;
	private String _hostname = null;
	private int _port;
	/**
	 * Server ID of the communication manager, passed to SSLSocketFactoryManager as the key that
	 * picks the certificate.
	 */
	private String _certKey = null;

	/**
	 * Current SSH session; null means not connected to isConnected, and terminate sets it back to
	 * null.
	 */
	private SshClient _ssh = null;
	/**
	 * Replaced on each successful openConnection; terminate leaves this reference in place.
	 */
	private CustomForwardingClient _fwd = null;
	/**
	 * One listener shared by all sessions: reset and attached to each new forwarding client, and
	 * told which ports carry audit type 2 traffic.
	 */
	private ForwardingClientEventListener _el = null;
	/**
	 * Extra headers for the SSL socket factory, built only when the https.proxySet system property
	 * is true and null otherwise.
	 */
	private Hashtable<String, String> _proxyAuthHash;
	
	/**
	 * Whether a dropped link should fail tasks and raise an alarm. openConnection sets it;
	 * closeConnectionIfNeed clears it before a deliberate shutdown so the guard's handler stays
	 * silent.
	 */
	boolean _isNotifyConnFailure = false;

	private TunnelingClient()
	{
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		_channelHolder = ChannelsHolder.getInstance();
		SiteManager sm = SiteManagerFactory.getSiteManager();
		c_USER_NAME = configurationParameters.getSiteID();
		c_PASSWORD = sm.getSiteLicense();
		
		_el = new ForwardingClientEventListener();
		_el.setPrintToConsoleRecordedSession(configurationParameters.isPrintToConsoleRemoteAccessSession());
		
		_isNotifyConnFailure = false;
	}

	/**
	 * Double-checked locking: the unlocked read skips the lock once the instance exists, and the
	 * second check stops two threads from each building one.
	 */
	public static TunnelingClient getInstance()
	{
		if (_tunnelingClient == null)
		{
			synchronized (TunnelingClient.class)
			{
				if (_tunnelingClient == null)
				{
					_tunnelingClient = new TunnelingClient();
				}
			}
		}

		return _tunnelingClient;
	}

	private String extractIP(String url)
	{
		StringTokenizer st = new StringTokenizer(url, ":");
		return st.nextToken();
	}

	protected ChannelsHolder getChannelsHolder()
	{
		return _channelHolder;
	}

	/**
	 * Throws SiteException when there is no master, when its manager is not a
	 * CommunicationManagerCommServer, or when remote access is off; otherwise it sets host, port,
	 * certificate key and proxy headers for the next connect.
	 */
	private void init() throws SiteException
	{
		RemoteServerEntity master = RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter();
		CommunicationManagerCommServer commManager = null;
		if (master != null && master.getCommunicationManager() instanceof CommunicationManagerCommServer)
		{
			commManager = (CommunicationManagerCommServer) master
					.getCommunicationManager();
			if (!commManager.isHasRemoteAccess())
				throw new SiteException("", IMessageConstants.c_TASK_RA_MECHANISM_IS_OFF);
			
			String url = commManager.getRemoteAccessURL();
			_hostname = extractIP(url);
			_port = commManager.getRemoteAccessPort();
			
			_certKey = commManager.getSrvId();
			String proxySet = System.getProperty("https.proxySet");
			if (proxySet != null && proxySet.equalsIgnoreCase("true"))
			{
				_proxyAuthHash = new Hashtable<String, String>(1);
				// Without this property the table stays empty but not null.
				String proxyAuth = System.getProperty("Proxy-Authorization");
				if (proxyAuth != null)
					_proxyAuthHash.put("Proxy-Authorization", proxyAuth);
			}
			else
				_proxyAuthHash = null;		
		}
		else
			throw new SiteException("", IMessageConstants.c_TASK_MASTER_IS_NOT_COMM_SRV);
	}

	public synchronized boolean openConnection()
			throws SshException, IOException, ChannelOpenException, SiteException
	{
		// Set before the connected check, so a call that finds an open link still turns failure
		// notice back on.
		_isNotifyConnFailure = true;
		if (isConnected()) // prevent from 2 connections
			return true;
		
		// Runs only for a new connection, so address or certificate changes take effect on the
		// next connect.
		init();

		Logger.SYSTEM("Connecting to " + _hostname + ":"
				+ _port);

		SshConnector con = SshConnector.createInstance();
		Ssh2Context ssh2context = con.getContext();
		ssh2context.supportedCiphersSC().add("none", NoneCipher.class);
		ssh2context.supportedCiphersCS().add("none", NoneCipher.class);
		
		try
		{
			ssh2context.setPreferredCipherCS("none");
			ssh2context.setPreferredCipherSC("none");
		}
		catch (SshException e)
		{
			Logger.WARNING("failed to set NONE preferred ciphers", e);
		}
		
		SSLSocketFactory sslSockFact = null;
		try
		{
			// Any failure here becomes a SiteException with the certificate message code; the
			// cause is not kept.
			sslSockFact = SSLSocketFactoryManager.getInstance().getSSLSocketFactory(_certKey,_proxyAuthHash);
		}
		catch (Exception te)
		{
			throw new SiteException("", IMessageConstants.c_TASK_RA_FAIL_LOAD_CERTIFICATE);
		}
		_ssh = con
		.connect(new CustomSocketTransport(sslSockFact,_hostname, _port), c_USER_NAME, true);
		
		PasswordAuthentication pwd = new PasswordAuthentication();
		pwd.setPassword(c_PASSWORD);
		// A result other than 1 on a live connection is treated as a rejected password. If the
		// server has dropped, the isAuthenticated check below returns false instead. A failed
		// login drops the connection, so the next try logs in again.
		try
		{
			if (_ssh.authenticate(pwd) != 1 && _ssh.isConnected())
			{
				Logger.ERROR("Wrong Password");
				terminate();
				return false;
			}
		}
		catch (SshException e)
		{
			terminate();
			throw e;
		}

		// Catches the case the check above lets through: authenticate failed but the link had
		// already dropped.
		if (!_ssh.isAuthenticated())
		{
			terminate();
			return false;
		}

		// The cast assumes the connector built an SSH2 session.
		Ssh2Client ssh2 = (Ssh2Client) _ssh;
		_fwd = new CustomForwardingClient(ssh2,
				true);

		// Reset before attaching so web ports of an earlier session do not carry over.
		_el.reset();
		_fwd.addListener(_el);

		startSession();

		return true;
	}

	/**
	 * Starts one guard thread per session, bound to that session's client.
	 */
	private void startSession() 
	throws SshException, ChannelOpenException, SshIOException
	{
		Thread t = new Thread(new ConnectionGuard(_ssh));
		t.start();
	}

	/**
	 * Only tests for null, not liveness: a dropped link counts as connected until terminate runs.
	 */
	private boolean isConnected()
	{
		return (_ssh != null);
	}

	// opens a remote forwarding and registers a new tunnel request for it
	public synchronized short requestRemoteForwarding(TaskIdentifier taskIden,
			int RAPort, String daemonIP, String deamonName, int daemonPort, 
			boolean recordSession, short auditType, String protocolName, String userName, String sessionLogExtension, HashMap<String, String> hashOfTelnetCredentials)
	{
		Logger.SYSTEM("request a Remote Forwarding on port " + RAPort);
		boolean success = false;
		try
		{
			// Asks the server to listen on its loopback at RAPort and forward each connection to
			// daemonIP:daemonPort.
			success = _fwd.requestRemoteForwarding("127.0.0.1", RAPort, daemonIP, daemonPort);
			if (!success)
				Logger.ERROR("Failed to request a remote forwarding for port "+RAPort + taskIden.toString());
		}
		catch (SshException sshe)
		{
			success = false;
			Logger.ERROR("Failed to request a remote forwarding for port "+RAPort+taskIden.toString() + " " + sshe.toString());			
		}
		
		if (!success)
		{
			// A failed request may close the whole connection when no other forwardings remain;
			// callers get 2 as the failure code.
			closeConnectionIfNeed();
			return 2;
		}
		Integer key = new Integer(RAPort);

		// Remote tunnels get a fixed 900000 ms (15 minute) timeout, while local ones take the
		// caller's silentTimeout.
		TunnelRequest tr = new TunnelRequest(taskIden, RAPort,
				recordSession, auditType, daemonIP, deamonName,
				protocolName, userName, sessionLogExtension, RequestType.REMOTE, hashOfTelnetCredentials,
				900000L);
		
		// For audit type 2 the port is handed to the shared listener and the request builds its
		// own listener.
		if (auditType == 2)
		{
			_el.addWebPort(key);
			tr.generateListener();
		}
		
		return _channelHolder.ACTION_addNewRequest(tr);
	}

	public synchronized short requestLocalForwarding(TaskIdentifier taskIden,
			String addressToBind, int portToBind, String hostToConnect,
			int portToConnect, boolean recordSession, short auditType, String protocolName, 
			String userName, String sessionLogExtension, Long silentTimeout)
	{
		Logger.SYSTEM("request a Local Forwarding on port "+portToConnect);
		boolean success = true;
		Integer key = new Integer(portToBind);
		TunnelRequest tr;
		// When a forwarding already exists on this address and port, no new one starts; the
		// request already held under that port is fetched and passed to the holder again.
		if (!_fwd.hasLocalForwarding(addressToBind, portToBind))
		{
			try
			{
				_fwd.startLocalForwarding(addressToBind, portToBind,
						hostToConnect, portToConnect);
			}
			catch (SshException sshe)
			{
				success = false;
				Logger.ERROR("Failed to request a local forwarding for" +
						" - Task:" + taskIden.toString() +
						", Address to bind:" + addressToBind +
						", Port to bind:" + portToBind +
						", Host to connect:" + hostToConnect + 
						", Port to connect:" + portToConnect +
						", Is session recordable:" + recordSession +
						", Audit Type: " + auditType +
						", Protocol name:" + protocolName +
						", User:" + userName, sshe);
			}			
			
			if (!success)
			{
				closeConnectionIfNeed();
				return 2;
			}
			
			tr = new TunnelRequest(taskIden, portToBind,
					recordSession, auditType, hostToConnect, "", protocolName, userName, sessionLogExtension, RequestType.LOCAL, null, silentTimeout);
		}
		else
		{
			tr = _channelHolder.getChannelEntity(key);
		}
		
		if (auditType == 2)
		{
			_el.addWebPort(key);
			tr.generateListener();
		}
		
		return _channelHolder.ACTION_addNewRequest(tr);
	}

	private void handleConnectionFailure(SshClient guardedClient)
	{
		Vector<IAction> vecOfActions = new Vector<IAction>(2);
		Vector vecOfTaskIden = null;
		boolean notifyFailure = false;
		
		synchronized (this)
		{
			// A guard of an earlier session must not touch a newer one.
			if (_ssh != null && guardedClient != _ssh)
				return;
			notifyFailure = _isNotifyConnFailure;
			if (notifyFailure)
			{
				// The holder fills vecOfActions and returns the affected task IDs; the alarm goes
				// last, so it executes after the holder's actions.
				vecOfTaskIden = _channelHolder.ACTION_connectionBreaksDown(vecOfActions);
				vecOfActions.add(new ActionCreateAlarm(2097203, true, new HashMap<String, String>(0)));
			}
			try
			{
				// This cancel runs before terminate, which cancels again; each failure is only
				// logged.
				_fwd.cancelAllRemoteForwarding(true);
			}
			catch (Exception sshe)
			{
				Logger.ERROR("Failed to cancel all the Remote Forwarding " + sshe.toString());				
			}
			
			terminate();
		}

		// The flag value taken under the lock is used here.
		if (notifyFailure)
		{
			for (int i = 0; i < vecOfActions.size(); i++)
			{
				IAction action = vecOfActions.get(i);
				action.execute();
			}
			Message msg = new Message(false, IMessageConstants.c_TASK_RA_CONNECTION_BREAKS_DOWN, new Object[] {});
			TaskManager.getInstance().setTasksAsFinished(vecOfTaskIden, msg);
		}
	}

	/**
	 * Each step has its own catch so a failing cancel or stop never skips the disconnect, and _ssh
	 * always ends null. It takes no lock itself.
	 */
	public void terminate()
	{		
		Logger.SYSTEM("Terminate the Connection with the 'Remote Access Bridge'");
		try
		{
			if (_fwd != null)
			{
				try
				{
					_fwd.cancelAllRemoteForwarding(true);
				}
				catch (Exception e)
				{
					Logger.ERROR("Failed to stop remote forwarding", e);
				}
				// An exception here falls to the outer catch, and the disconnect below still runs.
				_fwd.stopAllLocalForwarding(true);				
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed to stop remote or local forwarding", e);
		}		
		try
		{			
			if (_ssh != null)
				_ssh.disconnect();
		}
		catch(Exception e)
		{
			Logger.ERROR("Failed to disconnect ssh session", e);
		}		
		_ssh = null;
	}
	
	/**
	 * Cancels the forwarding, unregisters the web port, takes follow-up actions from the holder
	 * and closes the link if it was the last one, all under the lock; the actions run after the
	 * lock is released.
	 */
	public void removeRemoteForwarding(int port)
	{
		Logger.SYSTEM("cancel a Remote Forwarding on port " + port);
		Vector<IAction> vecOfActions = null;
		synchronized (this)
		{
			try
			{
				_fwd.cancelRemoteForwarding("127.0.0.1", port);
			}
			catch (Exception e)
			{
				Logger.ERROR("Fail cancel a remote forwarding on port "+port+e.toString());
			}

			_el.removeWebPort(new Integer(port));
			vecOfActions = _channelHolder.ACTION_requestFinished(new Integer(
					port));
			closeConnectionIfNeed();
		}
		if (vecOfActions != null)
		{
			Iterator it = vecOfActions.iterator();

			while (it.hasNext())
			{
				IAction action = (IAction) it.next();
				action.execute();

			}

		}

	}

	/**
	 * Same steps as removeRemoteForwarding, for a local forwarding bound to the given address.
	 */
	public void removeLocalForwarding(int port, String address)
	{
		Logger.SYSTEM("cancel a Local Forwarding on port " + port);
		Vector<IAction> vecOfActions = null;		
		synchronized (this)
		{
			try
			{
				_fwd.cancelLocalForwarding(address, port, true);
			}
			catch (Exception e)
			{
				Logger.ERROR("Failed to cancel a local forwarding on "+address+":"+port+" " + e.toString());				
			}

			_el.removeWebPort(new Integer(port));
			vecOfActions = _channelHolder.ACTION_requestFinished(new Integer(
					port));
			closeConnectionIfNeed();			
		}
		if (vecOfActions != null)
		{
			Iterator it = vecOfActions.iterator();

			while (it.hasNext())
			{
				IAction action = (IAction) it.next();
				action.execute();
			}
		}
	}

	/**
	 * Stops the local listener on the address and port; takes no lock and logs failures as
	 * warnings only.
	 */
	void removeListener(String adress, int port)
	{	
		try
		{
			Logger.LOG("Stop Listening on port " + port);
			_fwd.stopLocalForwardingListener(adress, port);
		}
		catch (SshException sshe)
		{
			Logger.WARNING("Failed to stop listening on port "+port, sshe);
		}		
		
	}

	/**
	 * Counts remote and local forwardings together; at zero it turns off failure notice before
	 * terminate, so the guard that then sees the link close raises no alarm and fails no tasks.
	 */
	private void closeConnectionIfNeed()
	{
		int remotes = _fwd.getRemoteForwardings().length;
		int locals = _fwd.getLocalForwardings().length;
		if (remotes + locals == 0)
		{
			_isNotifyConnFailure = false;
			terminate();
			
		}		
	}

	/**
	 * Delegates to the holder without taking this object's lock.
	 */
	public ArrayList getActiveTunnels()
	{
		Logger.LOG("Get all the Active tunnels.");
		return _channelHolder.getActiveTunnels();
	}

	/**
	 * Holds the client of one session, so handleConnectionFailure can tell a stale guard from the
	 * current one.
	 */
	private static class ConnectionGuard implements Runnable
	{
		private SshClient sshClient = null;

		private ConnectionGuard(SshClient sshClient)
		{
			this.sshClient = sshClient;
		}

		public void run()
		{
			try
			{					
				Thread.currentThread().setName("Remote Access Guard");
				Logger.SYSTEM("The Remote Access Guard is starting...");
				do
				{					
					// Nothing notifies this private monitor, so the timed wait acts as a 250 ms
					// poll interval.
					synchronized (this)
					{
						wait(250);
					}
				}
				while (sshClient.isConnected());
				Logger.ERROR("Connection with the 'Remote Access Bridge' Failed");
			}
			catch (Exception t)
			{
				Logger.ERROR("Connection with the 'Remote Access Bridge' Failed " + t.toString(), t);
			}
			finally
			{						
				// always handle the connection failure once the guard stops
				try {TunnelingClient.getInstance().handleConnectionFailure(sshClient);} catch (Exception e) { Logger.ERROR("Failed to handle the connection failure", e);}
			}
		}
	}


}
