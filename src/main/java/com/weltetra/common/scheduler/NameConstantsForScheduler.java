/*
 * Abstract holder of static String constants that name scheduler jobs and job groups; it has no
 * methods or instance state.
 */
package com.weltetra.common.scheduler;

abstract public class NameConstantsForScheduler {
	// Names for Jobs
	public static final String JOB_NAME_TRANSFER_FILE = "TransferFileJobName";
	public static final String JOB_NAME_SYSTEM_GUARD = "SystemGuardJobName";

	
	// Names for Groups
	public static final String GROUP_STD_SCRIPT_TERMINATORS = "StdScriptTerminators";

	public static final String GROUP_TRANSFER_FILE = "TransferFileGroup";


	
	public static final String GROUP_SYSTEM_GUARD = "SystemGuardGroup";
}
