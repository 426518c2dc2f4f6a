/*
 * Holds the settings an OPC UA client needs to reach one device: application identity, endpoint
 * URL, call and inactivity timeouts, security mode and user identity. It is built either from
 * stored device settings or field by field. Its two comparisons split the fields into two groups.
 * Every field but the inactivity timeout is checked by the standard comparison. The inactivity
 * timeout alone is checked by the non-standard comparison and can be changed in place through the
 * package-private setter.
 */
package com.weltetra.protocol.opc;

import com.weltetra.domain.productline.OPCDeviceSettings;

/**
 *This holds the general configuration of OPC UA(R) protocol adapter.
 */
public class ProtocolSettings {

	private String organizationName;

	private String applicationName;

	private String applicationURI;

	private String productURI;
	
	// Endpoint URL string of the OPC UA Server device.
	private String deviceURI;
	
	/**
	 * Milliseconds, as read by the first constructor. Both getsynchronousCallTimeout and
	 * getServiceCallTimeout return it.
	 */
	private int serviceCallTimeout;
	
	// Period [in MIN] of time since the attempted endpoint disconnection.
	private short connectionInactivityTimeout;
	
	// The following must be set as per device URI
	private SecurityModeType securityModeType;

	// Type of identification to be used for establishing a session.	
	private UserIdentityType userIdentityType;
	
	// User name used for identification. Needed only if credentials are used.
	private String userName;
	
	// User password used for identification. Needed only if credentials are used.
	private String userPassword;
	
	/**
	 * Copies each value from the device settings, except the application name, which is a fixed
	 * literal. Any IllegalArgumentException thrown while reading the values is rewrapped as
	 * GeneralConfigurationException, and no half-built object is returned.
	 */
	public ProtocolSettings (OPCDeviceSettings opcDeviceSettings) throws GeneralConfigurationException {
		try {
			this.organizationName = opcDeviceSettings.getOrganizationName();
			this.applicationName = "SiteServerOPC";
			this.productURI = opcDeviceSettings.getProductURI();
			this.applicationURI = opcDeviceSettings.getApplicationURI();
			this.deviceURI = opcDeviceSettings.getDeviceURI();
			this.serviceCallTimeout = opcDeviceSettings.getServiceCallTimeoutInMilliSec();
			this.connectionInactivityTimeout = opcDeviceSettings.getConnectionInactivityTimeoutInMin();
			this.userIdentityType = opcDeviceSettings.getUserIdentityType();
			this.securityModeType = opcDeviceSettings.getSecurityModeType(); 
			this.userName = opcDeviceSettings.getUserName();
			this.userPassword = opcDeviceSettings.getPassword();
		}
		catch (IllegalArgumentException e) {
			throw new GeneralConfigurationException(e);
		}
	}
	/**
	 * The service call timeout arrives as a short and is widened to int when stored, so values
	 * passed here are limited to 32767.
	 */
	public ProtocolSettings(String organizationName, String applicationName,
							String applicationURI,String productURI,String deviceURI,
							short serviceCallTimeout, short connectionInactivityTimeout,
							SecurityModeType securityModeType, UserIdentityType userIdentityType, String userName, String userPassword) {
		super();
		this.organizationName = organizationName;
		this.applicationName = applicationName;
		this.applicationURI = applicationURI;
		this.productURI = productURI;
		this.deviceURI = deviceURI;
		this.serviceCallTimeout = serviceCallTimeout;
		this.connectionInactivityTimeout = connectionInactivityTimeout;
		this.securityModeType = securityModeType;
		this.userIdentityType = userIdentityType;
		this.userName = userName;
		this.userPassword = userPassword;
	}

