package com.weltetra.domain.collection.collector;

import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.productline.DBIPLSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

public class DBICollector extends CollectorThread
{
	// lock shared by all DBI collectors
	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

	private String _dataSource, _username, _password, _autoCommit;

	public DBICollector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\u0080');
	}

	public DBICollector()
	{
	}

	public DBICollector(DBICollector oldCT)
	{
		super(oldCT);
		_dataSource = oldCT._dataSource;
		_username = oldCT._username;
		_password = oldCT._password;
		_autoCommit = oldCT._autoCommit;
		loginScript = oldCT.loginScript;
		logoutScript = oldCT.logoutScript;
		loginType = oldCT.loginType;
		logoutType = oldCT.logoutType;
	}


	

	protected ConnectionStatus connect()
	{
		ConnectionStatus connectionStatus;

		if (loginScript != null)
			// handle Login
			connectionStatus = executeScriptForLogin(this, loginScript.get_Value().toString(), loginScript.get_TO(),
					loginType, false);
		else
			// no login script, connection is OK
			connectionStatus = new ConnectionStatus((short) 1);
		return connectionStatus;
	}

	protected boolean isSessionOpen()
	{
		return false;
	}

	protected void disconnect()
	{
		Logger.LOG("disconnect DBI" + stringForDebug);
		try
		{
			if (logoutScript != null)
				executeScriptForLogin(this, logoutScript.get_Value().toString(), logoutScript.get_TO(), logoutType,
						false);
		}
		catch (Exception e)
		{
			Logger.ERROR("Got exception during disconnect" + stringForDebug, e);
		}
	}

	protected HandleCollectorsPriority getLockObject()
	{
		return _hcp;
	}


	protected boolean handleGCType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be \"get column\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get column\" " + stringForDebug);
		return false;
	}

	protected boolean handleGSType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be \"get scalar\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get scalar\" " + stringForDebug);
		return false;
	}

	protected boolean handleTCLType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be CLI");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be CLI" + stringForDebug);
		return false;
	}

	protected boolean handleDAReadType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\b',
				"The collection routine can't be DA Read");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be DA Read" + stringForDebug);
		return false;
	}

	
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP)
	{
		if (i_deviceIP != null)
			host = i_deviceIP;
		
		DBIPLSettings dbiPl = i_pls.get_dbi();
		_dataSource = dbiPl.get_dataSource();
		_username = dbiPl.get_userName();
		_password = dbiPl.get_password();
		_autoCommit = dbiPl.get_autoCommit();
		loginScript = dbiPl.get_loginScr();
		logoutScript = dbiPl.get_logoutScr();
		loginType = dbiPl.getLoginType();
		logoutType = dbiPl.getLogoutType();
		setDeviceModelVersion(i_pls);
	}

	public Hashtable API_dbiGetLoginParams()
	{
		Logger.LOG("Got \"API_dbiGetLoginParams()\" command from script. ObjID: " + collectionObj.getID() + " CRId: "
				+ crID + stringForDebug);
		Hashtable ht = new Hashtable(3);
		ht.put("DataSource", _dataSource);
		ht.put("Username", _username);
		ht.put("Password", _password);
		ht.put("IsAutoCommit", _autoCommit);
		return ht;
	}
}
