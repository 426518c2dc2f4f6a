/*
 * Holds one property's attributes and the attributes of the object it belongs to; they are filled
 * while an XML document is read and written back out as XML. The two public set methods take an
 * element name with either an attribute table (P, Ob) or text (PrN, PrD, N) and pass it to private
 * setters. The text setters append, so several calls for one element build a single string. Fields
 * left at -1 mark values that were never read: isEmpty checks the object id, and the Ob output
 * checks the protocol id. buildXML writes the stored values as elements and leaves the P element
 * open for the caller to close.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
  This is a class that encapsulates all attributes of a property.
 */

public class PropData
{

  /**
   * Numeric data type codes stored in _dataTypeId; only codes 1 to 5 have a display name below.
   */
  public static final short c_PROP_DTYPE_STRING   = 1; 
  public static final short c_PROP_DTYPE_IP       = 2; 
  public static final short c_PROP_DTYPE_TEXT     = 3;
  public static final short c_PROP_DTYPE_LONG     = 4;
  public static final short c_PROP_DTYPE_DOUBLE   = 5;
  public static final short c_PROP_DTYPE_FILE     = 6;
  public static final short c_PROP_DTYPE_BOOLEAN  = 7;
  public static final short c_PROP_DTYPE_BYTE     = 8;

  /**
   * Display names returned by propDataTypeToString; Unknown stands for every other code.
   */
  public static final String c_PROP_DTYPE_STRING_T   = "String"; 
  public static final String c_PROP_DTYPE_IP_T       = "IP"; 
  public static final String c_PROP_DTYPE_TEXT_T     = "Text";
  public static final String c_PROP_DTYPE_LONG_T     = "Long";
  public static final String c_PROP_DTYPE_DOUBLE_T   = "Double";
  public static final String c_PROP_DTYPE_UNKNOWN    = "Unknown";


  /**
   * Attributes of the owning object; -1 means not read, and _objId staying -1 is what makes
   * isEmpty true.
   */
  private int    _objId         = -1;
  private String _objName       = null;
  /**
   * Stays -1 until an Ob element is read; while it is -1, both object attribute tables are null
   * and buildXML writes no Ob element.
   */
  private short  _objProtocolId = -1;
  /**
   * Stays 0 when no Ob element is read, but an Ob element without a usable SeqNo sets it to -1.
   */
  private long   _objSeqNo      =  0;


  private int     _propId       = -1;
  private String  _propName     = null;
  private short   _dataTypeId   = -1;
  private short   _categoryId   = -1;
  /**
   * Kept when the P element carries no ON attribute.
   */
  private short   _orderNum     = 20;
  private String  _propDesc     = null;

