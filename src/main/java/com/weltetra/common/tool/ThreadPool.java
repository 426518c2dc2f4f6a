package com.weltetra.common.tool;

/**
 * interface for pools of threads that run jobs.
 */
public interface ThreadPool
{

	/** addJob to a pool of threads.
	 * @param runnable The runnable to pass to a thread for execution
	 * @param waitForThread Set the call to block until a thread for execution is found
	 */
	boolean addJob(Runnable runnable , boolean waitForThread);

	/** Obtain the job stats of this pool of threads.
	 * @return Stats
	 */
	Stats getStats();

	void removeMe();

}
