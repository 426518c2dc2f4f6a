package com.weltetra.domain.task;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;
import com.weltetra.telnet.ShellResolverImpl;
import com.weltetra.telnet.TelnetLauncher;

import java.util.HashSet;
import java.util.Set;

/**
 * The site's own telnet daemon, a shell on the site host for remote access (type 10) telnet
 * sessions to a local IP. It runs on the session's DAEMON_PORT while at least one such activity is
 * registered: the first one starts it, the last one stops it.
 */
public class TelnetDaemonManager
{
	private static TelnetDaemonManager _instance = new TelnetDaemonManager();

	private Set<TaskIdentifier> _activities = new HashSet<TaskIdentifier>();
	private TelnetLauncher _launcher;

	private TelnetDaemonManager()
	{
	}

	public static TelnetDaemonManager getInstance()
	{
		return _instance;
	}

	public void addRecordedActivity(TaskIdentifier taskIdentifier) throws Exception
	{
		// the port is looked up before locking: the task manager calls back in while holding its lock
		int port = getDaemonPort(taskIdentifier);
		synchronized (this)
		{
			addRecordedActivity(taskIdentifier, port);
		}
	}

	private void addRecordedActivity(TaskIdentifier taskIdentifier, int port) throws Exception
	{
		if (_launcher == null)
		{
			ConfigurationParameters cp = ConfigurationParameters.getInstance();
			boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
			TelnetLauncher launcher = new TelnetLauncher(port);
			launcher.setAllowedIps(null);
			launcher.setShellResolver(windows
					? new ShellResolverImpl(cp.getTelnetShellNameWindows(), cp.getTelnetShellAttributeWindows())
					: new ShellResolverImpl(cp.getTelnetShellNameUnix(), cp.getTelnetShellAttributeUnix()));
			launcher.launch();
			_launcher = launcher;
			Logger.SYSTEM("The telnet daemon started for " + taskIdentifier);
		}
		_activities.add(taskIdentifier);
	}

	public synchronized void removeRecordedActivity(TaskIdentifier taskIdentifier)
	{
		if (_activities.remove(taskIdentifier) && _activities.isEmpty())
			terminate();
	}

	public synchronized void terminate()
	{
		_activities.clear();
		if (_launcher != null)
		{
			Logger.SYSTEM("Stop the telnet daemon");
			_launcher.terminate();
			_launcher = null;
		}
	}

	private int getDaemonPort(TaskIdentifier taskIdentifier) throws Exception
	{
		TaskObject task = TaskManager.getInstance().getTask(taskIdentifier);
		for (Object o : task.getVecOfParameters())
		{
			TaskParameter tp = (TaskParameter)o;
			if (tp.getName().equals("DAEMON_PORT"))
				return Integer.parseInt(tp.getValue());
		}
		throw new Exception("No DAEMON_PORT in " + taskIdentifier);
	}
}
