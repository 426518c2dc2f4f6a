/*
 * Holds one problem report parsed from its XML: the XML-string constructor passes itself to
 * JDocument.read as the IClassHandler, and the start, set and end callbacks fill the contact
 * fields, severity, reason, multi-part description, creation date, product lines and a table from
 * device serial number to data collection ids. startDoc must run before any PL, Device or CD
 * element, because it creates the product line vector and the device table. After parsing,
 * getHtOfCollections turns that device table into TempFile contents through the data collection
 * database, and toString returns the kept XML body.
 */
package com.weltetra.domain.report;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

public class ReportEntity implements IClassHandler, IProblemReportConstant {
	/**
	 * Closing tag of the serialized report object, returned by getEndingTag.
	 */
	private static final String c_REPORT_CLS_TAG = "</SSPObject>";

	private String _reportID = null;
	private SeverityWrapper _severity = null;
	private StringBuffer _description = new StringBuffer();;
	private String _TTNumber = "";
	private ReportReason _reportReason = null;
	// maps each device serial number (KEY) to its vector of data collection ids
	private Hashtable _htOfData = null;
	/**
	 * Set only through setOfBytesColl; nothing in the parsing callbacks fills it.
	 */
	private Hashtable _htOfBytesColl = null;
	/**
	 * Milliseconds since the epoch, filled from the D element inside CreationDate or given
	 * directly by setXMLBody.
	 */
	private long _creationDate;
	/**
	 * Serial number of the Device element currently open; CD elements add their ids to
	 * _collectionsVector until the end of that Device stores the vector under this key.
	 */
	private String _currentDeviceID = null;
	private Vector _collectionsVector = null;
	private String _xmlBody = null;
	/**
	 * True from the start of CreationDate until the first D element after it, so only that D is
	 * read as the creation date.
	 */
	private boolean _isCreationDate = false;
	private Vector productLines = null;
	private String _firstName = "";
	private String _lastName = "";
	private String _companyName = "";
	private String _workPhone = "";
	private String _email = "";
	/**
	 * Counts Dsc elements so that each one after the first is preceded by a newline.
	 */
	private int _numOfDescriptionRead = 0;


public ReportEntity() {


}

	/**
  * Constructor
  * Keeps the given report XML as the body and parses it into this entity.
  */
public ReportEntity(String XMlStr) throws SAXException {
	_xmlBody = XMlStr;
	_description = new StringBuffer();

	JDocument doc = new JDocument(XMlStr);
	doc.read(this);
}

/**
	 * End handler: when a Device element ends, its collected data collection ids
	 * are stored under the device serial number.
	 * @param aName The element name.
	 * @param bFinished <code>true</code> in case a stop was called
	 * @throws SAXException if the same device appears twice.
	 */
public void end(String aName,boolean bFinished) throws SAXException {
    if (aName.equals("Device")) {
	// A second Device with the same serial number aborts the whole parse with a SAXException.
	if(_htOfData.containsKey(_currentDeviceID)) {
	    Logger.ERROR("Same device appeared twice");
	    throw new SAXException("Same device appeared twice");
	}
	// Devices with no CD children are left out of the table, so every stored vector holds at least
	// one collection id.
	if(_collectionsVector.size()>0) {
	    _htOfData.put(_currentDeviceID,_collectionsVector);
	}
	else {
	    _htOfData.remove(_currentDeviceID);
	}
    }
}


public void endDoc() throws SAXException {

}

public String get_description() {
    return _description.toString();
}


public String get_email() {
    return _email;
}


public SeverityWrapper get_severity() {
    return _severity;
}


public String getCompanyName() {
	return _companyName;
}


public long getCreationDate() {
	return _creationDate;
}


public String getEmail() {
	return _email;
}


public static String getEndingTag() {
	return c_REPORT_CLS_TAG;
}


public String getFirstName() {
	return _firstName;
}


public Hashtable getHtOfCollections() {
    DataCollectionDB dcDB = null;
    Vector vec = null;
    Hashtable hTOfDces = null;
    Enumeration devicesEnum = null;
    String currentDevice = null;
    Hashtable htOfCollections = new Hashtable(5);
    DataCollectionEntity dce = null;

    // Get the collection ids
    try {
	dcDB = DataCollectionDBFactory.createDataCollectionDB();

	// The database returns, for the device-to-ids table, each device serial number mapped to a
	// vector of DataCollectionEntity objects.
	hTOfDces = dcDB.getHtOfdataCollectionEntitys(this.getOfData());
	devicesEnum = hTOfDces.keys();
	for(boolean more = devicesEnum!=null; more; more = devicesEnum.hasMoreElements()) {
	    currentDevice = (String)devicesEnum.nextElement();
	    if(currentDevice!=null) {
		vec = (Vector)hTOfDces.get(currentDevice);
		if(vec!=null) {
		    for(int i = 0;i<vec.size();i++) {
			dce = (DataCollectionEntity)vec.get(i);
			TempFile tf =  dcDB.getDataCollection(currentDevice,dce.getDataCollectionID());
			if(tf!=null) {
			    // Results are keyed only by collection id, so if the same id appears under two
			    // devices, the TempFile of the device enumerated last is kept.
			    htOfCollections.put(dce.getDataCollectionID(),tf);
			}
			else {
			    Logger.WARNING("Failure retrieving the current data collection from the data collection db. dce id = " + dce.getDataCollectionID());
			}
		    }
		}
	    }
	}

	return htOfCollections;
    }
    catch (Exception e) {
        // Any failure, whether from the factory or from a lookup, discards the partial table and
        // returns null.
        Logger.ERROR("Error updating the collections hash table",e);
        return null;
    }

}


public String getLastName() {
	return _lastName;
}


public Vector getLines() {
	return productLines;
}


public Hashtable getOfBytesColl() {
	return _htOfBytesColl;
}


public Hashtable getOfData() {
	return _htOfData;
}


public ReportReason getReason() {
	return _reportReason;
}


public String getReportID() {
	return _reportID;
}


public Object getSearchResult() {
	return null;
}


public String getTagName() {
	return null;
}


public String getTTNumber() {
	return _TTNumber;
}


public String getWorkPhone() {
	return _workPhone;
}

