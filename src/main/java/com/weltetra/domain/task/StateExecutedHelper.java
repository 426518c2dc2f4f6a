package com.weltetra.domain.task;

import java.util.Date;

/**
 * Expiry of an executing task: the earlier of arrival plus time-out and the end of the policy rule
 * that allowed it. With neither, the task does not expire.
 */
public class StateExecutedHelper
{
	static Date calculateExpirationDate(long timeout, Date arrivalDate, Date ruleEndDate)
	{
		Date expiration = ruleEndDate;
		if (timeout > 0)
		{
			long from = (arrivalDate != null) ? arrivalDate.getTime() : System.currentTimeMillis();
			Date byTimeout = new Date(from + timeout);
			if (expiration == null || byTimeout.before(expiration))
				expiration = byTimeout;
		}
		return (expiration != null) ? expiration : new Date(Long.MAX_VALUE);
	}
}
