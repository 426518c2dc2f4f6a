/*
 * Builds the alarm log entry once, in the constructor: the common tags plus a Device element with
 * IP and name, and the device's stored ID when the alarm has a serial number.
 */
package com.weltetra.domain.action;

import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionWriteToAlarmLog extends AbsActionWriteToLog {
	private static Log _log = LogFactory.getLog(ActionWriteToAlarmLog.class);

	public ActionWriteToAlarmLog(AbsAlarmEntity alarm){
		super("Write to alarms log", alarm, _log);
		setMessage(buildMessage(alarm));
	}
	
	private String buildMessage(AbsAlarmEntity alarm){
		StringBuffer msg = new StringBuffer();
		appendCommonTags(alarm, msg);
		msg.append("<Device><IP>");
		msg.append(alarm.getDeviceIp());
		msg.append("</IP><DN>");
		msg.append(alarm.getDeviceName());
		msg.append("</DN>");
		String deviceSN = alarm.getDeviceSN();
		// if there is no device ID all is already written
		if (deviceSN == null || "".equals(deviceSN.trim())) {
			msg.append("</Device>");
			return msg.toString();
		}
		DeviceFacade deviceFacade;
		try {
			deviceFacade = DeviceFacadeFactory.getDeviceFacade();
			String id = deviceFacade.getDevice(new DeviceSN(deviceSN)).get_id();
			msg.append("<ID>");
			msg.append(id);
			msg.append("</ID>");
		} catch (Exception e) {
			// On lookup failure the error is logged and the element is closed without an ID, so
			// the entry is still written.
			Logger.ERROR("Failed to retrieve Device Facade.", e);
		}
		msg.append("</Device>");
		return msg.toString();
	}
}
