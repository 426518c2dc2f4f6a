package com.weltetra.domain.action;

import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.SortedQ;
import com.weltetra.common.tool.Timer;
import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton queue of actions keyed by event time. Callers add through a separately locked queue,
 * and the timer callback moves those into this queue before running whatever is due.
 */
public class ActionsManager extends SortedQ implements ActionListener
{
	private static ActionsManager 	_eventQ = new ActionsManager();
	private Timer 					_theTimer;
	private LockQueue 				_lockQueue; 
    
    private ActionSendAlarmList		_actionSendAlarmList = null;
    private ActionSendSNMPTrap		_actionSendSNMPTrap = null;
    
    /**
     * return instance of ActionsManager (singleton)
     * @return ActionsManager
     */
    public static ActionsManager getInstance()
    {
        return _eventQ;
    }

    private ActionsManager()
    {
        super();
        _theTimer = new Timer(0,this,"Actions Timer");
        _lockQueue = new LockQueue();
    }

    /**
     * Event entry point that will check
     *  in the the queue its events and
     *  execute them if possible
     * @param ee
     */
    public void actionPerformed(ActionEvent ee)
    {
        Date now = new Date();

        try
        {
            // Pull in actions added since the last tick before scanning, so they can run in this
            // same pass.
            syncEvent();
            Set enumKeys = super.keySet();
            Iterator iKey = enumKeys.iterator();
            LinkedList keysToDelete = new LinkedList();
            // Rescheduled actions are collected here and merged after the scan, so this queue's
            // keys are not changed while they are being iterated.
            SortedQ tempQueue = new SortedQ();
            boolean bContinue = true;

            // The scan stops at the first key later than "now". This relies on the keys coming out
            // in ascending time order.
            while ( iKey.hasNext() && bContinue)
            {
                Date dKey = (Date)iKey.next();
                if (dKey.compareTo(now) <= 0)
                {
                    LinkedList list = super.get(dKey);
                    Iterator iter = list.iterator();
                    while (iter.hasNext())
                    {
                        AbsAction event = (AbsAction)iter.next();
                        // Stop merging into this action before it runs, so alarms added while it
                        // executes go into a separately queued action.
                        preExecute(event);
                        AbsAction newEvent = null;
                        try
                        {
                            newEvent = event.execute();
                        }
                        catch (Exception e)
                        {
                            Logger.ERROR("Failure executing action", e);
                        }
                        // This must run before the follow-up action is queued. It records the
                        // follow-up as the merge target for later send-alarm-list or SNMP-trap
                        // actions. A null follow-up clears that target, so the next such action is
                        // queued on its own.
                        postExecute(event, newEvent);
                        if(newEvent!=null)
                        {
                            tempQueue.put(newEvent.getEventTime(), newEvent);
                        }
                        // Each executed action is removed from its time slot. The emptied key is
                        // removed after the scan.
                        iter.remove();
                    }
                    keysToDelete.add(dKey);
                }
                else
                {
                    bContinue=false;
                }
            }
            for (int i=0;i<keysToDelete.size();i++)
            {
                Date delKey = (Date)keysToDelete.get(i);
                super.removeKey(delKey);
            }
            if(!super.putAll(tempQueue))
            {
                Logger.ERROR("Error putting next actions in the Q");
            }
        }
        catch (Exception e)
        {
            Logger.ERROR("FATAL ERROR SHOULD NOT HAPPEN!! "+e);
        }
        try
        {
            // Look at the first event that should be executed
            if (!super.isEmpty())
            {
                // The delay is measured from "now" as taken at the start of this pass. If the
                // earliest remaining action is already due, for example one rescheduled at or
                // before "now", another pass runs straight away by recursion.
                long delay = ((Date)super.firstKey()).getTime() - now.getTime();
                if (delay <= 0)
                {
                    actionPerformed(ee);
                }
                else
                {
                    resetTimer(delay);
                }
            }
            else
            {
                // With nothing queued the timer is stopped. addActions restarts it.
                if(_theTimer != null)
                {
                    _theTimer.stop();
                }
            }
        }
        catch(Exception e)
        {
            Logger.ERROR("Failure set the timer...",e);
        }
    }
    
    /**
     * Keep the SendAlarmList and SendSnmpTRap that are already in the queue.
     * When adding new list in the Q, add it's elements to the
     * existing list.
     * @param event - was executed
     * @param newEvent - new event for the event that was executed
     */
    private synchronized void preExecute(AbsAction event)
    {
        if(_actionSendAlarmList == event)
        {
            _actionSendAlarmList = null;
        }
        if(_actionSendSNMPTrap == event)
        {
            _actionSendSNMPTrap = null;
        }
    }