	public String getUserName() {
		return userName;
	}
	public String getUserPassword() {
		return userPassword;
	}
	public short getConnectionInactivityTimeout() {
		return connectionInactivityTimeout;
	}
	public String getOrganizationName() {
		return organizationName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public String getApplicationURI() {
		return applicationURI;
	}
	public String getDeviceURI() {
		return deviceURI;
	}
	/**
	 * Returns the same field as getProductURI.
	 */
	public String getProducturi() {
		return productURI;
	}
	public int getsynchronousCallTimeout() {
		return serviceCallTimeout;
	}
	public String getProductURI() {
		return productURI;
	}
	public int getServiceCallTimeout() {
		return serviceCallTimeout;
	}

	public SecurityModeType getSecurityModeType() {
		return securityModeType;
	}

	public UserIdentityType getUserIdentityType() {
		return userIdentityType;
	}

	/**
	 * Lets the inactivity timeout change without rebuilding the object, which matches its absence
	 * from the standard comparison.
	 */
	void setConnectionInactivityTimeout(short connectionInactivityTimeout) {
		this.connectionInactivityTimeout = connectionInactivityTimeout;
	}
	/**
	 * Compares only the inactivity timeout. Unlike the standard comparison, a null argument throws
	 * IllegalArgumentException instead of returning false. For example, timeouts of 5 and 10
	 * minutes give false here, while the standard comparison of the same pair can still give true.
	 */
	boolean isOPCNonStandardProtocolSettingsEqual(ProtocolSettings other) {
		if(other == null) {
			throw new IllegalArgumentException();
		}
		if(this == other) {
			return true;
		}
		if (connectionInactivityTimeout != other.connectionInactivityTimeout)
			return false;
		return true;
	}
	
	/**
	 * Returns true if this property settings' standard properties are equal to
	 * those of the protocolSettings argument. Returns false otherwise. 
	 * 
	 * Non-standard properties are properties whose change does not result in OPC UA 
	 * client reinitialisation.
	 */
	public boolean isOPCStandardProtocolSettingsEqual(ProtocolSettings protocolSettings) {
		// Strings and enums are compared null-safely, with two nulls counting as equal. The
		// getClass check makes an instance and a subclass instance unequal. User name and password
		// take part, so changing either counts as a standard change.
		if (this == protocolSettings)
			return true;
		if (protocolSettings == null)
			return false;
		if (getClass() != protocolSettings.getClass())
			return false;
		if (applicationName == null) {
			if (protocolSettings.applicationName != null)
				return false;
		} else if (!applicationName.equals(protocolSettings.applicationName))
			return false;
		if (applicationURI == null) {
			if (protocolSettings.applicationURI != null)
				return false;
		} else if (!applicationURI.equals(protocolSettings.applicationURI))
			return false;
		if (deviceURI == null) {
			if (protocolSettings.deviceURI != null)
				return false;
		} else if (!deviceURI.equals(protocolSettings.deviceURI))
			return false;
		if (organizationName == null) {
			if (protocolSettings.organizationName != null)
				return false;
		} else if (!organizationName.equals(protocolSettings.organizationName))
			return false;
		if (productURI == null) {
			if (protocolSettings.productURI != null)
				return false;
		} else if (!productURI.equals(protocolSettings.productURI))
			return false;
		if (securityModeType == null) {
			if (protocolSettings.securityModeType != null)
				return false;
		} else if (!securityModeType.equals(protocolSettings.securityModeType))
			return false;
		// connectionInactivityTimeout is not compared anywhere in this chain; only
		// isOPCNonStandardProtocolSettingsEqual checks it.
		if (serviceCallTimeout != protocolSettings.serviceCallTimeout)
			return false;
		if (userIdentityType == null) {
			if (protocolSettings.userIdentityType != null)
				return false;
		} else if (!userIdentityType.equals(protocolSettings.userIdentityType))
			return false;
		if (userName == null) {
			if (protocolSettings.userName != null)
				return false;
		} else if (!userName.equals(protocolSettings.userName))
			return false;
		if (userPassword == null) {
			if (protocolSettings.userPassword != null)
				return false;
		} else if (!userPassword.equals(protocolSettings.userPassword))
			return false;
		return true;
	}
}
