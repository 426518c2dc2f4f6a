package com.weltetra.common;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Represent a list of protocols statuses. This class is responsible to parse
 * the status collector,
 * and construct the log according to the severity of each sub status.<br>
 * Collector state structure<br>
 * PROL <br>
 * |--Pro (1)<br>
 *     |--EC 1<br>
 *     |--ES Success<br>
 * |--Pro (4)<br>
 *     |--EC 1<br>
 *     |--ES tttttttttttttt1<br>
 *     |--PSL<br>
 *        |---  PS<br>
 *               |---EC 1<br>
 *               |---ES tttttttttttttt1<br>
 *        |---  PS<br>
 *              |---EC 1<br>
 *              |---ES tttttttttttttt2<br>
 *        |---  PS<br>
 *              |---EC 3<br>
 *              |---ES tttttttttttttt4<br>
 *     |--PSL<br>
 *        |---  PS<br>
 *            |---EC 1<br>
 *            |---ES tttttttttttttt5<br>
 *        |---  PS<br>
 *            |---EC 3<br>
 *            |---ES tttttttttttttt6
 *
 */
public class ProtocolStatusContainer
    implements IClassHandler {

  //--------------------------------< Members >---------------------------------------------------
  public static final String c_END_PROL = "</PROL>";
  public static final String c_PROL = "<PROL>";
  public static final String c_PROL_TAG_NAME = "PROL";
  public static final short c_SUCCESS = 1;
  public static final short c_PARTIAIL_SUCCESS = 2;
  public static final short c_FAILURE = 3;

  private Vector _vecOfProtocolStatuses;
  private String _plId;
  private ProtocolStatus _current;

  /**
   * Initial capacity is 2, since a success and an error protocol are expected.
   */
  public ProtocolStatusContainer(String plId) {
    _vecOfProtocolStatuses = new Vector(2); //expect Success and Error protocols.
    _plId = plId;
  }

  public void add(ProtocolStatus protocolStatus) {
    _vecOfProtocolStatuses.add(protocolStatus);
  }

  /**
   * Only the first status is consulted. With no statuses, firstElement throws, and an empty string
   * is returned.
   */
  public String getError() {
    try {
      return ( (ProtocolStatus) _vecOfProtocolStatuses.firstElement()).getError();
    }
    catch (Exception e) {
      Logger.ERROR("Failed get error ", e);
      return "";
    }
  }

  public StringBuffer toStringBuffer(boolean appendErrCount) {
    StringBuffer sb = new StringBuffer(c_PROL);
    for (int i = 0; i < _vecOfProtocolStatuses.size(); i++) {
      sb.append( ( (ProtocolStatus) _vecOfProtocolStatuses.get(i)).toXMLString(
          appendErrCount));
    }
    sb.append(c_END_PROL);
    return sb;
  }

  /**
   * Reduces all protocol codes to one overall result. Code 4 anywhere gives partial success.
   * Otherwise any of 2, 3, 18 or 19 gives partial success when some protocol has code 1, and
   * failure when none does. Only code 1 gives success, and anything else gives failure. For
   * example, {1, 3} gives 2, {3} gives 3 and an empty list gives 3.
   */
  public short getErrorCode() {
    boolean[] statuses = new boolean[20]; //support ids from 0-19.
    // 0: not used yet
    // 1: success
    // 2: communicate later
    // 3: communication failure
    // 4: partial success
    // 5: PE does not support this protocol
    // 6..17: implementation specific
    // 18: retry allowed
    // 19: no retry allowed
    try {
      {
        int numOfProtocols = _vecOfProtocolStatuses.size();
        for (int i = 0; i < numOfProtocols; i++) {
          // A code of 20 or above falls outside the array; the exception is caught and -1 is
          // returned.
          int index = ( (ProtocolStatus) _vecOfProtocolStatuses.elementAt(i)).
              getErrorCode();
          statuses[index] = true;
        }
      }

      short result;

      if (statuses[4] == true) {
        result = c_PARTIAIL_SUCCESS;
      }
      else if (statuses[3] == true || statuses[2] == true ||
               statuses[18] == true || statuses[19] == true) {
        if (statuses[1] == true) { //there is one or more ok protocols.
          result = c_PARTIAIL_SUCCESS;
        }
        else { //all protocols are failure
          result = c_FAILURE;
        }
      }
      else if (statuses[1] == true) {
        result = c_SUCCESS;
      }
      else { // Not any of the legal statuses => all failure
        result = c_FAILURE;
      }

      return result;
    }
    catch (Exception e) {
      Logger.ERROR("Failed get error code ", e);
      return -1;
    }
  }

  /**
   * A result of -1 also counts as not finished successfully.
   */
  public boolean isFinishedSuccessfully() {
    return getErrorCode() == c_SUCCESS;
  }

  public void generate() {
    for (int i = 0; i < _vecOfProtocolStatuses.size(); i++) {
      ( (ProtocolStatus) _vecOfProtocolStatuses.get(i)).generate(_plId);
    }
  }

  // ------------------------------------< IHandler >--------------------------------------
  public void endDoc ()
    throws SAXException
  {
  }

  public java.lang.Object getSearchResult()
  {
    return this;
  }

  public String getTagName()
  {
    return null;
  }

  public void startDoc()
  {
  }

  public void set(String name, String value)
    throws SAXException
  {
    if (_current != null) {
      _current.set(name, value);
    }
  }

  /**
   * A Pro element starts a new status whose protocol number comes from its T attribute, which must
   * be an integer.
   */
  public void set(String name, Hashtable attrs)
    throws SAXException
  {
    if (_current != null) {
      _current.set(name, attrs);
    }
    else if (name.equals(ProtocolStatus.c_TAG_PRO)) {
      int protocol = Integer.parseInt( (String) attrs.get(ProtocolStatus.c_TAG_T));
      _current = new ProtocolStatus(protocol);
    }
  }

  public void start(String name)
    throws SAXException
  {
  }

  public void end(String name, boolean bFinished)
    throws SAXException {
    // As in ProtocolStatus.end, the closing Pro tag is handled here and not forwarded to the
    // status.
    if (name.equals(ProtocolStatus.c_TAG_PRO)) {
      _vecOfProtocolStatuses.add(_current);
      _current = null;
    }
    if (_current != null) {
      _current.end(name, bFinished);
    }
  }

  /**
   * Statuses of the same protocol number are replaced in place, keeping their position; the others
   * are appended. The other container's objects are added as they are, not copied.
   */
  public void merge(ProtocolStatusContainer protocolStatusContainer)
  {
    for (int i = 0; i < protocolStatusContainer._vecOfProtocolStatuses.size();
         i++) {
      ProtocolStatus protocolStatus = (ProtocolStatus)protocolStatusContainer.
          _vecOfProtocolStatuses.get(i);
      int index = _vecOfProtocolStatuses.indexOf(protocolStatus);
      if (index == -1) {
        _vecOfProtocolStatuses.add(protocolStatus);
      }
      else {
        _vecOfProtocolStatuses.remove(index);
        _vecOfProtocolStatuses.add(index, protocolStatus);
      }
    }
  }
}
