/*
 * Holds the communication acknowledgement fields (original message ID, type, send date and try
 * number) and converts them between XML and Java values. For parsing, this object is passed to
 * JDocument as the callback handler, which fills the fields through the two set methods. toXML
 * writes them back as an OriginalMessage element, a date node and a Try element.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * This class represents the Communication Acknowledge information that is attached to the
 * SSPAck message sent by the UT.
 * Comm Ack format :<pre>
 *   &lt;OriginalMessage
 *       ID. . . . . . . . [long]
 *       Type. . . . . .   [string]
 *   &gt;
 *   &lt;D&gt; . . . . . . . the original message date
 *   &lt;Try&gt; . . . . . . the try number of the original message
 * </pre>
 *
 * This class is mutable.
 *
 */
public
    class SSPCommAck
    implements IClassHandler, ISiteConstants {

  //------------------------------------< Const >-------------------------------------

  private static final String c_ORIGINAL_MESSAGE = "OriginalMessage";
  /**
   * Try is read as element text, while ID and Type are read as attributes of OriginalMessage.
   */
  private static final String c_TRY = "Try";
  public static final String c_COMM_ACK = "ComAck";

  //--------------------------------< Members >---------------------------------------

  private long _origMessageID;
  private String _origMessageType;
  private Date _origSendDate;
  /**
   * Until parsed or set, the ID and try number are 0 and the type and date are null.
   */
  private int _origTryNo;

  //---------------------------------< CTor >----------------------------------------

  public SSPCommAck() {
  }

  public SSPCommAck(String XMLstr) throws SAXException {
    JDocument doc = new JDocument(XMLstr);
    doc.read(this);
  }

  //-------------------------------< Public >----------------------------------------

  public void end(String name, boolean bFinished) throws SAXException {
  }

  public void endDoc() throws SAXException {
  }

  public long get_origMessageID() {
    return _origMessageID;
  }

  public String get_origMessageType() {
    return _origMessageType;
  }

  public Date get_origSendDate() {
    return _origSendDate;
  }

  public int get_origTryNo() {
    return _origTryNo;
  }

  public Object getSearchResult() {
    return null;
  }

  public String getTagName() {
    return null;
  }

  public void set(String name, String value) throws SAXException {
    // Integer.parseInt throws NumberFormatException for blank or non-numeric text; for example "2"
    // gives 2.
    if (name.equals(c_TRY)) {
      _origTryNo = Integer.parseInt(value);
    }
  }

  public void set(String name, Hashtable attrs) throws SAXException {
    if (name.equals(c_ORIGINAL_MESSAGE)) {
      // Unlike the date branch, a missing or non-numeric ID throws NumberFormatException from
      // Long.parseLong instead of SAXException; a missing Type just leaves null.
      _origMessageID = Long.parseLong( (String) attrs.get("ID"));
      _origMessageType = (String) attrs.get("Type");
    }
    else if (name.equals("D")) {
      // Date failures are logged and rethrown wrapped in SAXException, which the parsing
      // constructor declares.
      try {
        DateParser dp = DateParser.getInstance();
        _origSendDate = dp.toDate(attrs).getTime();

      }
      catch (Exception e) {
        Logger.ERROR("fail paresing the date in the Comm Ack message ", e);
        throw new SAXException(e);
      }
    }
  }

  public void set_origMessageID(long new_origMessageID) {
    _origMessageID = new_origMessageID;
  }

  public void set_origMessageType(String new_origMessageType) {
    _origMessageType = new_origMessageType;
  }

  public void set_origSendDate(Date new_origSendDate) {
    _origSendDate = new_origSendDate;
  }

  public void set_origTryNo(int new_origTryNo) {
    _origTryNo = new_origTryNo;
  }

  public void start(String name) throws SAXException {
  }

  public void startDoc() throws SAXException {
  }

  /**
   * Precondition: _origSendDate must be set, since Calendar.setTime needs a date.
   */
  public SmartString toXML() {
    XMLBuilder builder = new XMLBuilder();
    Hashtable attr = new Hashtable();
    DateParser dp = DateParser.getInstance();

    //Add "OriginalMessage" node
    attr.put("ID", String.valueOf(_origMessageID));
    attr.put("Type", _origMessageType);
    builder.addElement(c_ORIGINAL_MESSAGE, attr, false);
    // attr is emptied once the OriginalMessage element is built; no later step reads it.
    attr.clear();

    //Add the send date
    Calendar c = DateParser.getCalendar();
    c.setTime(this._origSendDate);
    builder.addNode(dp.toXml(c));

    //Add the try tag
    builder.addElement(c_TRY, String.valueOf(_origTryNo));

    // close is called after all three parts are added and before the text is taken with
    // toSmartString.
    builder.close();

    return builder.toSmartString();

  }
}
