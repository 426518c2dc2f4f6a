/*
 * Holds the header of a collection profile: its identity, product line, header flags, execution
 * schedule, description, SNMP trap list, OPC subscriptions and a list of CPEntity records, one for
 * each model and version. As an IClassHandler, JDocument.read fills it from an XML file. start()
 * opens the CPList and STL lists, the two set() overloads copy attributes and text into fields or
 * into the CPEntity or SnmpTrap being built, and end() appends that pending item to its list.
 * _parseStatus records whether parsing is inside CPList, and this decides where a D date element
 * goes. Once loaded, lookup methods search the entities by model and version, path methods join
 * the product line folder with body file names, and the to*String methods write the fields back as
 * XML through XMLBuilder, with getExecutionString rendering the schedule as readable text.
 */
package com.weltetra.domain.productline.collectionprofile;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.DataChangeProperty;
import com.weltetra.protocol.opc.EventProperty;
import com.weltetra.protocol.opc.SubscriptionBasedProperty;
import com.weltetra.protocol.opc.SubscriptionType;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import org.opcfoundation.ua.core.DeadbandType;
import org.xml.sax.SAXException;

/**
 * <p>
 * <b>Title</b>: CPHeader. <br>
 * <b>Description</b>: Defines a Descriptor Header of the Collection Profile Descriptor file.
 * This is a container of CPEntity for every version of Model. It also contains information about the default attributes of CPBody file.
 */
public class CPHeader implements IClassHandler
{
	// Constants
	public static int TIME_UNIT_WEEK_IN_MINUTES = 1000 * 60 * 60 * 24 * 7 / 60000;

	/**
	 * Each unit is milliseconds divided by 60000. A day is 86400000 / 60000 = 1440 minutes, the
	 * week above is 10080 and the hour below is 60. getExecutionString and
	 * isIntervalLessThanTimeDelta divide _execInterval by these and take remainders.
	 */
	public static int TIME_UNIT_DAY_IN_MINUTES = 1000 * 60 * 60 * 24 / 60000;

	public static int TIME_UNIT_HOUR_IN_MINUTES = 1000 * 60 * 60 / 60000;

	/**
	 * getSerialCPBodyPath appends this name directly to the product line folder, with no cpID
	 * subfolder, for headers whose CP ID is -1.
	 */
	public static String c_SERIAL_NUMBER_CP = "Serial_CP.xml"; //$NON-NLS-1$

	// Fields
	public Vector _vecCPEntity = null;

	/**
	 * This list and _vecCPEntity stay null until start() meets an STL or CPList element, so
	 * methods that loop over them need a header parsed from a file that contains those elements.
	 * Each such start replaces the list with a fresh one of capacity 10.
	 */
	public Vector _vecSnmpTraps = null;

	// constructor overload
	public CPHeader(File _cpHeaderFile) throws Exception
	{
		// Chains to the no-argument constructor first, so opcSubscriptions exists before parsing
		// adds OPCS entries to it.
		this();
		// set the CPHeader object fields
		this.initFromFile(_cpHeaderFile);
	}

	// constructor overload
	public CPHeader(String pathName) throws Exception
	{
		this();
		// Only wraps the path; initFromFile reports a missing file.
		File file = new File(pathName);
		this.initFromFile(file);
	}

	/**
	 * Creates an empty header with no entity or trap lists; the other constructors run this before
	 * reading a file.
	 */
	public CPHeader()
	{
		this.opcSubscriptions = new LinkedList<>();
	}

	// constructor overload
	public CPHeader(TempFile _cpHeaderFile) throws Exception
	{
		// Handled exactly like the File constructor, through initFromFile.
		this();
		// set the CPHeader object fields
		this.initFromFile(_cpHeaderFile);
	}

	/**
	 * Package-private; returns true for every instance.
	 */
	boolean isExist()
	{
		return true;
	}

	/**
	 * Gives the full form: the entity list and SNMP traps are included and the readable schedule
	 * attribute is not, so the output carries the elements that set() and start() read.
	 */
	@Override
	public String toString()
	{
		return (this.toXMLString(false, true, false));
	}

	// IClassHandler
	@Override
	public void end(String name, boolean bFinished) throws SAXException
	{
		// Closing a CPN element commits the CPEntity built by set() into the list and clears the
		// slot for the next one. The list must already exist, so CPN has to sit inside CPList.
		if (name.equalsIgnoreCase("CPN")) //$NON-NLS-1$
		{
			this._vecCPEntity.add(this._tempCPEntity);
			this._tempCPEntity = null;
		}
		else if (name.equalsIgnoreCase(CPLIST_TAG_NAME))
		{
			// Leaving CPList makes D elements refer to the header's own last-update date again.
			this._parseStatus = XML_STATUS_NOT_PARSING;
		}
		else if (name.equalsIgnoreCase("ST")) //$NON-NLS-1$
		{
			// Commits the pending trap, whose OID may have been filled from text in between.
			this._vecSnmpTraps.add(this._tempSnmp);
			this._tempSnmp = null;
		}
	}

	// IClassHandler
	@Override
	public void endDoc() throws SAXException
	{
	}

	/**
	 * This handler collects into its own fields, so it offers no search result and, below, no tag
	 * name.
	 */
	@Override
	public Object getSearchResult()
	{
		return (null); // not needed for CPHeader class
	}

	@Override
	public String getTagName()
	{
		return (null);
	}

	@Override
	public void start(String name) throws SAXException
	{
		// Opening CPList creates a new entity list and switches _parseStatus, so later D, Model,
		// Version and ProM elements describe the current CPEntity.
		if (name.equalsIgnoreCase(CPLIST_TAG_NAME))
		{
			this._vecCPEntity = new Vector<>(10);
			this._parseStatus = XML_STATUS_PARSING_CPENTITY;
		}
		else if (name.equalsIgnoreCase("STL")) //$NON-NLS-1$
		{
			this._vecSnmpTraps = new Vector<>(10);
		}
	}

	// IClassHandler
	@Override
	public void startDoc() throws SAXException
	{
	}

	/**
	 * Returns the field itself, so a caller's append changes this header's description;
	 * getDescription below returns its text.
	 */
	public SmartString get_desc()
	{
		return (this._desc);
	}

	public String getDescription()
	{
		return (this._desc.toString());
	}

	public int getType()
	{
		return _type;
	}

	public int get_execInterval()
	{
		return (this._execInterval);
	}

	public int get_execRepNum()
	{
		return (this._execRepNum);
	}

	public String get_name()
	{
		return (this._name);
	}

	public String getName()
	{
		return (this._name);
	}