	/**
	 * Element value read handler<BR>
	 * @param aName The element name
	 * @param value The (character) value of the element
	 * @throws SAXException if a parsing error occurs.
	 */
public void set(String aName,String value) throws SAXException {
	if (aName.equals("FirstName")) {
		_firstName = value;
	} else if (aName.equals("LastName")) {
		_lastName = value;
	} else if (aName.equals("Company")) {
		_companyName = value;
	} else if (aName.equals("WorkPhone")) {
		_workPhone = value;
	} else if (aName.equals("Email")) {
		_email = value;
	} else if (aName.equals("TroubleTicket")) {
		_TTNumber = value;
	} else if (aName.equals("SE")) {
		// The SE text must parse as a short after trimming; otherwise NumberFormatException leaves
		// this callback.
		_severity = new SeverityWrapper(Short.valueOf(value.trim()));
	} else if (aName.equals("Dsc")) {
		// Dsc elements are joined with newlines: the values "Disk full" then "Retry failed" give
		// "Disk full\nRetry failed".
		if (_numOfDescriptionRead == 0) {
			_description.append(value);
		}
		else {
			_description.append("\n" + value);
		}

		_numOfDescriptionRead++;
	} else if (aName.equals("ReportReason")) {
		_reportReason = new ReportReason(Short.valueOf(value.trim()).shortValue());
	}
}


public void set(String qName, Hashtable attrs) throws SAXException {
	if (qName.equalsIgnoreCase("SSPReport")) {
		_reportID = (String)attrs.get("ID");
	} else if ((qName.equals("D")) && (_isCreationDate)) {
		try {
			XMLBuilder dateBuilder = new XMLBuilder();
			// The D element is rebuilt as XML text from its attributes because DateParser converts
			// that text; the result is then turned into milliseconds.
			dateBuilder.addElement(qName,attrs,true);
			_creationDate = com.weltetra.common.tool.DateParser.getInstance().toDate(dateBuilder.toString()).getTime().getTime();
		} catch (Exception e) {
			Logger.ERROR("Error parsing the creation time date xml",e);
			throw new SAXException("Error parsing the creation time date xml");
		}
		_isCreationDate = false;
	} else if (qName.equals("Device")) {
		_currentDeviceID = (String)attrs.get("SN");
		// Each Device gets a fresh vector, so CD elements never mix between devices.
		_collectionsVector = new Vector(20);
	} else if (qName.equals("PL")) {
		productLines.addElement((String)attrs.get("ID"));
	} else if (qName.equals("CD")) {
		String collectionID = (String)attrs.get("ID");
		// Needs an open Device element, since only the Device branch creates the vector this id is
		// added to.
		_collectionsVector.addElement(collectionID);
	}
}


public void setOfBytesColl(Hashtable newOfBytesColl) {
	_htOfBytesColl = newOfBytesColl;
}


public void setNewReportID(SmartString xmlBody,String reportID) {
	_reportID = reportID;
	// Called after a new report id has been spliced into the XML, so toString returns the updated
	// body.
	_xmlBody = xmlBody.toString();
}


public void setXMLBody(String i_xmlString,String i_reportID,long i_creationDate) {
	_xmlBody = i_xmlString;
	_reportID = i_reportID;
	_creationDate = i_creationDate;
}


public void start(String name) throws SAXException {
	if (name.equals("CreationDate")) {
		_isCreationDate = true;
	}
}


public void startDoc() throws SAXException {
	productLines = new Vector(10);
	_htOfData = new Hashtable(5);
}


/**
 * Returns the kept XML rather than text built from the fields, so it is null for an entity made
 * with the no-argument constructor until a body is set.
 */
public String toString() {
	return _xmlBody;
}


public long getSize() {
    return 1;
}

public void set_email(String _email) {
	this._email = _email;
}


public void set_firstName(String _firstName) {
	this._firstName = _firstName;
}


public void set_lastName(String _lastName) {
	this._lastName = _lastName;
}


public void set_workPhone(String _workPhone) {
	this._workPhone = _workPhone;
}
}
