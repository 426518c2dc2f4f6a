package com.weltetra.domain.collection.collector.tool;

import com.weltetra.domain.collection.collector.CollectorThread;
import com.weltetra.domain.collection.collector.SubRequestCollector;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Help arraging queues in the collectorThread.
 *
 */
public class HandleCollectorsPriority
{
	
	/**
	 * Maps a lock key to a queue of CollectorThreads. The head of the queue holds the lock, and
	 * empty queues are removed on release.
	 */
	private Hashtable _pendingCollector = new Hashtable();
	
	
	/**
	 * Search for a queue with the i_keyForLock.
	 * If found a queue then it will add the CollectorThread to the queue . 
	 * Otherwise it creates a new queue and will save the current
	 * CollectorThread in it.
	 * 
	 * @param i_keyForLock - the key for the lock vector.
	 * @param i_ct - The CollectorThread that want to collect device data.
	 * @return If the collector thread hold lock then return true.
	 * if failed to hold lock the i means that the
	 * the queue with the key was exists and the collector thread was added to it.
	 */
	public boolean holdAndLock(final String i_keyForLock, final CollectorThread i_ct)
	{
		synchronized (_pendingCollector)
		{
			Vector vec =  (Vector)_pendingCollector.get(i_keyForLock);
			if( vec != null)
			{
				try
				{
					// A thread that is not running gets the lock without being queued. The current
					// head asking again also gets true.
					if(i_ct.isRunning() == false)
					{
						return true;
					}
					if(vec.size() > 0 && i_ct.equals((CollectorThread) vec.firstElement()) == true)
					{
						return true;						
					}
				}
				catch(Exception e)
				{
					// After a failure the thread is still queued below.
					Logger.ERROR("Failed to hold lock",e);
				}
				
				// sync collections are queued ahead of the async ones.
				if(i_ct.getSRC().isSyncCollection() == true)
				{
					// looking for the first async
					CollectorThread ct = null;
					// A sync thread goes before the first async one, e.g. [S1, A1, A2] plus S2
					// gives [S1, S2, A1, A2]. If no async is found, i equals size and it is
					// appended. An async head is paused so it gives way.
					int i = 0;
					for(; i < vec.size(); i++)
					{
						ct = (CollectorThread) vec.get(i);
						if(ct.getSRC().isSyncCollection() == false)
						{
							if(i == 0)
							{
								ct.setPause(true);
							}							
							break;
						}
					}
					vec.add(i, i_ct);
					return false;
				}
				// An async thread waits at the tail.
				vec.add(i_ct);
				return false;
			}
			// No queue exists yet, so this thread becomes the head and holds the lock.
			vec = new Vector();
			vec.add(i_ct);
			_pendingCollector.put(i_keyForLock,vec);
			return true;	
		}
	}
	
	
	/**
	 * Remove that collectorThread form the CurrentCollector list.
	 * @param i_keyForLock - the key for the lock vector.
	 * @param i_ct The collector thread to remove.
	 */
	public void removeMe(final String i_keyForLock, final CollectorThread i_ct)
	{
		synchronized (_pendingCollector)
		{
			Vector vec =  (Vector)_pendingCollector.get(i_keyForLock);
			if( vec != null)
			{
				// Only dequeues. Unlike releaseAndUnlock, it does not start the next thread.
				vec.remove(i_ct);
			}
			else
			{
				Logger.WARNING("Try to remove the collectorThread but the Lock Table does not exists. the key: " + i_keyForLock);
			}
		}
	}
	
	
	/**
	 * will release the current trehad and starts the next process if there is.
	 * It might be possible that the current thread is in pause mode , 
	 * in that case it is not removed from the queue.
	 */
	public void releaseAndUnlock(final String i_keyForLock, final CollectorThread i_ct)
	{
		synchronized (_pendingCollector)
		{
			// get the vector
			Vector vec =  (Vector)_pendingCollector.get(i_keyForLock);
			if(vec == null)
			{
				Logger.SYSTEM("HCP: Vector is null for " + i_keyForLock + " CollectorThread running: " + i_ct.isRunning());
				return;
			}
			
			// remove it
			if(i_ct.isPaused() == false || i_ct.isRunning() == false) // a running paused thread stays in the queue
			{	
				vec.remove(i_ct);
			}
			
			// if there are elements left in the queue, start the first one
			if(vec.size() > 0)
			{
				final CollectorThread ct = (CollectorThread) vec.get(0);
				// The new head is unpaused. A sync head is submitted with priority and started on
				// its own thread if the pool refuses it. An async head's submission result is not
				// checked.
				ct.setPause(false); // let the thread be.
				
				if(ct.getSRC().isSyncCollection() == true) // is the next guy is synced guy, then do it now.
				{
					if(SubRequestCollector.getThreadPool().addJob(ct, true) == false)
					{
						ct.start();
					}
				}
				else
				{
					SubRequestCollector.getThreadPool().addJob(ct, false);
				}
			}
			else
			{
				// no need for that queue so i will delete it from the list.
				_pendingCollector.remove(i_keyForLock);
			}
		}
	}

}
