package com.weltetra.domain.task;

import com.weltetra.common.tool.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A latch that also carries the outcome of the awaited work: a null message means success.
 */
public class CountDownLatchWithMessage extends CountDownLatch
{
	private volatile Message _message;

	public CountDownLatchWithMessage(int count)
	{
		super(count);
	}

	/**
	 * Waits up to timeoutMs milliseconds; true when the count reached zero.
	 */
	public boolean await(Long timeoutMs) throws InterruptedException
	{
		return await(timeoutMs.longValue(), TimeUnit.MILLISECONDS);
	}

	public void setMessage(Message message)
	{
		_message = message;
	}

	public Message getMessage()
	{
		return _message;
	}
}
