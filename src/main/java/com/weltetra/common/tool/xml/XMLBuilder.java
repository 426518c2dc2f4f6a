package com.weltetra.common.tool.xml;

import com.weltetra.common.tool.SmartString;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

/**
 * Builds XML text by appending to one buffer. Each tag opened without being closed is pushed on a
 * stack, so close and closeDoc write end tags in reverse order of opening.
 */
public class XMLBuilder {
	private static final String c_Header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";//header to XML data
	private static final String c_Encoding = "UTF-8";
	
	// CR LF newLine characters
	public final static String c_NEW_LINE = new String(String.valueOf((char)13) + (char)10);  
	
	private SmartString _bufferXML = null;//the buffer that the data is stored inside.
	private Stack _openTags = null;//stack that stored the opened tags.
	private boolean _addHeader = false;//if true add the header to the xml document.
	private boolean _isDoc = false;// if is true it means the builder has created a document, if not it's only a building of elements. 
	
	/**
	 * constructor of the builder.
	 */
	public XMLBuilder(){
		 _bufferXML = new SmartString();
		 _openTags = new Stack();
		 _addHeader = false;
	}
	
	public XMLBuilder(boolean bAddHeader){
		 _bufferXML = new SmartString();
		 _openTags = new Stack();
		_addHeader = bAddHeader;
	}

	public XMLBuilder(XMLBuilder xmlBuilderToCopy){
		this();
		// Copies the text and the open-tag stack; the header and document flags keep their
		// defaults.
		_bufferXML.append(xmlBuilderToCopy._bufferXML.toString());
		_openTags.addAll(xmlBuilderToCopy._openTags);
	}
	
	
	/**
	 * add a simple element to the xml output.
	 * assumes that element value if passed is a string.
	 * @param elementName - the name of the element.
	 * @param elementValue - the value of the element.
	 */
	public void addElement(String elementName, String elementValue){
		if(elementName == null)
			return;
		_bufferXML.append('<');
		_bufferXML.append(elementName);
		_bufferXML.append('>');
		if(elementValue != null){
			// Only the value goes through DocHandler.normalize; the element name is written as
			// given. A null value still yields a start and an end tag, such as <a></a>.
			_bufferXML.append(DocHandler.normalize(elementValue));
		}
		_bufferXML.append("</");
		_bufferXML.append(elementName);
		_bufferXML.append('>');
	}//addElement		
	
	/**
	 * add an XML node to the document.
	 * @param stringXML - the XML string to add. 
	 */
	public void addNode(String stringXML){
		if(stringXML == null)
			return;
		// Appended verbatim and not tracked on the stack, so the string needs to be complete on
		// its own.
		_bufferXML.append(stringXML);
	}//addNode

	
	/**
	 * closes the last opened element.
	 * @return the number of elements that are still open.
	 * @throws RuntimeException - if there is no open element that can be closed.
	 */
	public int close()throws RuntimeException{
		//when a document is open, its root element is left for closeDoc.
		int num = 0;
	    // In document mode the bottom stack entry is the root, which close never pops. With the
	    // root and one child open, size 2 exceeds 1, so the child is closed and 1 is returned.
	    if (_isDoc) num = 1;

		if(_openTags.size()>num){//there are more elements that has been opened, but not closed.
			String elementToClose = (String)_openTags.pop();
			_bufferXML.append("</");
			_bufferXML.append(elementToClose);
			_bufferXML.append('>');
			
			// how many are left?
			return (_openTags.size());
		}//if
		else{
			throw new RuntimeException("Can't close XML Element. No open Elements are available.");
		}//else
		
	}//close
	
	
	/**
	 * closes the open document. the document is the first open element.
	 * this method can only be used in case the builder build a document and not sub
	 * elements.
	 * @throws RuntimeException - if the builder is NOT open as a Document. 
	 */
	public void closeDoc()throws RuntimeException{
		// Meant to run when only the root is still open; any other open element makes it throw.
		if(_openTags.empty())
				throw new RuntimeException("Unknown XML document. No XML Document is open");
		
		if(_openTags.size() > 1){//if there are elements that has been opened but not closed.
			throw new RuntimeException("Can't close XML document. Some XML Elements are open: " + _openTags.toString());
		}//if
		String elementToClose = (String)_openTags.pop();
		_bufferXML.append("</");
		_bufferXML.append(elementToClose);
		_bufferXML.append('>');
		
	}//closeDoc
	
