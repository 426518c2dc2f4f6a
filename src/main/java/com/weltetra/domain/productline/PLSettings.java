/*
 * Turns product-line settings XML into an object and back. JDocument.read drives this class
 * through its IClassHandler callbacks: start, set (attributes), set (text) and end. A status code
 * records which section is open and sends nested elements to that section's protocol settings
 * object, while models, versions, description, MIB name, last update date, auto mask and
 * serial-number template are collected here. toString rebuilds the XML through XMLBuilder, merge
 * pushes modified protocol settings into the parsed objects, and clear resets every field so one
 * instance can read another document.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Implements the logic for generating the PL settings object.
 *
 */
public class PLSettings implements IClassHandler
{

	/**
	 * Starting capacity of the models and versions vectors created when ModelsList or VersionsList
	 * opens; the vectors still grow past it.
	 */
	private static final int c_MAX_CAPACITY = 10;
	private static final char c_CMD_DELIMITER = '$';
	private static final java.lang.String c_END_VALUE = "\"><V>";

	/**
	 * Set only by a PL element whose entity validates; getPLID and toString read it.
	 */
	private PLEntity pl = null;
	/**
	 * Each list is replaced by a new vector whenever its list element opens, and end appends one
	 * MdlVer per Model or Version close tag.
	 */
	private Vector<MdlVer> models = null;
	private Vector<MdlVer> versions = null;

	private java.lang.String description = null;
	private java.lang.String plMibName = null;
	/**
	 * Each protocol object is created when its Information section opens and stays null if the
	 * document has no such section.
	 */
	private SNMPPLSettings snmp = null;
	private TelnetPLSettings telnet = null;
	private TelnetPLSettings tl1 = null;
	private FTPPLSettings ftp = null;
	private WMIPLSettings wmi = null;
	private DBIPLSettings dbi = null;
	private CustomPLSettings custom = null;
	private OPCPLSettings opc = null;

	/**
	 * Set from a DoesExist value of exactly "1" inside SyslogInformation or SNMPTrapInformation;
	 * read by getGatewayMask and listenersToString.
	 */
	private boolean isSyslog = false;
	private boolean isSNMPTraps = false;


	/**
	 * Turned on by a ProOpus element with T of 1, 2 or 16. While on, OID, Command, RE and
	 * ParenthesisNumber text is captured into the serial fields; any empty value among them turns
	 * it off again.
	 */
	private boolean serial = false;
	/**
	 * Holds the Model or Version built from its attributes until the matching end tag appends it
	 * to its list.
	 */
	private MdlVer curListEl = null;
	/**
	 * Open section: 0 top level, 1 models, 2 versions, 3 serial template, 4 SNMP, 5 Telnet, 6 TL1,
	 * 7 syslog, 8 FTP, 9 last update, 10 traps, 11 WMI, 12 DBI, 13 custom, 14 OPC. end sets it
	 * back to 0 when a section closes.
	 */
	private int status = 0;
	private Calendar lastUpdate = null;

	private java.lang.String serialOIDCommand = null;
	private short serialProtocol = 0;
	/**
	 * Command, RE and ParenthesisNumber text is appended rather than assigned, so text delivered
	 * in several chunks is joined.
	 */
	private StringBuffer serialTelnetCommand = null;
	private java.lang.String serialRE = null;
	private java.lang.String serialParenthesis = null;

