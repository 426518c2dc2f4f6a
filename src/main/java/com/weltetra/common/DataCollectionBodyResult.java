package com.weltetra.common;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Builds the collection body in three parts (regular, event and FTP property lists), each a PRL
 * element with a T type. The event and FTP buffers start with the previous part's closing PRL, so
 * they can be concatenated as they are.
 */
public class DataCollectionBodyResult implements IClassHandler {

	public static final String c_CDVL = "<CDVL>";
	public static final String c_END_CDVL = "</CDVL>";	
	public static final String c_CDB = "<CDB>";
	public static final String c_END_CDB = "</CDB>";
	
	
	public static final String c_END_PRL = "</PRL>";
	
	public static final String c_PRL_EVENT = "<PRL T=\"2\">";
	public static final String c_PRL_FTP = "<PRL T=\"3\">";
	public static final String c_PRL_REGULAR = "<PRL T=\"1\">";
	
	protected static final String c_PRL = "PRL";
	protected static final String c_FTP_TYPE = "3";
	protected static final String c_EVENT_TYPE = "2";
	protected static final String c_T = "T";
	
	
	public static short c_SERIAL_NUMBER = -1;
	public static short c_PL = -2;
	public static short c_MODEL = -3;
	public static short c_VERSION = -4;
	public static short c_NAME = -5;
	
	private SmartString _data;
	private SmartString _dataForEvents;
	private SmartString _dataForFtpFile;
	private SmartString _dataForRonnyBench = null;
	
	private boolean _isFailedGetData;
	
	/**
	 * property id to search in the _data
	 */
	private int _propertyIDToSearch;

	/**
	 * This flag will set to true when we found property that we search for 
	 */
	private boolean _found = false;
	/**
	 * Holds the search result.
	 */
	private String _result;
	
	/**
	 * Opens the three parts: regular, event and ftp
	 * */
	public DataCollectionBodyResult()
	{		
		// For example, _data starts as <CDB><PRL T="1"> and _dataForEvents as </PRL><PRL T="2">;
		// only toSmartString adds the final </PRL></CDB>.
		_data = new SmartString(c_CDB + c_PRL_REGULAR);		
		_dataForEvents =new SmartString( c_END_PRL + c_PRL_EVENT);
		_dataForFtpFile =  new SmartString(c_END_PRL + c_PRL_FTP);
		// Stays true until write receives non-empty data.
		_isFailedGetData = true;
	}
	
	/**
	 * This method implemnt only for search purpose, searches 
	 * the regular part for the given property.
	 * <p>
	 * @param propertyID - Property id to search
	 * @return String the value of the searched property
	 **/
	public String get(int propertyID){
		
		// The regular part is still open, so the closing tags are added to a new string for
		// parsing. The search fields are reset because the SAX callbacks below read and write
		// them.
		JDocument doc = new JDocument(_data + c_END_PRL + c_END_CDB );
		_propertyIDToSearch = propertyID;
		_result = null;
		_found = false;
		try {
			doc.read(this);			
		} catch (SAXException e) {
			Logger.ERROR("Fail get property id " + propertyID,e);
			return null;
		}
		return _result;
	}
	
	/**
	 * This method implemnt only for search purpose, searches 
	 * the regular part for the given property.
	 * <p>
	 * @param propertyID - Property id to search
	 * @return String the value of the searched property
	 **/
	public String get(short propertyID){
		
		// Same search as get(int); the short constants such as c_SERIAL_NUMBER select this
		// overload.
		JDocument doc = new JDocument(_data + c_END_PRL + c_END_CDB );
		_propertyIDToSearch = propertyID;
		_result = null;
		_found = false;
		try {
			doc.read(this);			
		} catch (SAXException e) {
			Logger.ERROR("Fail get property id " + propertyID,e);
			return null;
		}
		return _result;
	}
	
	@Override
	public Object getSearchResult() {

		return null;
	}

	@Override
	public String getTagName() {

		return null;
	}