    private synchronized void postExecute(AbsAction event, AbsAction newEvent)
    {
        if(event instanceof ActionSendAlarmList)
        {
            //populate a private member holding the current sendAlarmList Action.
            //if more such actions are created unti lthis action is executed, then they should be passed to this one.
            _actionSendAlarmList = (ActionSendAlarmList)newEvent;
        }
        if(event instanceof ActionSendSNMPTrap)
        {
            //populate a private member holding the current SNMPTrap Action.
            //if more such actions are created until this action is executed, then they should be passed to this one.
            _actionSendSNMPTrap = (ActionSendSNMPTrap)newEvent;
        }
    }

    /**
     * Adds an action to the lockable queue
     * @param action
     */
    private void addAction(AbsAction action)
    {
        try
        {
        	// Producers only touch the lock queue, never the main queue the timer thread is
        	// iterating.
        	_lockQueue.lock();
        	_lockQueue.put(action.getEventTime(),action);
        }
        finally
        {
        	_lockQueue.unlock();
        }        
    }
    
    
    /**
     * Add actions to the queue of events
     * @param vecOfActions actions to be executed in (roughly) EventTime
     */
    public void addActions(Vector vecOfActions)
    {
        boolean needTimer = false;
        for (int i =0;i<vecOfActions.size();i++)
        {
            AbsAction action = (AbsAction)vecOfActions.get(i);
            // Immediate actions run on the caller's thread and are never queued.
            if(action.isImmediate())
            {
                action.execute();
            }
            else
            {
                if(action instanceof ActionSendAlarmList)
                {
                	addSendAlarmListAction((ActionSendAlarmList)action);
                    needTimer = true;
                }
                else
                {
                    if(action instanceof ActionSendSNMPTrap)
                    {
                    	addSendSNMPTrapAction((ActionSendSNMPTrap)action);
                        needTimer = true;
                    }
                    else
                    {
                        needTimer = true;
                        addAction(action);
                    }
                }
            }
        }
        if(needTimer)
        {
            // Restart the timer with a short 50 ms delay. This replaces any longer pending delay,
            // and the next tick works out the real delay from the earliest key.
            resetTimer(50);
        }
    }
    
    /* 
     * Behaivour specification:
     * - if there isn't yet any ActionSendAlarmList event in the actionsQ, 
     * - then add this one, else add only its alarms to the existing one
     **/
    private synchronized void addSendAlarmListAction(ActionSendAlarmList action)
    {
        // While a send-alarm-list action is waiting in the queue, later ones only add their alarms
        // to it, so just one is pending at a time.
        if(_actionSendAlarmList == null)
        {
        	_actionSendAlarmList = action;
        	addAction(action);
        }
        else
        {
        	_actionSendAlarmList.addAlarm(action._vecOfActionsEnt);
        }
    }
    
    /*
     * Behaivour specification:
     * - if there isn't yet any ActionSendSNMPTrap event in the actionsQ, 
     * - then add this one, else add only its alarms to the existing one
     */
    private synchronized void addSendSNMPTrapAction(ActionSendSNMPTrap action)
    {
	   // Same merging rule as for alarm lists: at most one pending SNMP-trap action, and later
	   // ones add their alarms to it.
	   if(_actionSendSNMPTrap == null)
	   {
     	   _actionSendSNMPTrap = action;
     	   addAction(action);
	   }
	   else
	   {
          _actionSendSNMPTrap.addAlarm(action._vecOfActionsEnt);
	   }
    }

    /**
     * Resets a timer to accept a new delay (miliseconds)
     * @param delay set in miliseconds
     */
    private void resetTimer(long delay)
    {
        if (_theTimer != null)
        {
            _theTimer.stop();
            _theTimer.setDelay(delay);
        }
        else
        {
            _theTimer = new Timer(delay,this,"Actions Timer");
        }
        _theTimer.start();
    }
    
    /**
     * Moves the actions from the lockable queue into this queue
     */
    private void syncEvent()
    {
        try
        {
            _lockQueue.lock();
            // Copy, then clear, both under the lock, so every action added in between moves
            // exactly once.
            super.putAll(_lockQueue._queue);
            _lockQueue.clear();    	
        }
        finally
        {
        	_lockQueue.unlock();
        }
    }

    /**
     * A nested class used for implementing the lockable queue 
     */
    protected class LockQueue extends Lock
    {
    	/**
    	 * Holds actions added by callers until the timer thread moves them into the main queue
    	 * under the lock.
    	 */
    	private SortedQ _queue=new SortedQ();

        /**
         * The default constructor
         */
        public LockQueue()
        {
        	super();
        }
         
        /**
         * Removes entries from the queue
         */
        protected void clear()
        {
        	_queue.clear();
       	}
         
        /**
         * Adds an entry to the queue
         * @param i_date The date of the event
         * @param event The action to be executed on that date     
         */
        protected void put(Date i_date, AbsAction event)
        {
            _queue.put(i_date,event);
        }    	
    }
}
