package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * Thread Pool management class.
 * <p> Each newly submitted Runnable will immediately start running in a thread taken
 * from the pool if an idle one is available.  If no threads are available
 * and the maximum number of threads have not been reached (or no maximum is set),
 * a new thread is created for the new Runnable.
 * If the maximum number of threads has been reached and all of the threads are busy, the
 * new job waits in a queue for a pending thread to open up.
 */
public class CommThreadPoolImpl implements CommThreadPool {


	/**
	 * -1 means unset: no cap on threads, no minimum, and idle threads wait until notified.
	 */
	private int _maxThreads = -1;
	private int _minThreads = -1;
	private int _maxIdleTime = -1;
	private Vector _pendingJobs = new Vector();
	private Vector _availableThreads = new Vector();
	private boolean _debug = false;
	private boolean _highPriorety = false;
	private long _lastTimeReleaseThread = 0;

	/**
	 * Construct an instance of the ThreadPool from the given properties.
	 * @param props containing:
	 * <pre> Example:
	 * maxThreads=50
	 * minThreads=3
	 * maxIdleTime=60000
	 * </pre>
	 * You should confirm the existance of your properties before your call to this class's constructor.
	 * @throws NumberFormatException      If the format of the maxThreads, minThreads, or
	 *                                      maxIdleTime are not integral values.
	 * @throws IllegalArgumentException   If maxThreads is not greater than 0, or minThreads is greater
	 *                                      than maxThreads.
	 */
	public CommThreadPoolImpl(Properties props) throws NumberFormatException, IllegalArgumentException {
		// With null properties every limit stays unset.
		if (props == null)
			return;

		Object o = props.getProperty("maxThreads");
		if (o != null) {
			int n = Integer.parseInt( (String) o);
			if (n < 1)
				throw new IllegalArgumentException("maxThreads must be an integral value greater than 0");

			_maxThreads = n;
		}

		o = props.getProperty("minThreads");
		if (o != null) {
			int n = Integer.parseInt( (String) o);
			if (n < 0)
				throw new IllegalArgumentException("minThreads must be an integral value greater than or equal to 0");
			// This check uses the maxThreads value parsed above. If maxThreads is absent it is
			// still -1, so every minThreads value is rejected; minThreads therefore needs
			// maxThreads.
			if (n > _maxThreads)
				throw new IllegalArgumentException("minThreads cannot be greater than maxThreads");

			_minThreads = n;
		}

		o = props.getProperty("maxIdleTime");
		if (o != null) {
			int n = Integer.parseInt( (String) o);
			if (n < 1)
				throw new IllegalArgumentException("maxIdleTime must be an integral value greater than 0");

			_maxIdleTime = n;
		}

		// Only presence counts; any value, even "false", turns the flag on.
		o = props.getProperty("debug");
		if (o != null)
			_debug = true;

		o = props.getProperty("highPriorety");
		if (o != null)
			_highPriorety = true;

	}

