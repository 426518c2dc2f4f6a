package com.weltetra.protocol.listener;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;

/**
 * A singleton class for the creation of a Syslog Gateway
 * 
 */
public class SyslogGatewayFactory
{
	/**
	 * Create the Syslog Gateway, or update the existing one with the current data
	 * 
	 * @return SyslogGateway - the Syslog gateway
	 * 
	 */
	public static SyslogGateway createSyslogGateWay()
	{
		// Settings are reread on every call, so an existing gateway picks up a changed port or
		// capacity.
		ConfigurationParameters configurationParameters =
			ConfigurationParameters.getInstance();

		int port = configurationParameters.getSyslogPort();
		int quota =  configurationParameters.getSyslogCapacity();
		
		if (_syslogGateway != null)
		{
			_syslogGateway.updateData( port, quota);
		}
		else
		{
			// The site data path is used only when the gateway is first built.
			String path = SiteManager.getPathForSiteData();
			_syslogGateway = new SyslogGateway(path,
					port,quota);
		}

		return _syslogGateway;
	}
	
    /**
     * Get the current Syslog gateway if it exists and is active.
     * 
     * @return SyslogGateway - the current Syslog event gateway
     * 
     */
	public static SyslogGateway getSyslogGateWay()
	{
		// Returns null both when no gateway has been created yet and when the existing one is
		// inactive.
		if (_syslogGateway == null || _syslogGateway.isActive())
		{
			return _syslogGateway;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Syslog Gateway singleton.
	 */
	private static SyslogGateway _syslogGateway = null;
}
