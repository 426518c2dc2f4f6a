/*
 * Keeps one shared SnmpEventGateway built from the values in ConfigurationParameters.
 */
package com.weltetra.protocol.listener;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;

public class SnmpEventGatewayFactory {
	
	private static SnmpEventGateway _snmpGateway = null;
	
	public static SnmpEventGateway createSnmpEventsGateWay(){
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();		
		int port= configurationParameters.getSnmpEventPort();
		int quota= configurationParameters.getSnmpEventsCapacity();   
		int m_SnmpEventParserType= configurationParameters.getSnmpEventParserType();
		int m_SnmpActionTemplatePerTrap= configurationParameters.getSnmpEventAction();
		int m_OriginatorFromVarBind= configurationParameters.getSnmpEventOriginator();
		// Later calls only refresh port and capacity, so a changed parser type, action or
		// originator does not reach an existing gateway.
		if(_snmpGateway!=null){
			 _snmpGateway.updateData(port, quota);
			return _snmpGateway;	
		}
		
		String path = SiteManager.getPathForSiteData();
		 _snmpGateway = new SnmpEventGateway(path, port, quota, m_SnmpEventParserType, m_SnmpActionTemplatePerTrap, m_OriginatorFromVarBind);
		return _snmpGateway;	
	}
	
	
	
		public static SnmpEventGateway getSnmpEventsGateWay(){
		// Returns null when the gateway exists but is inactive. It also returns null when
		// createSnmpEventsGateWay has not yet been called.
		if(_snmpGateway!=null && !_snmpGateway.isActive())
			return null;
		return _snmpGateway;
	}
		

}
