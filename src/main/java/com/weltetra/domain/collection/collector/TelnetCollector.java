package com.weltetra.domain.collection.collector;

import com.weltetra.domain.collection.collector.scriptapi.ITelnetCollectorScript;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.productline.PLSettings;

public class TelnetCollector extends TelnetTl1Base implements ITelnetCollectorScript
{
	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

	/**
	 * Constructs an instance with a sub request collector instance.
	 * 
	 * @param i_src
	 *            a sub request collector instance
	 */
	public TelnetCollector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\u0002');

	}

	/**
	 * Constructs an instance based on another instance.
	 * 
	 * @param i_oldTelnet
	 *            another instance of the <code>TelnetCollector</code>
	 */
	public TelnetCollector(TelnetCollector i_oldTelnet)
	{
		super(i_oldTelnet);
	}

	/**
	 * Just invoke the super's default constructor.
	 */
	public TelnetCollector()
	{
		super();
	}

	/**
	 * Updates the setting of Telnet dialog with the peer device and the version.
	 * 
	 * @param i_pls
	 *            PLSettings instance
	 * @param i_deviceIP
	 *            device IP
	 */
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP)
	{
		updatePLSetting(i_pls.get_telnet(), i_deviceIP);
		setDeviceModelVersion(i_pls);
	}

	@Override
	protected HandleCollectorsPriority getLockObject()
	{
		return _hcp;
	}
}
