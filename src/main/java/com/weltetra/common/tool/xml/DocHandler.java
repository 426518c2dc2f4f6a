package com.weltetra.common.tool.xml;

import com.weltetra.common.tool.SmartString;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback that either streams element text and attributes to an IClassHandler (read mode) or
 * searches for a node by name, text value or attribute value (find mode), optionally recording the
 * matched XML.
 */
public class DocHandler extends DefaultHandler implements LexicalHandler
{	
	// overall operation codes
	protected static short c_READ 		= 0;
	protected static short c_FIND		= 1;
	protected static short c_EXISTS 	= 2;
	
	private IClassHandler 	_object = null;
	private int				_opp				= 0;
	private String			_curTag				= null;
	private boolean			_bOnlyExists		= false;
	private boolean	 		_bFound				= false;
	private String 			_attNameToFind		= null;
	private String			_nodeNameToFind		= null;
	private Vector			_valueToFind		= null;
	private boolean 		_bRecordXML			= false;
	private SmartString 	_XMLResult			= null;
	private boolean			_isCDATA			= false;
	/**
	 * Text gathered over several characters() calls for the current element. It is passed to set()
	 * on a line break or at the end tag.
	 */
	private String			_previousBuf		= null;
	private boolean			_bSkipFooter		= false;
	private boolean			_bSkipHeader		= false;

	private static final String LESS_THAN		= "&lt;";
	private static final String GREATER_THAN	= "&gt;";
	private static final String AMPERSAND		= "&amp;";
	private static final String INVERTED_COMMAS	= "&quot;";
	private static final String APOSTRAPY		= "&apos;";

	protected DocHandler(IClassHandler object)
	{
		_object = object;
	}

	/**
	 * The parser may split one text value over several calls, so text is buffered rather than set
	 * straight away.
	 */
	public void characters(char[] textAsInBuf, int offset, int length)
		throws SAXException
	{
		String  elValue = new String(textAsInBuf, offset, length);

		//we must check for previous buffer existans, since we cant know for sure
		// that this is the end element, the wole <> is a trick to get this end char
		// without necessitate using a tree structure or additional buffers.
		// why buffers? because a cr+lf could exists after just normal chars
		//		not just if its the last before an end element
		//		so all this to know if we just if the char is a cr+lf
		if (!_bRecordXML)	
		{
			// A whitespace-only chunk holding CR or LF ends the pending value. Whitespace without
			// a line break is kept as part of the text.
			if(elValue.trim().equals("")&&
				( ((elValue.indexOf('\r') != -1 ) || (elValue.indexOf('\n')!= -1)) ) )
			{
				//line break only: flush the pending data
				if (_previousBuf != null)
				{
					_object.set(_curTag,  _previousBuf);
				   _previousBuf = null;
				}
			}
			else 
				if (elValue.length() > 0) saveCurrentData(elValue);
				//save pending data in case we find another
				// element to closethe tag

		}  

		//	when _attNameToFind!=null, we must wait untill the start tag
		// is passed and all attributes are scanned
		if (_opp == c_FIND && _attNameToFind == null && !elValue.trim().equals("") &&
			!_bFound				) find(elValue.trim());

		
		//the CDATA elements could be bigger than the current buffer size
		if (_bRecordXML && _bFound)
		{
			// Only one chunk is skipped. It is the first one to arrive after the match while the
			// skip flag is still set.
			if (_bSkipHeader)
			//skip only the 1st " "
			{
				_bSkipHeader = false;
			}
			else
			{
				// CDATA content goes in raw between the markers written by startCDATA and
				// endCDATA. Other text is escaped again because the parser hands it over decoded.
				if(!_isCDATA)
					elValue = normalize(elValue);
				_XMLResult.append(elValue);
			}
		}
	}

	public void endDocument()
		throws SAXException
	{
		_object.endDoc();
	}

