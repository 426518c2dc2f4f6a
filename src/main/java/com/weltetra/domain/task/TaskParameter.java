package com.weltetra.domain.task;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.task.vpn.VPNMode;

import java.util.Hashtable;

/**
 * One task parameter: {@code <Parameter><N>name</N><V>value</V>...</Parameter>}. The remote access
 * parameters (DAEMON_TYPE, SERVICE_ID) also carry the service: protocol, service name, audit type,
 * recording flag, session log extension and VPN mode.
 */
public class TaskParameter implements IClassHandler
{
	private String _name = "";
	private String _value = "";
	private String _parentSelectionValue = "";
	private String _parentValue = "";
	private String _auditType = "0";
	private String _isRecordSessionRequired = "0";
	private String _sessionLogExtension = "";
	private String _vpnMode = "0";

	public TaskParameter()
	{
	}

	public void set(String name, String value)
	{
		if (name.equals("N"))
			_name = value;
		else if (name.equals("V"))
			_value = value;
		else if (name.equals("ParentSelectionValue"))
			_parentSelectionValue = value;
		else if (name.equals("ParentValue"))
			_parentValue = value;
		else if (name.equals("AuditType"))
			_auditType = value;
		else if (name.equals("IsRecordSessionRequired"))
			_isRecordSessionRequired = value;
		else if (name.equals("SessionLogExtension"))
			_sessionLogExtension = value;
		else if (name.equals("VPNMode"))
			_vpnMode = value;
	}

	public void set(String name, Hashtable attrs)
	{
	}

	public void start(String name)
	{
	}

	public void end(String name, boolean bFinished)
	{
	}

	public void startDoc()
	{
	}

	public void endDoc()
	{
	}

	public Object getSearchResult()
	{
		return this;
	}

	public String getTagName()
	{
		return null;
	}

	public String toXml()
	{
		XMLBuilder xb = new XMLBuilder();
		xb.addElement("Parameter", false);
		xb.addElement("N", _name);
		xb.addElement("V", _value);
		xb.addElement("ParentSelectionValue", _parentSelectionValue);
		xb.addElement("ParentValue", _parentValue);
		xb.addElement("AuditType", _auditType);
		xb.addElement("IsRecordSessionRequired", _isRecordSessionRequired);
		xb.addElement("SessionLogExtension", _sessionLogExtension);
		xb.addElement("VPNMode", _vpnMode);
		xb.close();
		return xb.toString();
	}

	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}

	public String getParentSelectionValue()
	{
		return _parentSelectionValue;
	}

	public String getParentValue()
	{
		return _parentValue;
	}

	public String getAuditType()
	{
		return _auditType;
	}

	public String getIsRecordSessionRequired()
	{
		return _isRecordSessionRequired;
	}

	public String getSessionLogExtension()
	{
		return _sessionLogExtension;
	}

	public VPNMode getVPNMode()
	{
		try
		{
			return VPNMode.getInstance(Integer.parseInt(_vpnMode.trim()));
		}
		catch (NumberFormatException e)
		{
			return VPNMode.NONE;
		}
	}
}
