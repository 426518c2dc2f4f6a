/*
 * Splits a SmartString into SmartString pieces in one of three ways. A char or string delimiter
 * splits the whole text up front into _elements, which is then handed out through an Enumeration.
 * A pair of start and close markers is scanned lazily, one match per nextElement call. The start
 * and end fields are the shared scan cursors for both ways.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.Vector;

public class SmartStringTokenizer {
	private SmartString _string = null;
	private char _delim;
	/**
	 * Cached once in the constructor from str.length(); the tail check uses it after the delimiter
	 * loop.
	 */
	private int _length = -1;
	private Vector _elements = null;
	private Enumeration _enum = null;
	private String _closeStr = null;
	private String _delString = null;
	private String _startStr = null;
	private int end = 0;
	private boolean isEndOfString = false;		
	/**
	 * Set only by the two delimiter constructors. It chooses between reading the Vector and the
	 * lazy marker scan.
	 */
	private boolean isVectorUpdated = false;
	private int start = 0;
	
	public SmartStringTokenizer (){
		super();
		_string = new SmartString();
	}
	
	public SmartStringTokenizer (SmartString str, char delim){
		super();
		_string = str;
		_delim = delim;
		_length = str.length();
		_elements = new Vector();
		updateCharDelimiterVector();
		isVectorUpdated = true;
	}
	
	public SmartStringTokenizer (SmartString str, String delString){
		super();
		_string = str;
		_delString = delString;
		_length = str.length();
		_elements = new Vector();
		updateStringDelimiterVector();
		isVectorUpdated = true;
	}
	
	public SmartStringTokenizer (SmartString str, String startStr, String closeStr){
		super();
		_string = str;
		_startStr = startStr;
		_closeStr = closeStr;
		_length = str.length();
	}

	public boolean hasMoreElements(){
				 
		if (isVectorUpdated) {
			return _enum.hasMoreElements();
		}
		else {
			// In marker mode this becomes false only after a call to getNextXMLString has returned
			// null. The last nextElement call therefore yields null.
			return (! isEndOfString);
		}
	}
	
	public Vector get_elements() {
		return _elements;
	}
	
	
	public SmartString getNextXMLString () {
		// Searches from the previous close marker's position. The returned piece includes the
		// close marker. Example: "<a>1</a><a>2</a>" with "<a>" and "</a>" gives "<a>1</a>" and
		// then "<a>2</a>".
		start = _string.indexOf (_startStr , end);  
		try{
			if (start!=-1) {
				end = _string.indexOf (_closeStr ,start);
				if (end != -1) {	
					return _string.subSmartString(start, (end + _closeStr.length()));
				}
			} 
			isEndOfString =  true;			
		} catch (Exception e) {
			Logger.ERROR("Error parsing with SmartStringTokenizer. " +
					"start = " + _startStr + ", End string = " + _closeStr , e );
		}
		return null;
	}
	
	public Object nextElement() {
		if (isVectorUpdated) {
			return _enum.nextElement();
		}
		else {
			return getNextXMLString();
		}
		
	}
	
	public void updateCharDelimiterVector() {
		end = _string.indexOf(String.valueOf(_delim));
		try {
			while (end != -1) {
				_elements.addElement(_string.subSmartString(start, end));
				// Adjacent delimiters give empty pieces: "a,b,,c" yields "a", "b", "", "c".
				start = end + 1;
				end = _string.indexOf(String.valueOf(_delim), end +1);
			}
			// A trailing delimiter adds no empty last piece. In "a,b," start ends at 4, which
			// equals the length.
			if (start < _length )
				_elements.addElement(_string.subSmartString(start, _length));
			_enum = _elements.elements();
		}
		catch (Exception e) {	
			Logger.ERROR("Error parsing with SmartStringTokenizer. _delm = " + String.valueOf(_delim) , e);
		}	
	}
	
	public void updateStringDelimiterVector() {
		end = _string.indexOf (_delString);
		try {
			while (end != -1) {
				_elements.addElement(_string.subSmartString(start, end));
				// Skips past the whole delimiter string, so a multi-character delimiter is never
				// part of a token.
				start = end + _delString.length();
				end = _string.indexOf(_delString, end + _delString.length() );
			}
			if (start <  _length)
				_elements.addElement(_string.subSmartString(start, _length));
			_enum = _elements.elements();
		}
		catch (Exception e) {
			Logger.ERROR("Error parsing with SmartStringTokenizer. _string = " + _string.toString() , e);
		}	
	}
}
