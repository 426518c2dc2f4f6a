/*
 * Rebuilds a property and its analysis rules from XML events. JDocument.read calls start, set and
 * end on this handler, and the state chosen in start decides where later set calls go. Property
 * elements update the PropData. Each AR element gets a new AREntity built from the property name
 * and data type read so far; the rule receives the nested events and is added to the list when AR
 * ends. toString reverses this by writing the property, then the rules inside an ARL element.
 */
package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

/**

  This is a class that allows to build complete
  PropKnowledge from a SAX parser.

 */
public class PropKnowledge implements com.weltetra.common.tool.xml.IClassHandler, Cloneable
{   

  /**
   * Parser states chosen by start: property data, inside the rule list, inside one rule; set calls
   * made in the list state are ignored.
   */
  protected static final short STAT_PROPDAT = 1;
  protected static final short STAT_ARLIST  = 2;
  protected static final short STAT_AR      = 3;
  /**
   * Initial capacity of the rule list.
   */
  private static final int ARS_NUM = 3;

  protected static final String PROP_END = "</P>"; 

  private PropData _propData = new PropData();

  private Vector<AREntity> _arList = null;
  private short _state = STAT_PROPDAT;

  private AREntity _curAr = null;

  /**
   * Set once any stored rule reports that it needs LV, and never reset.
   */
  private boolean _forLV = false;


  public PropKnowledge () {
  }

  /**
   * Parse errors are only logged, so a bad string leaves a partly filled object instead of
   * throwing.
   */
  protected PropKnowledge ( String XMLstr ) {

    JDocument doc = new JDocument ( XMLstr );
    try
    {
      doc.read( this );
    }
    catch( org.xml.sax.SAXException sx )
    {
      Logger.ERROR ( "Failed to init the PropKnowledge from the XML string",sx);
    }

  }

  @Override
public void end(String name, boolean bFinished) throws org.xml.sax.SAXException
  {

    // End tags outside a rule are ignored. Inside a rule, every end tag except AR is passed to the
    // rule; AR stores the rule and clears the current one.
    if ( _curAr != null )
    {
      if ( name.equals("AR") )
      {
        _arList.addElement( _curAr );

        if (_curAr.isLVRequired() )
            _forLV = true;

        _curAr = null;
      }
      else
        _curAr.end(name, bFinished);
    }

  }
  @Override
public void endDoc() throws org.xml.sax.SAXException {}
  @Override
public Object getSearchResult()
  {
    return null;
  }
  /**
   * Not used for PropKnowledge.
   */
  @Override
public String getTagName()
  {
    return null;
  }
  @Override
public void set(String name, Hashtable attrs) throws org.xml.sax.SAXException
  {  
    switch ( _state )  
    {
      case STAT_PROPDAT:
        _propData.set(name, attrs);
        break;

      case STAT_AR:
        if ( _curAr != null )     
            _curAr.set(name, attrs);
        break;
    }

    // Attributes of a P element also reach the property data here, whatever the state.
    if ( name.equalsIgnoreCase("P") )          
      _propData.set(name, attrs);

  }
  @Override
public void set(String name, String value) throws org.xml.sax.SAXException
  {  
    switch ( _state )  
    {
      case STAT_PROPDAT:
        _propData.set(name, value);
        break;
      
      case STAT_AR:
        if ( _curAr != null )     
            _curAr.set(name, value);
    }
  }
  @Override
public void start(String name) throws org.xml.sax.SAXException
  {

    // check tag name and switch state if needed 
    if ( name.equalsIgnoreCase("P") )          
      _state = STAT_PROPDAT;
    else
    if ( name.equalsIgnoreCase("ARL") )   
      _state = STAT_ARLIST;
    else
    if ( name.equalsIgnoreCase("AR") )
    {
      // The list is created only when needed, so with no AR elements it stays null and getArList
      // returns a new empty vector.
      if ( _arList == null )
          _arList = new Vector<>(ARS_NUM);

      try{
        // Uses the name and type already read, so the property's P and PrN must come before its
        // rules in the document. If construction fails, the state still switches and that rule's
        // events are dropped, because the current rule is null.
        _curAr = new AREntity( _propData.get_propName(),_propData.get_dataTypeId());
      }
      catch( Exception ex){
        _curAr = null;
        Logger.ERROR("Failed to builed analysis rule for property: " + _propData.get_propName(), ex); 
      }
        _state = STAT_AR;
    }


    // process the current tag
    if ( _state == STAT_AR )
    {
      // The AR start tag itself is also passed to the new rule.
      if ( _curAr != null )   
          _curAr.start( name );
    }

  }
  @Override
public void startDoc() throws org.xml.sax.SAXException {}
  @Override
public String toString()
  {

    XMLBuilder builder = new XMLBuilder();

      _propData.buildXML(builder);

      // <ARL>
        builder.addElement( "ARL", false);

          // Each rule is written as its own XML string, and an empty ARL is still written when
          // there are none. The two closes below end ARL and then the P element that buildXML left
          // open.
          int  arNum = (_arList == null ) ? 0 : _arList.size();
          for( int i=0; i < arNum; ++i ) {
            AREntity curAr = _arList.elementAt(i);
            builder.addNode( curAr.toString() );    
          }

        builder.close();

      builder.close();
      builder.addNewLine();

    return builder.toString();

  }
  public boolean isForLV() {
    return _forLV;
  }
  public Vector<AREntity> getArList() {
    // Otherwise the internal vector itself is returned, so changes to it change this object.
    if ( _arList == null )
        return new Vector<>(0);
    return _arList;
  }
  public PropData getPropData(){
    return _propData;
  }
  public boolean isEmpty() {
    return _propData.isEmpty();
  }
  protected AREntity getCurrAREntity(){
    return _curAr;
  }

  protected short getState() {
    return _state;
  }

  @Override
  protected PropKnowledge clone() throws CloneNotSupportedException {
    // The copy shares this object's PropData and current rule, while the rule list is rebuilt with
    // a clone of each entity.
    final PropKnowledge clonedPropKnowledge = (PropKnowledge) super.clone();
    clonedPropKnowledge._propData = this._propData;
    if (this._arList != null) {
      clonedPropKnowledge._arList = new Vector<>(ARS_NUM);
      for (AREntity entity : this._arList) {
        clonedPropKnowledge._arList.add(entity.clone());
      }
    }
    return clonedPropKnowledge;
  }
}
