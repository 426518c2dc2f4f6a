package com.weltetra.domain.task;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * State 4: the task waits until a user approves or rejects it. All waiting tasks share one queue
 * key far in the future, under which TaskManager.removeWFATask looks them up.
 */
public class StateWaitingForApproval extends AbsTaskState
{
	static final long c_WAITING_FOR_APPROVAL_DATE = 10423362600000L;

	public StateWaitingForApproval()
	{
		_state = 4;
	}

	public AbsTaskState execute(AbsTaskExecuter te)
	{
		return this;
	}

	public Date getDateToBeExecuted(HashMap params, Vector vecOfParameters)
	{
		return new Date(c_WAITING_FOR_APPROVAL_DATE);
	}
}
