package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.LinkedList;
import java.util.Properties;

/**
 * Thread Pool management class.
 * <p> A submitted Runnable runs in an idle thread of the pool, or in a new thread while the
 * maximum number of threads has not been reached. Otherwise a job added without waitForThread
 * waits in a queue, and a job added with waitForThread is refused (addJob returns false and does
 * not keep it), so that the caller can run it at once on a thread of its own.
 * Threads idle for maxIdleTime retire while there are more than minThreads.
 */
public class ThreadPoolImpl implements ThreadPool {

	private int _maxThreads;
	private int _minThreads;
	private int _maxIdleTime;
	private boolean _debug = false;
	private boolean _highPriorety = false;
	private final LinkedList<Runnable> _pendingJobs = new LinkedList<Runnable>();
	private int _numThreads = 0;
	private int _idleThreads = 0;
	private long _lastTimeReleaseThread = 0;

	/**
	 * @param props maxThreads, minThreads, maxIdleTime (ms); debug and highPriorety are set when present.
	 */
	public ThreadPoolImpl(Properties props) throws NumberFormatException, IllegalArgumentException {
		_maxThreads = Integer.parseInt(props.getProperty("maxThreads"));
		if (_maxThreads < 1)
			throw new IllegalArgumentException("maxThreads must be an integral value greater than 0");
		_minThreads = Integer.parseInt(props.getProperty("minThreads"));
		if (_minThreads < 0 || _minThreads > _maxThreads)
			throw new IllegalArgumentException("minThreads must be between 0 and maxThreads");
		_maxIdleTime = Integer.parseInt(props.getProperty("maxIdleTime"));
		if (_maxIdleTime < 1)
			throw new IllegalArgumentException("maxIdleTime must be an integral value greater than 0");
		_debug = props.getProperty("debug") != null;
		_highPriorety = props.getProperty("highPriorety") != null;
	}

	public synchronized boolean addJob(Runnable job, boolean waitForThread) {
		boolean idle = _idleThreads > _pendingJobs.size();
		boolean canGrow = _numThreads < _maxThreads;
		if (waitForThread && !idle && !canGrow) {
			if (_debug)
				System.out.println("All " + _numThreads + " threads are busy, refused " + job);
			return false;
		}
		if (waitForThread)
			_pendingJobs.addFirst(job);
		else
			_pendingJobs.addLast(job);
		if (idle)
			notify();
		else if (canGrow) {
			_numThreads++;
			Thread t = new PoolThread();
			if (_highPriorety)
				t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		return true;
	}

	public synchronized Stats getStats() {
		Stats stats = new Stats();
		stats.maxThreads = _maxThreads;
		stats.minThreads = _minThreads;
		stats.maxIdleTime = _maxIdleTime;
		stats.pendingJobs = _pendingJobs.size();
		stats.numThreads = _numThreads;
		stats.jobsInProgress = _numThreads - _idleThreads;
		stats.lastTimeReleaseThread = _lastTimeReleaseThread;
		return stats;
	}

	/** Ends the calling pool thread after its current job. */
	public void removeMe() {
		if (Thread.currentThread() instanceof PoolThread)
			((PoolThread) Thread.currentThread())._removed = true;
	}

	private class PoolThread extends Thread {
		private boolean _removed = false;

		public void run() {
			while (true) {
				Runnable job;
				synchronized (ThreadPoolImpl.this) {
					while (_pendingJobs.isEmpty()) {
						_idleThreads++;
						try {
							ThreadPoolImpl.this.wait(_maxIdleTime);
						} catch (InterruptedException e) {
							_removed = true;
						} finally {
							_idleThreads--;
						}
						if (_removed || (_pendingJobs.isEmpty() && _numThreads > _minThreads)) {
							_numThreads--;
							return;
						}
					}
					job = _pendingJobs.removeFirst();
				}
				try {
					job.run();
				} catch (Throwable t) {
					Logger.ERROR("Job failed in thread pool: " + job, t);
				}
				synchronized (ThreadPoolImpl.this) {
					_lastTimeReleaseThread = System.currentTimeMillis();
					if (_removed) {
						_numThreads--;
						return;
					}
				}
			}
		}
	}
}
