/*
 * Holds one active collection request (device, profile, activation reason, PL, execution type and
 * pause flag) and turns it into, or reads it back from, a small XML "Request" document. toXML
 * writes the request ID and pause flag as attributes of the root element and the other fields as
 * child elements. initEntity parses such text and reads it back through the IClassHandler
 * callbacks set(name, attrs) and set(name, value). The execution type is filled only from a
 * SubRequest and is neither written to nor read from the XML.
 */
package com.weltetra.domain.collection.execution;

import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * ActiveCollectionEntity is the object that presents an ActiveCollection in the ActiveCollectionDB
 *
 */
class ActiveCollectionEntity implements IClassHandler{

	private long _requestID;
	/** the ID of the device that this profile is being collect on */
	private String _deviceID;
	/** the ID of the collection profile that is being collect on the device */
	private int _profileID;
	private ActivationReason _reason = null;
	private String _PLID = null;
	private short _type; 
	private boolean _paused;


	
	private JDocument _doc = null;
	
	protected ActiveCollectionEntity() {}	
	/**
	 * Copies the request fields from the SubRequest, while the pause flag comes from the caller.
	 */
	protected ActiveCollectionEntity(SubRequest sr, boolean paused)
	{
		_deviceID = sr.getDeviceSN();
		_requestID = sr.getRequestID();
		_profileID=sr.getCPID();
		_reason = sr.getActivationReason();
		_PLID = sr.getPLID();
		_type = sr.getExecutionType().getExecType();
		_paused = paused;
	}

	public void end(String name, boolean fAtom)		{}
	public void endDoc()							{}

	public String get_deviceID()					{ return _deviceID; }
	public String get_PLID()						{ return _PLID;	}
	public short  get_type()						{ return _type; }
	public int get_profileID()						{ return _profileID; }
	public ActivationReason get_reason()			{ return _reason; }
	public long get_requestID() 					{ return _requestID; }
	public Object getSearchResult() 				{ return null; }
	public String getTagName() 						{ return null; }

	/**
	 * Child element text is matched by tag name, and unknown tags are ignored. A non-numeric
	 * "Template" or an empty "AcR" (only its first character becomes the reason) throws, and
	 * initEntity catches that.
	 */
	public void set(String name, String value) throws SAXException
	{
		if ( name.equals("Device") )
			_deviceID = value;
		if ( name.equals("Template") )
			_profileID = Integer.parseInt(value);
		if ( name.equals("AcR") )
			_reason = new ActivationReason(value.charAt(0));
		if ( name.equals("PL") )
			_PLID = value;
	}
	
	/**
	 * Only the root "Request" attributes are used. "ID" must parse as a long, and a missing or
	 * non-"true" "Pause" reads as false through Boolean.valueOf.
	 */
	public void set(String name, Hashtable attrs) throws SAXException 
	{
		if (name.equals("Request"))
		{	
			_requestID = Long.parseLong((String)attrs.get("ID"));
			_paused = Boolean.valueOf((String)attrs.get("Pause")).booleanValue();
		}
	}

	public void set_deviceID(String new_deviceID)				{ _deviceID = new_deviceID;	}
	public void set_PLID(String new_PLID)						{ _PLID = new_PLID; }
	public void set_profileID(int new_profileID)				{ _profileID = new_profileID; }
	public void set_reason(ActivationReason new_reason)			{ _reason = new_reason; }
	public void set_requestID(long new_requestID)				{ _requestID = new_requestID; }
	public void start(String name) throws SAXException { }
	public void startDoc() throws SAXException {}
	/**
	 * Needs a non-null reason, because its code is written as the "AcR" element. The document ends
	 * with a newline after the closing root tag.
	 */
	public StringBuffer toXML()
	{
		XMLBuilder builder = new XMLBuilder();
		Hashtable attr = new Hashtable(2);
		attr.put("ID",String.valueOf(_requestID));
		attr.put("Pause", new Boolean(_paused).toString());
		builder.createDoc("Request",attr);
		builder.addElement("Device",_deviceID);
		builder.addElement("Template",String.valueOf(_profileID));
		builder.addElement("AcR",String.valueOf(_reason.get_reason()));
		builder.addElement("PL", _PLID);
		
		builder.closeDoc();
		builder.addNewLine();

		return builder.toStringBuffer();
	}
	
	/**
	 * The parser is created on the first call and rebuilt from the new string on later calls, so
	 * one entity can be filled again. Any failure is logged and returns false, and fields set
	 * before the failure keep their new values.
	 */
	public boolean initEntity(String XMLStr)
	{
		try {
			if (_doc == null)
				_doc = new JDocument(XMLStr);
			else
				_doc.buildFromString(XMLStr);
			_doc.read(this);
			return true;
		} catch (Exception e)
		{
			Logger.ERROR("fail to parse Active Collection Entity",e);
			return false;
		}
	}
	public boolean isPaused() {
		return _paused;
	}
	public void setPaused(boolean paused) {
		_paused = paused;
	}

	
	
	
}