	/**
	 * Returns the text between the first CDATA opening and the next "]]" in the regular part. If
	 * substring throws, the failure is logged and "" is returned.
	 */
	public String getValue(){
		
		try{
			String CDATA = "<![CDATA[";
			int start = _data.indexOf(CDATA) + CDATA.length();
			int end = _data.indexOf("]]",start);			
			return _data.substring(start,end);
		}
		catch(Exception e){
			Logger.WARNING("Failed to get substring",e);
		}
		return "";
	}

	
	public boolean isFailedGetData() {
		return _isFailedGetData;
	}

	public void end(String name, boolean bFinished) throws SAXException {
		
	}

	public void endDoc() throws SAXException {
		
	}

	/**
	 * Collects PV values only while the current P element has the searched PID. Pieces are joined
	 * with a new line unless the new piece is a single special char or the result so far ends in
	 * one. An empty result makes charAt throw; this is logged and the value is appended without a
	 * new line.
	 */
	public void set(String name, String value) throws SAXException {
		
		if ( _found && name.equalsIgnoreCase("PV")){
			if ( _result != null )
			{
				//In case part of value with one char and its special char or if the last char is special char - the 
				//return will be different (according to the data in data collection reason or value)
				try{
					if (((value.length() == 1 && JDocument.isSpecialChar(value.charAt(0))) 
							|| JDocument.isSpecialChar(_result.charAt(_result.length()-1))) == false){						
						_result += XMLBuilder.c_NEW_LINE;
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					Logger.WARNING("Message: " + e.getMessage(),e);
				}
				_result += value;
			}
			else
				_result = value;
		}	
	}

	/**
	 * The PID attribute is parsed as an int, so a non-numeric PID throws NumberFormatException.
	 */
	public void set(String name, Hashtable attrs) throws SAXException {
		
		if (name.equalsIgnoreCase("P")){
			Object pid = attrs.get("PID");
			if ( pid != null && _propertyIDToSearch == Integer.parseInt((String)pid))
				_found = true;
		}
	}

	/**
	 * Each new P clears the match, so PV values of other properties are not collected.
	 */
	public void start(String name) throws SAXException {
		
		if ( name.equalsIgnoreCase("P"))
			_found = false;
	}

	public void startDoc() throws SAXException {
		
	}
	
	/**
	 * Call only after the last write. The first call closes the FTP part, appends the event and
	 * FTP parts to _data and nulls both buffers, so a later event or FTP write fails. Later calls
	 * return _data unchanged. If a bench buffer was set, it is returned and the parts stay open.
	 */
	public SmartString toSmartString(){
		if ( _dataForRonnyBench == null ) {
			if ( _dataForFtpFile == null )
				return _data;
			_dataForFtpFile.append(c_END_PRL + c_END_CDB);
			_data.append(_dataForEvents);
			_data.append(_dataForFtpFile);
			
			_dataForEvents = null;
			_dataForFtpFile = null;
	
			return _data;
		}
		return _dataForRonnyBench;
	}
	
	/**
	 * for FTP Transferred the data is passed by diffrent way
	 * */
	public void setDataForRonnyBench( SmartString dataForRonnyBench){
		_dataForRonnyBench = dataForRonnyBench;
	}
	
	/**
	 * Write smartString to the Appropriate part (three parts: regular,event and FTP)
	 * @param data data to write
	 * @param isEvent indicate that this data is event so write it to event part instead of regular.
	 * */
	public void write(SmartString data , boolean isEvent , char protocol){
		
		// Null or empty data is ignored and leaves the failed flag set.
		if ( data == null || data.length() == 0) {
			return;
		}
		
		_isFailedGetData = false;	
		
		// FTP protocol data goes to its own part
		if ( protocol == '\b' )
			_dataForFtpFile.append(data); 
		else if ( isEvent == true)
			_dataForEvents.append(data);
		else
			_data.append(data);
	}
}