	/**
	 * In find mode this closes recorded tags and decides whether the search is over. In read mode
	 * it flushes pending text and reports the end.
	 */
	public void endElement(String namespaceURI, String localName, String rawName)
		throws SAXException
	{
		boolean bFound = false;
		boolean bSkipFirstElement = false;
		if (_opp == c_FIND && _bFound)
		{
			if (localName.equalsIgnoreCase(_nodeNameToFind))
			{
				// Values still in the list mean more nodes must match, so the flag is cleared and
				// parsing goes on. An empty or absent list ends the search.
				if (_valueToFind != null && _valueToFind.size() != 0)
					_bFound = false;
				else 
					bFound = true;

				if (_bSkipFooter) 
				{
					bSkipFirstElement= true;
					_bSkipFooter = false;
				}
			}
			if (_bRecordXML && !bSkipFirstElement)
				_XMLResult .append("</" + localName + '>');
		}

		if (!_bRecordXML)
		{
			if (_previousBuf != null)
			{
				_object.set(localName, _previousBuf);
				_previousBuf = null;
			}
			_object.end(localName, bFound);
		}

		// The exception stops the SAX parse early, and its message carries the found node's name.
		if (bFound)	throw new SAXException(localName + " was found");
	}

	/**
	 * Without a value list, a tag name or text equal to the node name is a match, compared
	 * case-sensitively. With a list, the current tag must also have the node name.
	 */
	private void find(String elValue)
		throws SAXException
	{
		if(_valueToFind==null || _valueToFind.size()==0)
		{
			if (elValue.equals(_nodeNameToFind)) _bFound = true;
		}
		else
		{//node will be found only if check1&&check2
			//check1
			if(_curTag.equalsIgnoreCase(_nodeNameToFind))
			{	
				//check2
				if(_valueToFind.contains(elValue)) // else next _valueToFind
				{
					// The matched value is removed, so each value matches only once and an emptied
					// list ends the search in endElement.
					_bFound=true;	
					//so we dont stop, we can find several nodes
					_valueToFind.remove(elValue);	
				}
			}
		}
		// In exists-only mode the first match aborts the parse at once.
		if (_bFound && _bOnlyExists) throw new SAXException("Element exists");
	}

	protected boolean isFinished()
	{
		return _bFound;
	}

	protected void setAttributeNameToFind(String newName)
	{
		_attNameToFind = newName;
	}

	protected void setNodeNameToFind(String newName)
	{
		_nodeNameToFind = newName;
		setOppCode();
	}

	protected void setOppCode(int newOpp)
	{
		_opp = newOpp;
	}

	public void startDocument()
		throws SAXException
	{
		if (_bRecordXML) _XMLResult = new SmartString();
		_object.startDoc();
	}

	public void startElement(String namespaceURI, String localName, String rawName, Attributes attrs)
		throws SAXException
	{
		// Text before a child tag is dropped, so set() only gets text that comes right before a
		// close tag or a line break.
		_previousBuf = null;
		_curTag = localName;
		_object.start(localName);

		if (attrs!=null && attrs.getLength()>0)
		{
			int iLength = attrs.getLength();
			Hashtable mapAttrs = new Hashtable(iLength*2+1);
			// Attributes are keyed by local name. Two attributes sharing a local name in different
			// namespaces keep only the last value.
			for (int i=0; i<iLength; i++) mapAttrs.put(attrs.getLocalName(i), attrs.getValue(i));

			//it could be a search filter? depend on attrs, so lets check if the tag match
			if (_opp == c_FIND && _attNameToFind != null) find(attrs);

			if (!_bRecordXML)_object.set(localName, mapAttrs);
		}

		//verify if on the process to find the end tag, we should: search the same tag
		if (_opp == c_FIND && !_bFound && _attNameToFind == null)
			find(localName);

		//record attributes
		if (_opp == c_FIND && _bRecordXML && _bFound)
		{
			//also record attributes
			if (_bSkipHeader) 
				_bSkipHeader = false;
			else
				_XMLResult.append(recordAttributes(localName, attrs));
		}
	}

	//operation Code
	protected int getOppCode()
	{
		return _opp;
	}

	//final result
	protected Object getSearchResult()
	{
		if (_bRecordXML) return _XMLResult;
		return _object.getSearchResult();
	}

	protected void setRecordXML(boolean bRecord)
	{
		_bRecordXML = bRecord;
		// startDocument allocates the buffer again, so every parse starts recording from empty.
		if (_bRecordXML) _XMLResult = new SmartString();
		else _XMLResult = null;
	}

