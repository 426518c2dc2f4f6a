/*
 * Holds one device's reference count, which starts at one, together with its buffered message
 * text.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.SmartString;

public class DeviceContainer {
	public long _RefCount;
	public SmartString _Msg;
	public DeviceContainer() {
		_RefCount = 1;
		_Msg = new SmartString("");
	}
}
