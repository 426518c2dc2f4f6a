/*
 * Starts one shared VPN server process for all tasks that need it and stops it when the last one
 * leaves. The first addActivity builds the command line from configuration, launches it through
 * VPNExternalProcess with its output logged by LogWriter, then waits for the server's up file;
 * later calls only record the task. removeActivity and process end both lead to terminate, which
 * asks the server to stop over its management socket, kills the process and deletes the up file.
 * The public methods are synchronized on the class and share the sessions set.
 */
package com.weltetra.domain.task.vpn;

import com.weltetra.common.IMessageConstants;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class VPNService {
	private static final String LOG_FILE_PATH = SiteManager.getSitePath() + "/log/thirdparty/vpn.log";

	private static final String LOGGER_THREAD_NAME = "VpnServerOutputConsumer";

	private static final int MANAGEMENT_CONNECTION_TIMEOUT_MILLIS = 3000;

	private static final String MANAGEMENT_SIGNAL_SIGTERM = "signal SIGTERM\n";

	/**
	 * Tasks currently using the server; a non-empty set means the server was started and reached
	 * the up state.
	 */
	private static Set<TaskIdentifier> sessions = new HashSet<TaskIdentifier>();

	private VPNService() {
	}

	public static synchronized void addActivity(TaskIdentifier identifier) throws VPNException {
		checkActivityPrerequisites(identifier);

		// Only the first task launches the server; with two tasks already present, a third is just
		// added.
		if (sessions.size() > 0) {
			sessions.add(identifier);
			Logger.SYSTEM("Skipping launching VPN server. It should be already up. Task:" + identifier + ", sessions size:"
					+ sessions.size());
			return;
		}

		File nnServerUp = getNNServerUpFile();

		try {
			if (nnServerUp.exists()) {
				Logger.SYSTEM("VPN on up file exists while it should not. Current task:" + identifier + ", file:"
						+ nnServerUp);
			}

			if (isVPNServerPortsBound()) {
				Logger.SYSTEM("VPN ports are busy while it should not. Current task:" + identifier);
			}

			// Clears leftovers of an earlier run, including the static VPNExternalProcess
			// instance, so the launch below does not throw IllegalStateException.
			terminate(false, "cleanup before start");

			Logger.SYSTEM("Starting VPN server for task: " + identifier);

			LogWriter logWriter = new LogWriter(LOG_FILE_PATH);

			ArrayList<OutputConsumer> outputConsumers = new ArrayList<OutputConsumer>(1);

			outputConsumers.add(logWriter);

			String command = composeOsCommand();

			Logger.LOG("VPN Command:" + command);

			VPNExternalProcess.launch(command, LOGGER_THREAD_NAME, outputConsumers);

			// The class lock stays held during this wait, so an end notice from the reader thread
			// blocks until addActivity returns.
			boolean isServerUp = waitForUp(nnServerUp);

			if (!isServerUp) {
                int vpnServerWaitForUpSec = ConfigurationParameters.getInstance().getVPNServerWaitForUpSec();
                CorrelationHandler.getInstance().handleSystemAlarm(2228327, true, null);
                throw new VPNException(false, "VPN server failed to start during the timeout: " + vpnServerWaitForUpSec
                        + " sec.", IMessageConstants.c_TASK_RA_VPN_SERVER_FAILED_TO_START, null);
			}

			// The task is recorded only after the up file appears, so a failed start leaves
			// sessions empty.
			sessions.add(identifier);

			Logger.SYSTEM("VPN server successfully started for task: " + identifier);
            CorrelationHandler.getInstance().handleSystemAlarm(2228326, true, null);
		} catch (VPNException vpne) {
			terminate(false, "failure on start: " + vpne.getMessage());
			throw vpne;
		} catch (Exception e) {
			terminate(false, "failure on start: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * For a home of C:\vpn the command starts with "C:\vpn\bin\openvpn.exe" --cd "C:\vpn\server",
	 * followed by the server network, route delay, management address and port, local address and
	 * port, and the config file name.
	 */
	static String composeOsCommand() {
		ConfigurationParameters parameters = ConfigurationParameters.getInstance();
		String home = SiteManager.getVPNHome();

		StringBuilder builder = new StringBuilder();

		builder.append('"').append(home).append(File.separator).append("bin").append(File.separator).append("openvpn.exe")
				.append('"');

		builder.append(" --cd \"").append(home).append(File.separator).append("server\"");

		builder.append(" --server ").append(parameters.getVPNServerInternalNetwork());

		builder.append(" --route-delay ").append(parameters.getVPNServerRouteDelaySec());

		builder.append(" --management ").append(parameters.getVPNServerManagementIP()).append(' ')
				.append(parameters.getVPNServerManagementPort());

		builder.append(" --local ").append(parameters.getVPNServerLocalIP());

		builder.append(" --port ").append(parameters.getVPNServerLocalPort());

		builder.append(" --config ").append("nnserver.ovpn");

		return builder.toString();
	}

	private static boolean waitForUp(File nnServerUp) throws InterruptedException {

		ConfigurationParameters configurationParams = ConfigurationParameters.getInstance();

		// With a 30 s setting, the file is checked every 100 ms until 30000 ms have passed; a
		// setting of 0 returns false at once.
		int waitForUpMillis = configurationParams.getVPNServerWaitForUpSec() * 1000;
		long limitTime = System.currentTimeMillis() + waitForUpMillis;

		while (System.currentTimeMillis() < limitTime) {
			if (nnServerUp.exists()) {
				return true;
			}

			Thread.sleep(100);
		}

		return false;
	}

	public static synchronized void removeActivity(TaskIdentifier identifier) {

		boolean removed = sessions.remove(identifier);

		// The alarm is raised only if this task was registered; removing an unknown task while
		// sessions are empty still terminates, without an alarm.
		if (sessions.isEmpty()) {

			terminate(removed, "no activities to serve");
		}
	}

	private static void signalVPNServerToStop() throws IOException {
		ConfigurationParameters configurationParams = ConfigurationParameters.getInstance();

		SocketAddress address = new InetSocketAddress(configurationParams.getVPNServerManagementIP(),
				configurationParams.getVPNServerManagementPort());

		Socket socket = new Socket();

		socket.connect(address, MANAGEMENT_CONNECTION_TIMEOUT_MILLIS);
		// Sends the stop command over the management interface; a refused or timed-out connection
		// throws, and terminate logs that as a warning.
		socket.getOutputStream().write(MANAGEMENT_SIGNAL_SIGTERM.getBytes());
		socket.close();
	}

	public static synchronized void terminate(boolean generateAlarm, String reasonForLog) {

		Logger.SYSTEM("Terminating VPN Service" + (reasonForLog == null ? "" : " (" + reasonForLog + ')'));

		// Each step below runs even if an earlier one fails, because each failure is only logged.
		sessions.clear();

		try {
			signalVPNServerToStop();
		} catch (Exception e) {
			Logger.WARNING(e.toString());
		}

		try {
			VPNExternalProcess.terminate();
		} catch (Exception e) {
			Logger.WARNING(e.toString());
		}

		try {
			getNNServerUpFile().delete();
		} catch (Exception e) {
			Logger.WARNING(e.toString());
		}

		Logger.SYSTEM("VPN Service terminated" + (reasonForLog == null ? "" : " (" + reasonForLog + ')'));

		if (generateAlarm) {
            CorrelationHandler.getInstance().handleSystemAlarm(2228328, true, null);
		}
	}

	private static File getNNServerUpFile() {

		// waitForUp treats the presence of this file as the server being up, and terminate deletes
		// it so the next start waits afresh.
		return new File(SiteManager.getVPNHome() + File.separator + "server", "nnserver-on-up.txt");
	}

	/**
	 * Briefly binds each address in turn; a BindException means something already listens there.
	 * Other I/O errors, such as an unresolvable address, propagate to the caller.
	 */
	private static boolean isVPNServerPortsBound() throws IOException {
		ConfigurationParameters parameters = ConfigurationParameters.getInstance();
		ServerSocket socket;
		SocketAddress address;

		try {
			socket = new ServerSocket();
			address = new InetSocketAddress(InetAddress.getByName(parameters.getVPNServerLocalIP()),
					parameters.getVPNServerLocalPort());

			Logger.SYSTEM("Checking if VPN application address is busy:" + parameters.getVPNServerLocalIP() + ':'
					+ parameters.getVPNServerLocalPort());

			socket.bind(address);
			socket.close();

			socket = new ServerSocket();
			address = new InetSocketAddress(InetAddress.getByName(parameters.getVPNServerManagementIP()),
					parameters.getVPNServerManagementPort());

			Logger.SYSTEM("Checking if VPN management address is busy:" + parameters.getVPNServerManagementIP() + ':'
					+ parameters.getVPNServerManagementPort());

			socket.bind(address);
			socket.close();

			return false;
		} catch (BindException e) {

			return true;
		}
	}

	private static void checkActivityPrerequisites(TaskIdentifier identifier) throws VPNException {

		File vpnHome = new File(SiteManager.getVPNHome());

		if (!vpnHome.exists()) {

			throw new VPNException(false, "VPN server not installed", IMessageConstants.c_TASK_RA_VPN_SERVER_NOT_INSTALLED, null);
		}
	}

	/**
	 * Called from the reader thread after the process exits; it clears all sessions even when
	 * tasks are still registered.
	 */
	static void onExternalProcessEnd() {
		terminate(false, "external process ended");
	}

}
