/*
 * Describes one instance of an object as its object id plus a map of index values keyed by index
 * id, with a timestamp and profile id alongside. Equality is by object id, index values and,
 * unless either side has ignoreTime set, timestamp. hashCode uses the index map alone, so entities
 * that differ only in time fall into the same hash bucket. InstanceList relies on this to look up
 * and remove entries regardless of time. The index map can be written to a string with
 * getIndexListStr and rebuilt with createIndexList.
 */
package com.weltetra.common;

import com.weltetra.protocol.opc.Index;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class InstanceEntity
{
  private int _objId = -1;
  private String _objName = null;
  private short _objType = -1;  
  private int _protocolId = -1; 
  private Hashtable<Integer,IndexEntity> _indexList = new Hashtable<Integer,IndexEntity> (3);
  private boolean _ignoreTime = false;
  private int _crID;
  private String _crName;
  private long _timeStamp = -1L;
  private String _instanceString = "";
  private static final char c_SEPERATOR = (char)8;
  
  public InstanceEntity() {
  }
  
  public InstanceEntity(int objId) 
  {
    this._objId = objId;
  }
  
  public InstanceEntity(InstanceEntity entity)
  {
    this._objId = entity.get_objId();
    this._objType = entity.get_objType();
    this._objName = entity.get_objName();
    this._protocolId = entity._protocolId;
    this._crName = entity._crName;
    this._crID = entity.get_crID();
    // Copies the entries into this entity's own map, but the IndexEntity objects themselves are
    // shared with the source.
    this._indexList.putAll(entity._indexList);
    this._timeStamp = entity._timeStamp;
    this._instanceString = entity._instanceString;
  }
  
  public void add(IndexEntity index)
  {
      _indexList.put(new Integer(index.getId()), index);
  }

  /**
   * Drops every index not taken from a header and empties the instance string, leaving the entity
   * ready to be filled with the next instance. Removal goes through the iterator, which keeps the
   * loop from failing on a changed map.
   */
  protected void clear()
  {
      _instanceString = "";
      Set<Integer> set = _indexList.keySet();
      Iterator<Integer> iter = set.iterator();
      while(iter.hasNext())
      {
          if(_indexList.get(iter.next()).isFromHeader() == false)
          {
              iter.remove();
          }
      }
  }

  public void clearAll()
  {
      _indexList.clear();
      _instanceString = "";
  }
  
  public boolean equals(Object obj)
  {
      if(!(obj instanceof InstanceEntity))
          return false;
      
      InstanceEntity other = (InstanceEntity)obj;
      if(this._objId != other._objId)
          return false;
      // Time is compared only when neither entity ignores it, so setting the flag on either side
      // is enough.
      if(other._ignoreTime == false && this._ignoreTime == false && this._timeStamp != other._timeStamp)
          return false;
      if(other._indexList.size() != this._indexList.size())
          return false;
      
      Enumeration<Integer> e = this._indexList.keys();
      while(e.hasMoreElements())
      {
          Integer indexId = e.nextElement();
          IndexEntity ie = this._indexList.get(indexId);
          String value = ie.getValue();
          IndexEntity ie2 = other._indexList.get(indexId);
          if(ie2 == null)
              return false;
          if(value.equals(ie2.getValue()) == false)
              return false;
      }

      return true;
  }
  public int get_crID() {
    return _crID;
  }

  public String get_crName() {
    return _crName;
  }

  public Hashtable<Integer,IndexEntity> get_indexList() {
    return _indexList;
  }

  public int hashCode() {
      return _indexList.hashCode();
  }

  public void set_objID(int new_objID) {
    _objId = new_objID;
  }

  public void set_crID(int new_crID) {
    _crID = new_crID;
  }

  public void set_crName(String new_crName) {
    _crName = new_crName;
  }

  public void set_timeStamp(long timeStamp)
  {
    _timeStamp = timeStamp;  
  }

  public void setIgnoreTime(boolean ignoreTime)
  {
      _ignoreTime = ignoreTime;
  }
  
  public void setInstanceString(String instanceString)
  {
    _instanceString = instanceString;  
  }

  public void set_indexList(Hashtable<Integer,IndexEntity> new_indexList)
  {
      _indexList = new_indexList;
  }

  public String toString() {
    return " " + _crID + " " + _timeStamp + " " + _indexList.toString();
  }

  public String getInstanceString()
  {
    return _instanceString;
  }
  
  public boolean is_isEvent()
  {
    return _objType == 2;
  }

  public int get_objId() {
    return _objId;
  }

  public String get_objName() {
    return _objName;
  }

  public int get_protocolId() {
    return _protocolId;
  }

  public void set_objName(String _objName) {
    this._objName = _objName;
  }

  public boolean hasIndexes() {
      // Also guards against a null map, which set_indexList can install.
      return _indexList != null && _indexList.size() > 0;
  }
  /**
   * getter for _objType
   */
  public short get_objType()
  {
    return _objType;
  }
  /**
   * setter for _objType
   */
  public void set_objType(short _objType)
  {
    this._objType = _objType;
  }
  
  public long getTimeStamp()
  {
    return _timeStamp;
  }
  
  public String getIndexListStr()
  {
      // Each index string is followed by the separator, including the last, so two indexes give A,
      // separator, B, separator. Entry order follows the Hashtable and is not fixed.
      String generatedStr = "";
      if(_indexList != null)
      {
          Enumeration<IndexEntity> enume = _indexList.elements();

          while (enume.hasMoreElements()) 
          {
              IndexEntity ie = enume.nextElement();
              generatedStr+= ie.generateString() + c_SEPERATOR;
          }

      }
      return generatedStr;
  }
  
  public void createIndexList(String indexListStr)
  {  
      // Replaces the whole map. StringTokenizer skips empty tokens, so a trailing separator is
      // harmless and an empty string gives an empty map; an index whose id repeats keeps the last
      // one.
      _indexList = new Hashtable<Integer, IndexEntity>(2);
      IndexEntity ie = null;
      StringTokenizer st = new StringTokenizer(indexListStr, String.valueOf(c_SEPERATOR));
      while(st.hasMoreTokens())
      {
          String token = st.nextToken();
          ie = IndexEntity.createIndexEntity(token);
          _indexList.put(new Integer(ie.getId()), ie);
      }
  }
  
    public Index getIndex()
    {
        // Converts the map into a protocol Index of id and value pairs.
        Index index = new Index();
        Iterator<Map.Entry<Integer, IndexEntity>> iter = _indexList.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<Integer, IndexEntity> entry = iter.next();            
            index.add(entry.getKey().intValue(), entry.getValue().getValue());
        }
        
        
        return index;
    }
   
}
