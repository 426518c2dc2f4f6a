package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The <CODE>Message</CODE> class represents an error or success message triggered by a Domain
 * component. It holds a list of sub messages and can be rendered as text or as XML.
 */
public class Message {

	private static final String MESSAGE = "SSPReturnMessage";

	private static final String SUCCESS = "S";

	private static final String DATE = "Date";

	private static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm";

	private static final String c_ERROR_LIST = "EL";

	private static final String c_ERROR = "E";

	private static final String c_ERROR_CODE = "EC";

	private static final String c_ERROR_STRING = "ES";

	public static final String c_RM_NEW_LINE_DELIMITER = "_RM_NEW_LINE_";

	public static final String c_APASTROPH_DELIMITER = "_APAS_";

	public static final String c_SLASH_DELIMITER = "_SLASH_";
	
	/**
	 * Indicates whether the execution of the mean object was successful or not.
	 */
	private boolean _success;

	/**
	 * The error code of message
	 */
	private String _errorCode;

	/**
	 * The time when the message triggered
	 */
	private String _date;

	/**
	 * Specifies severity by which data was received.
	 */
	private SeverityWrapper _severity = new SeverityWrapper((short) 0);

	/**
	 * Kept in display order. The first entry supplies getParams, setParams and get_messageID.
	 */
	private ArrayList<SubMessage> subMessageList;

	/**
	 * Constructor for a default message object (i.e. with no error message).
	 */
	public Message() {
		// A default message is a success with error code "0" and no sub messages, so isEmpty()
		// returns true.
		subMessageList = new ArrayList<SubMessage>();
		_success = true;
		_errorCode = "0";
		_date = getCurrentTime();

	}

	/**
	 * Constructor for message object. It creates the object description object according the
	 * message ID given.
	 * 
	 * @param success
	 *            Indicates whether the execution of the mean object was successful or not.
	 * @param messageID
	 *            The ID of the message. Will be used to create the description object.
	 * @param params
	 *            The array list of parameters for the message.
	 */
	public Message(boolean success, String messageID, Object[] params) {
		subMessageList = new ArrayList<SubMessage>();
		_success = success;
		// On success the error code is "0". Otherwise the message ID itself is the error code.
		if (_success) {
			_errorCode = "0";
		} else {
			_errorCode = messageID;
		}
		_date = getCurrentTime();

		SubMessage subMessage = new SubMessage(messageID, params);
		subMessageList.add(subMessage);
	}

	/**
	 * Verifies that the given message string exists in the list of messages
	 * 
	 * @param messageID
	 *            Contains the message string to search for
	 * @return True if the messageID exists in the current list
	 */
	public boolean contains(String messageID) {
		for (SubMessage subMessage : subMessageList) {
			if (subMessage.get_messageID().equals(messageID))
				return true;
		}
		return false;
	}	

	/**
	 * Retrieve an item from the subMessageList at a specified index
	 * 
	 * @param index
	 *            Contains the index to be retrieved. If the list is empty, returns NULL.
	 * @return The SubMessage located at the specified index
	 */
	private SubMessage getSubMessage(int index) {
		// Returns null only for an empty list. On a non-empty list an index past the end still
		// throws IndexOutOfBoundsException; the callers here pass only 0.
		if (subMessageList.isEmpty())
			return null;
		else
			return subMessageList.get(index);
	}

	/**
	 * Sets the message and message parameters after having retrieved them
	 * 
	 * @param success
	 *            Boolean to set
	 * @param messageID
	 *            The message ID to set
	 * @param params
	 *            The message parameter to set
	 */
	public void setMessage(boolean success, String messageID, Object[] params) {
		// Success only moves from true to false. Once false, this and the append methods keep it
		// false; only set_success can restore it.
		if (_success) {
			_success = success;
		}
		if (_success) {
			_errorCode = "0";
		} else {
			_errorCode = messageID;
		}

		// Replaces every sub message with the single new one. The error code follows the new ID,
		// but the date stays as it was.
		subMessageList.clear();

		SubMessage subMessage = new SubMessage(messageID, params);
		subMessageList.add(subMessage);
	}

	private XMLBuilder buildXML(String messageText, String additionalXml) {
		final boolean DONT_CLOSE_ELEMENT = false;
		XMLBuilder builder = new XMLBuilder();

		// Create the document
		builder.createDoc(MESSAGE, null);

		// Add the is_success:

		builder.addElement(SUCCESS, String.valueOf(_success));

		// Add the Date of Message
		builder.addElement(DATE, _date);

		// Set the first error element;
		builder.addElement(c_ERROR_LIST, DONT_CLOSE_ELEMENT);

		Hashtable<String,String> attr = new Hashtable<String,String>(3);
		attr.put(c_ERROR_CODE, _errorCode);

		builder.addElement(c_ERROR, attr, DONT_CLOSE_ELEMENT);
		builder.addElement(c_ERROR_STRING, DONT_CLOSE_ELEMENT);

		builder.addCDATAElement(messageText);

		// The three closes match ES, E and EL, which were opened without closing. Any additional
		// XML therefore lands after EL under the root.
		builder.close();
		builder.close();
		builder.close();

		// Null or empty additional XML adds nothing.
		if (additionalXml != null && !additionalXml.isEmpty()) {
			builder.addNode(additionalXml);
		}
		builder.closeDoc();

		return builder;

	}

	/**
	 * Retrieve if the message was a success
	 * 
	 * @return the is_success
	 */
	public boolean is_success() {
		return _success;
	}

	public boolean isEmpty() {
		return subMessageList.isEmpty();
	}

