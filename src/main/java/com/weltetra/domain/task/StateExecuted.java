package com.weltetra.domain.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * State 6: the executer runs. The state fires only when the task expires (rule end date, or
 * start plus TASK_TIMEOUT); the executer is then stopped and the task finished with the
 * executer's message.
 */
public class StateExecuted extends AbsTaskState
{
	public StateExecuted()
	{
		_state = 6;
	}

	public AbsTaskState execute(AbsTaskExecuter te)
	{
		// reason 1: the time is up; the executer sets the outcome (e.g. the site upgrade reads the
		// watchdog's result)
		if (te != null)
			te.stop((short) 1);
		return new StateFinished();
	}

	public Date getDateToBeExecuted(HashMap params, Vector vecOfParameters)
	{
		Date ruleExpiration = (Date)params.get("RULE_EXPIRATION_DATE");
		Long timeout = (Long)params.get("TASK_TIMEOUT");
		if (ruleExpiration != null && timeout == null)
			return ruleExpiration;
		return StateExecutedHelper.calculateExpirationDate(
				(timeout != null) ? timeout.longValue() : 0,
				(Date)params.get("LAST_UPDATE_DATE"), ruleExpiration);
	}
}
