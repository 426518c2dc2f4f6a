package com.weltetra.domain.collection.collector.tool;

import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.ProtocolSettings;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Get the protocolSettings as hashtable format.
 */
public class CollectorProtocolSettings extends PLSettings
{
	// the protocol i want to parse.
	private int  _protocol;
	
	// false is don'tcare , true - i care.
	private boolean _guy = false;
	
	/**
	 * The Constructor for ProtocolSettings.
	 * @param i_XMLFile The xml file to parse.
	 * @param protocol the protocol to parse.
	 * @throws Exception if a problem occurs when parsing the XML file.
	 * @Constructor
	 */
	public CollectorProtocolSettings(File i_XMLFile, int protocol) throws Exception
	{
		super();
		_protocol = protocol;
		// _protocol is assigned before parsing because start, end and set consult it while the
		// file is read.
		this.initFromFile(i_XMLFile);
	}


	/**
	 * {@inheritDoc}
	 */
	public void startDoc() throws SAXException
	{
		super.startDoc();
	}


	/**
	 * {@inheritDoc}
	 */
	public void endDoc() throws SAXException
	{
		super.endDoc();
	}


	/**
	 * {@inheritDoc}
	 */
	public void start( String name ) throws SAXException
	{
		// Only the section of the requested protocol is passed to the parent. Codes: SNMP 1,
		// Telnet 2, Syslog 4, FTP 8, TL1 16, SNMP trap 32, WMI 64, DBI 128, Custom 256, OPC 512.
		// Opening that section sets _guy, and every other protocol's section is dropped.
		if(name.equalsIgnoreCase("SNMPInformation") && isNeedThisProtocol(1))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("TelnetInformation") && isNeedThisProtocol(2))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("TL1Information") && isNeedThisProtocol(16))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("FTPInformation") && isNeedThisProtocol(8))
		{
			_guy = true;
			super.start(name);
		}	
		else if(name.equalsIgnoreCase("SyslogInformation") && isNeedThisProtocol(4))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("SNMPTrapInformation") && isNeedThisProtocol(32))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("WMIInformation") && isNeedThisProtocol(64))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("DBIInformation") && isNeedThisProtocol(128))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("CustomInformation") && isNeedThisProtocol(256))
		{
			_guy = true;
			super.start(name);
		}
		else if(name.equalsIgnoreCase("OPCInformation") && isNeedThisProtocol(512))
		{
			_guy = true;
			super.start(name);
		}
		else
		{
			// Child elements are forwarded only between the matching opening and closing section
			// tags.
			if(_guy)
			{
				super.start(name);
			}
		}
	}

	
	
	/**
	 * {@inheritDoc}
	 */
	public void end( String name, boolean bFinished ) throws SAXException
	{
		// Closing the requested section clears _guy, so later sections for other protocols are
		// ignored. The closing tag itself is still forwarded.
		if(name.equalsIgnoreCase("SNMPInformation") && isNeedThisProtocol(1))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("TelnetInformation") && isNeedThisProtocol(2))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("TL1Information") && isNeedThisProtocol(16))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("FTPInformation") && isNeedThisProtocol(8))
		{
			_guy = false;
			super.end(name, bFinished);
		}	
		else if(name.equalsIgnoreCase("SyslogInformation") && isNeedThisProtocol(4))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("SNMPTrapInformation") && isNeedThisProtocol(32))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("WMIInformation") && isNeedThisProtocol(64))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("DBIInformation") && isNeedThisProtocol(128))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("CustomInformation") && isNeedThisProtocol(256))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else if(name.equalsIgnoreCase("OPCInformation") && isNeedThisProtocol(512))
		{
			_guy = false;
			super.end(name, bFinished);
		}
		else
		{
			if(_guy)
			{
				super.end(name, bFinished);
			}
		}
	}


	
	/**
	 * {@inheritDoc}
	 */
	public void set( String name, String value) throws SAXException
	{	
		// Values outside the requested section are discarded.
		if(_guy)
		{
			super.set(name, value);	
		}
	}


	
	/**
	 * {@inheritDoc}
	 */
	public Object getSearchResult()
	{
		return super.getSearchResult();
	}


	/**
	 * {@inheritDoc}
	 */
	public String getTagName()
	{
		return super.getTagName();
	}


	/**
	 * {@inheritDoc}
	 */
	public void set( String name, Hashtable attrs) throws SAXException
	{
		// Attributes outside the requested section are discarded.
		if(_guy)
		{
			super.set(name, attrs);			
		}
	}


	/**
	 * lets check if the protocol that the user ask to init is the protocol i want
	 */
	private boolean isNeedThisProtocol(int protocol)
	{
		// This is an exact match, not a bit test, so a combined code such as 1 | 2 = 3 matches no
		// section.
		return _protocol == protocol;
	}
	
	
	/**
	 * Get the protocol settings and change them to hash table.
	 * @return the protocol settings as a map, empty when the protocol has none.
	 */
	public Map<String,String> toHashTable()
	{
		ProtocolSettings pl = this.getProtocolSettings ();
		return pl == null ? new Hashtable<String,String>() : pl.toHashTable();
	}
	
	
	/**
	 * Getting the protocol settings that this class present.
	 * @return the protocol settings by ProtocolSettings type.
	 */
	public ProtocolSettings getProtocolSettings()
	{
		ProtocolSettings pl = null;
		// There is no branch for Syslog (4) or SNMP trap (32), whose sections keep no settings, so
		// those codes, like any unknown code, return null. toHashTable then gives an empty map.
		if(_protocol == 1)
		{
			pl = this.get_snmp();
		}
		else if(_protocol == 2)
		{
			pl = this.get_telnet();	
		}
		else if(_protocol == 16)
		{
			pl = this.get_tl1();	
		}
		else if(_protocol == 8)
		{
			pl = this.get_ftp();			
		}
		else if(_protocol == 64)
		{
			pl = this.get_wmi();					
		}
		else if(_protocol == 128)
		{
			pl = this.get_dbi();
		}
		else if(_protocol == 256)
		{
			pl = this.get_custom();
		}
		else if(_protocol == 512)
		{
			pl = this.get_opc();
		}
		
		return pl;
	}
}
