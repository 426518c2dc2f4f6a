/*
 * Holds the application acknowledgement fields of an acknowledgement message and converts them
 * between XML and Java values. For parsing, this object is passed as the handler to JDocument,
 * whose callbacks fill the fields: set with attributes reads the OriginalMessage ID and Type and
 * the D date, and set with a value reads the SE, EC and ES texts. The six-argument constructor and
 * the setters fill the same fields directly. toXMLSmartString writes them back out in the order
 * OriginalMessage, D, SE, EC, ES.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * This class represents the Application Acknowledge information that is attached to the
 * SSPAck message sent by the UT.
 * The Ack i format : &lt;Ack&gt
 *                  ;    &lt;XML&gt;
 *                  ;    or
 *                  ;    &lt;SSPAppAck&gt;
 *                  ;    or
 *                  ;    &lt;SSPCommAck&gt;
 *                  ;
 *                  ;The application ack info
 *                  ;    &lt;SSPAppAck 
 *                  OriginalMessage
 *                  ID. . . . . . . . [long] (=I9)
 *                  Type. . . . . . . [map]
 *                  SubscriberInformation=SubscriberInformation
 *                  Report=Report
 *                  Others=Others
 *                  ;
 *                  ;The original message date
 *                  ;    &lt;D&gt.</d>
 *                  ;
 *                  Severity
 *                  SE. . . . . . . . [map] (=SE)
 *                  1=Information
 *                  2=Warning
 *                  3=Error
 *                  4=Critical
 *                  ;
 *                  ; This field contains the "Error code"
 *                  ; if it appears (Severity is not 1 or 2)
 *                  ;
 *                  EC. . . . . . . . [map] (="EC")
 *                  0=OK
 *                  1=File rejected by the application
 *                  2=File corrupted
 *                  3=No storage space
 *                  4=Access to storage denied
 *                  5=Status file not updated because no new
 *                  ; information was received
 *                  ;
 *                  ; This field contains information
 *                  ; regarding the success of the receipt
 *                  ;     (e.g. "Report receipt successful, file is written",
 *                  ; "No storage space available, report file not written")
 *                  ;
 *                  ES. . . . . . . . [string] (=ES)
 *                  &lt;/SSPAppAck&gt
 */
