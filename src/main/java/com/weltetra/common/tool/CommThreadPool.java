package com.weltetra.common.tool;

/**
 * This interface should be implemented for any ThreadPool modules in the system.
 */
public interface CommThreadPool {

  /**
   * Returns a snapshot of the pool's limits and counters.
   */
  public Stats getStats();

  /**
   * Removes the calling thread from the pool
   */
  public void removeMe();

  /**
   * Add a pending job
   * @param job pending job
   * @param timeout max time in millis to wait for the job
   */
  public boolean addJob(Runnable job, long timeout);

}
