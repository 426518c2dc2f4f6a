package com.weltetra.domain.productline.collectionprofile;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Calendar;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * This class represents Collection Profile Entity
 */
public class CPEntity implements IClassHandler
{
  
  /**
   * State codes written as the "S" attribute by toStringForView. _state is 0 until one of the
   * markAs methods runs, so an unmarked entity shows S="0".
   */
  private static final short c_NEW = 1;
  private static final short c_UPDATED = 2;
  private static final short c_SAME = 3;

  /**
   * CP name
   */
  private String _name = null;
  /**
   * CP last updated
   */
  private Calendar _lastUpdate = null;
  
  /**
   * The model name CP is referring to.
   */
  private String _modelName = null;

  /**
   * The model id CP is referring to.
   */
  private int _modelID;

  /**
   * The version name CP is referring to.
   */
  private String _versionName = null;

  /**
   * The version id CP is referring to.
   */
  private int _versionID;

  /**
   * the collection profile's directive to the propKnowledge module.
   */
  private int _proMask;

  /**
   * states of the item - used in displaying and updating the new/updated
   * collection profiles.
   */
  private short _state;
  
  /**
   * Default constructor 
   */
  public CPEntity()
  {
    
  }

  /**
   * Constructor - different initialization.
   */
  public CPEntity(String Name)
  {
    // Only the name is set here. The other fields stay null or 0 until their setters are called.
    _name = Name;
  }
  
  /**
   * start a new XML Document
   *
   * @throws SAXException
   */
  public void startDoc() throws SAXException
  {

  }
  
  /**
   * end this XML Document
   *
   * @throws SAXException
   */
  public void endDoc() throws SAXException
  {

  }
  
  /**
   * start a section of the main XML document, i.e. <Folder>
   *
   * @throws SAXException
   */
  public void start(String objName) throws SAXException
  {

  }
  
  /**
   * end a section of the main XML document, i.e. </Folder>
   *
   * @throws SAXException
   */
  public void end(String objName, boolean fromParsing) throws SAXException
  {

  }
  
  /**
   * Set Attribute to class
   */
  public void set(String name, String value) throws SAXException
  {

  }
  
  /**
   * This is the object that each ClassHandler can return to the users
   */
  public Object getSearchResult()
  {
    // The XML handler callbacks above do nothing, so parsing through this handler fills no fields
    // and yields no result.
    return null;
  }
  
  /**
   * Get Tag Name
   */
  public String getTagName()
  {
    return null;
  }
  
  /**
   * Set attributes given as a Hashtable
   *
   * @throws SAXException
   */
  public void set(String objectName, Hashtable table) throws SAXException
  {

  }
  

  public Calendar get_lastUpdate()
  {
  	return _lastUpdate;
  }
  
  public int get_modelID()
  {
  	return _modelID;
  }

  public String get_modelName()
  {
  	return _modelName;
  }
 
  public String get_name()
  {
  	return _name;
  }

  public int get_proMask()
  {
  	return _proMask;
  }

  public int get_versionID()
  {
  	return _versionID;
  }
  
  public String get_versionName()
  {
  	return _versionName;
  }
  
  public void set_lastUpdate(Calendar new_lastUpdate)
  {
  	_lastUpdate = new_lastUpdate;
  }
  
  public void set_modelID(int new_modelID)
  {
  	_modelID = new_modelID;
  }

  public void set_modelName(String new_modelName)
  {
  	_modelName = new_modelName;
  }
 
  public void set_name(String new_name)
  {
  	_name = new_name;
  }

  public void set_proMask(int new_proMask)
  {
  	_proMask = new_proMask;
  }

  public void set_versionID(int new_versionID)
  {
  	_versionID = new_versionID;
  }
  
  public void set_versionName(String new_versionName)
  {
  	_versionName = new_versionName;
  }
  
  /**
   * Protected, so only subclasses and classes in this package can change the display state.
   */
  protected void markAsNew()
  {
    _state = c_NEW;
  }
  
