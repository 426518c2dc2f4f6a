/*
 * Holds an error code, message text and date, and converts them to and from an XML document whose
 * root is SSPReturnMessage. toString writes the children ErrorCode, MessageText and D. The parsing
 * constructor accepts the date under either D or Date, and throws if the root name or any required
 * child is wrong or missing.
 */
package com.weltetra.common.tool.http;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;

/**
 * An SSP return message contains an error code and an error message
 */

public class SSPReturnMessage {

	private static String SSP_RETURN_MESSSAGE = "SSPReturnMessage";
	private static String ERROR_CODE = "ErrorCode";
	private static String MESSAGE_TEXT = "MessageText";
	/**
	 * D is the only date tag written; LONG_DATE is accepted only when reading.
	 */
	private static String DATE = "D";
	private static String LONG_DATE = "Date";
	
	private String date;
	private String errorCode;
	private String messageText;

	/**
	 * Leaves date null.
	 */
	public SSPReturnMessage(String errorCode , String messageText){

		this.errorCode = errorCode;
		this.messageText = messageText;
	}
	
	public SSPReturnMessage(){}

	public SSPReturnMessage(String errorCode , String messageText , String Date){

		this.errorCode = errorCode;
		this.messageText = messageText;
		this.date = Date;
	}


	public SSPReturnMessage(String XMLstr) throws Exception {
		this(new SmartString(XMLstr));
	}

	/**
	 * reinstitutes an SSPrmsg string from an inputstring
	 * 
	 * @param XMLstr
	 *            The String to represent this
	 * @exception Exception
	 *                Thrown if String is not an valid error message
	 */
	public SSPReturnMessage(SmartString XMLstr) throws Exception {
		JDocument doc = new JDocument(XMLstr);
		if (!doc.getRoot().getElementName().equals(SSP_RETURN_MESSSAGE))
			throw new Exception("not a valid return mesage");

		JElementList list = doc.getRoot().getChildren();
		JElement text = list.findByName(MESSAGE_TEXT);
		if ( text == null) throw new Exception("Missing MessageText tag in SSPReturn message");
		messageText = text.getElementValue();
		// Only the message text is defaulted to empty. The error code and date keep whatever
		// getElementValue returns.
		if ( messageText == null) messageText = "";
		JElement code = list.findByName(ERROR_CODE);
		if ( code == null) throw new Exception("Missing ErrorCode tag in SSPReturn message");
		errorCode = code.getElementValue();
		JElement date = list.findByName(DATE);
		// D is checked first, so if both tags are present, D wins.
		if ( date == null) date = list.findByName(LONG_DATE);
		if ( date == null) throw new Exception("Missing Date tag in SSPReturn message");
		this.date = date.getElementValue();
	}


	public String toString() {
		JDocument doc = new JDocument();
		JElement root = doc.addElement(SSP_RETURN_MESSSAGE, "");
		root.addChild(ERROR_CODE, errorCode);
		root.addChild(MESSAGE_TEXT, messageText);
		// Messages built with the two-argument constructor pass a null date here.
		root.addChild(DATE , this.date);
		return doc.toString();
	}

	public String getDate() {
		return date;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessageText() {
		return messageText;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public void setErrorCode(String errorCode){
		this.errorCode = errorCode;
	}
	
	public void setMessageText(String messageText){
		this.messageText = messageText;
	}
}
