package com.weltetra.common.tool;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutex for guarding shared site data. Re-entrant for the thread that holds it; an unlock by a
 * thread that does not hold it does nothing (some callers unlock in a finally block on paths that
 * never locked).
 */
public class Lock extends ReentrantLock {

	public void unlock() {
		if (isHeldByCurrentThread())
			super.unlock();
	}
}
