/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.transport.tcp.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the one thread pool that every UA client of the process runs its work and callbacks on;
 * its size is set once for all clients.
 */
public final class SecureChannelTcp {

	private static int maxThreadPoolSize = 64;
	private static ThreadPoolExecutor executor;

	private SecureChannelTcp() {
	}

	public static synchronized void setMaxThreadPoolSize(int size) {
		maxThreadPoolSize = size;
		if (executor != null) {
			if (size > executor.getMaximumPoolSize()) {
				executor.setMaximumPoolSize(size);
				executor.setCorePoolSize(size);
			} else {
				executor.setCorePoolSize(size);
				executor.setMaximumPoolSize(size);
			}
		}
	}

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			AtomicInteger count = new AtomicInteger();
			executor = new ThreadPoolExecutor(maxThreadPoolSize, maxThreadPoolSize, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(), r -> {
						Thread thread = new Thread(r, "ua-client-" + count.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					});
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}
}