  /**
   * @return the display name of the property data type
   */
  public final String propDataTypeToString()
  {

    String typeStr = null;

    // Codes 6, 7 and 8 and the unset -1 all fall to the default, so for example code 7 yields
    // Unknown.
    switch ( _dataTypeId )
    {
    case c_PROP_DTYPE_STRING:
      typeStr = c_PROP_DTYPE_STRING_T;
      break;
 
    case c_PROP_DTYPE_IP:
      typeStr = c_PROP_DTYPE_IP_T;
      break;
    
    case c_PROP_DTYPE_TEXT:
      typeStr = c_PROP_DTYPE_TEXT_T;
      break;
    
    case c_PROP_DTYPE_LONG:
      typeStr = c_PROP_DTYPE_LONG_T;
      break;
    
    case c_PROP_DTYPE_DOUBLE:
      typeStr = c_PROP_DTYPE_DOUBLE_T;
      break;
    
    default:    
      typeStr = c_PROP_DTYPE_UNKNOWN;
    
    }
    
    return typeStr; 
  }
  /**
   * PID, PDT and ObID must be present numeric strings, because parsing a missing one throws; Ct
   * and ON are optional and keep their defaults when absent. Any exception goes up to set(String,
   * Hashtable), which wraps it in a SAXException.
   */
  private void setPropAttrs(Hashtable i_attrs) throws Exception
  {
    int iParam; 
    iParam = Integer.parseInt((String)i_attrs.get("PID"));
    set_propId( iParam );

    short sParam = Short.parseShort((String)i_attrs.get("PDT"));
    set_dataTypeId( sParam );

    iParam = Integer.parseInt((String)i_attrs.get("ObID"));
    set_objId(iParam);

    Object o = i_attrs.get("Ct");
    if ( o != null )
    {
      sParam = Short.parseShort((String)o);
      set_categoryId(sParam);
    }

    o = i_attrs.get("ON");
    if ( o != null )
    {
      sParam = Short.parseShort((String)o);
      set_orderNum(sParam);
    }

  }
  /**
   * Attribute table for the P element written by buildXML; it uses the same five keys setPropAttrs
   * reads, with the short fields widened to Integer.
   */
  private Hashtable getPropAttrs_db()
  {

    Hashtable result = new Hashtable(7);
    result.put("PID", new Integer(_propId));
    result.put("PDT", new Integer(_dataTypeId));
    result.put("ObID", new Integer(_objId));
    result.put("Ct", new Integer(_categoryId));
    result.put("ON", new Integer(_orderNum));
    return result;  
  }
  /**
   * Smaller table with only id, data type and category; it leaves out the object id and the order
   * number.
   */
  public Hashtable getPropAttrs_msg()
  {
    Hashtable result = new Hashtable(5);
    result.put("PID", new Integer(_propId));
    result.put("PDT", new Integer(_dataTypeId));

    result.put("Ct", new Integer(_categoryId));

    return result;
  }
  /**
   * Returns null when no Ob element was read, and buildXML uses that null to skip the Ob element.
   */
  private Hashtable getObjAttrs_db()
  {

    if ( _objProtocolId == -1 ) 
        return null;

    Hashtable result = new Hashtable(3);
    result.put("SeqNo", new Long(_objSeqNo));
    result.put("Pro", new Integer(_objProtocolId));

    return result;  
  }
  /**
   * Like getObjAttrs_db but also carries the object id, which the stored form keeps on the P
   * element instead.
   */
  public Hashtable getObjAttrs_msg()
  {
    if ( _objProtocolId == -1 ) 
        return null;

    Hashtable result = new Hashtable(3);
    
    
    result.put("ObID", new Integer(_objId));
    result.put("SeqNo", new Long(_objSeqNo));
    result.put("Pro", new Integer(_objProtocolId));

    return result;

  }
  public short get_categoryId()
  {
    return _categoryId;
  }
  public short get_dataTypeId()
  {
    return _dataTypeId;
  }
  public int get_objId()
  {
    return _objId;
  }
  public String get_objName()
  {
    return _objName;
  }
  public short get_objProtocolId()
  {
    return _objProtocolId;
  }
  public short get_orderNum()
  {
    return _orderNum;
  }
  public String get_propDesc()
  {
    return _propDesc;
  }
  public int get_propId()
  {
    return _propId;
  }
  public String get_propName()
  {
    return _propName;
  }
  /**
   * Matches the element name without regard to case: PrN, PrD and N go to the appending setters,
   * and any other name is ignored. A failure is logged with the name and value and thrown again as
   * a SAXException.
   */
  public void set(String i_name, String i_value) throws org.xml.sax.SAXException
  {

    try
    {
      if ( i_name.equalsIgnoreCase("PrN") )
      {
          set_propName(i_value);
      }
      else if ( i_name.equalsIgnoreCase("PrD") )
      {
          set_propDesc(i_value);
      }
      else if ( i_name.equalsIgnoreCase("N") )
      {
          set_objName(i_value);
      }

    }
    catch ( Exception ex )
    {
      String errMsg = "name=" + i_name + " value=" + i_value + ".";
      Logger.ERROR(errMsg, ex);
      throw new org.xml.sax.SAXException(errMsg, ex);
    }

  }
  /**
   * P goes to setPropAttrs, Ob sets the sequence number and protocol id, and any other name is
   * ignored.
   */
  public void set(String i_name, Hashtable i_attrs) throws org.xml.sax.SAXException
  {

    try
    {


      if ( i_name.equalsIgnoreCase("P") )          
      {
        this.setPropAttrs(i_attrs);
      }
      else if ( i_name.equalsIgnoreCase("Ob") )   
      {
  
        // A missing or empty SeqNo gives -1. Pro has no fallback, so a missing Pro makes parsing
        // throw and the whole call fail.
        long param = -1;
        Object objSeq = i_attrs.get("SeqNo");
        if ( (objSeq != null) && (!objSeq.equals("")) )
            param = Long.parseLong((String)objSeq);
        set_objSeqNo(param);

        short proId = Short.parseShort((String)i_attrs.get("Pro"));
        set_objProtocolId(proId);

      }

    }
    catch ( Exception ex )
    {
      String errMsg = "Faild to build element: " + i_name + '.';
      Logger.ERROR(errMsg, ex);
      throw new org.xml.sax.SAXException(errMsg, ex);
    }

  }
  private void set_categoryId(short categoryId)
  {
    _categoryId = categoryId;
  }
  private void set_dataTypeId(short dataTypeId)
  {
    _dataTypeId = dataTypeId;
  }
  private void set_objId(int objId)
  {
    _objId = objId;
  }
  /**
   * Appends to the current object name; null resets it.
   * @param objName java.lang.String
   */
  private void set_objName(String objName)
  {
    if ( objName == null ) 
    {
      _objName = null;
      return;
    } 

    // Pieces join with no separator, so "Disk" then "Size" give "DiskSize".
    if ( _objName != null )
      _objName += objName;
    else
      _objName = objName;

  }
  private void set_objProtocolId(short objProtocolId)
  {
    _objProtocolId = objProtocolId;
  }
  private void set_orderNum(short orderNum)
  {    
    _orderNum = orderNum;  
  }
  /**
   * Appends to the current description, inserting a new line between
   * the parts unless either side is a special character.
   * @param propDesc java.lang.String
   */
  private void set_propDesc(String propDesc)
  {

    // A null part counts as empty, so a first null call leaves the description as an empty string
    // rather than null, and buildXML will then write a PrD element.
    if ( propDesc == null ) 
        propDesc = "";

    if ( _propDesc != null ) {
      try {
        // Example: current "abc" plus new "def" gives "abc", then the builder's new-line constant,
        // then "def". No separator is added when the new part is one special character or the
        // current text ends in one. If the current text is empty and the new part is not a single
        // special character, reading its last character throws; the catch below logs this and the
        // part is appended with no separator.
        if (!((propDesc.length() == 1) && (JDocument.isSpecialChar(propDesc.charAt(0)))) &&
            !JDocument.isSpecialChar(_propDesc.charAt(_propDesc.length()-1))
            )   {
              _propDesc += XMLBuilder.c_NEW_LINE;
            }
      } catch ( IndexOutOfBoundsException ix ) 
                  {
                    Logger.ERROR("IndexOutOfBoundsException occured",ix) ;
                  }

      _propDesc += propDesc;
    }
    else
      _propDesc = propDesc;

  }
  private void set_propId(int propId)
  {
    _propId = propId;
  }
  /**
   * Appends to the current property name; null resets it.
   * @param propName java.lang.String
   */
  private void set_propName(String propName)
  {
    if ( propName == null ) 
    {
      _propName = null;
      return;
    } 

    // Pieces join directly, e.g. "Disk" then "Size" give "DiskSize"; repeated elements therefore
    // accumulate until a null resets the name.
    if ( _propName != null )
      _propName += propName;
    else
      _propName = propName;
  }
  public long get_objSeqNo()
  {
    return _objSeqNo;
  }
  private void set_objSeqNo(long objSeqNo)
  {
    _objSeqNo = objSeqNo;
  }
  /**
   * Writes P with its attributes. Only if an Ob element was read, it then writes Ob, with N inside
   * it when a name is set. PrN is always written and PrD only when a description exists. Each
   * child is closed here but P is not; the caller must close it, as PropKnowledge.toString does
   * after adding ARL.
   */
  public void buildXML(XMLBuilder xb)
  {
    xb.addElement( "P", getPropAttrs_db(), false);

      Hashtable attrs = getObjAttrs_db();
      if ( attrs != null ) 
      {
        xb.addElement( "Ob", attrs, false);

        if ( _objName != null )
        {
          xb.addElement( "N", false);
          xb.addCDATAElement( _objName );
          xb.close();
        }

        xb.close();

      }

      xb.addElement( "PrN", false );
        xb.addCDATAElement( _propName );
      xb.close();

      if ( _propDesc != null )
      {
        xb.addElement( "PrD", false );
          xb.addCDATAElement( _propDesc );
        xb.close();
      }
  }
  /**
   * Empty means no P element has set an object id.
   */
  public boolean isEmpty()
  {
    return ( ( _objId == -1 ) ? true : false );
  }
}
