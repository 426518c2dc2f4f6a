/*
 * Builds the file name under which a periodic report is stored, from the period start, the period
 * end and an index.
 */
package com.weltetra.domain.report.periodic;

import com.weltetra.common.tool.FileNameDecider;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PeriodicReportFileNameDecider implements FileNameDecider {
	final String NAME_EXTENTION = ".nnz";
	private Date from;
	private Date to;
	private int ind;

	public PeriodicReportFileNameDecider(Date from, Date to, int ind) {
		this.from = from;
		this.to = to;
		this.ind = ind;
	}

	@Override
	public String decide() {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		// The pattern uses 24-hour HH, giving names of the form
		// PeriodicReport_<from>_<to>_<ind>.nnz with each date written as
		// year-month-day-hour-minute.
		return "PeriodicReport_" + sdFormat.format(from) + "_" + sdFormat.format(to) + "_" + ind + NAME_EXTENTION;
	}

}
