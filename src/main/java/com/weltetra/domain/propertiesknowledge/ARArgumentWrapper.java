package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

/**
 * This class is the ARArgument wrapper. it will be integrated into ActionRule gui as 
 * Property.
 */
public class ARArgumentWrapper implements Cloneable
{
  public static final String c_ARG1 = "A1";
  public static final String c_ARG2 = "A2";
  public static final String c_ARG_TYPE = "T";
  public static final String c_ARG_VAL = "V";

  
  /**
   * setToLastValue wraps the value in this delimiter, and get_value strips the first and last
   * characters again.
   */
  public static final char c_ARG_DELIMITER = '$';
  /**
   * The arg value.
   */
  private String _value = "";

  /** 
   * The last value (saved).
   */  
  private short _lastValue = 0;

  /**
   * The arg number, arg1 or arg2 (each class will get just one parameter).
   */
  private short _num = 1;

  /**
   * Constructor receiving the argument number and the argument attributes.
   * @param  argNum - short - the argument number.
   * @param  attr - Hashtable - the argument attributes (may be null).
   */
  public ARArgumentWrapper(short argNum, Hashtable attr) throws Exception
  {
    _num = argNum;
    if (attr != null)
    {
      String type = ( String ) attr.get( ARArgumentWrapper.c_ARG_TYPE );
      // When attr is given it must contain "T". A missing entry throws NullPointerException, and
      // non-numeric text throws NumberFormatException. Surrounding spaces also fail, because trim
      // is only used for the blank check. Values are cut to short, e.g. 65537 becomes 1.
      if ( type.trim().equals( "" ) )
      {
        _lastValue = 0;
      }
      else
      {
        _lastValue = Integer.valueOf( type ).shortValue();
      }
    }  
  }

  public String get_value()
  {
    try
    {
      // Drops the first and last characters, e.g. "$abc$" gives "abc". A value shorter than two
      // characters, including the initial "", throws; the error is logged and "" is returned.
      return _value.substring(1, _value.length() -1);
    }
    catch (Exception e)
    {
      Logger.ERROR("FAILED to get subString from: [" + _value + "]", e);
    }
    return "";
  }
  
  public boolean isLastValue()
  {
    // Only a type of exactly 1 counts as last value.
    if ( _lastValue == 1)
    {
      return true;
    }
    return false;
  }

  public void set_value(String new_value)
  {
    // Appends rather than replaces, so calls add up: "ab" then "c" gives "abc".
    _value = _value + new_value;
  }
  
  public String toString()
  {
  	XMLBuilder xb = new XMLBuilder();
  	Hashtable attr = new Hashtable(3);
  	attr.put( c_ARG_TYPE , String.valueOf(_lastValue ) );
  	// Any number other than 1 is written as A2.
  	if (_num == 1)
  	{
      xb.addElement( ARArgumentWrapper.c_ARG1, attr, false );
    }
    else
    {
      xb.addElement( ARArgumentWrapper.c_ARG2, attr, false );
    }  	
  	xb.addElement( ARArgumentWrapper.c_ARG_VAL, _value   );
  	xb.close();
  	return xb.toString();
	}
  
  public void setToLastValue(String lValue)
  {
    _value = ARArgumentWrapper.c_ARG_DELIMITER + lValue + ARArgumentWrapper.c_ARG_DELIMITER ;
  }
  
  public short getNum()
  {
    return _num;
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    // A shallow copy is enough here because the fields are an immutable String and shorts.
    return super.clone();  
  }
 
}