	protected void setValueToFind(String newVal)
	{
		_valueToFind = new Vector();
		_valueToFind.addElement(newVal);
		setOppCode();
	}

	/**
	 * The attribute name is compared ignoring case and the value exactly. Only the first matching
	 * attribute counts.
	 */
	private void find(Attributes attrs)
		throws SAXException
	{
		String attName=""; 
		String attValue="";
		int iLength = attrs==null? 0: attrs.getLength();
	
		//	_attNameToFind and _valueToFind must be set..
		//	set them through the search methods!
		for (int i=0; i<iLength; i++)
		{
			attName = attrs.getLocalName(i);
			attValue = attrs.getValue(i);
			if (attName.equalsIgnoreCase(_attNameToFind) &&
				_valueToFind.contains(attValue))
			{
				_bFound = true;
				_valueToFind.remove(attValue);	//	just in case this search is reused
				break;
			}
		}
		if (_bFound && _bOnlyExists)	throw new SAXException("Element exists");
	}

	/**
	 * Rebuilds a start tag with escaped values, for example name "a" with x="1<2" gives <a
	 * x="1&lt;2">.
	 */
	private String recordAttributes(String name, Attributes attrs)
	{
		String val		= null;
		StringBuffer attrBuf;
		int iLength;
		iLength = attrs==null? 0: attrs.getLength();

		attrBuf = new StringBuffer();
		attrBuf.append('<');
		attrBuf.append(name);
		
		for(int i=0; i<iLength; i++)
		{
			attrBuf.append(' ');
			attrBuf.append(attrs.getLocalName(i));
			attrBuf.append("=\"");
			val = attrs.getValue(i);
			if(!_isCDATA)
				val = normalize(val);
			attrBuf.append(val);
			attrBuf.append('"');
		}
	    attrBuf.append('>');

		return attrBuf.toString();
	}

	protected void setOnlyExists(boolean bStatus)
	{
		_bOnlyExists = bStatus;
	}

	/**
	 * _bOnlyExists, _isCDATA and _previousBuf keep their values. Only the search state is reset.
	 */
	protected void initMembers()
	{
		_opp = 0;
		_curTag = null;
		_bFound	= false;
		_attNameToFind = null;
		_valueToFind = null;
		_nodeNameToFind = null;
		_bRecordXML = false;
		_XMLResult = null;
		_bSkipHeader = false;	
		_bSkipFooter = false;
	}

	/**
	 * Set the operation code based on conditions set for the 
	 * object. The object when null will result in a read
	 * operation mode.
	 */
	private void setOppCode()
	{
		if (_nodeNameToFind==null && _valueToFind==null)				
			_opp = c_READ;
		else 
			_opp = c_FIND;
	}

	/** Set the char/value for value find operation mode
	 * @param newVals a vector containing the values to find
	 */
	protected void setValueToFind(Vector newVals)
	{
		// The vector is copied so that removals in find() leave the caller's vector untouched.
		if (newVals==null)
			_valueToFind = null;
		else
			_valueToFind = new Vector(newVals);
		
		setOppCode();
	}

	public void endCDATA()
		throws SAXException
	{
		//in order to get a valid string, we need to close this
		// emlement with the correct coding in order to keep the outpt valid xml
		if (_bRecordXML && _bFound) _XMLResult.append("]]>");
		_isCDATA = false;
	}


	public void startCDATA()
		throws SAXException
	{
		if (_bRecordXML && _bFound) _XMLResult.append("<![CDATA[");
		_isCDATA = true;
	}

	public void comment(char[] ch, int start, int length)
		throws SAXException
	{	//ignore for while
	}

	public void endDTD()
		throws SAXException
	{	//ignore for while
	}

	public void endEntity(String name)
		throws SAXException
	{	//ignore for while
	}

	public void startDTD(String name, String publicId, String systemId)
		throws SAXException
	{	//ignore for while
	}

	public void startEntity(String name)
		throws SAXException
	{	//ignore for while
	}

