/*
 * Static front that sends device changes to the syslog gateway, the SNMP event gateway, or both,
 * depending on an integer protocol code. Each public method tests the code with isSyslogExist and
 * isSnmpExist, then asks the matching factory for its gateway and passes on the same arguments.
 * Code 1 reaches only syslog, 2 reaches only SNMP and 3 reaches both. Any other value makes the
 * call do nothing.
 */
package com.weltetra.protocol.listener;

import com.weltetra.domain.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceGateway {
	/**
	 * These are the protocol codes the methods accept, but the two helpers test the literals 1, 2
	 * and 3 directly rather than these constants.
	 */
	public static final short c_ONLY_SYSLOG = 1;
	public static final short c_ONLY_SNMP = 2;
	public static final short c_SYSLOG_AND_SNMP = 3;

	public static boolean addDevice(String i_ip, int protocol) {
		if (isSyslogExist(protocol))
			SyslogGatewayFactory.createSyslogGateWay()
					.addDevice(i_ip);
		if (isSnmpExist(protocol))
			SnmpEventGatewayFactory.createSnmpEventsGateWay().addDevice(
					i_ip);
		return false;
	}

	public static boolean addDevices(List<String> devicesAddresses,
		int protocol) {
		if (isSyslogExist(protocol)) {
			SyslogGatewayFactory.createSyslogGateWay().addDevices(
					devicesAddresses);
		}
		if (isSnmpExist(protocol)) {
			SnmpEventGatewayFactory.createSnmpEventsGateWay().addDevices(
					devicesAddresses);
		}
		return false;
	}

	/**
	 * True for 2 or 3. For example, 3 also makes isSyslogExist true, so both gateways receive the
	 * change.
	 */
	private static boolean isSnmpExist(int protocol) {
		if (protocol != 2) {
			if (protocol == 3)
				return true;
			else 
				return false;
		}
		return true;
	}

	/**
	 * True for 1 or 3, and false for every other code, including 2.
	 */
	private static boolean isSyslogExist(int protocol) {
		if (protocol != 1) {
			if (protocol == 3)
				return true;
			else
				return false;
		} else
			return true;
	}

	public static boolean removeDevice(String i_ip, int protocol) {
		if (isSyslogExist(protocol))
			SyslogGatewayFactory.createSyslogGateWay()
					.removeDevice(i_ip);
		if (isSnmpExist(protocol))
			SnmpEventGatewayFactory.createSnmpEventsGateWay().removeDevice(
					i_ip);
		return false;
	}

	public static boolean removeDevices(List<String> ipList, int protocol) {
		if (isSyslogExist(protocol))
			SyslogGatewayFactory.createSyslogGateWay()
					.removeDevices(ipList);
		if (isSnmpExist(protocol))
			SnmpEventGatewayFactory.createSnmpEventsGateWay().removeDevices(
					ipList);
		return false;
	}

	public static boolean updateDevice(String i_ip, String i_to_ip,
		int protocol) {
		if (isSyslogExist(protocol))
			SyslogGatewayFactory.createSyslogGateWay().updateDevice(i_ip,
					i_to_ip);
		if (isSnmpExist(protocol))
			SnmpEventGatewayFactory.createSnmpEventsGateWay().updateDevice(
					i_ip, i_to_ip);
		return false;
	}

	/**
	 * Devices are reduced to their address strings first, because both gateways accept only
	 * address lists.
	 */
	public static boolean updateDevices(List<Device> devices, int protocol) {
		List<String> addressList = new ArrayList<String>();
		for (Device device : devices)
			addressList.add(device.getAddress());
		if (isSyslogExist(protocol))
			SyslogGatewayFactory.createSyslogGateWay().updateDevices(
					addressList);
		if (isSnmpExist(protocol))
			SnmpEventGatewayFactory.createSnmpEventsGateWay().updateDevices(
					addressList);
		return false;
	}
}
