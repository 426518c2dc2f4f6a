package com.weltetra.domain.collection.collector;

import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.scriptapi.ISyslogCollectorScript;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.SyslogGateway;
import com.weltetra.protocol.listener.SyslogGatewayFactory;

import java.util.Vector;

/**
 * This collector collects the events of the device host from the Syslog
 * gateway.
 */
public class SyslogCollector extends SyslogSnmpEventsBase implements ISyslogCollectorScript
{
	private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

	/**
	 * Constructs an instance with a sub request collector instance.
	 * 
	 * @param i_src
	 *            a sub request collector instance
	 */
	public SyslogCollector(boolean i_isForSerial, SubRequestCollector i_src)
	{
		super(i_isForSerial, i_src, '\u0004');
	}

	/**
	 * Constructs an instance based on another instance.
	 * 
	 * @param i_oldSyslog
	 *            another instance of the <code>SyslogCollector</code>
	 */
	public SyslogCollector(SyslogCollector i_oldSyslog)
	{
		super(i_oldSyslog);
	}

	/**
	 * Wrapper method of SyslogGateway.getEvents(String).
	 */
	@Override
	protected TempFile execute()
	{
		Logger.LOG("Get the event log CrID: " + crID + this.stringForDebug);
		SyslogGateway syslog = SyslogGatewayFactory.createSyslogGateWay();
		return syslog.getEvents(host);
	}

	@Override
	protected HandleCollectorsPriority getLockObject()
	{
		return _hcp;
	}

	/**
	 * Wrapper method of SyslogGateway.getEvents(String).
	 * 
	 * @return a vector holding the path of the events file (empty if none),
	 *         the value 0 and an empty string
	 */
	@Override
	public Vector syslogGetEvents()
	{
		Logger.LOG("script get events CrID: " + crID + this.stringForDebug);
		SyslogGateway syslog = SyslogGatewayFactory.createSyslogGateWay();
		TempFile tmp = syslog.getEvents(host);
		Vector v = new Vector();
		if (tmp == null)
		{
			v.addElement("");
			v.addElement(new Integer(0));
			v.addElement("");
		}
		else
		{
			_scriptFileVec.add(tmp);
			v.addElement(tmp.getAbsolutePath());
			v.addElement(new Integer(0));
			v.addElement("");
			tmp = null;
		}
		return v;
	}
}