	public String get_PLID()
	{
		return (this._productLineID);
	}

	public String get_productLineID()
	{
		return (this._productLineID);
	}

	public String get_productLineName()
	{
		return (this._productLineName);
	}

	public String get_productLineVendor()
	{
		return (this._productLineVendor);
	}

	public String get_vendorID()
	{
		return (this._vendorID);
	}

	/**
	 * Collects entity names in list order, one for each entity, so duplicates are kept. It throws
	 * when no CPList was parsed.
	 */
	public Vector getAllNames()
	{
		CPEntity cpe;
		int CPEsize = this._vecCPEntity.size();
		Vector vecNames = new Vector<>(CPEsize);
		for (int i = 0; i < CPEsize; i++)
		{
			cpe = (CPEntity) this._vecCPEntity.get(i);
			vecNames.add(cpe.get_name());
		}
		return (vecNames);
	}

	/**
	 * Returns each trap's OID in list order. The STL list must have been parsed.
	 */
	public Vector<String> getOIDs()
	{
		SnmpTrap st;
		Vector<String> vecResult = new Vector<>(10);
		for (int i = 0; i < this._vecSnmpTraps.size(); i++)
		{
			st = (SnmpTrap) _vecSnmpTraps.get(i);
			vecResult.add(st.get_OID());
		}
		return (vecResult);
	}
	/**
	 * Returns a HashSet copy, so changes to the returned set don't reach the stored list. The
	 * order of the OPCS elements is lost, and entries equal under equals collapse to one.
	 */
	public Set<SubscriptionBasedProperty> getOpcSubscriptions() {
		return new HashSet<>(opcSubscriptions);
	}

