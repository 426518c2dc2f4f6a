package com.weltetra.remoteaccess.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Run-time information of this JVM.
 */
public class ManagementInfo {

	/**
	 * @return the stacks of all threads, then the ids of deadlocked threads if any
	 */
	public static StringBuilder dumpAllThreads() {
		StringBuilder sb = new StringBuilder();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		for (ThreadInfo info : bean.dumpAllThreads(true, true)) {
			sb.append(info);
		}
		long[] deadLocks = bean.findDeadlockedThreads();
		if (deadLocks != null) {
			sb.append("DeadlockedThreads:");
			for (long id : deadLocks) {
				sb.append(' ').append(id);
			}
			sb.append('\n');
		}
		return sb;
	}
}
