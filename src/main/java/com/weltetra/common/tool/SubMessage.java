/*
 * Represents one message: an ID, its parameters, a name, a severity, and the unformatted text for
 * each locale. The constructor and setMessage pass the object to SystemMessages' getMessage unless
 * the ID is empty. parse fills the fields by scanning an XML string for the ID, Name and Severity
 * attributes and then one element per locale. format applies MessageFormat with the stored
 * parameters to the text for a locale.
 */
package com.weltetra.common.tool;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import zenmeren.LocaleManager;

public class SubMessage {

  private static final String ID = "ID";

  private static final String NAME = "Name";

  private static final String SEVERITY = "Severity";
  
  public static final boolean c_KEEP_EOL_CHARS = false;  
  public static final boolean c_CONVERT_EOL_CHARS = true;
  
  // delimiters
  public static final String c_RM_NEW_LINE_DELIMITER = "_RM_NEW_LINE_";
  public static final String c_APASTROPH_DELIMITER = "_APAS_";
  public static final String c_QUOTES_DELIMITER = "_QUOTES_";
  public static final String c_BACKSLASH_DELIMITER = "_BACKSLASH_";
  public static final String c_SLASH_DELIMITER = "_SLASH_";

  private SeverityWrapper severity = new SeverityWrapper((short) 0);

  private String messageID = "0";

  private String name = null;
  
  private Object[] params = null;

  /**
   * Maps a locale id, read as the five characters after '<' in parse, to the message pattern
   * before formatting.
   */
  private Map<String, String> localeMessageMap = new HashMap<String, String>();

  public SubMessage(String msgID, Object[] new_params) {
	  name = "";
	  // A null parameter array becomes an empty one. setParams stores its argument as given.
	  params = (new_params != null ? new_params : new Object[0]);
	  messageID = msgID;
	  setMessage(msgID, new_params);
  }
  
  void set_messageID(String msgID){
	  messageID = msgID;
  }
  
  private String getUnformattedMsgByLocaleId(String localeId){
	  return localeMessageMap.get(localeId);
  }
  

  public Object[] getParams() {
	  return params;
  }

  public void setParams(Object[] new_params) {
	  params = new_params;
  }
  
  public void setMessage(String new_messageID, Object[] new_params) {
	  messageID = new_messageID;
	  params = (new_params != null ? new_params : new Object[0]);
	  SystemMessages messages = getMessages();
	  // An empty ID skips the lookup, so the object keeps only the ID and parameters.
	  if (!"".equals(messageID)) 
		  messages.getMessage(this);
  }
  
  public String escapeAndReplaceDelimiters(String msg) {
	// replace LF_CR with RM_NEW_LINE_DELIMITER
	  msg = Tools.replaceString(msg, "\r\n", c_RM_NEW_LINE_DELIMITER);
	// replace LF_ with RM_NEW_LINE_DELIMITER
	  msg = Tools.replaceString(msg, "\n", c_RM_NEW_LINE_DELIMITER); 
	try {
		msg = StringUtils.encodeUTF(msg);
	} catch (UnsupportedEncodingException e) {
		  // The checked encoding exception is rethrown as an unchecked one, so callers need no
		  // throws clause.
		  throw new RuntimeException(e);
}
      return msg;
  }


  protected SystemMessages getMessages() {
    return SystemMessages.getSystemMessages();
  }  

  public String get_messageID() {
    return messageID;
  }
  
	public void CleanMap(){
		localeMessageMap.clear();
	}

  public void parse(String XMLStr) {
	    int numOfLocales = LocaleManager.getInstance().getNumOfLocales();
	    int indStart = XMLStr.indexOf(ID);
	    // The offset ID.length() + 2 skips the '=' and the opening quote. For ID="42", the value
	    // starts at '4' and ends before the next quote.
	    int indEnd = XMLStr.indexOf('\"', indStart + ID.length() + 2);
	    messageID = XMLStr.substring((indStart + ID.length() + 2), indEnd);
	    // Get the name value
	    indStart = XMLStr.indexOf(NAME, indEnd);
	    indEnd = XMLStr.indexOf('\"', indStart + NAME.length() + 2);
	    name = XMLStr.substring((indStart + NAME.length() + 2), indEnd);
	    // Get the severity value
	    indStart = XMLStr.indexOf(SEVERITY, indEnd);
	    indEnd = XMLStr.indexOf('\"', indStart + SEVERITY.length() + 2);
	    severity.set_severity(Short.parseShort(XMLStr.substring((indStart
	        + SEVERITY.length() + 2), indEnd)));
		 // Get the Locales
	    for (int i=0;i<numOfLocales;i++) {
		      // Get the Locale value and the message
		      indStart = XMLStr.indexOf('<', indEnd);
		      indStart++;
		      // Takes the five characters after '<' as the locale id. With <en_US>Hello</en_US>
		      // the id is en_US, and the text runs from after '>' up to the next "</".
		      String localeId = XMLStr.substring(indStart, (indStart + 5));
		      indEnd = XMLStr.indexOf('>', indStart + 5);
		      
		      indEnd = XMLStr.indexOf("</", indStart + localeId.length() + 1);
		      String unformattedMessage = XMLStr.substring(indStart + localeId.length() + 1, indEnd);
		      
		      indStart = XMLStr.indexOf(localeId, indEnd);
		      // Moves indEnd to the '>' that ends the closing tag, so the next locale's '<' search
		      // starts after it.
		      indEnd = XMLStr.indexOf('>', indStart + (localeId.length() - 1));
		    	      
		      localeMessageMap.put(localeId, unformattedMessage);
	    }
  }

  String format(String localeId) {
	  String unformattedMessage = getUnformattedMsgByLocaleId(localeId);
  	  // Fills {0}-style placeholders from params: the pattern "File {0} missing" with params
  	  // {"a.txt"} gives "File a.txt missing".
  	  return MessageFormat.format(unformattedMessage, params);
  }  
  
  public void set_name(String new_name) {
    name = new_name;
  }
  
  public String get_name() {
    return name;
  }
  
  public String toString(){
	  StringBuffer stringBuffer = new StringBuffer();
	  
	  Collection<String> collection = localeMessageMap.values();
	  // Joins the texts of all locales with no separator, in the HashMap's iteration order.
	  for (String message : collection) {
		  stringBuffer.append(message);
	  }
	  
	  return stringBuffer.toString();	  
  }
}
