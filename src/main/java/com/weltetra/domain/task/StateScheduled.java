package com.weltetra.domain.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * State 5: the task runs at its execution date, or at once when it has none. Running hands the
 * executer to the task pool and moves the task to the executed state.
 */
public class StateScheduled extends AbsTaskState
{
	public StateScheduled()
	{
		_state = 5;
	}

	public AbsTaskState execute(AbsTaskExecuter te)
	{
		TaskManager.getInstance().pool.addJob(te, false);
		return new StateExecuted();
	}

	public Date getDateToBeExecuted(HashMap params, Vector vecOfParameters)
	{
		String executionDate = (String)params.get("EXECUTION_DATE");
		if (executionDate != null && executionDate.trim().length() > 0)
		{
			Date date = calculate(executionDate.trim());
			if (date != null)
				return date;
		}
		Date lastUpdate = (Date)params.get("LAST_UPDATE_DATE");
		return (lastUpdate != null) ? lastUpdate : new Date();
	}
}
