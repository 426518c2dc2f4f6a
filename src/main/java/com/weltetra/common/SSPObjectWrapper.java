/*
 * Represents one SSP object: a type, creation and last-update dates, author details and a body
 * kept as raw XML. Parsing walks the header through JDocument with this object as handler. Start
 * and end flags route the next D element to the creation or last-update date, and text callbacks
 * fill the author fields; the SSPObjectBody content is stored as a SmartString. createXML writes
 * the same structure back, while getNodeForMessage emits only a pointer (temp file name and type)
 * for the message header. SSPMessageWrapper.setSSPObjects assigns the temp file, and
 * findLastUpdateDate re-reads the date from a file.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class SSPObjectWrapper implements IClassHandler {
	
	
	private String _objectType;

	private Date _creationDate = null;
	private Date _lastUpdateDate = null;

	private String _authorFirstName = "";
	private String _authorLastName = "";
	private String _authorCompany = "";
	private String _authorEmail = "";
	private String _authorWorkPhone = "";
	
	private SmartString _bodyXML;
	
	/**
	 * True only between the start and end of a CreationDate element, so a D element inside it sets
	 * the creation date. A D element outside both date elements is ignored.
	 */
	private boolean 	_creationDateEl = false;
	private boolean 	_lastUpDateEl 		= false;
	
	
	
	private TempFile _tempFile = null;
	/**
	 * Set only by set_file; findLastUpdateDate uses it in preference to the temp file.
	 */
	private File _file = null;

	public SSPObjectWrapper() {
	}

	/**
	 * Errors raised while building the JDocument propagate, but errors during parse are caught and
	 * logged inside parse.
	 */
	public SSPObjectWrapper(File XMLFile) throws Exception {

		JDocument doc = new JDocument(XMLFile);
		parse(doc);
	}

	/**
	 * If parsing fails, the error is logged together with the whole input string, and the object
	 * keeps whatever fields were already set.
	 */
	public SSPObjectWrapper(SmartString XMLstr) {

		JDocument doc = new JDocument(XMLstr);
		try {
			parse(doc);			
		} catch (Exception e) {			
			Logger.ERROR("Error creating sspObject\nSSPObject string = " + XMLstr.toString(),e);
		}
	}

	public SSPObjectWrapper(String XMLstr) throws Exception {
		this(new SmartString(XMLstr));
	}

	public String get_objectType()	{
		return _objectType;
	}

	public String getCompany()	{
		return _authorCompany;
	}

	public String getEmail()	{
		return _authorEmail;
	}

	public String getFirstName()	{
		return _authorFirstName;
	}

	public String getLastName()	{
		return _authorLastName;
	}

	public String getWorkPhone()	{
		return _authorWorkPhone;
	}

	public void parseObjectBody(JElement elem)	{
		
	}

	public void set_objectType(String new_objectType)	{
		_objectType = new_objectType;
	}

	public void setCompany(String newCompany)	{
		_authorCompany = newCompany;
	}

	public void setEmail(String newEmail)	{
		_authorEmail = newEmail;
	}

	public void setFirstName(String newFirstName)	{
		_authorFirstName = newFirstName;
	}

	public void setLastName(String newLastName)	{
		_authorLastName = newLastName;
	}

	public void setWorkPhone(String newWorkPhone)	{
		_authorWorkPhone = newWorkPhone;
	}

	@Override
	public String toString(){
		return createXML().toString();
	}

	/**
	 * The argument must be non-null; only its instant is kept as a Date, without the Calendar's
	 * time zone.
	 */
	public void set_creationDate(Calendar new_creationDate) {
		_creationDate = new_creationDate.getTime();
	}

	@Override
	public void end(String name, boolean bFinished) throws SAXException {
		if (name.equals("CreationDate")) {
			_creationDateEl = false;
		} else if (name.equals("LastUpdateDate")) {
			_lastUpDateEl = false;
		}
	}

	@Override
	public void endDoc() throws SAXException {	
	}

	@Override
	public Object getSearchResult() {
		return this;
	}

	@Override
	public String getTagName() {
		return null;
	}

	/**
	 * Text is appended, not assigned, so parsing into an object that already has author values
	 * extends them. For example, FirstName "Ann" followed by text "e" gives "Anne".
	 */
	@Override
	public void set(String name, String value) throws SAXException {
		if (name.equals("FirstName")) {
			_authorFirstName += value;
		}
		if (name.equals("LastName")) {
			_authorLastName += value;
		}
		if (name.equals("Company")) {
			_authorCompany += value;
		}
		if (name.equals("WorkPhone")) {
			_authorWorkPhone += value;
		}
		if (name.equals("Email")) {
			_authorEmail += value;
		}
	}

	@Override
	public void set(String name, Hashtable attrs) throws SAXException {
		DateParser dp = DateParser.getInstance();	
		if (name.equals("SSPObject")) {		
			_objectType = (String) attrs.get("Type");
			
		}
		else if (name.equals("D")) {
			// Only the flag set by start for the enclosing date element decides which field this D
			// updates.
			if (_creationDateEl) { //Creation Date Element
				try{
					// Creation Date Attribute
					_creationDate = (dp.toDate(attrs)).getTime();
				}
				catch (Exception e) {
					Logger.ERROR("problem creating Creation Date in SSPObject taking empty date as default", e);
		
				}
			}
			else if (_lastUpDateEl) {  // Last updated Element
				try{
					// Last updated date Attribute
					_lastUpdateDate = (dp.toDate(attrs)).getTime();
				}
				catch (Exception e) {
					Logger.ERROR("problem creating Last Update Date Date in SSPObject taking empty date as default", e);
		
				}
			}
			
		}
	}

	@Override
	public void start(String name) throws SAXException {
		if (name.equals("CreationDate")) { 	// Track which date element the following date node belongs to
			_creationDateEl = true;
		} else if (name.equals("LastUpdateDate")) {
			_lastUpDateEl = true;
		}

	}

	@Override
	public void startDoc() throws SAXException 	{
	}

	
	private void parse(JDocument doc) throws SAXException {
		//Parse the document body
		try	{
			// Walks the header with this object as handler so the callbacks fill the type, dates
			// and author fields; the body is then taken as raw XML.
			doc.getNodeByName(this,"SSPObjectHeader",false);			
			// The body is stored as a SmartString and written back unchanged by createXML.
			_bodyXML = (SmartString) doc.getFirstChild(this,"SSPObjectBody",true);
			
		}
		catch (SAXException sx)	{
			// A SAXException can wrap another exception; the wrapped exception's message is logged
			// when there is one.
			String msg = (sx.getException() == null)? sx.getMessage() : sx.getException().getMessage();	
			Logger.ERROR("Failed to parse this SSP Object: " + msg, sx);
			
		}
		catch (Exception e)	{			
			Logger.ERROR("Failed to parse this SSP Object", e);
			
		}
	}
	
	
	/**
	 * Builds SSPObject with its Type, then a header with each date element written only when that
	 * date is set. The Author block writes every field as CDATA so markup characters stay literal,
	 * and the body is copied from _bodyXML. Errors are logged and the partial builder is returned.
	 */
	private XMLBuilder createXML()	{
	
		XMLBuilder builder = new XMLBuilder();
		Hashtable attr = new Hashtable();
		try {
			attr.put("Type",_objectType);
			builder.createDoc("SSPObject",attr);
			attr.clear();	
			//Start the header elements
			builder.addElement("SSPObjectHeader",false);
		
			DateParser dp = DateParser.getInstance();
			if (_creationDate != null) {
				builder.addElement("CreationDate",false);
				builder.addNode(dp.toXml(_creationDate.getTime()));			
				builder.close();
			}
			if (_lastUpdateDate != null) {	
				builder.addElement("LastUpdateDate",false);
				builder.addNode(dp.toXml(_lastUpdateDate.getTime()));			
				builder.close();
			}
		
			//The Author section

			builder.addElement("Author",false);

			builder.addElement("FirstName",false);
			builder.addCDATAElement(_authorFirstName);
			builder.close();

			builder.addElement("LastName",false);
			builder.addCDATAElement(_authorLastName);
			builder.close();

			builder.addElement("Company",false);
			builder.addCDATAElement(_authorCompany);
			builder.close();

			builder.addElement("WorkPhone",false);
			builder.addCDATAElement(_authorWorkPhone);
			builder.close();

			builder.addElement("Email",false);
			builder.addCDATAElement(_authorEmail);
			builder.close();
		
			//Close the author Element
			builder.close();
			//Close the header element
			builder.close();
			//Start the body element		
			builder.addElement("SSPObjectBody",false);
			//create the object specific body
			builder.addNode(_bodyXML);
			builder.close();
			//Close the SSPObject Document
			builder.closeDoc();
		}
		catch (Exception e)	{
			Logger.ERROR("problem constructing SSPObject ",e);		
		}
		return builder;
	}
	
	public SmartString get_bodyXML() {
		return _bodyXML;
	}

	public void set_bodyXML(SmartString new_bodyXML) {
		_bodyXML = new_bodyXML;
	}
	
	public SmartString toSmartString(){
		return createXML().toSmartString();
	}

	public Date get_lastUpdateDate() {
		return _lastUpdateDate;
	}

	public void set_lastUpdateDate(Calendar new_lastUpdateDate) {
		// The argument must be non-null; only its instant is kept.
		_lastUpdateDate = new_lastUpdateDate.getTime();
	}

	public TempFile get_tempFile() {
		return _tempFile;
	}

	/**
	 * Needs _tempFile to be set, which SSPMessageWrapper.setSSPObjects does. The result is a
	 * single SSPObject element with FN and Type attributes, the form SSPMessageWrapper reads back
	 * into its pointer table.
	 */
	public String getNodeForMessage() {
		XMLBuilder builder = new XMLBuilder();
		Hashtable attr = new Hashtable();		
		attr.put("FN",_tempFile.getName());
		attr.put("Type",_objectType);
		builder.createDoc("SSPObject",attr);
		builder.closeDoc();
		return builder.toString();
	}

	public void set_tempFile(TempFile new_tempFile) {
		_tempFile = new_tempFile;
	}

	public void set_file(File new_File) {
		_file = new_File;
	}

	/**
	 * Returns the creation date, the same field set by set_creationDate, setDate and parsing.
	 */
	public Date getDate() {
		return _creationDate;
	}

	public void setDate(Date newDate) {
		_creationDate = newDate;
	}
	
	/**
	 * Uses _file if set, otherwise _tempFile, and returns null when neither is set. It re-parses
	 * only the LastUpdateDate node with this object as handler, so the callbacks overwrite
	 * _lastUpdateDate. If the file has no such node, the current value is returned unchanged.
	 */
	public Date findLastUpdateDate(){
		File workFile = (_file != null? _file:_tempFile);
		if (workFile == null) return null;
		try	{
			JDocument doc = new JDocument(workFile);
			doc.getNodeByName(this, "LastUpdateDate", false);
			return _lastUpdateDate;
		}
		catch(Exception t)	{
			Logger.ERROR("Failed to pars the SSPObject to retrieve its last update date",t);
			return null;
		}		
	}
	
}
