package com.weltetra.domain.collection.collector;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a base class to share the common features between the event
 * collectors, which read an events file and parse it.
 * 
 */
public abstract class SyslogSnmpEventsBase extends CollectorThread implements ICollectorScript
{
	protected Vector _scriptFileVec = null;

	/**
	 * Constructs a new instance with a sub request collector instance and the
	 * specified protocol type.
	 * 
	 * @param i_src
	 *            a sub request collector instance
	 * @param protocol
	 *            protocol type
	 */
	public SyslogSnmpEventsBase(boolean i_isForSerial, SubRequestCollector i_src, char protocol)
	{
		super(i_isForSerial, i_src, protocol);
		setData();
	}

	/**
	 * Constructs a new instance based on an instance of the
	 * <code>SyslogSnmpEventsBase</code>
	 */
	public SyslogSnmpEventsBase(SyslogSnmpEventsBase i_oldSyslogSnmpEvents)
	{
		super(i_oldSyslogSnmpEvents);
		setData();
	}

	/**
	 * Resets the script file list and returns a new connection status; no real
	 * connection is opened.
	 */
	@Override
	protected ConnectionStatus connect()
	{
		_scriptFileVec = new Vector(1, 1);
		return new ConnectionStatus((short) 1);
	}

	@Override
	protected boolean isSessionOpen()
	{
		return false;
	}

	/**
	 * An empty implementation.
	 */
	@Override
	protected void disconnect()
	{
	}

	protected abstract TempFile execute();

	/**
	 * Do not support this operation.
	 * 
	 * @param cr
	 *            a {@link CollectionRoutine} instance
	 */
	@Override
	protected boolean handleGCType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
				'\b', "The collection routine can't be \"get column\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get column\" " + this.stringForDebug);
		return false;
	}

	/**
	 * Do not support this operation.
	 * 
	 * @param cr
	 *            a {@link CollectionRoutine} instance
	 */
	@Override
	protected boolean handleGSType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
				'\b', "The collection routine can't be \"get scalar\" ");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be \"get scalar\" " + this.stringForDebug);
		return false;
	}

	/**
	 * Do not support this operation.
	 * 
	 * @param cr
	 *            a {@link CollectionRoutine} instance
	 */
	@Override
	protected boolean handleDAReadType(CollectionRoutine cr)
	{
		statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
				'\b', "The collection routine can't be DA Read");
		statusHandler.setStatus('\u0004', "");
		Logger.ERROR("The collection routine can't be DA Read" + this.stringForDebug);
		return false;
	}

	/**
	 * Reads the events file produced by {@link #execute()} and passes its
	 * content to the parser.
	 * 
	 * @param cr
	 *            a {@link CollectionRoutine} instance
	 * @return <code>false</code> if no file was produced, parsing failed or the
	 *         opened file couldn't be read, and <code>true</code> otherwise
	 */
	@Override
	protected boolean handleTCLType(CollectionRoutine cr)
	{
		TempFile tFile = execute();
		if (tFile != null)
		{
			FileInputStream in = null;
			try
			{
				in = new FileInputStream(tFile);
				byte[] b = new byte[10240];
				SmartString sStr = new SmartString();
				int len = 0;
				do
				{
					len = in.read(b);
					if (len > 0)
					{
						sStr.append(b, 0, len);
					}
				} while (len == 10240);
				if (!parse(cr, sStr))
				{
					in.close();
					return false;
				}
				in.close();
				in = null;
			} catch (FileNotFoundException e)
			{
				Logger.ERROR("Events file not found" + this.stringForDebug, e);
			} catch (IOException e)
			{
				Logger.ERROR("Events file read error" + this.stringForDebug, e);
			}
			if (in != null)
			{
				try
				{
					in.close();
				} catch (Exception ioe)
				{
					Logger.LOG("Message: " + ioe.getMessage());
				}
				return false;
			}
			return true;

		} else
		{
			Logger.WARNING("result file not found" + this.stringForDebug);
		}
		return false;
	}

	/**
	 * Resets the script file list and then sets the data of the super class.
	 */
	@Override
	public void setData()
	{
		_scriptFileVec = new Vector(1, 1);
		super.setData();
	}

	/**
	 * Updates the <code>host</code> and the model version, and the
	 * <code>i_deviceIP</code> would be used as the address.
	 * 
	 * @param i_pls
	 *            PLSettings instance
	 * @param i_deviceIP
	 *            device IP address; if <code>null</code> is passed, the
	 *            <code>host</code> is left unchanged.
	 */
	protected void setDeviceSettings(PLSettings i_pls, String i_deviceIP)
	{
		if (i_deviceIP != null)
		{
			host = i_deviceIP;
		}
		setDeviceModelVersion(i_pls);
	}
}
