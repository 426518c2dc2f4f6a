package com.weltetra.domain.collection.collector;

import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.productline.CustomPLSettings;
import com.weltetra.domain.productline.LoginParam;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class CustomCollector extends CollectorThread
{
	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

	private Hashtable _htOfTemplateParam = new Hashtable();

	public CustomCollector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\u0100');
	}

	public CustomCollector()
	{
	}

	public CustomCollector(CustomCollector oldCT)
	{
		super(oldCT);
		loginScript = oldCT.loginScript;
		logoutScript = oldCT.logoutScript;
		loginType = oldCT.loginType;
		logoutType = oldCT.logoutType;
		_htOfTemplateParam = oldCT._htOfTemplateParam;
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
		Logger.LOG("disconnect Custom" + stringForDebug);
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
		
		CustomPLSettings customPl = i_pls.get_custom();
		loginScript = customPl.get_loginScr();
		logoutScript = customPl.get_logoutScr();
		loginType = customPl.getLoginType();
		logoutType = customPl.getLogoutType();
		_htOfTemplateParam = customPl.get_profileParams();
		setDeviceModelVersion(i_pls);
	}

	public Vector API_customGetParams()
	{
		Logger.LOG("Got \"API_customGetParams()\" command from script. ObjID: " + collectionObj.getID() + " CRId: "
				+ crID + stringForDebug);
		Vector vec = new Vector(2);
		try
		{
			int key = 0;
			LoginParam profileParam = (LoginParam) _htOfTemplateParam.get(String.valueOf(key));
			while (profileParam != null)
			{
				vec.add(profileParam.get_prompt());
				vec.add(profileParam.get_value());
				profileParam = (LoginParam) _htOfTemplateParam.get(String.valueOf(++key));
			}
			return vec;
		}
		catch (NullPointerException npe)
		{
			return vec;
		}
	}

	public String API_customGetParam(String param)
	{
		Logger.LOG("Got \"API_customGetParam()\" " + param + " command from script. ObjID: " + collectionObj.getID()
				+ " CRId: " + crID + stringForDebug);
		String value = null;
		try
		{
			int key = 0;
			LoginParam profileParam = (LoginParam) _htOfTemplateParam.get(String.valueOf(key));
			String par;
			while (profileParam != null)
			{
				par = profileParam.get_prompt();
				if (par.equals(param))
				{
					value = profileParam.get_value();
					return value;
				}
				profileParam = (LoginParam) _htOfTemplateParam.get(String.valueOf(++key));
			}
			// no such parameter
			return value;
		}
		catch (NullPointerException npe)
		{
			return value;
		}
	}

}