  protected void markAsUpdated()
  {
    _state = c_UPDATED;
  }
  
  protected void markAsSame()
  {
    _state = c_SAME;
  }

  
  /*
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    Hashtable params = new Hashtable(1);
    // Hashtable rejects null values. A null _name, _modelName or _versionName makes put throw
    // NullPointerException, so those must be set before calling this.
    params.put(ICPConstants.c_NAME_TAG, _name);
    // Output is a CPN element with attribute N and the children LastUpdateDate, Model, Version and
    // ProM in that order. Each child is closed before the next one is added.
    XMLBuilder builder = new XMLBuilder();
    builder.createDoc(ICPConstants.c_CP_ENTITY, params);
    // add the lastupdate 
    builder.addElement(ICPConstants.c_CP_LASTUPDATE, false);
    // convert the date.
    DateParser dp = DateParser.getInstance();
    builder.addNode(dp.toXml(_lastUpdate));
    builder.close();
    // Add model object
    params = new Hashtable(2);
    params.put(ICPConstants.c_CP_ENTITY_MODEL_NAME, _modelName);
    // IDs are written as decimal text. IDs that were never set appear as "0".
    params.put(ICPConstants.c_CP_ENTITY_MODEL_ID, Integer.toString(_modelID));
    builder.addElement(ICPConstants.c_CP_ENTITY_MODEL, params, false);
    builder.close();
    // Add version object
    params = new Hashtable(2);
    params.put(ICPConstants.c_CP_ENTITY_Version_NAME, _versionName);
    params.put(ICPConstants.c_CP_ENTITY_Version_ID, Integer.toString(_versionID));
    builder.addElement(ICPConstants.c_CP_ENTITY_Version, params, false);
    builder.close();
    // Add the promask to xml:
    params = new Hashtable(1);
    params.put(ICPConstants.c_VALUE_TAG, Integer.toString(_proMask));
    builder.addElement(ICPConstants.c_CP_ENTITY_PROM, params, false);
    builder.close();
    // close the document
    builder.closeDoc();
    return builder.toString();
  }
  
  
  /**
   * This function returns the CP entity XML string to be viewed.
   * In this section we will add the status state relevant to the 
   * CPEntity.
   * The stataus will be viewed in order to mark those CP that was either
   * changed or added.
   * 
   * @return String - The CP entity XML to be viewed.
   */  
  public String toStringForView()
  {
    // Unlike toString, this adds the state as attribute "S" and leaves out ProM. For example,
    // after markAsUpdated the root carries S="2".
    Hashtable params = new Hashtable(2);
    params.put(ICPConstants.c_NAME_TAG, _name);
    params.put("S", String.valueOf(_state));
  
    XMLBuilder builder = new XMLBuilder();
    builder.createDoc(ICPConstants.c_CP_ENTITY, params);
    // add the lastupdate 
    builder.addElement(ICPConstants.c_CP_LASTUPDATE, false);
    // convert the date.
    DateParser dp = DateParser.getInstance();
    builder.addNode(dp.toXml(_lastUpdate));
    builder.close();
    // Add model object
    params = new Hashtable(2);
    params.put(ICPConstants.c_CP_ENTITY_MODEL_NAME, _modelName);
    params.put(ICPConstants.c_CP_ENTITY_MODEL_ID, Integer.toString(_modelID));
    builder.addElement(ICPConstants.c_CP_ENTITY_MODEL, params, false);
    builder.close();
    // Add version object
    params = new Hashtable(2);
    params.put(ICPConstants.c_CP_ENTITY_Version_NAME, _versionName);
    params.put(ICPConstants.c_CP_ENTITY_Version_ID, Integer.toString(_versionID));
    builder.addElement(ICPConstants.c_CP_ENTITY_Version, params, false);
    builder.close();
    
    // close the document
    builder.closeDoc();
    return builder.toString();
  }  
}
