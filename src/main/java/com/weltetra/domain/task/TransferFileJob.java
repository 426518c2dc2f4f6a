package com.weltetra.domain.task;

import com.weltetra.common.scheduler.AbstractJobLogic;

/**
 * Quartz job of the regular transfer-file send mode: sends the next waiting file.
 */
public class TransferFileJob extends AbstractJobLogic
{
	@Override
	public void executeJob()
	{
		TransferFileManager.getInstance().manageNextFile(true);
	}
}