	/**
	 * add a simple Element
	 * @param elementName - the name of the element.
	 * @param bCloseElement - if true the new sub element is closed one and it does 
	 * no expect value and/or sub elements. If false the the opened element will be closed
	 * only when close method will be called.
	 */
	public void addElement(String elementName, boolean bCloseElement){
		if(elementName == null)
			return;
		_bufferXML.append('<');
		_bufferXML.append(elementName);
		if(bCloseElement){
			// Self-closing, so nothing is pushed and no close call is needed.
			_bufferXML.append("/>");
		}//if.
		else{
			_bufferXML.append('>');
			// Stays open until a matching close call.
			_openTags.push(elementName);
		}//else.
	}//addElement

	
	/**
	 * @return String representation of the content of XMLBuilder.
	 */
	public String toString(){
		if(_bufferXML == null){
			return null;
		}//if
		else{
			return _bufferXML.toString();
		}//else.
	}//toString
	
	
	/**
	 * clear the content of the XMLBuilder.
	 */
	public void clear(){
		// The buffer is replaced, not emptied, so a SmartString taken earlier from toSmartString
		// keeps the old text. The header and document flags are not reset.
		_bufferXML = new SmartString();
		_openTags.clear();
	}//clear

	public void addCDATAElement(String data) {
		if(data == null)
			return;
		// Data is written without escaping.
		_bufferXML.append("<![CDATA[");
		_bufferXML.append(data);
		_bufferXML.append("]]>");
	}//addCDATAElement
	
	public void addElement(String elementName, Hashtable attrs, boolean bCloseElement){
		if(elementName == null)
			return;
		_bufferXML.append('<');
		_bufferXML.append(elementName);
		if(attrs != null){
			_bufferXML.append(concatAttributes(attrs));
		}//if
		if(bCloseElement){
			_bufferXML.append("/>");
		}//if.
		else{
			_bufferXML.append('>');
			_openTags.push(elementName);
		}//else.
	}//addElement
	
		/**
		 * Builds the attribute text that follows an element name. Order follows Hashtable
		 * iteration, not insertion order. Names are written as given; values go through toString
		 * and then normalize. For {id=7} the result is ' id="7"', and its leading space separates
		 * it from the name.
		 */
		public static String concatAttributes(Hashtable attrs){
			String attrName = "";
			StringBuffer buff = new StringBuffer();
			if(attrs != null){
				Set names = attrs.keySet();
				Iterator itr = names.iterator();
				while(itr.hasNext()){
					attrName = itr.next().toString();
					buff.append(' ');
					buff.append(attrName);
					buff.append("=\"");
					buff.append(DocHandler.normalize(attrs.get(attrName).toString()));
					
					buff.append('"');
				}//while.
			}//if
			
			return buff.toString();
		}//concatAttributes

	
	/**
	 * creates a document inside the XMLBuilder.
	 * when opening a document the only thing that can be done is to add elements and sub docs.
	 * the only way to add nodes it to add only one root node that holds other nodes inside it.
	 * @param tagName - the name of the document.
	 */
	public void createDoc(String tagName, Hashtable attrs){
		if(tagName == null)
			return;
		if(_addHeader){
			// Written on every createDoc call while the flag is set, before the root start tag.
			_bufferXML.append(c_Header + "\n");
		}//if.
		_bufferXML.append('<');
		_bufferXML.append(tagName);
		if(attrs != null){
			_bufferXML.append(concatAttributes(attrs));
		}//if
		_bufferXML.append('>');
		_openTags.push(tagName);
		// From here on, close leaves the root open for closeDoc.
		_isDoc = true;
	}//createDoc
	
	public StringBuffer toStringBuffer() {
		if (_bufferXML == null) return null;
		return _bufferXML.toStringBuffer();
	}
	
	public void addNewLine() {
		// Writes CR LF.
		_bufferXML.append(c_NEW_LINE);
	}
	
	public void addNode(StringBuffer stringXML){
		if(stringXML == null)
			return;
		_bufferXML.append(stringXML);
	}
	
	public void addNode(SmartString stringXML){
		if(stringXML == null)
			return;
		_bufferXML.append(stringXML);
	}
	
	public SmartString toSmartString() {
		if (_bufferXML == null) return null;
		// Returns the internal buffer itself, so appending to it changes this builder's content.
		return _bufferXML;
	}
	
	public void addElement(String elementName, StringBuffer elementValue){
		if(elementName == null)
			return;
		_bufferXML.append('<');
		_bufferXML.append(elementName);
		_bufferXML.append('>');
		
		if(elementValue != null){
			_bufferXML.append(DocHandler.normalize(elementValue));
		}
		
		_bufferXML.append("</");
		_bufferXML.append(elementName);
		_bufferXML.append('>');
	}//addElement
	
	public void addCDATAElement(SmartString data) {
		if(data == null)
			return;
		_bufferXML.append("<![CDATA[");
		_bufferXML.append(data);
		_bufferXML.append("]]>");
	}//addCDATAElement
	
	public void addCDATAElement(StringBuffer data) {
		if(data == null)
			return;
		_bufferXML.append("<![CDATA[");
		_bufferXML.append(data);
		_bufferXML.append("]]>");
	}//addCDATAElement


}
