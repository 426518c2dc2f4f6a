/*
 * Contract for storing finished periodic reports and for reading the current size, usage
 * percentage and configured size limits of the report store.
 */
package com.weltetra.domain.report.periodic;

import com.weltetra.common.tool.FileNameDecider;
import com.weltetra.common.tool.TempFile;

public interface PeriodicReportRepository {

	public void saveReport(TempFile report, FileNameDecider fileNameDecider);

	public double getDBSize();

	public double getDBCapacityUsageInPercents();

	public double getDBMaxSizeMb();

	public int getDBSizeUpperLimit();

}
