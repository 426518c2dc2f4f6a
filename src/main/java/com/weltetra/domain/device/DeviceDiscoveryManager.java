/*
 * Runs a Perl discovery script from the site data folder as an external process and maps its exit
 * value to a Message, one run at a time. discover checks that the script exists, claims the shared
 * running flag, runs the script with the configured Perl path and releases the flag in finally;
 * isEnabled checks for the same file.
 */
package com.weltetra.domain.device;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.ExternalProcess;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceDiscoveryManager {
	// constants
	private static final String c_PTH_DEVICE_AUTO_DISCOVERY = "DeviceAutoDiscovery" + File.separator;
	private static final String c_DEVICE_AUTO_DISCOVERY_PERL_FILE = "DeviceAutoDiscovery.pl";
	/**
	 * 600 * 1000 = 600,000, the limit passed to ExternalProcess.execute for one run.
	 */
	private static final long c_SCRIPT_TIME_OUT = 600 * 1000;

	/**
	 * Compared as strings against String.valueOf of the exit value; any other value, including the
	 * empty string left when the run throws, gives the unknown-status message.
	 */
	private static final String c_AD_STATUS_CODE_SUCCESS = "0";
	private static final String c_AD_STATUS_CODE_TIMEOUT = "-1";
	private static final String c_AD_STATUS_CODE_FAILED = "-2";

    // members
    private final AtomicBoolean isScriptRunning;

    // singleton
	private DeviceDiscoveryManager() {
	    isScriptRunning = new AtomicBoolean();
	}

	public static DeviceDiscoveryManager getInstance() {
		return Singleton.instance;
	}

	/**
	 * The JVM initializes this holder on first use by getInstance, so the single instance is
	 * created lazily and once, without explicit locking.
	 */
	private static class Singleton {
		public static final DeviceDiscoveryManager instance = new DeviceDiscoveryManager();
	}



    // public methods
	/**
	 * Executes the script for discovering new devices on the network.<p>
	 * Only one execution may run at a time; the script's exit value is mapped to the returned message.
	 */
	public Message discover() {
		Message message = null;
		String scriptPath = SiteManager.getPathForSiteData() + c_PTH_DEVICE_AUTO_DISCOVERY + c_DEVICE_AUTO_DISCOVERY_PERL_FILE;

		// The script must exist and only one execution may run at a time.
		File script = HandleFiles.getExistFile(scriptPath);
		if (script == null) {
			message = new Message(false, IMessageConstants.c_MSG_AUTO_DISCOVERY_MISSING_SCRIPT_FILE, new Object[] {c_DEVICE_AUTO_DISCOVERY_PERL_FILE});
			Logger.WARNING("Can not find the script file: " + c_DEVICE_AUTO_DISCOVERY_PERL_FILE);
			return message;
		}
		else if (!this.isScriptRunning.compareAndSet(false, true)) {
            return new Message(false, IMessageConstants.c_MSG_AUTO_DISCOVERY_ALREADY_RUNNING, null);
        }

		// Entered only after this call claimed the flag, so the finally resets a flag this call
		// owns, even if building the command throws.
		try {
			List<String> commandStrings = new ArrayList<String>();
			commandStrings.add(ConfigurationParameters.getInstance().getPerlPath());
			commandStrings.add(scriptPath);

			ExternalProcess process = new ExternalProcess(commandStrings, null);

			String returnString = "";
			try {
				process.execute(c_SCRIPT_TIME_OUT);
				returnString = String.valueOf(process.getExitValue());
			}
			catch (Exception e) {
				Logger.ERROR("Failed to run script: " + c_DEVICE_AUTO_DISCOVERY_PERL_FILE, e);
			}

			if (returnString.equals(c_AD_STATUS_CODE_SUCCESS)) {
				message = new Message(true, IMessageConstants.c_MSG_AUTO_DISCOVERY_SUCCEEDED, null);
			}
			else if (returnString.equals(c_AD_STATUS_CODE_TIMEOUT)) {
				message = new Message(false, IMessageConstants.c_MSG_AUTO_DISCOVERY_TIMEOUT, null);
			}
			else if (returnString.equals(c_AD_STATUS_CODE_FAILED)) {
				message = new Message(false, IMessageConstants.c_MSG_AUTO_DISCOVERY_FAILED, null);
			}
			else {
				message = new Message(false, IMessageConstants.c_MSG_AUTO_DISCOVERY_UNKNOWN_STATUS_CODE, null);
			}

			return message;
		}
        finally {
            this.isScriptRunning.set(false);
        }
	}

	public boolean isEnabled() {
		String scriptPath = SiteManager.getPathForSiteData() + c_PTH_DEVICE_AUTO_DISCOVERY + c_DEVICE_AUTO_DISCOVERY_PERL_FILE;
		return HandleFiles.isExists(scriptPath);
	}
}
