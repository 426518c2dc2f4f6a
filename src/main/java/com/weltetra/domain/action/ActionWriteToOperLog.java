/*
 * Builds the operational log entry in the constructor from the common tags alone, with no user or
 * device details.
 */
package com.weltetra.domain.action;

import com.weltetra.domain.alarm.AbsAlarmEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionWriteToOperLog extends AbsActionWriteToLog {
	private static Log _log = LogFactory.getLog(ActionWriteToOperLog.class);
		
	public ActionWriteToOperLog(AbsAlarmEntity alarm){
		super("Write to operational log", alarm, _log);
		setMessage(buildMessage(alarm));
	}

	private String buildMessage(AbsAlarmEntity alarm){
		StringBuffer msg = new StringBuffer();
		appendCommonTags(alarm, msg);
		return msg.toString();
	}
}