public class SSPAppAck
    implements IClassHandler
{
  // Tags
  private static final String c_ORIGINAL_MESSAGE_TAG = "OriginalMessage";
  /**
   * ID and Type are attribute names inside the OriginalMessage element, while SE, EC and ES are
   * element names whose text is stored as it stands.
   */
  private static final String c_ORIGINAL_MESSAGE_ID_TAG = "ID";
  private static final String c_ORIGINAL_MESSAGE_TYPE_TAG = "Type";
  private static final String c_ORIGINAL_MESSAGE_SEVERITY_TAG = "SE";
  private static final String c_ORIGINAL_MESSAGE_ERROR_CODE_TAG = "EC";
  private static final String c_ORIGINAL_MESSAGE_ERROR_STRING_TAG = "ES";

  // Severity
  public static final String c_SEVERITY_INFO = "1";
  /**
   * Severity and status codes are kept as strings, so a match against these constants must compare
   * text with equals, for example "3" rather than the number 3.
   */
  public static final String c_SEVERITY_WARNING = "2";
  public static final String c_SEVERITY_ERROR = "3";
  public static final String c_SEVERITY_CRITICAL = "4";
  // Status codes
  public static final String c_STATUS_CODE_OK = "0";
  public static final String c_STATUS_CODE_REJECTED = "1";
  public static final String c_STATUS_CODE_CORRUPTED = "2";
  public static final String c_STATUS_NO_STORAGE_SPACE = "3";
  public static final String c_STATUS_ACCESS_DENIED = "4";
  public static final String c_STATUS_CODE_NOT_UPDATED = "5";

  // Message types
  public static final String c_MSG_TYPE_SUBSCRIBER = "SubscriberInformation";
  public static final String c_MSG_TYPE_REPORT = "Report";

  /**
   * Until set, _origMsgID is 0 and the other fields are null; parsing overwrites a field only when
   * its tag or attribute is present.
   */
  private long _origMsgID; // (=I9)
  private String _origMsgType = null; //map
  private Date _origSendDate; // (="D")
  private String _severity = null; // (=SE)
  private String _errorCode = null; // (=EC)
  private String _errorString = null; // (=ES)

  public SSPAppAck()
  {
  }

  /**
   * Parsing runs inside the constructor, so the fields are filled once it returns; a date that
   * fails to parse surfaces as the SAXException declared here.
   */
  public SSPAppAck(String XMLstr)
    throws SAXException
  {
    JDocument doc = new JDocument(XMLstr);
    doc.read(this);
  }

  /**
   * messageID must be decimal text within long range, for example "12345" gives 12345L; null or
   * other text makes Long.parseLong throw NumberFormatException, so no object is returned.
   */
  public SSPAppAck(String fileType,
                   String messageID,
                   Date sendingTime,
                   String severity,
                   String errorCode,
                   String statusString)
  {
    setOrigMsgType(fileType);
    setOrigMsgID(Long.parseLong(messageID));
    setOrigSendDate(sendingTime);
    setSeverity(severity);
    setErrorCode(errorCode);
    setErrorString(statusString);

  }

  public SSPAppAck(File XMLstr) throws SAXException
  {
    JDocument doc = new JDocument(XMLstr);
    doc.read(this);
  }

  public void startDoc()
    throws SAXException
  {
  }

  public void endDoc()
    throws SAXException
  {
  }

  public void start(String name)
    throws SAXException
  {
  }

  public void end(String name, boolean bFinished)
    throws SAXException
  {
  }

  /**
   * Tags other than SE, EC and ES are ignored here, and a repeated tag keeps its last value.
   */
  public void set(String name, String value)
    throws SAXException
  {
    if (name.equals(c_ORIGINAL_MESSAGE_SEVERITY_TAG)) {
      _severity = value;
    }
    else if (name.equals(c_ORIGINAL_MESSAGE_ERROR_CODE_TAG)) {
      _errorCode = value;
    }
    else if (name.equals(c_ORIGINAL_MESSAGE_ERROR_STRING_TAG)) {
      _errorString = value;
    }
  }

  /**
   * Returns null; the parsed values are read through this object's getters instead.
   */
  public Object getSearchResult()
  {
    return null;
  }

  public String getTagName()
  {
    return null;
  }

  /**
   * Only OriginalMessage and D carry data in this callback; other elements with attributes are
   * ignored.
   */
  public void set(String name, Hashtable attrs)
    throws SAXException
  {
    Object obj = null;
    if (name.equals(c_ORIGINAL_MESSAGE_TAG)) {
      obj = attrs.get(c_ORIGINAL_MESSAGE_ID_TAG);
      // A missing ID attribute leaves _origMsgID unchanged, while a present but non-numeric one
      // throws NumberFormatException rather than SAXException.
      if (obj != null) {
        _origMsgID = Long.parseLong((String) obj);
      }
      obj = attrs.get(c_ORIGINAL_MESSAGE_TYPE_TAG);
      if (obj != null) {
        _origMsgType =  (String) obj;
      }
    }
    else if (name.equals("D")) {
      // Any failure while building the date is logged and rethrown wrapped in SAXException, which
      // fits the callback's declared exception.
      try {
        DateParser dp = DateParser.getInstance();
        _origSendDate = dp.toDate(attrs).getTime();
      }
      catch (Exception e) {
        Logger.ERROR("fail parsing the date in the Comm Ack message ", e);
        throw new SAXException(e);
      }
    }
  }

  /**
   * Precondition: _origSendDate must be set, since Calendar.setTime needs a date; null severity or
   * code strings are handed to XMLBuilder as they are.
   */
  public SmartString toXMLSmartString()
  {

    Hashtable attr = new Hashtable(2);
    XMLBuilder builder = new XMLBuilder();
    DateParser dp = DateParser.getInstance();

    // _origMsgID is written as decimal text, for example 42 becomes "42", which Long.parseLong in
    // set reads back.
    attr.put(c_ORIGINAL_MESSAGE_ID_TAG, String.valueOf(_origMsgID));
    attr.put(c_ORIGINAL_MESSAGE_TYPE_TAG, _origMsgType);
    builder.addElement(c_ORIGINAL_MESSAGE_TAG, attr, false);
    // The date is placed in a Calendar from DateParser so that dp.toXml can render it as a node.
    Calendar c = DateParser.getCalendar();
    c.setTime(_origSendDate);
    builder.addNode(dp.toXml(c));
    builder.addElement(c_ORIGINAL_MESSAGE_SEVERITY_TAG, _severity);
    builder.addElement(c_ORIGINAL_MESSAGE_ERROR_CODE_TAG, _errorCode);
    builder.addElement(c_ORIGINAL_MESSAGE_ERROR_STRING_TAG, _errorString);
    // closeDoc must come after the last addElement and before the text is taken with
    // toSmartString.
    builder.closeDoc();
    return builder.toSmartString();
  }

  // Simple getter/setter
  public long getOrigMsgID()
  {
    return _origMsgID;
  }

  public void setOrigMsgID(long origMsgID)
  {
    _origMsgID = origMsgID;
  }

  public String getOrigMsgType()
  {
    return _origMsgType;
  }

  public void setOrigMsgType(String origMsgType)
  {
    _origMsgType = origMsgType;
  }

  public Date getOrigSendDate()
  {
    return _origSendDate;
  }

  public void setOrigSendDate(Date origSendDate)
  {
    _origSendDate = origSendDate;
  }

  public String getSeverity()
  {
    return _severity;
  }

  public void setSeverity(String severity)
  {
    _severity = severity;
  }

  public String getErrorCode()
  {
    return _errorCode;
  }

  public void setErrorCode(String errorCode)
  {
    _errorCode = errorCode;
  }

  public String getErrorString()
  {
    return _errorString;
  }

  public void setErrorString(String errorString)
  {
    _errorString = errorString;
  }

}