	// initialize the CPHeader object from the xml file
	private void initFromFile(File i_XMLFile) throws Exception
	{
		// A missing file fails here, before the try, so its message is not wrapped in the
		// invalid-file text.
		if (!i_XMLFile.exists())
		{
			throw new Exception(i_XMLFile.getName() + " doesn't exist"); //$NON-NLS-1$
		}

		try
		{
			// parse the file
			JDocument doc = new JDocument(i_XMLFile);

			// Drives the parse: JDocument calls start, set and end on this object, and those calls
			// fill the fields.
			doc.read(this);

			// check the result
			if ((this._cpID == 0) || (this._productLineID == null))
			{
				// _cpID keeps its default 0 and _productLineID stays null when no CP or PL element
				// was read, so either one marks an incomplete file.
				throw new Exception("Missing collection profile data in xml file."); //$NON-NLS-1$
			}
		}
		catch (Exception ex)
		{
			// Any exception from reading or checking, including number format errors thrown inside
			// set(), is rethrown as a plain Exception prefixed with the file name.
			throw new Exception("invalid CPHeader file " + i_XMLFile.getName() + ":" + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	// IClassHandler
	@Override
	public void set(String name, String value) throws SAXException
	{
		// Handles text content. OID goes to the pending SnmpTrap, so it must come between an ST
		// start and its end. Dsc text is appended, so a description delivered in several text
		// callbacks joins into one.
		if (name.equals("OID")) //$NON-NLS-1$
		{
			this._tempSnmp.setOID(value);
		}
		else if (name.equals("Dsc"))
		{
			// _desc is initialised to an empty SmartString and set_desc replaces it with a new
			// one, so text chunks accumulate through append.
			if (_desc == null)
			{
				_desc = new SmartString(value);
			}

			else
			{
				_desc.append(value);
			}
		}
	}

	// IClassHandler
	@Override
	public void set(String name, Hashtable attrs) throws SAXException
	{
		// Elements are matched by name, ignoring case. Branch order matters: CP, PL, header-level
		// D, CPH and CPN are checked before the CPList-only branch, and DBND is tested on its own
		// after the whole chain.
		if (name.equalsIgnoreCase("CP")) //$NON-NLS-1$
		{
			// ID is required: a missing or non-numeric value throws NumberFormatException and ends
			// the parse. The value -1 marks a serial profile, which changes getListOfProtocols.
			this._cpID = Integer.parseInt((String) attrs.get("ID")); //$NON-NLS-1$
			if (this._cpID == -1)
			{
				this._isSerialCP = true;
			}
			this._vendorID = (String) attrs.get("VSID"); //$NON-NLS-1$
			// T is optional; an unparsable value is logged and _type keeps its default of 1.
			if (attrs.containsKey("T")) //$NON-NLS-1$
			{
				try
				{
					this._type = Integer.parseInt((String) attrs.get("T")); //$NON-NLS-1$
				}
				catch (Exception e)
				{
					Logger.WARNING("Message: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
		else if (name.equalsIgnoreCase("PL"))
		{
			// PL attributes are stored as given; a missing ID leaves _productLineID null, and
			// initFromFile then rejects the file.
			this._productLineID = (String) attrs.get("ID"); //$NON-NLS-1$
			this._productLineVendor = (String) attrs.get("Vn"); //$NON-NLS-1$
			this._productLineName = (String) attrs.get("N"); //$NON-NLS-1$
		}
		else if (name.equalsIgnoreCase("PL"))
		{
			this._productLineID = (String) attrs.get("ID"); //$NON-NLS-1$
			this._productLineVendor = (String) attrs.get("Vn"); //$NON-NLS-1$
			this._productLineName = (String) attrs.get("N"); //$NON-NLS-1$
		}
		else if (name.equalsIgnoreCase("D") && this._parseStatus != XML_STATUS_PARSING_CPENTITY) //$NON-NLS-1$
		{
			// Outside CPList, D is the header's own date. The element is rebuilt as an XML string
			// so DateParser can parse it; a bad date stops the parse with a SAXException.
			DateParser dp = DateParser.getInstance();
			XMLBuilder xb = new XMLBuilder();
			xb.addElement(name, attrs, true);
			try
			{
				this._lastUpdate = dp.toDate(xb.toString());
			}
			catch (Exception e)
			{
				Logger.ERROR("Message: " + e.getMessage(), e); //$NON-NLS-1$
				throw new SAXException(e.toString());
			}
		}
		else if (name.equalsIgnoreCase("CPH")) //$NON-NLS-1$
		{
			this._name = (String) attrs.get("N"); //$NON-NLS-1$
			// SDCA, DA and UFCN must be present, because equals on a missing attribute throws.
			// Each flag is true only for the exact string "1", so "0", "" or "true" give false.
			if (((String) attrs.get("SDCA")).equals("1")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				this._sendCollectedData = true;
			}
			else
			{
				this._sendCollectedData = false;
			}
            
            if (((String) attrs.get("DA")).equals("1")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                this._isDefaultActivation = true;
            }
            else
            {
                this._isDefaultActivation = false;
            }
            
            if (((String) attrs.get("UFCN")).equals("1")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                this._isUseForCollectNow = true;
            }
            else
            {
                this._isUseForCollectNow = false;
            }
            
            // Basic Profile parse
            String val = (String) attrs.get("BP"); //$NON-NLS-1$
            // BP, SH, FX and PM are optional and read as false when absent.
            if ((val != null) && (val.equals("1"))) //$NON-NLS-1$
            {
                this._isBasicProfile = true;
            }
            else
            {
                this._isBasicProfile = false;
            }
            
            if(attrs.containsKey("SH") && ((String)attrs.get("SH")).equals("1"))  //$NON-NLS-1$//$NON-NLS-2$
            {
                _CAselfHealing = true;
            }
            else
            {
                _CAselfHealing = false;
            }
            if(attrs.containsKey("FX") && ((String)attrs.get("FX")).equals("1"))  //$NON-NLS-1$//$NON-NLS-2$
            {
                _CAfix = true;
            }
            else
            {
                _CAfix = false;
            }
            if(attrs.containsKey("PM") && ((String)attrs.get("PM")).equals("1"))  //$NON-NLS-1$//$NON-NLS-2$
            {
                _CAPreventiveMaintenance = true;
            }
            else
            {
                _CAPreventiveMaintenance = false;
            }
		}
		else if (name.equalsIgnoreCase("CPN")) //$NON-NLS-1$
		{
			// Starts a new pending entity named by N. The CPList branch below fills it, and
			// end("CPN") adds it to the list.
			this._tempCPEntity = new CPEntity((String) attrs.get("N")); //$NON-NLS-1$
		}
		else if (this._parseStatus == XML_STATUS_PARSING_CPENTITY)
		{
			// Inside CPList each of these writes into the pending entity, so they must follow a
			// CPN. Model, Version and ProM need numeric MID, VeID and V, or the parse fails.
			if (name.equalsIgnoreCase("D")) //$NON-NLS-1$
			{
				DateParser dp = DateParser.getInstance();
				XMLBuilder xb = new XMLBuilder();
				xb.addElement(name, attrs, true);
				try
				{
					this._tempCPEntity.set_lastUpdate(dp.toDate(xb.toString()));
				}
				catch (Exception e)
				{
					Logger.ERROR("Message: " + e.getMessage(), e); //$NON-NLS-1$
					throw new SAXException(e.toString());
				}
			}
			else if (name.equalsIgnoreCase("Model")) //$NON-NLS-1$
			{
				this._tempCPEntity.set_modelID(Integer.parseInt((String) attrs.get("MID"))); //$NON-NLS-1$
				this._tempCPEntity.set_modelName((String) attrs.get("MN")); //$NON-NLS-1$
			}
			else if (name.equalsIgnoreCase("Version")) //$NON-NLS-1$
			{
				this._tempCPEntity.set_versionID(Integer.parseInt((String) attrs.get("VeID"))); //$NON-NLS-1$
				this._tempCPEntity.set_versionName((String) attrs.get("VeN")); //$NON-NLS-1$
			}
			else if (name.equalsIgnoreCase("ProM")) //$NON-NLS-1$
			{
				this._tempCPEntity.set_proMask(Integer.parseInt((String) attrs.get("V"))); //$NON-NLS-1$
			}
		}
		else if (name.equalsIgnoreCase("Ex")) //$NON-NLS-1$
		{
			try
			{
				// T is parsed as a short. Any failure, including a missing attribute, falls back
				// to type 1, which getExecutionString shows as Once.
				this._execType = new ExecutionType(Short.parseShort((String) attrs.get("T"))); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				this._execType = new ExecutionType((short) 1);

			}
			try
			{
				// RN and IT each default to 1 independently when missing or non-numeric.
				this._execRepNum = Integer.parseInt((String) attrs.get("RN")); //$NON-NLS-1$
			}
			catch (NumberFormatException e)
			{
				this._execRepNum = 1;
			}
			try
			{
				this._execInterval = Integer.parseInt((String) attrs.get("IT")); //$NON-NLS-1$
			}
			catch (NumberFormatException e)
			{
				this._execInterval = 1;
			}

			// The five time fields are all or nothing: if any one is missing or non-numeric, all
			// five become 0. For example, STH="08" with no LOD attribute yields 00:00-00:00 and
			// LOD 0.
			try
			{
				this._execSTH = Short.parseShort((String) attrs.get("STH")); //$NON-NLS-1$
				this._execSTM = Short.parseShort((String) attrs.get("STM")); //$NON-NLS-1$
				this._execETH = Short.parseShort((String) attrs.get("ETH")); //$NON-NLS-1$
				this._execETM = Short.parseShort((String) attrs.get("ETM")); //$NON-NLS-1$
				this._execLOD = Integer.parseInt((String) attrs.get("LOD")); //$NON-NLS-1$
			}
			catch (NumberFormatException e)
			{
				this._execSTH = 0;
				this._execSTM = 0;
				this._execETH = 0;
				this._execETM = 0;
				this._execLOD = 0;
			}
		}
		else if (name.equalsIgnoreCase("ST")) //$NON-NLS-1$
		{
			// Starts a pending trap, storing a missing or bad NT as 0. The OID arrives later as
			// text, and end("ST") adds the trap.
			_tempSnmp = new SnmpTrap();
			_tempSnmp.set_MIBMN((String) attrs.get("MIBMN")); //$NON-NLS-1$
			try
			{
				_tempSnmp.setNT(Integer.parseInt((String) attrs.get("NT"))); //$NON-NLS-1$
			}
			catch (NumberFormatException e)
			{
				_tempSnmp.setNT(0);
			}
		}
		else if (name.equalsIgnoreCase("OPCS")) //$NON-NLS-1$
		{
		    SubscriptionBasedProperty subscriptionProperty = null;
		    String type = (String)attrs.get("T"); //$NON-NLS-1$
		    // T, ID and PRT must all be numeric, or the parse fails. Only DATA_CHANGE and EVENT
		    // build a property; both get a null second argument and the publish rate from PRT.
		    SubscriptionType subscriptionType = SubscriptionType.getInstance(Integer.parseInt(type));
		    
		    String propertyIdStr = (String)attrs.get("ID");
            int propertyId = Integer.parseInt(propertyIdStr);
		    int publishRate = Integer.parseInt((String)attrs.get("PRT")); //$NON-NLS-1$
		    
		    if (subscriptionType == SubscriptionType.DATA_CHANGE)
		    {
		        subscriptionProperty = new DataChangeProperty(propertyId, null, publishRate);
		    }
		    else if (subscriptionType == SubscriptionType.EVENT)
		    {
		        subscriptionProperty = new EventProperty(propertyId, null, publishRate);
		    }
		    // Entries are appended in document order, which DBND relies on.
		    opcSubscriptions.add(subscriptionProperty);

		}
		// DBND is matched after the chain, independently of it, and applies to the most recently
		// added OPCS entry. It therefore has to follow a data-change OPCS element for the cast to
		// hold.
		if (name.equalsIgnoreCase("DBND")) //$NON-NLS-1$
		{
		        String deadbandType = (String) attrs.get("T");
                String deadbandValue = (String) attrs.get("V");
                // A deadband with an empty or missing T or V is skipped, leaving the subscription
                // unchanged.
                if (deadbandType == null || deadbandType.equals("") || deadbandValue == null || deadbandValue.equals(""))
                {
                    // ignore a deadband without type or value
                    return;
                }
                DataChangeProperty dataChangeProperty = ((DataChangeProperty) opcSubscriptions.getLast());
                // T is the numeric DeadbandType code and V is a decimal; for example, V="0.5" sets
                // 0.5. Non-numeric values throw and end the parse.
                dataChangeProperty.setDeadbandType(DeadbandType.valueOf(Integer.parseInt(deadbandType)));
                dataChangeProperty.setDeadbandValue(Double.valueOf(deadbandValue));
		}
				
	}

	/**
	 * Replaces any description accumulated during parsing.
	 */
	public void set_desc(String new_desc)
	{
		this._desc = new SmartString(new_desc);
	}

	public int get_cpID()
	{
		return (this._cpID);
	}

	public int getCpID()
	{
		return (this._cpID);
	}

	/**
	 * Gets _execLOD 
	 */
	public int get_execLOD()
	{
		return (this._execLOD);
	}

	/**
	 * Gets _lastUpdate 
	 */
	public Calendar get_lastUpdate()
	{
		return (this._lastUpdate);
	}

	/**
	 * Gets _parseStatus 
	 */
	public int get_parseStatus()
	{
		return (this._parseStatus);
	}

	/**
	 * Gets _tempCPEntity 
	 */
	public CPEntity get_tempCPEntity()
	{
		return (this._tempCPEntity);
	}

	/**
	 * Gets _tempSnmp 
	 */
	public SnmpTrap get_tempSnmp()
	{
		return (this._tempSnmp);
	}

	// constants
	private static final String CPLIST_TAG_NAME = "CPList"; //$NON-NLS-1$

	/**
	 * Values of _parseStatus; the field's default 0 means parsing is outside CPList.
	 */
	private static final int XML_STATUS_NOT_PARSING = 0;

	private static final int XML_STATUS_PARSING_CPENTITY = 2;

	// Fields
	private int _cpID = 0;

	/**
	 * Default type, kept when CP has no usable T attribute, and written back as the T attribute of
	 * CP.
	 */
	private int _type = 1;

	/**
	 * Starts empty rather than null, so Dsc text appends to it and the writers can call toString
	 * on it.
	 */
	private SmartString _desc = new SmartString(""); //$NON-NLS-1$

	private short _execETH;

	private short _execETM;

	/**
	 * Read from the IT attribute of Ex; for example, 90 is shown as 1 hours and 30 minutes.
	 */
	private int _execInterval; // in minutes

	/**
	 * Days of the week stored as decimal digits, 1 for Sunday through 7 for Saturday; for example,
	 * 26 is Monday and Friday, and a seven-digit value reads as every day.
	 */
	private int _execLOD;

	private int _execRepNum;

	private short _execSTH;

	private short _execSTM;

	/**
	 * Stays null if no Ex element was read; the writers and getExecutionString dereference it.
	 */
	private ExecutionType _execType = null;

	private boolean _isDefaultActivation;
    
    private boolean _isUseForCollectNow;
    
    private boolean _isBasicProfile;

	private Calendar _lastUpdate = null;
	
	private String _name = null;
    
	/**
	 * Public and mutable. OPCS elements append to it, and DBND edits its last entry.
	 */
	public LinkedList<SubscriptionBasedProperty> opcSubscriptions = null;
	
	/**
	 * Decides whether a D element belongs to the header or to the pending CPEntity.
	 */
	private int _parseStatus;

	private String _productLineID = null;

	private String _productLineName = null;

	private String _productLineVendor = null;

	private boolean _sendCollectedData = false;

	/**
	 * Pending items that live between their start in set() and their commit in end(); null outside
	 * those elements.
	 */
	private CPEntity _tempCPEntity = null;

	private SnmpTrap _tempSnmp = null;

	private String _vendorID = null;
	
    private boolean _isSpecificInstance = false;

    private boolean _CAselfHealing = false;
    private boolean _CAfix = false;
    private boolean _CAPreventiveMaintenance = false;

    /**
     * Set when the CP ID is -1; protocol lookups then use the first entity regardless of model and
     * version.
     */
    private boolean _isSerialCP = false;

	/**
	 * Returns the name of the first entity that matches both IDs, or null when none does.
	 */
	public String getCPBodyName(int MID, int VeID)
	{

		for( int i = 0 ; i < _vecCPEntity.size() ; i++){

			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			
			if ((cpe.get_modelID() == MID) && (cpe.get_versionID() == VeID))
			{
				return (cpe.get_name());
			}
		}
		return (null);
	}
	
	/**
	 * Builds <PL folder><c_CPHEADERS_FOLDER><cpID><separator><body name>.xml. For example, cpID 12
	 * and body "B1" end in "12/B1.xml" where the separator is '/'. Returns null when the product
	 * line folder or the body name is unknown, or the lookup throws.
	 */
	public String getCPBodyPath(int MID, int VeID)
	{
		try
		{
			// A product line database is created on each call. Any exception from it is logged and
			// turns into a null result.
			ProductLinesDB pdb = ProductLinesDBFactory.createProductLinesDB();
			String path = pdb.getPLPath(this._productLineID);
			if (path == null)
			{
				Logger.LOG("Error getting cp body file - product line folder doesn't exists ID:" + this._productLineID); //$NON-NLS-1$
				return null;
			}

            // A missing model and version returns null without logging, unlike a missing folder.
            String bodyName = getCPBodyName(MID, VeID);
            if (bodyName == null)
            {
                return null;
            }
            return (path + CollectionProfilesDB.c_CPHEADERS_FOLDER + Integer.toString(this._cpID) + File.separator + bodyName + ".xml"); //$NON-NLS-1$

		}
		catch (Exception e)
		{
			Logger.LOG("Error getting CP body file path:" + e); //$NON-NLS-1$
			return null;
		}

	}

	/**
	 * For a normal profile, returns the protocol mask of the first entity matching both IDs, or
	 * logs and returns 0 when none matches. A serial profile ignores both arguments and returns
	 * the first entity's mask, so it needs at least one entity.
	 */
	public int getListOfProtocols(int _modelID, int _versionID) {
		if(_isSerialCP== false){
		
			for (int i = 0; i < this._vecCPEntity.size(); i++)
			{
		
				CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
				
				if ((cpe.get_modelID() == _modelID) && (cpe.get_versionID() == _versionID))
				{
					
					return (cpe.get_proMask());
				}
			}
			Logger.LOG("Get CP protocols list error: model ID " + _modelID + " version ID " + _versionID); //$NON-NLS-1$ //$NON-NLS-2$
			return 0;
		}
		else{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(0);
			return (cpe.get_proMask());
		}
	}
	
	/**
	 * Uses the same folder lookup as getCPBodyPath, but the file is the fixed serial name directly
	 * under the folder. Errors are logged and give null.
	 */
	public String getSerialCPBodyPath()
	{
		 
		try
		{
			ProductLinesDB pdb = ProductLinesDBFactory.createProductLinesDB();
			String path = pdb.getPLPath(this._productLineID);
			if (path == null)
			{
				Logger.LOG("Error getting serial cp body file - product line folder doesn't exists ID:" + this._productLineID); //$NON-NLS-1$
				return null;
			}

            return (path + CPHeader.c_SERIAL_NUMBER_CP);

		}
		catch (Exception e)
		{
			Logger.LOG("Error getting CP body file path:" + e); //$NON-NLS-1$
			return null;
		}

	}	
	
	public boolean isDefaultActivation()
	{
		return _isDefaultActivation;
	}
    
    public boolean is_UseForCollectNow()
    {
        return _isUseForCollectNow;
    }

	/**
	 * Unlike isCPExistForMV, this accepts a header with no entity list and answers false.
	 */
	boolean isModelVersionExist(int ModelID, int VersionID)
	{
		if (_vecCPEntity == null)
		{
			return false;
		}

		CPEntity cpe = null;
		for (int i = 0; i < _vecCPEntity.size(); i++)
		{
			cpe = (CPEntity) _vecCPEntity.get(i);
			if ((cpe.get_modelID() == ModelID) && (cpe.get_versionID() == VersionID))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a skeleton header with placeholder values: CP ID -1, name Violation, and every other
	 * attribute empty.
	 */
	public static String toEmptyString()
	{
		XMLBuilder _xmlBuilder = new XMLBuilder();
		Hashtable params = new Hashtable<>(2);
		
        // Read back through set(), ID -1 marks the header serial and the empty flags read as
        // false. The empty Ex values fall back to type 1, RN and IT of 1 and all times 0. Model,
        // Version and ProM are ignored because no CPList encloses them.
        params.put("ID", "-1");	//$NON-NLS-1$ //$NON-NLS-2$
		params.put("VSID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.createDoc("CP", params); //$NON-NLS-1$
		params = new Hashtable<>(4);
		params.put("N", "Violation"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("SDCA", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("UFCN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("BP", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("DA", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("SH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("FX", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("PM", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("CPH", params, false); //$NON-NLS-1$
		
		
		
		// PL
		params = new Hashtable<>(3);
		params.put("ID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("N", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("Vn", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("PL", params, false); //$NON-NLS-1$
		_xmlBuilder.close();
		// Model
		params = new Hashtable<>(2);
		params.put("MN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("MID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("Model", params, false); //$NON-NLS-1$
		_xmlBuilder.close();
		// Version
		params = new Hashtable<>(2);
		params.put("VeN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("VeID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("Version", params, false); //$NON-NLS-1$
		_xmlBuilder.close();
		// Exe
		params = new Hashtable<>(8);
		params.put("T", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("RN", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("IT", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("STH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("STM", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("ETH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("ETM", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("Ex", params, false);    //$NON-NLS-1$
		_xmlBuilder.close();        
		// Protocol Mask
		params = new Hashtable<>(1);
		params.put("V", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.addElement("ProM", params, false); //$NON-NLS-1$
		_xmlBuilder.close();		
		// Desc
		_xmlBuilder.addElement("Dsc", ""); //$NON-NLS-1$ //$NON-NLS-2$
		_xmlBuilder.close();
		_xmlBuilder.closeDoc();
		return (_xmlBuilder.toString());
	}

	/**
	 * Builds an XML string with the CP element (ID, VSID, N, T) and the last update date only.
	 * 
	 * @return XML formatted string
	 */
	public String toHeaderOnlyString()
	{
		// _vendorID and _name must be non-null, since Hashtable rejects null values. Unlike the
		// other writers, this one puts N on CP and writes no CPH, PL or schedule.
		XMLBuilder builder = new XMLBuilder();
		//////////////////////////////////////////////////////////////////
		// CP
		//////////////////////////////////////////////////////////////////
		Hashtable params = new Hashtable<>(3);
		params.put("ID", Integer.toString(_cpID)); //$NON-NLS-1$
		params.put("VSID", _vendorID); //$NON-NLS-1$
		params.put("N", _name); //$NON-NLS-1$
		params.put("T", Integer.toString(this._type)); //$NON-NLS-1$
		builder.createDoc("CP", params); //$NON-NLS-1$
		DateParser dp = DateParser.getInstance();
		builder.addNode(dp.toXml(_lastUpdate));
		builder.closeDoc();
		return (builder.toString());
	}

	/**
	 * build an XML string represent the Collection Profile Header in the template file format
	 * 
	 * @return XML formatted string
	 */
	public String toString(int MdlID, int VerID, ExecutionType executionType) throws RuntimeException
	{
		// Writes the header for one model and version. It has the same CP, CPH, PL and date parts
		// as toXMLString, then only the matching entity's Model and Version, the Ex schedule and
		// the description. A null product line name or vendor throws, because Hashtable rejects
		// null values.
		XMLBuilder builder = new XMLBuilder();
		Hashtable params = new Hashtable<>(2);

		//////////////////////////////////////////////////////////////////
		// Collection Profile Descriptor
		//////////////////////////////////////////////////////////////////
		params.put("ID", Integer.toString(_cpID)); //$NON-NLS-1$
		params.put("VSID", _vendorID); //$NON-NLS-1$
		params.put("T", Integer.toString(this._type)); //$NON-NLS-1$
		builder.createDoc("CP", params); //$NON-NLS-1$
		//////////////////////////////////////////////////////////////////
		// Collection Profile Header
		//////////////////////////////////////////////////////////////////
		params = new Hashtable<>(4);
		params.put("N", _name); //$NON-NLS-1$
		// Each boolean is written as "1" or "0", the same strings that set() tests for.
		if (_sendCollectedData)
		{
			params.put("SDCA", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			params.put("SDCA", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (_isUseForCollectNow)
        {
		    params.put("UFCN", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("UFCN", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		if (_isDefaultActivation)
        {
            params.put("DA", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("DA", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		if (_isBasicProfile)
		{
			params.put("BP", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			params.put("BP", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if(_CAselfHealing)
        {
            params.put("SH", "1"); //$NON-NLS-1$//$NON-NLS-2$
        }
        else
        {
            params.put("SH", "0"); //$NON-NLS-1$//$NON-NLS-2$
        }
        if(_CAfix)
        {
            params.put("FX", "1"); //$NON-NLS-1$//$NON-NLS-2$
        }
        else
        {
            params.put("FX", "0"); //$NON-NLS-1$//$NON-NLS-2$
        }
        if (_CAPreventiveMaintenance)
        {
            params.put("PM", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("PM", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		builder.addElement("CPH", params, false); //$NON-NLS-1$
		
		params = new Hashtable<>(3);
		params.put("ID", this._productLineID); //$NON-NLS-1$
		params.put("N", _productLineName); //$NON-NLS-1$
		params.put("Vn", _productLineVendor); //$NON-NLS-1$
		builder.addElement("PL", params, false); //$NON-NLS-1$
		builder.close();
		builder.addElement("LastUpdateDate", false); //$NON-NLS-1$
		DateParser dp = DateParser.getInstance();
		builder.addNode(dp.toXml(_lastUpdate));
		builder.close();
		int i;
		// Writes the first matching entity only. After a break, i is still below the size, so
		// reaching the size means no match and the call throws RuntimeException.
		for (i = 0; i < this._vecCPEntity.size(); i++)
		{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			if ((cpe.get_modelID() == MdlID) && (cpe.get_versionID() == VerID))
			{
				params = new Hashtable<>(2);
				params.put("MN", cpe.get_modelName()); //$NON-NLS-1$
				params.put("MID", Integer.toString(cpe.get_modelID())); //$NON-NLS-1$
				builder.addElement("Model", params, false); //$NON-NLS-1$
				builder.close();
				params = new Hashtable<>(2);
				params.put("VeN", cpe.get_versionName()); //$NON-NLS-1$
				params.put("VeID", Integer.toString(cpe.get_versionID())); //$NON-NLS-1$
				builder.addElement("Version", params, false); //$NON-NLS-1$
				builder.close();
				break;
			}
		}

		// didn't find the model ID & Version ID
		if (i >= this._vecCPEntity.size())
		{
			Logger.LOG("CPHeader.toString() failed. Didn't find Model ID:" + MdlID + " Version ID:" + VerID); //$NON-NLS-1$ //$NON-NLS-2$
			throw (new RuntimeException("Didn't find Model ID:" + MdlID + " Version ID:" + VerID)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		//////////////////////////////////////////////////////////////////
		// Executions
		//////////////////////////////////////////////////////////////////
		// example: <Ex T="3" RN="1" IT="1" STH="11" STM="11" ETH="12" ETM="12" LOD=""/>
		
		params = new Hashtable<>(8);

		//use input parameter execution type
		if(executionType == null)
		{
			// A null executionType keeps the parsed type. Any other value replaces it in the
			// output only, and _execType is left unchanged.
			params.put("T", _execType.toString()); //$NON-NLS-1$
		}
		else
		{
			params.put("T", executionType.toString()); //$NON-NLS-1$
		}
		
		params.put("RN", Integer.toString(this._execRepNum)); //$NON-NLS-1$
		params.put("IT", Integer.toString(this._execInterval)); //$NON-NLS-1$
		String STH = Short.toString(_execSTH);
		String STM = Short.toString(_execSTM);
		String ETH = Short.toString(_execETH);
		String ETM = Short.toString(_execETM);
		// Values under 10 get a leading zero, so 8 becomes "08" and hours and minutes up to 99 are
		// written with two digits.
		if (_execSTH < 10)
		{
			STH = '0' + STH;
		}
		params.put("STH", STH); //$NON-NLS-1$
		if (_execSTM < 10)
		{
			STM = '0' + STM;
		}
		params.put("STM", STM); //$NON-NLS-1$
		if (_execETH < 10)
		{
			ETH = '0' + ETH;
		}
		params.put("ETH", ETH); //$NON-NLS-1$
		if (_execETM < 10)
		{
			ETM = '0' + ETM;
		}
		params.put("ETM", ETM); //$NON-NLS-1$
		builder.addElement("Ex", params, false);     //$NON-NLS-1$
		builder.close();        
        
		builder.addElement("Dsc", _desc.toString()); //$NON-NLS-1$
		builder.close();
		builder.closeDoc();
		return (builder.toString());
	}    
	
	public boolean isSendCollectedData()
	{
		return _sendCollectedData;
	}

	public short get_execETH()
	{
		return _execETH;
	}

	public short get_execETM()
	{
		return _execETM;
	}

	public short get_execSTH()
	{
		return _execSTH;
	}

	public short get_execSTM()
	{
		return _execSTM;
	}

	public ExecutionType get_execType()
	{
		return _execType;
	}
	public String getExecutionType(){
		return _execType.toString();
	}
	
	/**
	 * Text for the normal view, which includes the repetition count.
	 */
	public String getExecutionString()
	{
	    return getExecutionString(false);
	}
	
	/**
	 * Renders the schedule as readable text according to the execution type; b_ForRunningCP only
	 * drops the repetition count for type 3.
	 */
	private String getExecutionString(boolean b_ForRunningCP)
	{
		// example: <Ex T="3" RN="1" IT="1" STH="11" STM="11" ETH="12" ETM="12" LOD=""/>
		String STH = Short.toString(_execSTH);
		// Padded the same way as in the writers, for the time range shown by type 4.
		String STM = Short.toString(_execSTM);
		String ETH = Short.toString(_execETH);
		String ETM = Short.toString(_execETM);
		if (_execSTH < 10)
		{
			STH = '0' + STH;
		}
		if (_execSTM < 10)
		{
			STM = '0' + STM;
		}
		if (_execETH < 10)
		{
			ETH = '0' + ETH;
		}
		if (_execETM < 10)
		{
			ETM = '0' + ETM;
		}

		// Unknown types such as 5 fall through to default and return this empty string.
		String result = ""; //$NON-NLS-1$

		switch (_execType.getExecType())
		{
		case 1: // once
			result = "Once"; //$NON-NLS-1$
			break;
		case 2: // on trap
			result = "On Trap"; //$NON-NLS-1$
			break;
		// The interval is shown in the largest unit it reaches plus only the next unit of the
		// remainder; anything smaller is dropped. For example, 11520 gives 1 weeks and 1 days,
		// 1530 gives 1 days and 1 hours without the 30 minutes, and 90 gives 1 hours and 30
		// minutes.
		case 3: // repetitive interval
			result += "Every "; //$NON-NLS-1$
			if (_execInterval / TIME_UNIT_WEEK_IN_MINUTES > 0)
			{
				result += Integer.toString(_execInterval / TIME_UNIT_WEEK_IN_MINUTES) + " weeks"; //$NON-NLS-1$
				if ( (_execInterval % TIME_UNIT_WEEK_IN_MINUTES) / TIME_UNIT_DAY_IN_MINUTES > 0) // remaining days
				{
					result += " and " + (_execInterval % TIME_UNIT_WEEK_IN_MINUTES) / TIME_UNIT_DAY_IN_MINUTES + " days"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else
			{
				if (_execInterval / TIME_UNIT_DAY_IN_MINUTES > 0)
				{
					result += Integer.toString(_execInterval / TIME_UNIT_DAY_IN_MINUTES) + " days"; //$NON-NLS-1$
					if ((_execInterval % TIME_UNIT_DAY_IN_MINUTES) / TIME_UNIT_HOUR_IN_MINUTES > 0) // remaining hours
					{
						result += " and " + (_execInterval % TIME_UNIT_DAY_IN_MINUTES) / TIME_UNIT_HOUR_IN_MINUTES + " hours"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				else
				{
					if (_execInterval / TIME_UNIT_HOUR_IN_MINUTES > 0)
					{
						result += Integer.toString(_execInterval / TIME_UNIT_HOUR_IN_MINUTES) + " hours"; //$NON-NLS-1$
						if (_execInterval % TIME_UNIT_HOUR_IN_MINUTES > 0) // remaining minutes
						{
							result += " and " + Integer.toString(_execInterval % TIME_UNIT_HOUR_IN_MINUTES) + " minutes"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					else
					{
						result += Integer.toString(_execInterval) + " minutes"; //$NON-NLS-1$
					}
				}
			}

			// if scheduled several time (-1 means infinite repetition)
			// don't show in running collection screen
            if (_execRepNum != -1 && !b_ForRunningCP)
			{
				// With RN 3 this appends ", 3 times".
				result += ", " + String.valueOf(_execRepNum) + " times"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		case 4: // repetitive time
			// If the interval fits inside the daily window, the text is Every <interval>, <days>
			// between start-end; otherwise only the days and the start time appear. Example:
			// 08:00-17:00 is a 540-minute window, so IT 60 with LOD 26 reads Every 1 hours, Mon
			// and Fri between 08:00-17:00, while IT 600 reads Every Mon and Fri on 08:00.
			boolean bIntervalOK = isIntervalLessThanTimeDelta();

			if (bIntervalOK)
			{
				result += "Every "; //$NON-NLS-1$
				if (_execInterval / TIME_UNIT_HOUR_IN_MINUTES > 0)
				{
					result += Integer.toString(_execInterval / TIME_UNIT_HOUR_IN_MINUTES) + " hours"; //$NON-NLS-1$
					if (_execInterval % TIME_UNIT_HOUR_IN_MINUTES > 0)
					{
						result += " and " + Integer.toString(_execInterval % TIME_UNIT_HOUR_IN_MINUTES) + " minutes"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				else
				{
					result += Integer.toString(_execInterval) + " minutes"; //$NON-NLS-1$
				}
				result += ", "; //$NON-NLS-1$
			}

			String lod = Integer.toString(_execLOD);
			// Any seven-digit LOD reads as every day; the digits themselves are not checked.
			if (lod.length() == 7)
			{
				result += "Every day"; //$NON-NLS-1$
			}
			else // specific days
			{
				if (!bIntervalOK)
				{
					result += "Every "; //$NON-NLS-1$
				}
				// Each digit adds a day name. " and " goes before the last digit and ", " after
				// each digit except the last two, so 135 reads Sun, Tue and Thu. Digits outside 1
				// to 7, such as 0, add nothing.
				for (int i = 0; i < lod.length(); i++)
				{
					if ( (i == lod.length() - 1) && (i > 0))
					{
						result += " and "; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '1')
					{
						result += "Sun"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '2')
					{
						result += "Mon"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '3')
					{
						result += "Tue"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '4')
					{
						result += "Wed"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '5')
					{
						result += "Thu"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '6')
					{
						result += "Fri"; //$NON-NLS-1$
					}
					if (lod.charAt(i) == '7')
					{
						result += "Sat"; //$NON-NLS-1$
					}
					if (i < (lod.length() - 2))
					{
						result += ", "; //$NON-NLS-1$
					}
				}
			}
			if (bIntervalOK)
			{
				result += " between " + STH + ":" + STM + "-" + ETH + ":" + ETM; //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				result += " on " + STH + ":" + STM; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			break;

            // Type 6 is fixed text and uses none of the schedule fields.
            case 6: // OPC subscription
                result = "OPC Subscription"; //$NON-NLS-1$
                break;

		default:
			break;
		}
		return (result);
	}

	
	/**
	 * b_forUI adds the readable schedule as the Number attribute of Ex, writes entities through
	 * toStringForView and leaves out the SNMP trap list. b_withModelVersion adds a CPList of all
	 * entities. b_forRunningCP only reaches getExecutionString.
	 */
	public String toXMLString(boolean b_forUI, boolean b_withModelVersion, boolean b_forRunningCP)
	{
		XMLBuilder builder = new XMLBuilder();

		//////////////////////////////////////////////////////////////////
		// Collection Profile Descriptor
		//////////////////////////////////////////////////////////////////
		Hashtable params = new Hashtable<>(3);
		// One Hashtable is cleared and refilled for each element; as in the other writers, null
		// field values would throw on put.
		params.put("ID", Integer.toString(_cpID)); //$NON-NLS-1$
		params.put("VSID", _vendorID); //$NON-NLS-1$
		params.put("T", Integer.toString(this._type)); //$NON-NLS-1$
		builder.createDoc("CP", params); //$NON-NLS-1$

		//////////////////////////////////////////////////////////////////
		// Collection Profile Header
		//////////////////////////////////////////////////////////////////
		params.clear();
		params.put("N", _name); //$NON-NLS-1$
		
		if (_sendCollectedData)
		{
			params.put("SDCA", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			params.put("SDCA", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (_isUseForCollectNow)
        {
            params.put("UFCN", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("UFCN", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		if (_isDefaultActivation)
        {
            params.put("DA", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("DA", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		if (_isBasicProfile)
        {
            params.put("BP", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("BP", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		if(_CAselfHealing)
        {
            params.put("SH", "1"); //$NON-NLS-1$//$NON-NLS-2$
        }
        else
        {
            params.put("SH", "0"); //$NON-NLS-1$//$NON-NLS-2$
        }
        if(_CAfix)
        {
            params.put("FX", "1"); //$NON-NLS-1$//$NON-NLS-2$
        }
        else
        {
            params.put("FX", "0"); //$NON-NLS-1$//$NON-NLS-2$
        }
        if (_CAPreventiveMaintenance)
        {
            params.put("PM", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            params.put("PM", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		
		builder.addElement("CPH", params, false); //$NON-NLS-1$
				
		params.clear();
		params.put("ID", this._productLineID); //$NON-NLS-1$
		params.put("N", _productLineName); //$NON-NLS-1$
		params.put("Vn", _productLineVendor); //$NON-NLS-1$
		builder.addElement("PL", params, false); //$NON-NLS-1$
		builder.close();
		builder.addElement("LastUpdateDate", false); //$NON-NLS-1$
		DateParser dp = DateParser.getInstance();
		builder.addNode(dp.toXml(_lastUpdate));
		builder.close();
		
		CPEntity cpe;
		// _vecCPEntity must be non-null when this flag is set.
		if (b_withModelVersion)
		{
			builder.addElement("CPList", false); //$NON-NLS-1$
			for (int i = 0; i < this._vecCPEntity.size(); i++)
			{
				cpe = (CPEntity) _vecCPEntity.get(i);
				if (b_forUI)
				{
					builder.addNode(cpe.toStringForView());
				}
				else
				{
					builder.addNode(cpe.toString());
				}
			}
			builder.close();
		}

		//////////////////////////////////////////////////////////////////
		// Executions
		//////////////////////////////////////////////////////////////////
		// example: <Ex T="3" RN="1" IT="1" STH="11" STM="11" ETH="12" ETM="12" LOD=""/>
		params.clear();

		params.put("T", _execType.toString()); //$NON-NLS-1$
		params.put("RN", Integer.toString(this._execRepNum)); //$NON-NLS-1$
		params.put("IT", Integer.toString(this._execInterval)); //$NON-NLS-1$
		String STH = Short.toString(_execSTH);
		String STM = Short.toString(_execSTM);
		String ETH = Short.toString(_execETH);
		String ETM = Short.toString(_execETM);
		if (_execSTH < 10)
		{
			STH = '0' + STH;
		}
		params.put("STH", STH); //$NON-NLS-1$
		if (_execSTM < 10)
		{
			STM = '0' + STM;
		}
		params.put("STM", STM); //$NON-NLS-1$
		if (_execETH < 10)
		{
			ETH = '0' + ETH;
		}
		params.put("ETH", ETH); //$NON-NLS-1$
		if (_execETM < 10)
		{
			ETM = '0' + ETM;
		}
		params.put("ETM", ETM); //$NON-NLS-1$
		if (b_forUI)
		{
            params.put("Number", getExecutionString(b_forRunningCP)); //$NON-NLS-1$
		}
		builder.addElement("Ex", params, false);     //$NON-NLS-1$
		
		// Non-UI output writes every SNMP trap, so _vecSnmpTraps must be non-null.
		if (!b_forUI)
		{		
			/////////////////////////////////////////////////////////////////
			// SnmpTraps
			/////////////////////////////////////////////////////////////////
			builder.addElement("STL", false); //$NON-NLS-1$
			for (int i = 0; i < this._vecSnmpTraps.size(); i++)
			{
				
				SnmpTrap st = (SnmpTrap) _vecSnmpTraps.get(i);
				builder.addNode(st.toString());
	
			}
			builder.close();		
		}
		builder.close();
        
		builder.addElement("Dsc", _desc.toString()); //$NON-NLS-1$
		builder.close();
		builder.closeDoc();
		return (builder.toString());
	}

	/**
	 * Compares the interval with the length of the start-to-end window in minutes, wrapping past
	 * midnight. Example: 22:00 to 02:00 gives 120 - 1320 = -1200, plus 1440 makes 240, so an IT of
	 * up to 240 passes. Equal start and end times give a zero window, which only an interval of 0
	 * or less fits.
	 */
	private boolean isIntervalLessThanTimeDelta()
	{
		int start = _execSTH * TIME_UNIT_HOUR_IN_MINUTES + _execSTM;
		int end = _execETH * TIME_UNIT_HOUR_IN_MINUTES + _execETM;
		int delta = end - start;
		if (delta < 0)
		{
			delta = delta + TIME_UNIT_DAY_IN_MINUTES;
		}
		return (_execInterval <= delta);
	}
	
    public boolean isSpecificInstance()
    {
        return _isSpecificInstance;
    }

    /**
     * Uses the same match as getCPBodyName, but throws when no entity list was parsed, unlike
     * isModelVersionExist.
     */
    public boolean isCPExistForMV(int MID, int VeID)
    {
		for( int i = 0 ; i < _vecCPEntity.size() ; i++)
		{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			if ((cpe.get_modelID() == MID) && (cpe.get_versionID() == VeID))
			{
				return(true);
			}
		}
		return(false);
	
    }

	/**
	 * These three methods pass the same mark to every entity in the list, and each needs the
	 * entity list to exist.
	 */
	protected void markAsNew()
	{
		for( int i = 0 ; i < _vecCPEntity.size() ; i++)
		{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			cpe.markAsNew();
		}		
	}

	protected void markAsUpdated()
	{
		for( int i = 0 ; i < _vecCPEntity.size() ; i++)
		{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			cpe.markAsUpdated();
		}	
	}

	protected void markAsSame()
	{
		for( int i = 0 ; i < _vecCPEntity.size() ; i++)
		{
			CPEntity cpe = (CPEntity) _vecCPEntity.get(i);
			cpe.markAsSame();
		}	
	}

	public boolean isCAfix() {
		return _CAfix;
	}

	public boolean isCAPreventiveMaintenance() {
		return _CAPreventiveMaintenance;
	}

	public boolean isCAselfHealing() {
		return _CAselfHealing;
	}

}