	/**
	 * Add a pending job to the job list.
	 * If there are no threads available, and the max threads has not been reached, a new thread is
	 * created to perform it, otherwise it waits for a pending thread.
	 * @param job The Runnable to be run in the pool as soon as possible.
	 * @param timeout The max time in mills that you want to wait for this pending job.
	 * @return true if a newly created thread did not finish the job within the timeout, false otherwise.
	 */
	public boolean addJob(Runnable job, long timeout) {
		ThreadElement te = null;
		ThreadElement e = null;

		// The pool is the same monitor workers lock around the queue, so choosing, queueing and
		// waking a thread does not interleave with their queue checks.
		synchronized (this) {
			int index = findFirstIdleThread();
			if (index == -1 && (_maxThreads == -1 || _availableThreads.size() < _maxThreads)) {
				if (_debug)
					System.out.println("Creating a new Thread for " + job.toString());
				// Each thread has its own TimeoutLock. Its flag starts true, so a wait that
				// expires reads as a timeout.
				TimeoutLock timeoutLock = new TimeoutLock();
				PoolThread thread = new PoolThread(this, timeoutLock);
				// A newly created thread is handed the job directly, so no other worker takes it.
				thread._firstJob = job;
				e = new ThreadElement(thread, timeoutLock);
				// The thread is marked busy before it is started and listed, so
				// findFirstIdleThread will not hand it out.
				e._idle = false;

				e._thread.start();
				_availableThreads.add(e);
			}
			else {
				// Otherwise the job is queued. A worker takes it from the queue, so any worker may
				// be the one that runs it.
				_pendingJobs.add(job);
				if (index != -1) {
					if (_debug)
						System.out.println(new Date() + " :Using an existing thread for " + job.toString());
					te = (ThreadElement) _availableThreads.get(index);
					te._idle = false;
					//setting the TimeoutLock to true in default
					te.getLock().setTimeout(true);

					// Wakes the worker from its wait on its own monitor, after which it takes the head
					// of the queue.
					synchronized (te._thread) {
						te._thread.notify(); //Start another job
					}
				}
			}
		}
		if (e != null) {
			synchronized (e.getLock()) {
				try {
					// The flag is already false if the job finished before this wait began.
					if (e.getLock().isTimeout())
						e.getLock().wait(timeout);
				} catch (InterruptedException ex) {
				   Logger.WARNING("Interrupted during wait for lock", ex);
				}
			}
			// The result comes from the flag, not from how the wait ended. The worker sets the
			// flag to false after finishing any job.
			return e.getLock().isTimeout();
		}
		else if (te != null) {
			synchronized (te.getLock()) {
				try {
					te.getLock().wait(timeout);
				} catch (InterruptedException ex) {
				   Logger.LOG(ex.getMessage());
				}
			}
		}
		// When the cap is reached and every thread is busy, the job stays queued and false is
		// returned at once.
		else if (_debug) {
			System.out.println(new Date() + " Max Threads created, all threads" +
						   " in the pool are busy for " + job.toString());
		}

		// Reached when an existing thread was reused or when all threads were busy. Neither case
		// reports a timeout.
		return false;
	}

