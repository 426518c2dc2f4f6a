/*
 * Scheduler job logic whose executeJob does nothing when the scheduler runs it.
 */
package com.weltetra.protocol.opc;

import com.weltetra.common.scheduler.AbstractJobLogic;

public class ConnectionMaintenanceJob extends AbstractJobLogic {

	@Override
	public void executeJob() throws Throwable {
		
	}

}
