package com.weltetra.common.tool;

/**
 * Job statistics of a pool of threads, shown in the site diagnostics.
 */
public class Stats {
	public int maxThreads;
	public int minThreads;
	public int maxIdleTime;
	public int pendingJobs;
	public int numThreads;
	public int jobsInProgress;
	public long lastTimeReleaseThread;

	public String toString() {
		return "maxThreads=" + maxThreads + ", minThreads=" + minThreads + ", maxIdleTime=" + maxIdleTime +
			", pendingJobs=" + pendingJobs + ", numThreads=" + numThreads + ", jobsInProgress=" + jobsInProgress +
			", lastTimeReleaseThread=" + (lastTimeReleaseThread == 0 ? "never" : new java.util.Date(lastTimeReleaseThread).toString());
	}
}
