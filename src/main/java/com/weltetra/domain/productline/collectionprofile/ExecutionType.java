/*
 * Wraps a short code that selects how a collection profile is executed; toString gives the bare
 * number, for example "3" for c_PERIODIC.
 */
package com.weltetra.domain.productline.collectionprofile;

/**
  This class represents different collection profile execution type.
*/
public class ExecutionType 
{
  public static final short c_ONCE = 1;
  public static final short c_TRIGGERED = 2;
  public static final short c_PERIODIC = 3;
  public static final short c_SCHEDULE = 4;
  public static final short c_ONCE_PARTAIL = 5;
  public static final short c_OPC_SUBSCRIPTION = 6;
  
  /**
   * Holds the raw code as given; no range check ties it to the constants above.
   */
  short _execType;

  
  public ExecutionType(short i_execType)
  {
    _execType = i_execType;
  }
  
  public short getExecType()
  {
    return _execType;
  }
  
  public String toString()
  {
    return Short.toString(_execType);
  }
}
