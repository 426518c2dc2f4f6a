/*
 * Runs the platform's service install and update commands as external processes, install first,
 * each with the same 2 * 60 * 1000 limit, logging the joined command line and its output.
 * Subclasses supply the argument arrays and may override the post-action hooks.
 */
package com.weltetra.install;

import com.weltetra.common.process.ProcessEngine;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.logger.Logger;

public abstract class ServiceHandler {
	String actionName;
	String oldPath;
	String newPath;
	String wdPath;
	
	/**
	 * The update array is used without a null check, while a null install array skips the install
	 * process.
	 */
	abstract public String[] getParamsForUpdatingService();
	abstract public String[] getParamsForInstallService();
	
	public ServiceHandler(String actionName, String oldPath,
			String newPath) {
		
		this.actionName = actionName;
		this.oldPath = oldPath;
		this.newPath = newPath;
	}
	
	public final void handle() {
		installService();
		updateService();
	}

	private final void updateService() {
		String[] params = getParamsForUpdatingService();
		ProcessEngine processEngine = new ProcessEngine(params, 2 * 60 * 1000);
		processEngine.runProcess();		
		String res = processEngine.getReturnString().toString();
		String debug = StringUtils.arrayToDelimitedString(params, " ");
		Logger.LOG(
				"Updating Service - Script execution finished, command is: [" + debug + "].\r\n" +
				"Result is: " + res + "\r\n");
		// Called only after the update process returns and its output is logged.
		postUpdateServiceAction();
	}

	public final void installService() {
		String[] params = getParamsForInstallService();
		if (params != null) {
			ProcessEngine processEngine = new ProcessEngine(params, 2 * 60 * 1000);
			processEngine.runProcess();		
			String res = processEngine.getReturnString().toString();
			String debug = StringUtils.arrayToDelimitedString(params, " ");
			Logger.LOG(
					"Installing service - Script execution finished, command is: [" + debug + "].\r\n" +
					"Result is: " + res + "\r\n");
		}
		
		// Runs even when no install command was executed.
		postInstallServiceAction();		
	}

	
	
	public void postUpdateServiceAction() {
		//Does nothing by default; subclasses may override.
	}
	
	public void postInstallServiceAction() {
		//Does nothing by default; subclasses may override.
	}

}
