package com.weltetra.common.tool.xml;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Callback interface used by DocHandler while parsing
 *
 */
public interface IClassHandler
{
	public void startDoc()
		throws SAXException;

	public void endDoc()
		throws SAXException;
	
	public void start( String localName )
		throws SAXException;

	/**
	 * bInit is true only when the searched node has closed and the parse is about to be aborted.
	 */
	public void end( String localName, boolean bInit )
		throws SAXException;

	/**
	 * Receives an element's accumulated text, possibly assembled from several parser chunks.
	 */
	public void set( String localName, String value )
		throws SAXException;

	public void set(String localName, Hashtable<String, Object> attrs )
	throws SAXException;
		
	//only for search operation, get the node to find
	public Object getSearchResult();

	public String getTagName();
		
}
