package com.weltetra.domain.action;

import java.util.Date;
import java.util.Vector;

/**
 * this  abstract class  responsible for executing actions
 */

public abstract class AbsAction implements Runnable
{
    /**the time of the action*/
    protected Date    _actionTime;
    /**the entities the action is executed for*/
    protected Vector _vecOfActionsEnt = null;
    /**the name of the action*/
    private   String  _actionName;
    /**is this action is for immediate execution*/
    private boolean   _isImmediate = false;

/**
     * constructor
     * @param actionName (name of action)
     * @param actionTime (time of execution)
     * @param actionEnt (action entity to execute)
     */
    protected AbsAction(String actionName, Date actionTime, Object actionEnt)
    {
        _actionTime = actionTime;
        _actionName = actionName;
        // The entity vector starts with capacity 2 and always holds the constructor's entity as
        // its first element, even when that entity is null.
        _vecOfActionsEnt    = new Vector (2);
        _vecOfActionsEnt.add(actionEnt);
    }

    /**
     * this method responsible for executing the action
     */
    protected  abstract AbsAction execute ();

    public String toString ()
    {
        return " Name: " + _actionName;
    }

    protected Date getEventTime ()
    {
        return _actionTime;
    }

    /**
     * Appends more entities to this action, so one execution covers all of them.
     */
    public final void addAlarm(Vector vecOfActions)
    {
        _vecOfActionsEnt.addAll(vecOfActions);
    }

/**
     * getter for isImmediate  (isImmediate)
     * @return true if immediate action
     */
    protected boolean isImmediate ()
    {
        return _isImmediate;
    }

    /**
     * setter for isImmediate  (isImmediate)
     */
    protected void setIsImmediate (boolean isImmediate)
    {
        _isImmediate = isImmediate;
    }

    /**
     * Does nothing by default; subclasses that execute on their own thread override it.
     */
    public void run()
    {
    }

    public String getActionName()
    {
        return _actionName;
    }

}
