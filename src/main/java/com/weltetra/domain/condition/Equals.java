/*
 * Tests whether a property value equals a single argument and builds a site description from it.
 * Condition.activate retrieves the argument, calls perform and, for the NOT EQUALS type, inverts
 * the result. perform picks the comparison from the property data type held in the base class and
 * returns -1 when equal, 0 when not, or a message ID on failure. getSiteDescription reads the same
 * _value, _arg1 and _not state, so it reflects the most recent activate call.
 */
package com.weltetra.domain.condition;

import com.weltetra.domain.propertiesknowledge.OperandType;
import com.weltetra.logger.Logger;

/**
 * This class defines an ARCondition of type Equals (or not Equals).
 */
public class Equals extends Condition {
  private static final String c_EQUAL_TO_TEXT = " equals to ";

  private static final String c_NOT_EQUAL_TO_TEXT = " is not equal to ";

  private static final String c_NAME = "EQUALS TO";
  private static final String c_NAME_OPP = "NOT EQUALS TO";

  /**
   * Written in place of an empty value so the description shows a pair of quote marks instead of
   * nothing.
   */
  private static final String c_EMPTY_STRING = "\"\"";
    
  /**
   * Initializes a new Equals object according to the arguments
   */
  protected Equals(short i_type) {
    super(i_type);
        
    // The NOT EQUALS type sets _not, which makes activate invert perform's result and switches the
    // name and text to their negative forms.
    if (i_type == c_TYPE_NOT_EQUALS) {
      _not = true;
    }
  }
    
  /**
   * Initializes a new Equals object according to the arguments
   */
  protected Equals(short i_type, String ar_propName, short i_propDT){
    super(i_type, ar_propName, i_propDT);

    if (i_type == c_TYPE_NOT_EQUALS) {
      _not = true;
    }
  }  

  /**
   * Returns the condition to text (used in sites description)
   */
  public String getConditionToText() {
    if (_not) {
      return c_NOT_EQUAL_TO_TEXT;
    }
    return c_EQUAL_TO_TEXT;
  }
    
  protected int perform(){
    boolean bEqual = false;
    int retCode = 0;
    
    try {
    
      // The data type selects the comparison; any unlisted type yields 809, which the NOT form's
      // inversion turns into 0.
      switch (_propDataType) {
      case 8: {
          // Type 8 is parsed as an int, so a value such as "5.0" throws and ends with 801 rather
          // than a comparison.
          int    i1 = Integer.parseInt(_value.toString());
          int    i2 = Integer.parseInt(_arg1);
          bEqual = (i1 == i2);
          break;
        }
      case 1:
      case 2: {
          bEqual = _value.equals(_arg1);
          break;
        }
      case 7: {
          // Boolean.valueOf gives true only for "true" in any letter case, so "yes" and "no" both
          // become false and count as equal.
          Boolean b1 = Boolean.valueOf(_value.toString());
          Boolean b2 = Boolean.valueOf(_arg1.toString());
          bEqual = b1.equals(b2);
          break;
        }
      case 4: 
      case 5: {
          // arithmetic operation
          double dVal = Double.parseDouble(_value.toString());
          double dArg = Double.parseDouble(_arg1);
          // Exact double comparison: "1.0" and "1" match, while values differing only in a late
          // decimal digit do not.
          bEqual = (dVal == dArg);
          break;
        }
      default:{
          retCode = c_MSG_INVALID_DATA_TYPE;
          String err = "The Site cannot perform the analysis rule "
            + this.toString()
            + " on property "
            + get_propName()
            + " because the property data type: "
            + _propDataType
            + " is illegal.";
          Logger.ERROR( err );
          break;
        }
      }

      if (retCode == 0) {
        if (bEqual) {
          // -1 marks the condition as met
          retCode = -1;
        }
      }

    } catch (Exception ex) {

      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _value.toString(),
        _arg1,
        ""
      };
      // Parse failures and null operands end here; for the NOT form activate turns 801 into 0.
      retCode = c_MSG_INVALID_VAL_ARG;
      Logger.ERROR( String.valueOf(retCode), msgParams );
      
    }

    return retCode;
  }
    
  /**
   * Returns the condition name
   */
  protected String getConditionName() {
    if (_not) {
      return c_NAME_OPP;
    }
    return c_NAME;
  }

  /**
   * This function should return the site description
   */
  public String getSiteDescription(
    OperandType opType, boolean bLV)
  {
    StringBuffer buf = new StringBuffer(50);

    if (opType.isRate()) { 
      buf.append(c_RATE);
    } else if (opType.isDelta()) {
      buf.append(c_DELTA);
    } else {
      buf.append(c_VALUE);
    }

    // The value is written only for the NOT form; the EQUALS form names just the property and the
    // argument.
    if (_not) {
      if (_value.equals("")) {
        buf.append(c_EMPTY_STRING);
      } else {
        if (_propDataType == 1) {
          buf.append('"');
          buf.append( _value );
          buf.append('"');
        } else {
          buf.append( _value );
        }
      }

      buf.append(' ');
    }
          
    buf.append(c_PROPERTY_N);

    buf.append( get_propName() );
    
    buf.append( getConditionToText() );  
    if (bLV) {
      if (opType.isRate()) {
        buf.append(c_PREV_RATE);
      } else if (opType.isDelta()) {
        buf.append(c_PREV_DELTA);
      } else {
        buf.append(c_PREV_VAL);
      }
    }

    // Type 1 arguments are wrapped in quote marks on both sides.
    if (_propDataType == 1) {
      buf.append('"');
    }
    //Avoid problem with negative value
    int valLen = c_DESC_MAX_SIZE - buf.length();
    // Keeps the room left for the argument at least 1. Example: a 1990-character buffer leaves 10,
    // so a 15-character argument becomes its first 10 characters plus "...".
    if (valLen < 1) valLen = 1;

    if (_arg1.length() > valLen) {
      buf.append(_arg1.substring(0, valLen));
      buf.append("...");
    } else {
      buf.append( _arg1 );
    }

    if (_propDataType == 1) {
      buf.append('"');
    }

    return buf.toString();
  }
}
