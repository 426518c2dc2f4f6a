package com.weltetra.domain.action;

import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.SeverityWrapper;

import java.util.Date;
import java.util.Vector;

//Actions Handler is a logical class and as such should
//Encapsulate all the parameters of the actions described in an exec. 
//Context.

public class ActionsHandler {

	/**
	 * The report action that is flagged when a report action was requested.
	 */
	private ActionSendReport _reportRequests = null;
	/**
	 * Highest severity among the added actions.
	 */
	private SeverityWrapper _maxSeverity = null;

	private String _siteDescription = "";

	public ActionsHandler() {
		_maxSeverity = new SeverityWrapper((short) 0);
		// One report action serves every list added, so report requests from several calls build
		// up on it.
		_reportRequests = new ActionSendReport(new Date());
	}

	/**
	 * Synchronized because the running maximum severity and its site description are updated
	 * together.
	 */
	public synchronized void addActions(Vector i_actionList,
			boolean isTriggeredByAlarm) {
		if (i_actionList == null || i_actionList.size() == 0)
			return;
		int totActions = i_actionList.size();
		Vector vecReports = new Vector(totActions);
		for (int i = 0; i < totActions; i++) {
			ActionRuleEntity ace = (ActionRuleEntity) i_actionList.get(i);
			// The site description always comes from the rule that last raised the maximum
			// severity.
			if (ace.get_severity().greaterThen(_maxSeverity)) {
				_maxSeverity.set_severity(ace.get_severity().get_severity());
				_siteDescription = ace.getSiteDescription();
				// Stored as "", so getSiteDesc never returns null.
				if (_siteDescription == null)
					_siteDescription = "";
			}
			// A rule counts as a report request only if it has type 1 and parameter c_SEND_REPORT.
			if (ace.getType() == 1
					&& ace.get_parameter().equals(
							ActionSendReport.c_SEND_REPORT)) {
				vecReports.addElement(ace);
			}
		}
		// Only whether any request was found matters. Several requests have the same effect as
		// one.
		if (vecReports.size() > 0)
			_reportRequests.addActionsForProp(isTriggeredByAlarm);
	}

	public SeverityWrapper get_severity() {
		return _maxSeverity;
	}

	public String getSiteDesc() {
		return _siteDescription;
	}

	/**
	 * Call after addActions, since setFlags reads the alarm flag that addActions passes on.
	 */
	public void setFlags(SubRequestStatus srs) {
		_reportRequests.setFlags(srs);
	}

	public ActionSendReport getActionSendReport() {
		return _reportRequests;
	}

}
