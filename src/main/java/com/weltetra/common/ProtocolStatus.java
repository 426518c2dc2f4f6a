package com.weltetra.common;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.propertiesknowledge.PropData;
import com.weltetra.domain.propertiesknowledge.PropKnowledge;
import com.weltetra.domain.propertiesknowledge.PropertyFacade;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * ProtocolStatus has the following XML strucutre:<br>
 *  [Pro T=x]
 *  |
 *  |--[EC]__[/EC]________EC stands for Error code
 *  |
 *  |--[ES]__[/ES]________ES stands for Error string
 *  |
 *  |--[PSL]
 *      |---[PS #1]
 *      |---[PS #2]
 *            ...
 * PS has the following structure:<br>
 * 	  [PS CRID ObID PID]
 *      |--[EC]____[/EC]
 *      |--[ES]____[/ES]
 * <br><br>
 *
 * This class is mutable.
 */
public class ProtocolStatus
    implements IConstant, IClassHandler {
  //-------------------------------------< Constants >-------------------------------------

  private static final String c_TAG_EC = "EC";
  private static final String c_TAG_ES = "ES";
  private static final String c_TAG_PS = "PS";
  private static final String c_TAG_PSL = "PSL";

  protected static final String c_TAG_PRO = "Pro";
  private static final String c_TAG_PNM = "PNM";
  private static final String c_TAG_PID = "PID";
  private static final String c_TAG_OBID = "ObID";
  private static final String c_TAG_OBNM = "ObNM";
  private static final String c_TAG_CRID = "CRID";
  private static final String c_TAG_CRNM = "CRNM";
  protected static final String c_TAG_T = "T";

  //---------------------------------------< Members >--------------------------------------

  private int _protocol;
  //1 : success.
  private char _errCode = 1;
  private String _errString = "";
  private Vector vecOfPSL = new Vector();
  private InnerError _current;

  public ProtocolStatus(int protocol) {
    _protocol = protocol;
  }

  //---------------------------------------< Public >---------------------------------------

  /**
   * Add a status to the status list.
   *
   * @param errorCode value that indicates the error type.
   * @param errorString error string.
   */

  public void addStatus(char errorCode, String errorString) {
    // A status that equals an existing entry is not added again; that entry's counter is raised
    // instead. Equality is by error code, error string, object id, criterion id and property id,
    // so a repeat with a different criterion name still counts as the same entry.
    InnerError newInnerData = new InnerError(errorCode, errorString);
    int index = vecOfPSL.indexOf(newInnerData);
    if (index < 0) { //status of this type doesn't exist.
      vecOfPSL.add(newInnerData);
    }
    else {
      ( (InnerError) vecOfPSL.get(index)).IncreaseCounter();
    }
  }

  /**
   * Add a status to the status list.
   *
   * @param objId object id.
   * @param crId  criterion id
   * @param crName criterion name
   * @param errorCode value that indicates the error type.
   * @param errorString error string.
   */
  public void addStatus(int objId, int crId, String crName, char errorCode,
                        String errorString) {
    // Property id stays empty here, so this entry only merges with others that were also added
    // without a property id.
    InnerError newInnerData = new InnerError(objId, crId, crName, errorCode,
                                             errorString);
    int index = vecOfPSL.indexOf(newInnerData);
    if (index < 0) { //status of this type doesn't exist.
      vecOfPSL.add(newInnerData);
    }
    else {
      ( (InnerError) vecOfPSL.get(index)).IncreaseCounter();
    }
  }

  /**
   * Add a status to the status list.
   *
   * @param objId object id.
   * @param crId  criterion id
   * @param crName criterion name
   * @param propId property id
   * @param errorCode value that indicates the error type.
   * @param errorString error string.
   */
  public void addStatus(int objId, int crId, String crName, String propId,
                        char errorCode, String errorString) {
    InnerError newInnerData = new InnerError(objId, crId, crName, propId,
                                             errorCode, errorString);
    int index = vecOfPSL.indexOf(newInnerData);
    if (index < 0) { //status of this type doesn't exist.
      vecOfPSL.add(newInnerData);
    }
    else { // this status is already marked
      ( (InnerError) vecOfPSL.get(index)).IncreaseCounter();
    }
  }

  /**
   * provides a description/cause of the failed operation
   *
   * @return error string
   */
  public String getError() {
    return _errString;
  }

  /**
   * Indicated whether any error occuors
   * @return true if there is any error else false (operation completed successfully)
   */
  public boolean hasError() {
    // Only the error string decides this, not the error code: a status set with a failure code and
    // an empty string reports no error.
    return ! (_errString.equalsIgnoreCase(""));
  }

  /**
   * Sets status for the operation.
   *
   * @param errorCode a value that indicates the error type.
   * @param errorString the error string.
   */
  public void setStatus(char errorCode, String errorString) {
    _errCode = errorCode;
    _errString = errorString;
  }

  /**
   * Produces one Pro document with T set to the protocol number, then EC, ES and a PSL holding one
   * PS node per entry. Returns null after logging if building fails.
   */
  public String toXMLString(boolean appendErrCount) {
    try {
      XMLBuilder builder = new XMLBuilder();
      //Open header
      Hashtable ht = new Hashtable();
      ht.put(c_TAG_T, String.valueOf(_protocol));
      builder.createDoc(c_TAG_PRO, ht);

      // The char is cast to int so a code of 1 is written as the text "1".
      builder.addElement(c_TAG_EC, String.valueOf( (int) _errCode));
      builder.addElement(c_TAG_ES, _errString);
      builder.addElement(c_TAG_PSL, false);

      // Entries are written in the order they were first added.
      for (int i = 0; i < vecOfPSL.size(); i++) { //Add the status list.
        builder.addNode( ( (InnerError) vecOfPSL.get(i)).toXMLString(appendErrCount));
      }

      builder.close();
      builder.closeDoc();
      return builder.toString();
    }
    catch (Exception e) {
      Logger.WARNING("IO error in converting to XML string", e);
      return null;
    }
  }

  public char getErrorCode() {
    return _errCode;
  }

  /**
   * Fills property and object names for entries that carry a property id. The ids are gathered
   * first so the facade is queried once for the whole list. A non-empty property id must be a
   * decimal integer.
   */
  protected void generate(String i_plid) {
    Vector vecOfPropId = new Vector(3);
    for (int i = 0; i < vecOfPSL.size(); i++) {
      InnerError err = (InnerError) vecOfPSL.get(i);
      if (err._propId.length() > 0) {
        vecOfPropId.add(new Integer(err._propId));
      }
    }
    Map<Integer, PropKnowledge> ht = new HashMap();
    try {
      PropertyFacade propertFacade = PropertyFacadeFactory.getInstance();
      ht = propertFacade.getOriginalProperties(i_plid, vecOfPropId);
    }
    catch (Exception e) {
      Logger.ERROR("Failed to create Property Facade.", e);
      // If the facade cannot be reached, every entry keeps the names it already had.
      return;
    }
    for (int i = 0; i < vecOfPSL.size(); i++) {
      InnerError err = (InnerError) vecOfPSL.get(i);
      if (err._propId.length() > 0) {
        PropKnowledge propK = ht.get(new Integer(err._propId));
        // A property that has no knowledge, or only empty knowledge, leaves that entry's names
        // unchanged.
        if (propK != null) {
          if (!propK.isEmpty()) {
            PropData propData = propK.getPropData();
            err._propName = propData.get_propName();
            err._objName = propData.get_objName();
          }
        }
      }
    }
  }

  // ------------------------------------< IHandler >--------------------------------------
  public void endDoc ()
    throws SAXException {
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

  /**
   * While a PS element is open, EC and ES belong to that entry; otherwise they set this protocol's
   * own code and string. The EC text is parsed as a number and stored as that char value, so "3"
   * becomes code 3.
   */
  public void set(String name, String value)
    throws SAXException {
    if (_current != null) {
      _current.set(name, value);
    }
    else if (name.equals(c_TAG_EC)) { // error code
      _errCode = (char)Integer.parseInt(value);
    }
    else if (name.equals(c_TAG_ES)) { //error string
      _errString = value;
    }
  }

  /**
   * Only a PS element opens a new entry; other elements with attributes are ignored while no entry
   * is open.
   */
  public void set(String name, Hashtable attrs)
    throws SAXException {
    if (_current != null) {
      _current.set(name, attrs);
    }
    else if (name.equals(c_TAG_PS)) { // error
      _current = new InnerError();
      _current.set(name, attrs);
    }
  }

  public void start(String name)
    throws SAXException {
  }

  /**
   * The PS check comes before forwarding, so the closing PS tag is never passed to the entry
   * itself. Parsed entries are appended as they are, with no merging of duplicates and a counter
   * of 1.
   */
  public void end(String name, boolean bFinished) {
    if (name.equals(c_TAG_PS)) { // error
      vecOfPSL.add(_current);
      _current = null;
    }
    if (_current != null) {
      _current.end(name, bFinished);
    }
  }

  /**
   * Equality and hash use only the protocol number. ProtocolStatusContainer.merge depends on this
   * to replace a status of the same protocol.
   */
  public int hashCode()
  {
    return _protocol;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if((obj == null) || (obj.getClass() != this.getClass())) {
      return false;
    }
    ProtocolStatus other = (ProtocolStatus)obj;
    if(_protocol != other._protocol) {
      return false;
    }
    return true;
  }

  //! Inner Error class represenst a proccessing error in the Protocol.
  public class InnerError
    implements IClassHandler {
    private String _objId = "";
    private String _objName = "";
    private String _propId = "";
    private String _propName = "";
    private String _crId = "";
    private String _crName = "";
    private char _errorCode;
    private String _errorString = "";
    private int _counter = 1;

    private InnerError() {
      super();
    }

    public InnerError(int objId, int crId, String crName,
                      String propId, char errorCode, String errorString) {
      super();
      _objId = String.valueOf(objId);
      _crId = String.valueOf(crId);
      _crName = crName;
      _propId = propId;
      _errorCode = errorCode;
      _errorString = errorString;
    }

    public InnerError(int objId, int crId, String crName,
                      char errorCode, String errorString) {
      super();
      _objId = String.valueOf(objId);
      _crId = String.valueOf(crId);
      _crName = crName;
      _errorCode = errorCode;
      _errorString = errorString;
    }

    public InnerError(char errorCode, String errorString) {
      super();
      _errorCode = errorCode;
      _errorString = errorString;
    }

    /**
     * Criterion name, object and property names and the counter are left out of equality. Strings
     * are compared ignoring case.
     */
    public boolean equals(Object obj)
    {
      InnerError innerError = (InnerError)obj;
      if(_errorCode != innerError._errorCode) {
        return false;
      }
      if(!_errorString.equalsIgnoreCase(innerError._errorString)) {
        return false;
      }
      if(!_objId.equalsIgnoreCase(innerError._objId)) {
        return false;
      }
      if(!_crId.equalsIgnoreCase(innerError._crId)) {
        return false;
      }
      if(!_propId.equalsIgnoreCase(innerError._propId)) {
        return false;
      }
      return true;
    }

    public int hashCode()
    {
      return _errorCode + _errorString.hashCode() + _objId.hashCode() +
             _crId.hashCode() + _propId.hashCode();
    }

    protected void IncreaseCounter() {
      ++_counter;
    }

    private String toXMLString(boolean appendErrCount) {
      try {
        XMLBuilder builder = new XMLBuilder();

        //Open header
        Hashtable ht = new Hashtable(6);
        ht.put(c_TAG_CRID, _crId);
        ht.put(c_TAG_CRNM, _crName);
        ht.put(c_TAG_OBID, _objId);
        ht.put(c_TAG_OBNM, _objName);
        ht.put(c_TAG_PID, _propId);
        ht.put(c_TAG_PNM, _propName);

        builder.createDoc(c_TAG_PS, ht);
        builder.addElement(c_TAG_EC, String.valueOf( (int) _errorCode));
        // With a counter of 3, an error string "Timeout" is written as "Timeout (3)".
        String errCount= appendErrCount ? " (" + _counter + ")" : "";
        builder.addElement(c_TAG_ES, _errorString + errCount);
        builder.closeDoc();
        return builder.toString();
      }
      catch (Exception e) {
        Logger.ERROR("IO error in converting to XML string", e);
        return null;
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
      if (name.equals(c_TAG_EC)) { // error code
        _errorCode = (char)Integer.parseInt(value);
      }
      else if (name.equals(c_TAG_ES)) { // error string
        _errorString = value;
      }
    }

    /**
     * All six fields are replaced from the attributes; an attribute that is absent sets its field
     * to null.
     */
    public void set(String name, Hashtable attrs)
      throws SAXException
    {
      _objId = (String)attrs.get(c_TAG_OBID);
      _crId = (String)attrs.get(c_TAG_CRID);
      _crName = (String)attrs.get(c_TAG_CRNM);
      _propName = (String)attrs.get(c_TAG_PNM);
      _propId = (String)attrs.get(c_TAG_PID);
      _objName = (String)attrs.get(c_TAG_OBNM);
    }

    public void start(String name)
    throws SAXException {
    }

    public void end(String name, boolean bFinished)
    {
    }
  } ;
}
