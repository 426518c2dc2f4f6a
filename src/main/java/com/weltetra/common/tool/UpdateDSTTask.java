package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.TimerTask;

/**  <b>UpdateDSTTask</b> - This class updates the Daylight Saving Time for the Engine. **/
//-----------------------------------------------------------------------------------------------------------------------
public class UpdateDSTTask extends TimerTask
{
    //	---------------------------------------------------------------------------------------------------
    private static final int c_SLEEPING_TIME_IN_MILLI = 24 * 60 * 60 * 1000; // to run a job every 24 hours
    // singleton class, only one object of this type can exist
    private static UpdateDSTTask _updateDSTTask = null;

    /**
     *  <b>UpdateDSTTask</b> - creates a new object of type UpdateDSTTask.
     */
    private UpdateDSTTask()
    {}

    /**
     *  <b>create</b> - create static instance of this object, only one instance.
     */
    //	---------------------------------------------------------------------------------------------------
    protected static UpdateDSTTask create()
    {
        if ( _updateDSTTask == null)
        {
            _updateDSTTask = new UpdateDSTTask();
            TasksScheduler.getInstance().addTask(_updateDSTTask, 0, c_SLEEPING_TIME_IN_MILLI);
        }
        return _updateDSTTask;
    }

    /**
     *  <b>run</b> - runs the process to update the daylight saving time.
     */
    //	-----------------------------------------------------------------------------------------
    public void run()
    {
        try
        {
            DateParser.handleDST();
        }
        catch (Exception e)
        {
            Logger.ERROR("Message: " + e.getMessage());
        }
    }
}