	/**
	 * Gets the list of parameters for the first sub message
	 * 
	 * @return Array of objects
	 */
	public Object[] getParams() {
		final int index = 0;
		SubMessage subMessage = getSubMessage(index);
		if (subMessage == null)
			return null;
		else
			return subMessage.getParams();
	}

	public void setParams(Object[] params) {
		final int index = 0;
		SubMessage subMessage = getSubMessage(index);
		if (subMessage == null)
			return;

		subMessage.setParams(params);
	}

	/**
	 * Sets the is_success parameter in the class to the parameter provided.
	 * 
	 * @param new_success
	 *            is true if operation succeeded, is false if something went wrong.
	 */
	public void set_success(boolean new_success) {
		this._success = new_success;
	}

	public void appendMessage(boolean success, String messageID, Object[] params) {
		if (_success) {
			_success = success;
		}
		SubMessage subMessage = new SubMessage(messageID, params);
		subMessageList.add(subMessage);
	}

	public void appendMessage(Message message) {
		if (_success) {
			_success = message._success;
		}

		// Iterate all the messages:
		if (!message.subMessageList.isEmpty()) {
			for (int i = 0; i < message.subMessageList.size(); i++) {
				// The sub message objects are shared with the source message, not copied, so
				// setParams on either message changes both.
				subMessageList.add(message.subMessageList.get(i));
			}
			String msgErr = message.get_errorCode();
			if (msgErr != null) {
				// The incoming code wins when ours is null or "0", or when the incoming one is not
				// "0". For example, ours "E12" with incoming "0" stays "E12", and ours "0" with
				// incoming "E7" becomes "E7". An empty incoming list changes neither the list nor
				// the code.
				if (_errorCode == null || _errorCode.equals("0")
						|| !msgErr.equals("0")) {
					_errorCode = msgErr;
				}
			}
		}
	}

	public void appendMessageToStart(Message message) {
		if (_success) {
			_success = message._success;
		}

		// Iterate all the messages:
		if (!message.subMessageList.isEmpty()) {
			// Resulting order is the incoming messages first, then ours.
			ArrayList<SubMessage> tempSubMsgList = new ArrayList<SubMessage>();

			for (int i = 0; i < message.subMessageList.size(); i++) {
				tempSubMsgList.add(message.subMessageList.get(i));
			}

			if (!subMessageList.isEmpty()) {
				for (SubMessage aSubMessageList : subMessageList) {
					tempSubMsgList.add(aSubMessageList);
				}
			}

			subMessageList.clear();
			subMessageList.addAll(tempSubMsgList);

			String msgErr = message.get_errorCode();

			if (msgErr != null) {
				if (_errorCode == null || _errorCode.equals("0")
						|| !msgErr.equals("0")) {
					_errorCode = msgErr;
				}
			}
		}
	}

	/**
	 * Message string to forward to the UI layer.
	 * 
	 * @return
	 */
	public String getTextUI() {
		return getTextUI("en_US", true);
	}

	/**
	 * Message string to forward to the UI layer.
	 * 
	 * @param localeId
	 *            Contains the ID of the locale to use for language bundle retrieval.
	 * @return
	 */
	public String getTextUI(String localeId, boolean encode) {
		StringBuilder message = new StringBuilder();
		int i;

		// Iterate all the sub messages:
		if (!subMessageList.isEmpty()) {

			// The delimiter goes only between entries: three messages give
			// "a_RM_NEW_LINE_b_RM_NEW_LINE_c", one gives "a", none gives "".
			for (i = 0; i < subMessageList.size();) {
				SubMessage subMsg = subMessageList.get(i);
				String messageText = subMsg.format(localeId);
				if (encode)
					messageText = subMsg.escapeAndReplaceDelimiters(messageText);

				// Append the translated message.
				message.append(messageText);

				// If there are more submessages to handler, append the seperator string delimiter;
				i++;
				if (i < subMessageList.size())
					message.append(c_RM_NEW_LINE_DELIMITER);
			}
		}

		return message.toString();
	}

	public String getText(String localeId) {
		return getTextUI(localeId, false);
	}

	public String getText() {
		return getTextUI("en_US", false);
	}

	public SmartString toSmartString(String localeId) {
		// toSmartString and toXml render the unencoded text. Only toXmlForUI uses the escaped
		// text, and toXmlMessageTextUI uses the text exactly as passed.
		return buildXML(getText(localeId), null).toSmartString();
	}

	public String toXmlForUI(String localeId) {
		return buildXML(getTextUI(localeId, true), null).toString();
	}

	public String toXmlMessageTextUI(String messageText) {
		return buildXML(messageText, null).toString();
	}

	public String toXml(String localeId) {
		return buildXML(getText(localeId), null).toString();
	}

	public String toXml(String localeId, String additionalSectionXml) {
		return buildXML(getText(localeId), additionalSectionXml).toString();
	}

	protected SystemMessages getMessages() {
		return SystemMessages.getSystemMessages();
	}

	private String getCurrentTime() {
		// Get current date to a string using the English locale
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
		return (simpleDateFormat.format(cal.getTime()));
	}

	/**
	 * Retrieve the error code
	 * 
	 * @return the _errorCode
	 */
	public String get_errorCode() {
		return _errorCode;
	}

	/**
	 * Retrieves the ID contained in the first message of the list
	 * 
	 * @return The message ID contained in the first message of the list
	 */
	public String get_messageID() {
		final int index = 0;
		SubMessage subMessage = getSubMessage(index);
		// "0" when there are no sub messages, the same value a successful message uses as its
		// error code.
		if (subMessage == null)
			return "0";
		else
			return subMessage.get_messageID();
	}

	public SeverityWrapper getSeverity() {
		return _severity;
	}

	public void setSeverity(SeverityWrapper severity) {
		this._severity = severity;
	}

}
