package com.weltetra.domain.collection.collector;

import com.weltetra.domain.collection.collector.scriptapi.ITelnetCollectorScript;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.productline.PLSettings;

/**
 * This class extends the base class <code>TelnetTl1Base</code>
 * and implements the specific methods for TL1 protocol.
 */
public class TL1Collector extends TelnetTl1Base implements ITelnetCollectorScript
{

	/**
	 * Static, so every TL1Collector shares one priority object, separate from the ones held by the
	 * Telnet and Syslog collectors.
	 */
	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

	/**
	 * Constructs an instance.
	 * 
	 * @param i_src
	 *            a sub request collector instance
	 */
	public TL1Collector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\u0010');

	}

	/**
	 * Copies the specific information from the instance and based on the
	 * information to create a new instance.
	 * 
	 * @param i_oldTl1
	 *            TL1Collector instance
	 */
	public TL1Collector(TL1Collector i_oldTl1)
	{
		super(i_oldTl1);
	}

	/**
	 * Updates the TL1 setting for the dialog connection with the peer device,
	 * the <code>i_deviceIP</code> would be used as the address of the peer
	 * device.
	 * 
	 * @param i_pls
	 *            PLSettings instance
	 * @param i_deviceIP
	 *            device IP
	 */
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP)
	{
		// Takes the TL1 section of the settings, where TelnetCollector takes the Telnet section.
		updatePLSetting(i_pls.get_tl1(), i_deviceIP);
		setDeviceModelVersion(i_pls);
	}

	@Override
	protected HandleCollectorsPriority getLockObject()
	{
		return _hcp;
	}
}