	/**
	 * Auto-detection bits read by the isAuto methods; set from MaskForAuto and OR-ed with 8 when a
	 * valid serial protocol is read.
	 */
	private long maskForAuto = 0;


public PLSettings()
{
	super();
}


/**
 * @param i_XMLFile java.io.File
 * @exception java.lang.Exception The exception description.
 */
public PLSettings(File i_XMLFile) throws Exception
{
	super();
	// A null or missing file leaves the object empty without raising an error; see initFromFile.
	initFromFile(i_XMLFile);
}

/**
 * @param sspObj com.weltetra.common.SSPObjectWrapper
 * @exception java.lang.Exception The exception description.
 */
public PLSettings(SSPObjectWrapper sspObj) throws Exception
{
	super();
	try
	{
		// The wrapper's body XML is parsed with this object as handler; any failure is rethrown as
		// InvalidPLSettingsException with the cause's message only.
		JDocument doc = new JDocument(sspObj.get_bodyXML().toString());
		doc.read(this);
	}
	catch(Exception ex)
	{
		throw new InvalidPLSettingsException("invalid PL settings file:" + ex.getMessage());
	}
}

/**
 * @param PLID java.lang.String
 * @exception java.lang.Exception The exception description.
 */
public PLSettings(java.lang.String PLID) throws Exception
{
	// The PL ID is resolved to a settings file path through the product-lines database, then read
	// like any file.
	ProductLinesDB pdb = ProductLinesDBFactory.createProductLinesDB();
	java.lang.String path = pdb.getPLPath(PLID);
	initFromFile(new File(path));
}

/**
 * @param file com.weltetra.common.tool.TempFile
 * @exception java.lang.Exception The exception description.
 */
public PLSettings(TempFile file) throws Exception
{
	super();
	// TempFile is passed where initFromFile expects a File, so it is read the same way.
	initFromFile(file);
}

/**
 * @param i_modified AdvancedDeviceSettings
 * @return true if operation succeeded
 * Updates the existing protocol settings with the given modified settings
 */
public boolean merge(AdvancedDeviceSettings i_modified)
{
	// A null modification means there is nothing to apply, which counts as success.
	if (i_modified == null) return true;
	else
	{
		// Only protocols present in this object are updated. If any update throws, false is
		// returned, but updates already made earlier in the sequence stay applied.
		try
		{
			if (snmp != null)
				snmp.update(i_modified.get_snmp());

			if (telnet != null)
				telnet.update(i_modified.get_telnet());

			if (tl1 != null)
				tl1.update(i_modified.get_tl1());

			if (ftp != null)
				ftp.update(i_modified.get_ftp());

			if (wmi != null)
				wmi.update(i_modified.get_wmi());

			if (dbi != null)
				dbi.update(i_modified.get_dbi());

			if (custom != null)
				custom.update(i_modified.get_custom());

			if (opc != null)
				opc.update(i_modified.get_opc());
		}
		catch (Exception ex)
		{
			return false;
		} // end catch

		return true;
	}
} // end merge()


/**
 * @return java.util.Vector of com.weltetra.domain.productline.MdlVer
 */
public java.util.Vector<MdlVer> get_models() { return models; }


/**
 * @return PLEntity
 */
public PLEntity get_pl() { return pl; }


/**
 * @return java.util.Vector of com.weltetra.domain.productline.MdlVer
 */
public java.util.Vector<MdlVer> get_versions() { return versions; }


/**
 * @return java.lang.Object
 */
public java.lang.Object getSearchResult()
{
	// This handler gives no search result; the method always returns null.
	return null;
}


// Bits of the auto mask: 1 - PL, 2 - model, 4 - version, 8 - serial, 16 - name
public boolean isAutoPL()
{
	// Example: a mask of 12 (8 + 4) makes isAutoVersion and isAutoSerial true and the other three
	// false.
	return (maskForAuto & 1) != 0;
}

public boolean isAutoModel()
{
	return (maskForAuto & 2) != 0;
}

public boolean isAutoVersion()
{
	return (maskForAuto & 4) != 0;
}

public boolean isAutoSerial()
{
	return (maskForAuto & 8) != 0;
}

public boolean isAutoName()
{
	return (maskForAuto & 0x10) != 0;
}


/**
 * @return java.lang.String
 */
public java.lang.String getTagName()
{
	// Root element name; toString writes the same name with createDoc.
	return "SSPProductLine";
}


public void set(String name, String value) throws SAXException
{
	try
	{
	// Serial-template text is checked before section routing, so while serial is on these four
	// names never reach a protocol object. An empty value switches serial off but leaves
	// serialProtocol, and so isSNProfile, unchanged.
	if(name.equals("OID") && serial)
	{
		if(value.equals(""))
			serial = false;
		else
			serialOIDCommand = value;
	}
	else if(name.equals("Command") && serial)
	{
		if(value.equals(""))
			serial = false;
		else
		{
			// Buffer sized to the first chunk; later chunks of the same command are appended.
			if(serialTelnetCommand == null)
				serialTelnetCommand = new StringBuffer(value.length());
			serialTelnetCommand.append(value);
		}
	}
	else if(name.equals("RE") && serial)
	{
		if(value.equals(""))
			serial = false;
		else
		{
			if(serialRE == null)
				serialRE = new String();
			serialRE += value;
		}
	}
	else if(name.equals("ParenthesisNumber") && serial)
	{
		if(value.equals(""))
			serial = false;
		else
		{
			if(serialParenthesis == null)
				serialParenthesis = new String();
			serialParenthesis += value;
		}
	}
	else
	{
		// Text outside serial capture goes to the open section. Sections 0, 1, 2, 3 and 9 fall to
		// the default branch, where only Dsc and PLMib are kept.
		switch(status)
		{
			case 4: // snmp
				snmp.set(name, value);
				break;
			case 5: // telnet
				telnet.set(name, value);
				break;
			case 6: // tl1
				tl1.set(name, value);
				break;
			case 7://sysl
				// Syslog and trap sections keep no object; only their DoesExist value matters, and
				// handleListener uses status to pick the flag.
				if(name.equalsIgnoreCase("DoesExist"))
					handleListener(value);
				break;
			case 8: // ftp
				ftp.set(name, value);
				break;
			case 10://trap
				if(name.equalsIgnoreCase("DoesExist"))
					handleListener(value);
				break;
			case 11: // WMI
				wmi.set(name, value);
				break;
			case 12: // DBI
				dbi.set(name, value);
				break;
			case 13: // custom information
				custom.set(name, value);
				break;
			case 14: // opc information
				opc.set(name, value);
				break;
			default:
				if(name.equalsIgnoreCase("Dsc"))
					set_description(value);
				else if(name.equalsIgnoreCase("PLMib"))
					plMibName = value;
				break;
		}
	}
	}
	catch(Exception ex)
	{
		// Any failure, including from a protocol object's set, becomes a SAXException naming the
		// node and value; the original exception is not attached.
		throw new SAXException("Invalid PL Settings: error in node " + name + " - value=" + value + '.');
	}
}


public void start(String name) throws SAXException
{
	// The tag is first handed to the open section's object, so elements nested inside a section
	// reach its handler. The status switch below only changes status when the tag is itself a
	// section name.
	switch(status)
	{
		case 4: // snmp
			snmp.start(name);
			break;
		case 5: // telnet
			telnet.start(name);
			break;
		case 6: // tl1
			tl1.start(name);
			break;
		case 8: // ftp
			ftp.start(name);
			break;
		case 11://wmi
			wmi.start(name);
			break;
		case 12://dbi
			dbi.start(name);
			break;
		case 13://custom information
			custom.start(name);
			break;
		case 14://opc information
			opc.start(name);
			break;
	}

	if(name.equalsIgnoreCase("ModelsList"))
	{
		// Opening a list always starts a fresh vector, dropping any entries read earlier.
		models = new Vector<MdlVer>(c_MAX_CAPACITY);
		status = 1;
	}
	else if( name.equalsIgnoreCase("VersionsList") )
	{
		versions = new Vector<MdlVer>(c_MAX_CAPACITY);
		status = 2;
	}
	else if( name.equalsIgnoreCase("SerialNumberTemplate") )
	{
		status = 3;
	}
	else if( name.equalsIgnoreCase("SNMPInformation") )
	{
		snmp = new SNMPPLSettings();
		status = 4;
	}
	else if( name.equalsIgnoreCase("TelnetInformation") )
	{
		telnet = new TelnetPLSettings();
		status = 5;
	}
	else if( name.equalsIgnoreCase("TL1Information") )
	{
		// TL1 reuses the Telnet settings type, built with the true flag.
		tl1 = new TelnetPLSettings(true);
		status = 6;
	}
	else if( name.equalsIgnoreCase("FTPInformation") )
	{
		ftp = new FTPPLSettings();
		status = 8;
	}
	else if( name.equalsIgnoreCase("LastUpdateDate") )
	{
		status = 9;
	}
	else if( name.equalsIgnoreCase("SyslogInformation") )
	{
		status = 7;//for only this state is matched the exists Attr.
	} // end else if
	else if( name.equalsIgnoreCase("SNMPTrapInformation") )
	{
		status = 10;//for only this state is matched the exists Attr.
	} // end else if
	else if( name.equalsIgnoreCase("WMIInformation") )//wmi
	{
		wmi = new WMIPLSettings();
		status = 11;
	} // end else if
	else if( name.equalsIgnoreCase("DBIInformation") )//dbi
	{
		dbi = new DBIPLSettings();
		status = 12;
	} // end else if
	else if( name.equalsIgnoreCase("CustomInformation") )//custom information
	{
		custom = new CustomPLSettings();
		status = 13;
	} // end else if
	else if( name.equalsIgnoreCase("OPCInformation") )//opc information
	{
		opc = new OPCPLSettings();
		status = 14;
	} // end else if
}


/**
 * Nothing is reset when a document starts; a caller reading a second document into the same
 * instance must call clear first.
 */
public void startDoc()
throws SAXException
{
}


/**
 * Easy dump of the object.
 * @return java.lang.String
 *
 */
public java.lang.String toString()
{
	// false here means protocols are included; toStringNoProtocols passes true to leave them out.
	final boolean c_INCLUD_PROTOCOLS = false;
	return toString(c_INCLUD_PROTOCOLS);
}


/**
 * @return java.lang.String
 *
 */
public java.lang.String getPLID()
{
	// Null until a PL element has been read.
	if(pl == null)
		return null;
	return pl.get_ID();
}


/**
 * @return java.lang.String
 */
public java.lang.String toStringNoProtocols()
{
	final boolean c_NO_PROTOCOLS = true;
	return toString(c_NO_PROTOCOLS);
}


/**
 * @return com.weltetra.domain.productline.FTPPLSettings
 */
public FTPPLSettings get_ftp() { return ftp; }


/**
 * @return com.weltetra.domain.productline.WMIPLSettings
 */
public WMIPLSettings get_wmi()
{
	return wmi;
}

/**
 * @return com.weltetra.domain.productline.DBIPLSettings
 */
public DBIPLSettings get_dbi()
{
	return dbi;
}

/**
 * @return com.weltetra.domain.productline.SNMPPLSettings
 */
public SNMPPLSettings get_snmp()
{
	return snmp;
}

public TelnetPLSettings get_telnet()
{
	return telnet;
}

/**
 * @return com.weltetra.domain.productline.CustomPLSettings
 */
public CustomPLSettings get_custom()
{
	return custom;
}

public OPCPLSettings get_opc()
{
	return this.opc;
}

/**
 * @return com.weltetra.domain.productline.TelnetPLSettings
 */
public TelnetPLSettings get_tl1()
{
	return tl1;
}

/**
 * @return boolean
 * Returns true if PL's settings are of a serial profile
 */
public boolean isSNProfile()
{
	// Non-zero only after set_serialProtocol accepted a T of 1, 2 or 16.
	return serialProtocol != 0;
}


public void set(java.lang.String name, Hashtable attrs) throws SAXException
{
	/*
	ModelsList > Model*
	VersionsList > Version*
	SerialNumberTemplate
	SNMPInformation
	TelnetInformation
	TL1Information
	FTPInformation
	*/
	try
	{
		// Attribute-bearing elements go to the open section first. Telnet, TL1, FTP, WMI, DBI,
		// custom and OPC receive attributes, while SNMP and the other sections ignore them here.
		switch(status)
		{
			case 1: // models
				break;
			case 2: // versions
				break;
			case 3: // Serial number profile
				break;
			case 4: // snmp
				break;
			case 5: // telnet
				telnet.set(name, attrs);
				break;
			case 6: // tl1
				tl1.set(name, attrs);
				break;
			case 7: // syslog
				break;
			case 8: // ftp
				ftp.set(name, attrs);
				break;
			case 9: // LastupdateDate
				break;
			case 10: //trap
				break;
			case 11: //wmi
				wmi.set(name, attrs);
				break;
			case 12: //dbi
				dbi.set(name, attrs);
				break;
			case 13: //custom information
				custom.set(name, attrs);
				break;
			case 14: //opc information
				opc.set(name, attrs);
				break;
		}

		if(name.equalsIgnoreCase("PL"))
		{
			// An entity that fails validate throws, and the catch below logs it and turns it into
			// a SAXException.
			pl = new PLEntity(attrs);
			if(pl == null || pl.validate() == false)
				throw new InvalidPLSettingsException("Invalid Product Line Entity");
		}
		else if(name.equalsIgnoreCase("Model"))
		{
			// The current status is given to MdlVer, so an entry read inside ModelsList carries 1
			// and one inside VersionsList carries 2; getMdlVer tests for 1.
			curListEl = new MdlVer(attrs, status);
		}
		else if( name.equalsIgnoreCase("Version") )
		{
			curListEl = new MdlVer(attrs, status);
		}
		else if( name.equalsIgnoreCase("D") && status == 9 )
		{
			// A D element is taken as the last update date only inside LastUpdateDate, status 9.
			buildLastUpdate(name, attrs);
		}
		else if ( name.equals("ProOpus") )
			set_serialProtocol(name, attrs);
		
		// Checked separately from the chain above and parsed as a decimal int that replaces the
		// whole mask. Example: V="24" gives bits 8 and 16. If it follows ProOpus, the serial bit 8
		// set there is overwritten.
		if(name.equals("MaskForAuto") )
		{
			maskForAuto = Integer.parseInt((String)attrs.get("V"));
		}
		
	}
	catch(Exception ex)
	{
		// The node name is logged with the full exception, but only the message is passed on in
		// the SAXException.
		Logger.ERROR("invalid PL Settings: error in node " + name, ex);
		throw new SAXException(ex.getMessage());
	}
}


/**
 * @param name java.lang.String
 * @param bFinished boolean
 */
public void end(java.lang.String name, boolean bFinished) throws SAXException
{
	// Stays true for sections that have no handler object, so closing them never fails.
	boolean bRez = true;

	if( name.equalsIgnoreCase("Model") )
	{
		// The entry built by set(name, attrs) is appended and cleared, so a stray later close does
		// not add it twice.
		models.addElement(curListEl);
		curListEl = null;
	}
	else if( name.equalsIgnoreCase("Version") )
	{
		versions.addElement(curListEl);
		curListEl = null;
	}

	// Forwarding happens before status is reset, so a section's own closing tag still reaches its
	// handler.
	switch(status)
	{
		case 4: // snmp
			bRez = snmp.end(name);
			break;
		case 5: // telnet
			bRez = telnet.end(name);
			break;
		case 6: // tl1
			bRez = tl1.end(name);
			break;
		case 8: // ftp
			bRez = ftp.end(name);
			break;
		case 11://wmi
			bRez = wmi.end(name);
			break;
		case 12://dbi
			bRez = dbi.end(name);
			break;
		case 13://custom information
			bRez = custom.end(name);
			break;
		case 14://opc information
			bRez = opc.end(name);
			break;

	}


	// Closing any section returns routing to the top level.
	if( name.equalsIgnoreCase("ModelsList") ||
		name.equalsIgnoreCase("VersionsList") ||
		name.equalsIgnoreCase("SerialNumberTemplate") ||
		name.equalsIgnoreCase("SNMPInformation") ||
		name.equalsIgnoreCase("TelnetInformation") ||
		name.equalsIgnoreCase("TL1Information") ||
		name.equalsIgnoreCase("FTPInformation") ||
		name.equalsIgnoreCase("LastUpdateDate") ||
		name.equalsIgnoreCase("SyslogInformation") ||
		name.equalsIgnoreCase("SNMPTrapInformation")||
		name.equalsIgnoreCase("WMIInformation") ||
		name.equalsIgnoreCase("DBIInformation") ||
		name.equalsIgnoreCase("CustomInformation") ||
		name.equalsIgnoreCase("OPCInformation")	)
		status = 0;

	// A handler reporting failure is raised only after status has been reset.
	if(!bRez)
		throw new SAXException("Invalid PL Settings: failed to close element: " + name + '.');
}


public void endDoc() throws SAXException
{
}


/**
 * @return java.util.Calendar
 */
public java.util.Calendar get_lastUpdate()
{
	return lastUpdate;
}


/**
 * Builds the body of the serial collection profile.
 * @return java.lang.String
 */
protected java.lang.String getSerialCPBody()
{
	// Only the buffer's starting capacity; the buffer grows if the strings are longer.
	final int size = (serialProtocol == 1) ? 550 : 700;
	StringBuffer result = new StringBuffer(size);
	result = result.append("<CP ID=\"-1\" VSID=\"\"><CPH N=\"xxx\" SDCA=\"0\" UFCN=\"0\" DA=\"0\"><PL Vn=\"xxx\" N=\"xxx\" ID=\"");
	result = result.append("xxx");
	result = result.append("\"/>");
	result = result.append("<Model MID=\"-1\" MN=\"xxx\"/><Version VeID=\"-1\" VeN=\"xxx\"/>");
	result = result.append("<Ex T=\"1\" RN=\"1\" IT=\"\" STH=\"\" STM=\"\" ETH=\"\" ETM=\"\" LOD=\"\"></Ex>");
	result = result.append("<ProM V=\"");
	// The protocol number is written both in the header ProM value and the body Pro type.
	result = result.append(Integer.toString(serialProtocol));
	result = result.append("\"/>");
	result = result.append("</CPH><CPB><Pro T=\"");
	result = result.append(Integer.toString(serialProtocol));
	// Protocol 1 builds a body around serialOIDCommand. Protocols 2 and 16 build a command, regex
	// and group-number body from the Telnet fields. A serial field that was never read is written
	// as the text "null" by StringBuffer.append.
	if(serialProtocol == 1)
	{
		result = result.append("\"><Ob ID=\"-1\" T=\"1\"><CRL><CR ID=\"-1\" T=\"3\"><TCL/><Scr TO=\"\"><V></V></Scr>");
		result = result.append("<H><L><PR PN=\"\"><V/></PR></L><EPRL/></H><E><L><PR PN=\"\"><V/></PR></L>");
		result = result.append("<EPRL><EPR T=\"1\" PID=\"-1\" F=\"\" ON=\"\" RV=\"1\" VL=\"\"><PR PN=\"\"><V>");
		result = result.append(serialOIDCommand);
		result = result.append("</V></PR></EPR></EPRL></E></CR></CRL></Ob></Pro></CPB></CP>");
	}
	else
	{
		result = result.append("\"><Ob ID=\"-1\" T=\"1\"><CRL><CR ID=\"-1\" T=\"1\"><TCL><TCPL R=\"1\">");
		result = result.append("<TCP T=\"1\"><V>");
		// The command is wrapped in '$' on both sides and placed in CDATA, so markup characters in
		// it are not parsed.
		result = result.append("<![CDATA[$" + serialTelnetCommand + '$' + "]]>");
		result = result.append("</V></TCP></TCPL></TCL><Scr TO=\"\"><V></V></Scr>");
		result = result.append("<H><L><PR PN=\"0\"><V>((.*\\n){1,})</V></PR></L><EPRL><EPR T=\"1\" PID=\"-1\" F=\"\" ON=\"\" RV=\"1\" VL=\"\"><PR PN=\"");
		result = result.append(serialParenthesis);
		result = result.append("\"><V>");
		result = result.append("<![CDATA[" + serialRE + "]]>");
		result = result.append("</V></PR></EPR></EPRL></H><E><L><PR PN=\"\"><V/></PR></L><EPRL/></E></CR></CRL></Ob></Pro></CPB></CP>");
	}
	return result.toString();
}


/**
 * Builds the index of the serial collection profile.
 * @return java.lang.String
 */
protected java.lang.String getSerialCPIndex()
{
	// A fixed index document in which only the PL ID and protocol number vary; with no PL read,
	// getPLID gives null and "null" is written.
	StringBuffer result = new StringBuffer(830);
result = result.append("<SSPObject FN=\"\" Type=\"CollectionProfileIndex\"><SSPObjectHeader><CreationDate><D V=\"20011104 13:02:22\" Z=\"2\"/>");
	result = result.append("</CreationDate><LastUpdateDate><D V=\"20011104 13:02:22\" Z=\"2\"/></LastUpdateDate><Author><FirstName></FirstName><LastName></LastName>");
	result = result.append("<Company></Company><WorkPhone>phone</WorkPhone><Email></Email></Author></SSPObjectHeader>");
	result = result.append("<SSPObjectBody><CP ID=\"-1\" VSID=\"\"><CPH N=\"serial\" SDCA=\"0\" UFCN=\"0\" DA=\"0\">");
	result = result.append("<PL Vn=\"xxx\" N=\"xxx\" ID=\"");
	result = result.append(getPLID());
	result = result.append("\"/><CPList><CPN N=\"serial\"><LastUpdateDate><D V=\"20011104 13:02:22\" Z=\"2\"></D></LastUpdateDate><Model MID=\"-1\" MN=\"xxx\"></Model>");
	result = result.append("<Version VeID=\"-1\" VeN=\"xxx\"></Version><ProM V=\"");
	result = result.append(Integer.toString(serialProtocol));
	result = result.append("\"></ProM></CPN></CPList><Ex T=\"1\" RN=\"1\" IT=\"\" STH=\"\" STM=\"\" ETH=\"\" ETM=\"\" LOD=\"\"></Ex>");
	result = result.append("<Dsc>Description</Dsc></CPH></CP></SSPObjectBody></SSPObject>");

	return result.toString();
}


/**
 * Uses the JDocument as a reader to read the file and call the handler
 * methods on it.
 *
 * @param i_XMLFile java.io.File
 * @exception java.lang.Exception The exception description.
 */
public void initFromFile(File i_XMLFile) throws Exception
{
	try
	{
		// A null or nonexistent file is skipped silently and leaves the current state as it is.
		if(i_XMLFile != null && i_XMLFile.exists())
		{
			JDocument doc = new JDocument(i_XMLFile);
			doc.read(this);
		}
	}
	catch(Exception ex)
	{
		// Parse and handler failures are wrapped as InvalidPLSettingsException with the cause's
		// message.
		throw new InvalidPLSettingsException("invalid PL settings file:" + ex.getMessage());
	}
}


/**
 * @param pls com.weltetra.domain.productline.PLSettings
 * @return boolean
 * Checks whether protocol settings are equal to given param
 */
protected boolean isProtocolSettingsEqual(PLSettings pls)
{
	// Each protocol object from snmp to custom on this instance must be non-null. A null opc here
	// counts as matching whatever the other side holds.
	if(
		this.snmp.equalsWithoutParams(	pls.snmp)		&&
		this.telnet.equalsWithoutParams(	pls.telnet)	&&
		this.tl1.equalsWithoutParams(	pls.tl1)		&&
		this.ftp.equalsWithoutParams(		pls.ftp)			&&
		this.wmi.equalsWithoutParams(		pls.wmi)			&&
		this.dbi.equalsWithoutParams(		pls.dbi)			&&
		this.custom.equalsWithoutParams(	pls.custom) &&
		(this.opc == null || this.opc.equalsWithoutParams( pls.opc)))
			return true;
	return false;
} // end isProtocolSettingsEqual()


private void set_description(java.lang.String new_description)
{
	// Dsc text may arrive in chunks; each chunk is appended to the existing description.
	if(new_description == null)
		new_description = "";

	if(description != null)
	{
		try
		{
			// A newline is inserted between chunks unless the new chunk is one special character
			// or the existing text ends in one. Example: "abc" then "def" gives "abc", a newline,
			// "def". An empty existing description makes charAt(-1) throw, which is logged, and
			// the chunk is appended without a newline.
			if(		(new_description.length() != 1 || !JDocument.isSpecialChar(new_description.charAt(0))) &&
					 !JDocument.isSpecialChar(description.charAt(description.length() - 1)))
				description += XMLBuilder.c_NEW_LINE;
		}
		catch(IndexOutOfBoundsException ix)
		{
			Logger.WARNING(ix.getMessage(), ix);
		}
		description += new_description;
	}
	else
		description = new_description;
}


/**
 * @return short
 * The TR protocols as a mask:
 *  1 - syslog listened, 2 - SNMP traps listened, 3 - both; 0 - none
 */
public short getGatewayMask()
{
	// Example: both flags set gives 1 + 2 = 3; only traps gives 2.
	short mask = 0;
	if(isSyslog)
		mask++;
	if(isSNMPTraps)
		mask += 2;
	return mask;
}


/**
 * @param name java.lang.String the DoesExist value
 * Takes the Listener property that exists and remembers it in the boolean
 */
private void handleListener(java.lang.String name)
{
	// Any value other than "1" clears the flag of the open section; other sections are ignored.
	switch(status)
	{
		case 7://Syslog
			isSyslog = name.equals("1");
			break;
		case 10://SNMPTrap
			isSNMPTraps = name.equals("1");
			break;
		default:
			break;
	}
} // end handleListener


/**
 * @param xb com.weltetra.common.tool.xml.XMLBuilder
 * Add the appropriate values to the XMLBuilder with the names and the
 * TR supported setting: SysLog and SNMPTraps
 */
private void listenersToString(com.weltetra.common.tool.xml.XMLBuilder xb)
{
	// One table is reused and cleared between elements, so the trap element gets only its own
	// DoesExist attribute.
	Hashtable<java.lang.String, java.lang.String> att = new Hashtable<java.lang.String, java.lang.String>(5);
	java.lang.String val = isSyslog ? "1" : "0";
	att.put("DoesExist", val);
	xb.addElement("SyslogInformation", att, true);
	att.clear();
	val = isSNMPTraps ? "1" : "0";
	att.put("DoesExist", val);
	xb.addElement("SNMPTrapInformation", att, true);
}


/**
 * @param i_XMLFile java.io.File
 */
public void
buildFromFile(File i_XMLFile) throws Exception
{
	// Same as initFromFile, including its silent skip of a missing file.
	initFromFile(i_XMLFile);
}


/**
 * @param name java.lang.String
 * @param attrs java.util.Hashtable
 */
private void buildLastUpdate(String
name, java.util.Hashtable attrs) throws SAXException
{
	// The D element is rewritten as XML text so DateParser can parse it into a Calendar; parse
	// errors become SAXException.
	DateParser dp = DateParser.getInstance();
	XMLBuilder xb = new XMLBuilder();

	xb.addElement(name, attrs, true);
	try
	{
		lastUpdate = dp.toDate(xb.toString());
	} catch(Exception e){ throw new SAXException(e.toString()); }
}
/**
 * Returns every field to its starting value, so the same instance can read a new document.
 */
public void clear(){
	pl= null;
	models= null;
	versions= null;
	description= null;
	snmp= null;
	telnet= null;
	tl1= null;
	ftp= null;
	wmi= null;
	dbi= null;
	custom= null;
	opc= null;
	isSyslog= false;
	isSNMPTraps= false;
	serial= false;
	curListEl= null;
	status= 0;
	lastUpdate= null;
	serialOIDCommand= null;
	serialProtocol= 0;
	serialTelnetCommand= null;
	serialRE= null;
	serialParenthesis= null;
	maskForAuto= 0;
	plMibName= null;}


/**
 * @param name java.lang.String
 * @param attrs java.util.Hashtable
 */
private void set_serialProtocol(java.lang.String name, java.util.Hashtable attrs)
{
	try
	{
		// A missing T attribute makes parseInt(null) throw NumberFormatException, which the catch
		// turns into no serial profile.
		serialProtocol = (short)Integer.parseInt((String)attrs.get("T"));
		// Only 1, 2 and 16 are accepted; any other number, such as 3, zeroes the protocol and
		// disables serial capture.
		if(!(serialProtocol == 1 || serialProtocol == 2 || serialProtocol == 16 ))
		{
			serial = false;
			serialProtocol = 0;
		}
		else
		{
			serial = true;
			// A valid serial protocol also marks the serial value as auto-detected, bit 8.
			maskForAuto |= 8;
		}
	}
	catch(NumberFormatException e)
	{
		serialProtocol = 0;
		serial = false;
	}
}



/**
 * Easy dump of the object.
 * @return java.lang.String
 *
 */
private java.lang.String toString(boolean bNoProtocols)
{
	// pl must be set, since its toString is called unconditionally. Models and versions lists are
	// written even when empty, and the date goes through DateParser.toXml.
	final boolean DONT_CLOSE_ELEMENT = false;
	XMLBuilder builder = new XMLBuilder();

	// The HEADER:
	builder.createDoc("SSPProductLine", null);

	// The PL:
	builder.addNode(pl.toString());

	MdlVer le;
	// Models:
	builder.addElement("ModelsList",DONT_CLOSE_ELEMENT);
	int len = models == null ? 0 : models.size();
	for(int i = 0; i < len; i++)
	{
		le = models.elementAt(i);
		builder.addNode(le.toString());
	}
	// Close ModelsList
	builder.close();

	// Versions:
	builder.addElement("VersionsList",DONT_CLOSE_ELEMENT);
	len = versions == null ? 0 : versions.size();
	for(int i = 0; i < len; i++)
	{
		le = versions.elementAt(i);
		builder.addNode(le.toString());
	}
	// Close VersionsList
	builder.close();

	builder.addElement("Dsc",description);
	builder.addElement("PLMib", plMibName);

	// LastUpdateTime
	builder.addElement("LastUpdateDate", DONT_CLOSE_ELEMENT);
	DateParser dp = DateParser.getInstance();
	builder.addNode(	dp.toXml(lastUpdate));
	builder.close();

	// When protocols are included, each object from snmp to custom must be non-null. OPC is
	// optional: a missing one is written as an OPCInformation element holding Enabled 0.
	if(!bNoProtocols)
	{
		// SNMPInfo:
		builder.addElement("SNMPInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(snmp.toString());
		// Close SNMPInformation
		builder.close();

		// TelnetInfo:
		builder.addElement("TelnetInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(telnet.toString());
		// Close TelnetInformation
		builder.close();

		// TL1Info:
		builder.addElement("TL1Information", DONT_CLOSE_ELEMENT);
		builder.addNode(tl1.toString());
		// Close TL1Information
		builder.close();

		// FTPInfo:
		builder.addElement("FTPInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(ftp.toString());
		// Close FTPInformation
		builder.close();

		// WMIInfo:
		builder.addElement("WMIInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(wmi.toString());
		// Close WMIInformation
		builder.close();

		// DBIInfo:
		builder.addElement("DBIInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(dbi.toString());
		// Close DBIInformation
		builder.close();

		builder.addElement("CustomInformation", DONT_CLOSE_ELEMENT);
		builder.addNode(custom.toString());
		// Close CustomInformation
		builder.close();

		if(opc != null)
		{
			builder.addElement("OPCInformation", DONT_CLOSE_ELEMENT);
			builder.addNode(opc.toString());
			// Close OPCInformation
			builder.close();
		}
		else
		{
			builder.addElement("OPCInformation", DONT_CLOSE_ELEMENT);
			builder.addElement("Enabled", "0");
			builder.close();
		}

		// listeners: TR specifics

		listenersToString(builder);
	}

	builder.closeDoc();
	return builder.toString();
}

/**
* Finds the model or version with the same name as the given one
* @param param MdlVer
* @return MdlVer
*/
public MdlVer getMdlVer(MdlVer param)
{
	// State 1 searches models and any other state searches versions, by exact name. The first
	// match is returned, or null if none matches; the searched list must already have been read.
	if (param.get_state() == 1) // model case
	{
		for (int i = 0; i < models.size(); i++)
			if (models.get(i).get_name().equals(param.get_name()))
				return models.get(i);
	}
	else
	{
		for (int i = 0; i < versions.size(); i++)
			if (versions.get(i).get_name().equals(param.get_name()))
				return versions.get(i);
	}
	return null;
}

/**
 * @return java.lang.String
 */
protected java.lang.String getPLMibName()
{
	// Holds the PLMib text read at top level.
	return plMibName;
}
}