	private int findFirstIdleThread() {
		int size = _availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) _availableThreads.get(i))._idle)
				return i;
		}
		return -1;
	}

	/**
	 * Returns -1 when the calling thread is no longer listed, which makes a worker exit.
	 */
	private int findMe() {
		int size = _availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) _availableThreads.get(i))._thread == Thread.currentThread())
				return i;
		}
		return -1;
	}

	private int findNumIdleThreads() {
		int idleThreads = 0;
		int size = _availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) _availableThreads.get(i))._idle)
				idleThreads++;
		}
		return idleThreads;
	}

	/**
	 * jobsInProgress counts threads not marked idle.
	 */
	public synchronized Stats getStats() {
		Stats stats = new Stats();
		stats.maxThreads = _maxThreads;
		stats.minThreads = _minThreads;
		stats.maxIdleTime = _maxIdleTime;
		stats.pendingJobs = _pendingJobs.size();
		stats.numThreads = _availableThreads.size();
		stats.jobsInProgress = _availableThreads.size() - findNumIdleThreads();
		stats.lastTimeReleaseThread = getLastTimeReleaseThread();
		return stats;
	}

	/**
	 * Matches by thread identity and does nothing if the caller is not listed. Workers call it
	 * while already holding the pool lock, which the monitor allows.
	 */
	public synchronized void removeMe() {
		int size = _availableThreads.size();
		for (int i = 0; i < size; i++) {
			if (((ThreadElement) _availableThreads.get(i))._thread == Thread.currentThread()) {
				_availableThreads.remove(i);
				return;
			}
		}
	}

	private synchronized long getLastTimeReleaseThread() {
		return _lastTimeReleaseThread;
	}

	private synchronized void updateLastTimeReleaseThread() {
		_lastTimeReleaseThread = System.currentTimeMillis();
	}

	/**
	 * Internal class for bundling Threads and their statuses.
	 */
	private class ThreadElement {
		private boolean _idle;
		private Thread _thread;
		private TimeoutLock _lock;

		public ThreadElement(Thread thread, TimeoutLock lock) {
			_thread = thread;
			_idle = true; //idle by default
			_lock = lock;
			// Priority is set before the thread is started.
			if (_highPriorety)
				_thread.setPriority(Thread.MAX_PRIORITY);

		}

		public TimeoutLock getLock() {
			return _lock;
		}

	}

	/**
	 * Worker thread that runs the pending jobs of the pool.
	 */
	private class PoolThread
		extends Thread {
		private Object _lock;
		private TimeoutLock _timeoutLock;
		private Runnable _firstJob;

		/**
		 * addJob passes the pool itself as lock, so synchronized (_lock) shares the monitor with
		 * the pool's synchronized methods.
		 */
		public PoolThread(Object lock, TimeoutLock timeoutLock) {
			_lock = lock;
			_timeoutLock = timeoutLock;
		}

		public void run() {
			Runnable job = _firstJob;
			ThreadElement me = null;

			while (true) {

				if (_debug) {
					System.out.print("-----------------------\n" +
						new Date() +
						"\nPending jobs " + _pendingJobs.size());
					System.out.println(", available    " + _availableThreads.size() +
						"\n-----------------------\n");
				}
				synchronized (_lock) {
					// With an empty queue the worker marks itself idle and goes on to wait. A
					// worker already removed from the list exits.
					if (job == null && _pendingJobs.size() == 0) {
						if (_debug)
							System.out.println("No jobs are waiting...");
						int index = findMe();
						if (index == -1)
							return;

						me = (ThreadElement) _availableThreads.get(index);
						me._idle = true;

					}
					else if (job == null) {
						// Jobs are taken in the order they were added.
						job = (Runnable) _pendingJobs.firstElement();
						_pendingJobs.removeElementAt(0);
					}
				}

				if (job != null) {
					if (_debug)
						System.out.println(new Date() + " Run " + job.toString());
					// The job runs outside the lock so other workers can take jobs meanwhile.
					job.run();
					updateLastTimeReleaseThread();
					//reset timeOutLock, a pending job finished and released way to a new job
					_timeoutLock.setTimeout(false);
					// The flag is cleared before the notify so the caller waiting in addJob reads
					// false.
					synchronized (_timeoutLock) {
						_timeoutLock.notify();
					}
					if (_debug)
						System.out.println(new Date() + " Finish Run " + job.toString());
					job = null;
					// The queue is checked again before waiting, so queued jobs are drained
					// without needing a notify.
					continue;
				}

				try {
					synchronized (this) {
						if (_debug)
							System.out.println("Waiting ...");
						// addJob notifies this monitor. With no maxIdleTime set the wait has no
						// limit. A worker that addJob has already claimed does not wait.
						if (me._idle && _maxIdleTime == -1)
							wait();
						else if (me._idle)
							wait(_maxIdleTime);
					}
				} catch (InterruptedException e) {
					// An interrupt removes the thread from the pool and ends it.
					synchronized (_lock) {
						if (_debug)
							System.out.println("Interrupted...");
						removeMe();
					}
					return;
				}

				synchronized (_lock) {
					// Reached after a notify or an idle timeout. Threads retire only when the
					// queue is empty and the count exceeds minThreads, so without minThreads they
					// never retire.
					if (_pendingJobs.size() == 0 &&
						_minThreads != -1 &&
						_availableThreads.size() > _minThreads) {
						if (_debug)
							System.out.println("Thread timed out...");
						removeMe();
						return;
					}
				}
			}
		}
	}

	/**
	 * Lock that callers wait on; records whether the job timed out.
	 */
	private class TimeoutLock {
		/**
		 * addJob sets this back to true before reusing a thread, so each wait starts out as a
		 * timeout.
		 */
		private boolean _timeout = true; //Timeout is true by default.

		public boolean isTimeout() {
			return _timeout;
		}

		public void setTimeout(boolean timeOut) {
			_timeout = timeOut;
		}
	}

}
