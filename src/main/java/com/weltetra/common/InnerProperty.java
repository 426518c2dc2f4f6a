/*
 * Wraps a PropertyEntity and stages data for it. Value lines and analysis violations are collected
 * here first and pushed to the entity by saveValue and setViolations, which also tallies
 * violations by severity. Identity follows the entity's id, which equals and hashCode both use.
 */
package com.weltetra.common;

import com.weltetra.domain.propertiesknowledge.AREntity;
import com.weltetra.logger.Logger;

import java.util.Vector;

public class InnerProperty
{
  private PropertyEntity _pe;
  private Vector _vecOfAnalysisViolation = new Vector(2);
  private boolean _violated = false;

  /** Holds value of property _value. */
  private String _pValue = "";

  /** Holds value of property _numOfViolations. */
  private int[] _NumOfViolations = {
      0, 0, 0, 0, 0};

  /** Holds value of property _propType. */
  private int _propType;

 protected InnerProperty(int objType, boolean isFtpObject) {
    _propType = objType;
    _pe = new PropertyEntity(isFtpObject);
  }

  public InnerProperty(InnerProperty ip) {
    _pe = new PropertyEntity(ip._pe);

  }

  /**
   * Returns false, after logging, when obj is null or not an InnerProperty, since the cast or
   * field access throws inside the try.
   */
  public boolean equals(Object obj) {
    try {
      InnerProperty inner = (InnerProperty) obj;
      int myId = _pe.getId();
      int hisId = inner._pe.getId();
      if (myId != hisId) {
        return false;
      }

      return true;
    }
    catch (Exception e) {
      Logger.LOG("Message: " + e.getMessage());
      return false;
    }
  }

  public int hashCode() {
    return _pe.getId();
  }

  /**
   * addIndex
   *
   * @param index IndexEntity
   */
  protected void addIndex(IndexEntity index) {
    // Type 2 adds the index through addIndex; every other type uses addIndexByOrder.
    if (_propType == Integer.parseInt("2")) {
      _pe.addIndex(index);
    } else {
      _pe.addIndexByOrder(index);
    }
  }

  /**
   * addAnalysisViolation
   *
   * @param ave AnalysisViolationEntity
   */
  protected void addAnalysisViolation(AnalysisViolationEntity ave) {
    _violated = true;
    _vecOfAnalysisViolation.add(ave);
  }

  /** Setter for property _value.
   *  @param value New value of property _value.
   */
  protected void setValue(String value) {
    // Successive values become lines: setting a then b leaves a, CRLF, b. Nothing reaches the
    // entity until saveValue.
    if (_pValue == null || _pValue.length() == 0) {
      _pValue = value;
    }
    else {
      _pValue += ("\r\n" + value);
    }
  }

  protected void saveValue() {
    _pe.setValue(_pValue);
  }
  
  protected void setId(int id){
    _pe.setId(id);
  }
  
  protected void setExplicitTime(long explicitTime)
  {
    _pe.setExplicitTime(explicitTime);
  }
  
  protected int getId()
  {
      return _pe.getId();
  }

  protected void setName(String name)
  {
    _pe.setName(name);
  }
  
  protected Vector getIndex()
  {
      return _pe.getIndex();
  }
  
  protected boolean isViolated()
  {
      return _violated;
  }
  
  protected void setViolations(Vector<AREntity> ARList)
  {
      // Walks backwards while removing, so the staged list is empty afterwards. A violation whose
      // id matches no AREntity is dropped without being counted or added.
      for(int i = _vecOfAnalysisViolation.size() - 1; i >= 0; i--)
      {
          AnalysisViolationEntity ave = (AnalysisViolationEntity)_vecOfAnalysisViolation.remove(i);
          for(int j = 0; j < ARList.size(); j++)
          {
              AREntity are = ARList.get(j);
              if(are.get_id() == ave.get_id())
              {
                  // Severity is used as an array index, so it must lie in 0 to 4 for the five
                  // counters.
                  _NumOfViolations[ave.getSeverity()]++;
                  ave.set_vDesc(are.get_vDesc());
                  _pe.addAnalysisViolation(ave.toXml());
                  break;
              }
          }
      }
  }
  
  protected void update(InnerProperty ip)
  {
    _pe.update(ip._pe);
  }
  
  protected String toXmlForVDC(boolean excludeValues)
  {
    return _pe.toXmlForVDC(excludeValues);
  }
  
  protected int getPropType()
  {
    return _propType;
  }
  
  protected int[] getNumOfViolationArray()
  {
    // Returns the live array, so changes by the caller alter the counts.
    return _NumOfViolations;
  }  
}
