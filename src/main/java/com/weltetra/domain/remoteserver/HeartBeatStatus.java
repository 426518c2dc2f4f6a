/*
 * Heartbeat states, each with a fixed integer code; getInstance maps a code back to its constant
 * and returns null for any code outside 0 to 3.
 */
package com.weltetra.domain.remoteserver;

public enum HeartBeatStatus
{
	NA(0), IF(1), NR(2), UP(3);

	private int status;

	HeartBeatStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	public static HeartBeatStatus getInstance(final int status)
	{
		for (final HeartBeatStatus lStatus : HeartBeatStatus.values())
		{
			if (lStatus.getStatus() == status)
			{
				return lStatus;
			}
		}

		return null;
	}

}
