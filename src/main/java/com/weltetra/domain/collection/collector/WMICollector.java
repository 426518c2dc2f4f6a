package com.weltetra.domain.collection.collector;

import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.WMIPLSettings;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

public class WMICollector extends CollectorThread {
	private static HandleCollectorsPriority hcp = new HandleCollectorsPriority();
	private String domain;
	private String username;
	private String password;

	public WMICollector(boolean i_isForSerial, SubRequestCollector i_src) {
		super(i_isForSerial, i_src, '@');
	}

	/**
	 * Constructs a new WMI collector thread
	 */
	public WMICollector() {
	}

	/**
	 * Constructs a new WMI collector thread
	 * 
	 * @param oldCT
	 *            an old collector thread from which this one is cloned
	 */
	public WMICollector(WMICollector oldCT) {
		super(oldCT);
		domain = oldCT.domain;
		username = oldCT.username;
		password = oldCT.password;
		loginScript = oldCT.loginScript;
		logoutScript = oldCT.logoutScript;
		loginType = oldCT.loginType;
		logoutType = oldCT.logoutType;
	}

	/**
	 * Connect to the device.
	 * 
	 * @return result of the connection process.
	 * @see ConnectionStatus
	 */
	@Override
	protected ConnectionStatus connect() {
		ConnectionStatus connectionStatus;		
		if (SiteManagerFactory.getSiteManager().isUnix()) {
			connectionStatus = new ConnectionStatus((short) 2);
		} else if (loginScript != null) {
			connectionStatus = executeScriptForLogin(this, loginScript.get_Value().toString(), 
					loginScript.get_TO(), loginType, false);
		} else {
					connectionStatus = new ConnectionStatus((short) 1);
		}
		return connectionStatus;
	}

	/**
	 * Is the connection associated with this thread is currently with an open
	 * session.
	 * 
	 * @return <code>true</code> the session is open <code>false</code> the
	 *         session is closed
	 */
	@Override
	protected boolean isSessionOpen() {
		return false;
	}

	/**
	 * Disconnect from the device.
	 */
	@Override
	protected void disconnect() {
		Logger.LOG("disconnect WMI" + this.stringForDebug);
		try {

			if (logoutScript != null) {
				this.executeScriptForLogin(this, logoutScript.get_Value().toString(), 
						logoutScript.get_TO(), this.logoutType, false);

			}

		} catch (Exception e) {
			Logger.ERROR("Got exception during disconnect" + this.stringForDebug, e);

		}

	}

	@Override
	protected HandleCollectorsPriority getLockObject() {
		return hcp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.collection.collector.CollectorThread#handleGCType(com.weltetra.domain.collection.handler.CollectionRoutine)
	 */
	@Override
	protected boolean handleGCType(CollectionRoutine cr) {
		statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
				"The collection routine can't be " + "\"get column\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be " + "\"get column\" " + this.stringForDebug);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.collection.collector.CollectorThread#handleGSType(com.weltetra.domain.collection.handler.CollectionRoutine)
	 */
	@Override
	protected boolean handleGSType(CollectionRoutine cr) {
		statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
				"The collection routine can't be " + "\"get scalar\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be " + "\"get scalar\" " + this.stringForDebug);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.collection.collector.CollectorThread#handleTCLType(com.weltetra.domain.collection.handler.CollectionRoutine)
	 */
	@Override
	protected boolean handleTCLType(CollectionRoutine cr) {
		statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
				"The collection routine can't be " + "CLI");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be " + "CLI" + this.stringForDebug);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.collection.collector.CollectorThread#handleDAReadType(com.weltetra.domain.collection.handler.CollectionRoutine)
	 */
	@Override
	protected boolean handleDAReadType(CollectionRoutine cr) {
		statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
				"The collection routine can't be " + "DA Read");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be " + "DA Read" + this.stringForDebug);
		return false;
	}

	/**
	 * Setter method for the WMI device parameters.
	 * 
	 * @param i_pls
	 *            the product line settings holding the WMI settings.
	 * @param i_deviceIP
	 *            the device address, or <code>null</code> to keep the current
	 *            host.
	 */
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP) {
		if (i_deviceIP != null) {
			this.host = i_deviceIP;
		}

		WMIPLSettings wmiPl = i_pls.get_wmi();
		this.username = wmiPl.get_login();
		this.password =  wmiPl.get_password();
		this.domain = wmiPl.get_domain();
		this.loginScript = wmiPl.get_loginScr();
		this.logoutScript = wmiPl.get_logoutScr();
		this.loginType = wmiPl.getLoginType();
		this.logoutType = wmiPl.getLogoutType();
		this.charset = wmiPl.getCharset();
		setDeviceModelVersion(i_pls);
	}

	/**
	 * Method that extract the WMI login parameters <name,value>, in order to
	 * allow the user to make external WMI calls using these parameters.
	 * 
	 */
	public Hashtable<String, String> API_wmiGetLoginParams() {
		Logger.LOG("Got \"API_wmiGetLoginParams()\" command from script. ObjID: " + this.collectionObj.getID() + " CRId: "
				+ this.crID + this.stringForDebug);
		Hashtable<String, String> hashTable = new Hashtable<String, String>(3);

		hashTable.put("Domain", this.domain);
		hashTable.put("Username", this.username);
		hashTable.put("Password", this.password);

		return hashTable;
	}

}
