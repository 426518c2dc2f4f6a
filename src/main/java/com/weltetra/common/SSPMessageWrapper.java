/*
 * Holds an SSP message header and converts it to and from XML. When built from a string or
 * TempFile, JDocument.read drives the IClassHandler callbacks. The two set methods then fill the
 * source, destination, try count, file version, message ID, creation date and a map from object
 * type to file names. When sending, callers set the fields and call setSSPObjects, which writes
 * each object to its own temp file; createXML then emits the header plus one pointer node per
 * object. Parse errors are logged, and fields filled before the failure are kept.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public class SSPMessageWrapper implements ISiteConstants,IClassHandler {
	private static final String c_N_ATTR = "N";
	private static final String c_TAG_MAC = "MAC";

	public String _destinationId = null;

	public String _sourceId = null;

	public String _destinationType = null;

	public String _sourceType = null;

	public Calendar _creationTime = null;

	private String _version = "";
	
	private String _fileVersion = "";
	private String _SourceName = "";
	/**
	 * Stays null until setSSPObjects is called, and parsing never fills it, so createXML needs
	 * that call first or it stops at the body loop with a logged error.
	 */
	private List<SSPObjectWrapper> _sspObjects;

	/**
	 * Only the no-argument constructor sets this; the parsing constructors leave it null.
	 * setSSPObjects and ToTempfile therefore need an instance made with that constructor.
	 */
	private FileKey _keyFactory = null;

	/**
	 * Filled during parsing: each SSPObject element's FN value is appended to the Vector stored
	 * under its Type. For example, two objects of type "A" give {"A" -> [fn1, fn2]}.
	 */
	private Hashtable<String,Object> _sspObjectPointers = new Hashtable<String,Object>();

	/**
	 * Stays 1 when the parsed header has no Try element or its text is not a number.
	 */
	private int _tryNo = 1;
	private String _messageID;

	public SSPMessageWrapper() {
		_keyFactory = FileKeyFactory.getFileKey(this);
	}

	public SSPMessageWrapper(String XMLstr) {
		this(new SmartString(XMLstr));
	}

	public SSPMessageWrapper(SmartString XMLstr) {
		
		try	{
			JDocument doc = new JDocument(XMLstr);			
			doc.read(this);
		}
		catch (SAXException se)	{
			Logger.ERROR("error while parsing the sspMessage header", se);
		}
	}
	public SSPMessageWrapper(TempFile XMLFile) {
		
		try	{
			JDocument doc = new JDocument(XMLFile);			
			doc.read(this);
		}
		catch (SAXException se)	{			
			Logger.ERROR("error whilre parsing the sspMessage header ", se);			
		}
	}

	/**
	 * Builds the document in order: SSPMessage with its ID, then the header (Source with MAC
	 * inside, Destination, creation date, Try, FileVersion), then the body with one pointer per
	 * object. Any exception is logged and the partly built builder is still returned, so the
	 * output can stop midway.
	 */
	private XMLBuilder createXML()	{
	
		XMLBuilder builder = new XMLBuilder();
		try	{
			Hashtable<String,Object> attr = new Hashtable<String,Object>();
			attr.put("ID",_messageID);
			builder.createDoc("SSPMessage",attr);
			// The same attribute table is reused, so it is cleared between elements to keep
			// earlier keys off the next one.
			attr.clear();	
			//Start the header elements
			builder.addElement("SSPMessageHeader",false);
			//The Source section 	
			attr.put("ID",_sourceId);
			attr.put("Type",_sourceType);
			attr.put("Version",_version);
			attr.put(c_N_ATTR,_SourceName);

			// Source is opened with false and closed after MAC, so MAC sits inside Source;
			// Destination is added with true and gets no close of its own.
			builder.addElement("Source",attr,false);
			// Taken from the system property weltetra.MAC, or "UNKNOWN MAC" when it is unset.
			builder.addElement(c_TAG_MAC,System.getProperty("weltetra.MAC","UNKNOWN MAC"));
			
			// Ends Source only; the header stays open until the close after FileVersion.
			builder.close();
			attr.clear();
			//The Destination section
			attr.put("ID",_destinationId);
			attr.put("Type",_destinationType);
			builder.addElement("Destination",attr,true);

			//The creation Date section
			builder.addNode(DateParser.getInstance().toXml(_creationTime));

			//Try number section
			builder.addElement("Try",String.valueOf(_tryNo));
			
			//FileVersion
			
			builder.addElement("FileVersion",String.valueOf(_fileVersion));
			
			//Close the header elements
			builder.close();
			//Strat the body			
			builder.addElement("SSPMessageBody",false);			
			//The SSPObjectPointers section
			for (Iterator <SSPObjectWrapper> i = _sspObjects.iterator();i.hasNext();){
				// Each pointer node uses the object's temp file name, so setSSPObjects must have
				// assigned temp files before this runs.
				SSPObjectWrapper obj = i.next();
				builder.addNode(obj.getNodeForMessage());
			}
			//close the body
			builder.close();
			//Close the SSPMessage Document
			builder.closeDoc();
		}
		catch (Exception se){
			Logger.ERROR("problem in building SSPMEssaage",se);
		}
		return builder;

	}

	@Override
	public void end(String name, boolean bFinished) throws SAXException	{

	}

	@Override
	public void endDoc() throws SAXException	{

	}

	public Calendar get_creationTime() {
		return _creationTime;
	}

	public String get_destinationId() {
		return _destinationId;
	}

	public String get_version() {
		return _version;
	}
	
	public String get_fileVersion() {
		return _fileVersion;
	}
	
	public void set_fileVersion(String newFileVersion ) {
		_fileVersion = newFileVersion;
	}

	public void set_version(String new_version) {
		_version = new_version;
	}
	
	

	public String get_destinationType() {
		return _destinationType;
	}

	public String get_messageID() {
		return _messageID;
	}

	public String get_sourceId() {
		return _sourceId;
	}

	public String get_sourceType() {
		return _sourceType;
	}

	/**
	 * Returns the field itself, so changes the caller makes to the table show up in this wrapper.
	 */
	public Hashtable<String,Object> get_sspObjectPointers() {
		return _sspObjectPointers;
	}

	public int get_tryNo() {
		return _tryNo;
	}

	@Override
	public Object getSearchResult() {
		return null;
	}


	public List<SSPObjectWrapper> getSSPObjects() {
		return _sspObjects;
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public void set(String name, String value) throws SAXException	{
		// Text callbacks handle only FileVersion and Try; other text elements, such as MAC, are
		// ignored when parsing.
		if (name.equals("FileVersion"))	{
			_fileVersion = value;
			}
		else if (name.equals("Try"))	{
			try {
				// Trimmed so text like " 3 " still parses to 3; on failure the previous value, 1
				// by default, is kept.
				_tryNo = Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e) {
				Logger.ERROR("wrong Try number in the sspMessage header: " + value, e);
			}
		}
	}

	@Override
	public void set(String name, Hashtable<String,Object> attrs) throws SAXException {
		// Routes by element name. A missing attribute sets the field to null, replacing defaults
		// such as "" for _version.
		if (name.equals("Source"))	{
			//Set Source info
			_sourceId = (String) attrs.get("ID");
			_sourceType = (String) attrs.get("Type");
			_version = (String) attrs.get("Version");
			_SourceName = (String) attrs.get(c_N_ATTR);
			}
		else if (name.equals("Destination"))	{
			_destinationId = (String) attrs.get("ID");
			_destinationType = (String) attrs.get("Type");
		}
		else if (name.equals("SSPObject")){
			String fileName = (String) attrs.get("FN");		
			String objectType = (String) attrs.get("Type");
			Vector<Object>fileNames = (Vector <Object>) _sspObjectPointers.get(objectType);
			if (fileNames == null){
				fileNames = new Vector<Object>();
				_sspObjectPointers.put(objectType, fileNames);
			}			
			fileNames.addElement(fileName);

		}

		else if (name.equals("SSPMessage"))	{
			_messageID = (String) attrs.get("ID");
		}	
		else if (name.equals("D")){
			try{
				// On failure the error is logged and _creationTime keeps its previous value, null
				// by default.
				_creationTime = DateParser.getInstance().toDate(attrs);
			}
			catch (Exception e){
				Logger.ERROR("problem creating Creation Date in SSPObject taking empty date as default",e);
			}

		}    	    		
	}

	
	
	public void set_creationTime(Calendar new_creationTime) {
		_creationTime = new_creationTime;
	}

	public void set_destinationId(String new_destinationId) {
		_destinationId = new_destinationId;
	}
	

	public void set_destinationType(String new_destinationType) {
		_destinationType = new_destinationType;
	}

	public void set_messageID(String new_messageID) {
		_messageID = new_messageID;
	}

	public void set_sourceId(String new_sourceId) {
		_sourceId = new_sourceId;
	}

	public void set_sourceName(String new_sourceName)
	{
		_SourceName = new_sourceName;
	}

	public void set_sourceType(String new_sourceType)
	{
		_sourceType = new_sourceType;
	}

	public void set_sspObjectPointers(Hashtable<String,Object> new_sspObjectPointers)
	{
		_sspObjectPointers = new_sspObjectPointers;
	}

	public void set_tryNo(int new_tryNo)
	{
		_tryNo = new_tryNo;
	}

	/**
	 * Writes each object's XML into a new index-zip temp file named by the key factory and stores
	 * that file on the object, then keeps the list itself. createMessage and getNodeForMessage
	 * rely on these temp files.
	 */
	public void setSSPObjects(List<SSPObjectWrapper> l)
	{
		for (Iterator<SSPObjectWrapper> i = l.iterator(); i.hasNext();) {
			SSPObjectWrapper obj = i.next();
			TempFile t = new TempFile(_keyFactory.getFullPathKey());
			SmartString s = obj.toSmartString();
			s.writeToIndexZipFile(t);
			obj.set_tempFile(t);
		}
		_sspObjects = l;
	}

	@Override
	public void start(String name) throws SAXException	{

	}

	@Override
	public void startDoc() throws SAXException	{

	}

	public SmartString toSmartString()	{
		// Each call rebuilds the XML from the current field values.
		return createXML().toSmartString();
	}

    @Override
    public String toString() {
        return createXML().toString();
     }
     
     /**
      * Writes the header XML to a new temp file; this needs _keyFactory, which only the
      * no-argument constructor sets.
      */
     public TempFile ToTempfile(){
     	TempFile t = new TempFile(_keyFactory.getFullPathKey());
     	createXML().toSmartString().writeToFile(t);
     	return t;
     }
     
    
}
