package com.weltetra.domain.task;

import com.weltetra.domain.management.ConfigurationParameters;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * State 7: the task is kept DaysToKeepFinishedTask days after its last update, then dropped from
 * the queue and the task DB.
 */
public class StateFinished extends AbsTaskState
{
	public StateFinished()
	{
		_state = 7;
	}

	public AbsTaskState execute(AbsTaskExecuter te)
	{
		return null;
	}

	public Date getDateToBeExecuted(HashMap params, Vector vecOfParameters)
	{
		Date lastUpdate = (Date)params.get("LAST_UPDATE_DATE");
		long from = (lastUpdate != null) ? lastUpdate.getTime() : System.currentTimeMillis();
		int days = ConfigurationParameters.getInstance().getNumOfDaysToKeepFinishedTask();
		return new Date(from + days * 24L * 60 * 60 * 1000);
	}
}