	/**
	 * Escapes the five XML special characters. Each one grows the length by its entity length
	 * minus one, for example "a<b" (3) becomes "a&lt;b" (3+3=6). Null gives "".
	 */
	protected static String normalize(String strToCheck)
	{
		if(strToCheck==null)
			return "";

		int iLastPivot = 0;
		int iIncreaseSize = 0;

		int i=0;
		int iLength = strToCheck!=null? strToCheck.length(): 0;
		StringBuffer szBuf = new StringBuffer(iLength+20); //20= arbitrary

		for(; i<iLength; i++)
		{
			char ch = strToCheck.charAt(i);
			switch(ch)
			{
			case '<':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(LESS_THAN);
				iIncreaseSize += 3;
				break;
			case '>':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(GREATER_THAN);
				iIncreaseSize += 3;
				break;
			case '&':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(AMPERSAND);
				iIncreaseSize += 4;
				break;
			case '"':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(INVERTED_COMMAS);
				iIncreaseSize += 5;
				break;
			case '\'':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(APOSTRAPY);
				iIncreaseSize += 5;
				break;
			}
		}
		// When nothing was escaped, the same string is returned.
		if (iIncreaseSize > 0) 
		{
			szBuf.append(strToCheck.substring(iLastPivot, iLength));
			//avoid garbage at the end
			szBuf.setLength(iLength + iIncreaseSize);
			strToCheck = szBuf.toString();
		}
		return strToCheck;
	}

	/**
	 * With this flag set, the matched node's own start and end tags are left out, so the result
	 * holds only its content.
	 */
	protected void setGetFirstChildFlags(boolean skipFirstElement)
	{
		_bSkipHeader = skipFirstElement;
		_bSkipFooter= skipFirstElement;
	}

	/**
	 * Same escaping as the String version. The same buffer comes back when nothing was escaped, a
	 * new buffer otherwise, and an empty buffer for null.
	 */
	protected static StringBuffer normalize(StringBuffer strToCheck)
	{
		if(strToCheck==null)
			return new StringBuffer("");

		int iLastPivot = 0;
		int iIncreaseSize = 0;

		int i=0;
		int iLength = strToCheck!=null? strToCheck.length(): 0;
		StringBuffer szBuf = new StringBuffer(iLength+20); //20= arbitrary

		for(; i<iLength; i++)
		{
			char ch = strToCheck.charAt(i);
			switch(ch)
			{
			case '<':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(LESS_THAN);
				iIncreaseSize += 3;
				break;
			case '>':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(GREATER_THAN);
				iIncreaseSize += 3;
				break;
			case '&':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(AMPERSAND);
				iIncreaseSize += 4;
				break;
			case '"':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(INVERTED_COMMAS);
				iIncreaseSize += 5;
				break;
			case '\'':
				szBuf.append(strToCheck.substring(iLastPivot, i));
				iLastPivot = i+1;
				szBuf.append(APOSTRAPY);
				iIncreaseSize += 5;
				break;
			}
		}
		if (iIncreaseSize > 0) 
		{
			szBuf.append(strToCheck.substring(iLastPivot, iLength));
			//avoid garbage at the end
			szBuf.setLength(iLength + iIncreaseSize);
			strToCheck = szBuf;
		}
		return strToCheck;
	}

	/**
	 * Turns the five entities back into characters, entity by entity in array order.
	 */
	public static String translate(String strToCheck)
	{
		if(strToCheck==null)
			return "";

		StringBuffer translatedStr = new StringBuffer(strToCheck);
		String strToReplace = null;

		String[] entities = {LESS_THAN,GREATER_THAN,INVERTED_COMMAS,APOSTRAPY,AMPERSAND};
		String[] characters = {"<",">","\"","'","&"};

		int i;
		for (i = 0; i < entities.length; i++)
		{
			strToReplace = entities[i];
			
			int j = translatedStr.toString().indexOf(strToReplace);
			// Each pass replaces one occurrence and then scans on after the replaced character, until
			// none is left.
			while (j != -1)
			{
				translatedStr = translatedStr.replace(j, j+strToReplace.length(), characters[i]);
				j = translatedStr.toString().indexOf(strToReplace, j+1);
			}
		}
		return translatedStr.toString();
	}

	// to store data in pending buf, in case we know a close tag is next
	private void saveCurrentData(String str)
	{
		if (_previousBuf == null)
			_previousBuf = str;
		else
			_previousBuf += str;
					
	}
}
