package zenmeren;

import com.weltetra.common.tool.LockTable;
import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Timer;

/**
 * Maps session ids to TimeStamp entries. A Swing Timer re-runs actionPerformed to drop entries
 * idle for longer than _Max_Idle_Time milliseconds.
 */
public class SessionManager 
extends LockTable
implements ActionListener
{
	private static final long serialVersionUID = 6110380432139962662L;

	/**
	 * Keeps reference to the timer. If set to null implies that timer is stopped.
	 */
	protected Timer _theTimer;

	/**
	 * Time after which the timer expires. This is a durtion value.
	 */
	private int _delay = 1800000;

	/**
	 * Maxm time duration for which a session can be idle before being thrown out.
	 */
	private long _Max_Idle_Time = 300000L;
	
	/**
	 * @param max_idle_time the <b>_Max_Idle_Time</b> to set
	 */
	public SessionManager(long max_idle_time) {
		// No timer starts here; the first putIdKey into an empty table starts it.
		this._Max_Idle_Time = max_idle_time;
	}

	/**
	 * Method which checks for idleness of the user. Mutually exclusive. 
	 */
	public synchronized 
	void actionPerformed(ActionEvent ae) 
	{

		// for debugging purpose
		String currentTime = "";
		String lastEntryTime = "";
		boolean needToRemove = false;

		String id="";
		Set set = null;
		Iterator iter = null;
		TimeStamp ts = null;

		try 
		{
			if (!isEmpty()) 
			{
				set = keySet();
				iter = set.iterator();
				ts = null;

				while (iter.hasNext()) 
				{
					needToRemove = false;
					try 
					{
						/** obtain the object reference of the id **/
						id = (String) iter.next();
						ts = (TimeStamp) getIfExits(id);

						ts.lock();

						/** get the current time  **/
						currentTime = String.valueOf(System.currentTimeMillis());
						lastEntryTime = ts.toString();
						// Times are epoch milliseconds held as strings. With a last entry time of
						// 1000 and a maximum idle time of 300000, the entry expires once now
						// passes 301000.
						if ( (Long.parseLong(lastEntryTime) + this._Max_Idle_Time) < Long.parseLong(currentTime) ) 
						{
							needToRemove = true;
						}
					} 
					catch(Exception e) 
					{
						Logger.ERROR("Exception in checking the user's time stamp the timer\nid="+id+"\n"+
								"currentTime="+currentTime+"\n"+
								"lastEntryTime="+lastEntryTime,
								e);
					}
					finally
					{
						if ( ts != null ) 
						{
							ts.unlock();
							
							if(needToRemove) 
							{
								if(isNeedToDelete(id)) 
								{
									// Removing through the iterator keeps the key-set iteration
									// valid.
									iter.remove();
									Logger.LOG( "User "+id+"was removed from the site" );
								}
							}
							else 
							{
								// Entries that stay get their element lock released here.
								stopElementLock(id);
							}
						}
					}
				} 

				// simply start the timer again.
				if (this._theTimer != null) 
				{
					// Stop then start restarts the countdown from the full delay.
					this._theTimer.stop();
				} 
				else 
				{
					this._theTimer = new Timer(_delay, this);
				}

				this._theTimer.start();
			}
			// simply stop the timer
			else 
			{
				this._theTimer.stop();
			}
		} 
		catch(Exception e) 
		{
			Logger.ERROR("Exception in setting the timer\nid="+id+"\n"+
					"currentTime="+currentTime+"\n"+
					"lastEntryTime="+lastEntryTime, e);
		}
	}

	/**
	 * Milliseconds between idle checks. The default of 1800000 is 30 minutes.
	 */
	public int getDelay() 
	{
		return this._delay;
	}

	public long getMaxIdleTime() 
	{
		return this._Max_Idle_Time;
	}

	/**
	 * Read only when a new Timer is built, so a running timer keeps its old delay.
	 */
	public void setDelay(int delay) 
	{
		this._delay = delay;
	}

	public void setMaxIdleTime(long mit) 
	{
		this._Max_Idle_Time = mit;
	}

	/**
	 * Returns null when the key is absent or the lookup throws.
	 */
	public synchronized String getUserName(String key) 
	{
		String userName = null;
		TimeStamp currentTS = null;

		try 
		{
			currentTS = (TimeStamp)getIfExits(key);

			if (currentTS != null) 
			{
				currentTS.lock();
				userName = currentTS.getUserName();
			}
		} 
		catch(Exception e) 
		{
			return null;
		}
		finally
		{
			if(currentTS != null) 
			{
				currentTS.unlock();
				stopElementLock(key);
			}
		}
		return userName;
	}

	/**
	 * The stamp holds the current time and is returned even if the insert throws.
	 */
	public synchronized TimeStamp putIdKey(String keyString, String userName) 
	{
		String currentTime =  String.valueOf(System.currentTimeMillis());
		TimeStamp idTimeStamp = new TimeStamp(currentTime, userName);

		try 
		{
			/* if the table is empty initialize the timer */
			if(isEmpty()) 
			{
				getElement(keyString, idTimeStamp);

				/* Runs the idle check once, which also starts the timer. */
				actionPerformed(new ActionEvent("TimeObj", 1, "FirstTime"));
			} 
			else 
			{
				getElement(keyString, idTimeStamp);
			}
		} 
		catch(Exception e) 
		{
			Logger.ERROR("Exception in inserting a new user.", e);
		}
		finally 
		{
			stopElementLock(keyString);
		}

		return idTimeStamp;	
	}

	public synchronized void logout(String i_id) 
	{
		TimeStamp tp = null;

		tp = (TimeStamp) getIfExits(i_id);
		if ( tp == null )
			return;

		try 
		{
			tp.lock();
			/**
			 * We have to invalidate the time stamp. We do it by moving the 
			 * time of last user's access back by the maximal idle time. After this 
			 * the time stamp will truly expire.
			 */
			long invalidTime = new Long(tp.getTimeValue()).longValue() - this._Max_Idle_Time;
			tp.setTimeValue(String.valueOf(invalidTime));

			/**
			 * After the time stamp is updated now will be the time for us to remove 
			 * the entry from the table which will make this user really logged out.
			 */
			deleteAndCancelLock(i_id);

			Logger.LOG( "User "+tp.getUserName()+" was removed from the site");
		} 
		catch(Exception e) 
		{
			Logger.WARNING("ERROR in updating user's Time Stamp Manager to invalid.cookieID="+i_id, e);
		}
		finally 
		{
			if ( tp != null ) 
				tp.unlock();
		}
	}
}
