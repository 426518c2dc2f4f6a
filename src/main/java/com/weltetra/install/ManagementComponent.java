/*
 * Loads an XML file into a JDocument and exposes read, update, remove, existence and save
 * operations on elements found by tag name. init must run first, since it creates the shared
 * document that every other method uses. Values changed through setValue reach disk only when
 * saveMe is called. Read and save failures are logged and rethrown as UpdateException carrying the
 * file path.
 */
package com.weltetra.install;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class ManagementComponent implements IClassHandler  {

	private String filePath;
	/**
	 * Null until init succeeds; every other method dereferences it.
	 */
	private JDocument doc;
	
	ManagementComponent(String filePath){
		this.filePath = filePath;
	}

	/**
	 * The parse callbacks below ignore every event and getSearchResult returns null, so this
	 * object serves only as the handler argument JDocument requires.
	 */
	public void startDoc() throws SAXException {}

	public void endDoc() throws SAXException {}

	public void start(String name) throws SAXException {}

	public void end(String name, boolean bFinished) throws SAXException {}

	public void set(String name, String value) throws SAXException {}

	public Object getSearchResult() {return null;}

	public String getTagName() {return null;}

	public void set(String name, Hashtable attrs) throws SAXException {}

	
	public void init() throws UpdateException{
		try {
			doc = new JDocument(new File(filePath));
			doc.read(this);
		} catch (Exception e){
			Logger.ERROR("Failed to read file " + filePath,e);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{filePath},e);
		}
	}

	public String getValue(String tagName,String attName) throws SAXException{
		// Unlike the one-argument form, the element is used without a null check, so a tag absent
		// from the file raises an exception instead of returning null.
		return doc.getNodeByName(tagName).getAttribute(attName);
	}
	
	public String getValue(String tagName) throws SAXException{
		String value = null;
		JElement element = doc.getNodeByName(tagName);
		// A missing tag yields null rather than an exception.
		if (null != element) {
			value = element.getElementValue();
		}
		return value;
	}
	
	public void remove(String tagName) throws SAXException {
		doc.removeElement(doc.getNodeByName(tagName));
	}
	
	public void setValue(String tagName,String tagValue) throws UpdateException{
		try {
			doc.getNodeByName(tagName).setElementValue(tagValue);
		} catch (SAXException saxe) {
			Logger.ERROR("Failed to set value " + tagValue + " for element name " + tagName + ". File: " + filePath,saxe);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{filePath},saxe);
		}
	}
	
	public void setValue(String tagName,String attName,String attValue) throws UpdateException{
		try {
			doc.getNodeByName(tagName).addAttribute(attName,attValue);
		} catch (SAXException saxe) {
			Logger.ERROR("Tag: " + tagName + " Attribute: " + attName + ". Failed to set value " + attValue + " . File: " + filePath,saxe);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{filePath},saxe);
		}
	}
	
	public void saveMe() throws UpdateException {
		try {
			doc.saveMe();
		} catch (IOException ioe) {
			Logger.ERROR("Failed to save file: " + filePath,ioe);
			throw new UpdateException(IConstant.MSG_ID_FILE_CORRUPTED_OR_MISSING,new Object[]{filePath},ioe);
		}
	}
	
	public boolean isExist(String tagName) throws SAXException{
		return doc.isExists(this,tagName);
	}
}
