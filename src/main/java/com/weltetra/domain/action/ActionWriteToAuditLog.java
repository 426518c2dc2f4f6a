/*
 * Builds the audit log entry once, in the constructor: a User element with the originating user's
 * type and name, then the common tags, then the device IP and name.
 */
package com.weltetra.domain.action;

import com.weltetra.domain.alarm.AbsAlarmEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionWriteToAuditLog extends AbsActionWriteToLog {
	private static Log _log = LogFactory.getLog(ActionWriteToAuditLog.class);
	
	public ActionWriteToAuditLog(AbsAlarmEntity alarm) {
		super("Write to audit log",  alarm, _log);
		setMessage(buildMessage(alarm));
	}
	
	private String buildMessage(AbsAlarmEntity alarm){
		StringBuffer msg = new StringBuffer();
		msg.append("<User T=\"");
		msg.append(alarm.getOrigUserType());
		msg.append("\"><Name>");
		msg.append(alarm.getOrigUserName());
		msg.append("</Name></User>");
		appendCommonTags(alarm, msg);
		msg.append("<Device><IP>");
		msg.append(alarm.getDeviceIp());
		msg.append("</IP><DN>");
		msg.append(alarm.getDeviceName());
		msg.append("</DN></Device>");
		return msg.toString();
	}
}
