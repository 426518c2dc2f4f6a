package com.weltetra.domain.condition;

import com.weltetra.domain.propertiesknowledge.ARArgumentWrapper;
import com.weltetra.domain.propertiesknowledge.OperandType;
import com.weltetra.logger.Logger;

import java.util.Vector;

/**
 * This class defines an condition of type Between (or not Between).
 */ 
class Between extends Condition implements Cloneable
{
  /**
   * Between also serves c_TYPE_NOT_BETWEEN: the same test runs and activate inverts the result.
   */
  private static final String c_BETWEEN_TO_TEXT = " is between ";
  private static final String c_NOT_BETWEEN_TO_TEXT = " is not between ";

  private static final String c_NAME = "BETWEEN";
  private static final String c_NAME_OPP = "NOT BETWEEN";

  private static final String c_BOUNDARIES =
    ", the boundaries defined for the property ";

  // The second (upper) argument; the first one is _arg1.
  private String _arg2 = null;

  /**
   * Initializes a new Condition object according to the arguments
   */
  protected Between(short i_type) {
    super(i_type);
    // Only c_TYPE_NOT_BETWEEN sets _not. perform always evaluates the positive form.
    if (i_type == c_TYPE_NOT_BETWEEN) {
      _not = true;
    }
  }

  protected Between(short i_type, String ar_propName, short i_propDT){
    super(i_type, ar_propName, i_propDT);
    if (i_type == c_TYPE_NOT_BETWEEN) {
      _not = true;
    }
  }
    
  /**
   * Returns the condition to text (used in sites description)
   */
  public String getConditionToText() {
    if (_not) {
      return c_NOT_BETWEEN_TO_TEXT;
    }
    return c_BETWEEN_TO_TEXT;
  }

  /**
   * Returns the condition name
   */
  protected String getConditionName()
  {
    if (_not)
      return c_NAME_OPP;
    else
      return c_NAME;
  }

  /**
   * The function activates the condition.
   * It assumes that the _value and _arg1 values
   * are pre-defined.
   */
  protected int perform(){
    boolean bBetween = false;
    int retCode = 0;

    try {
    
      switch (_propDataType) {
      // Only data types 4, 5 and 8 are compared, as doubles. Any other type returns
      // c_MSG_INVALID_DATA_TYPE, which activate turns into 0 for NOT BETWEEN.
      case 4:
      case 5:
      case 8:{
          // arithmetic operation
          double dVal = Double.parseDouble(_value.toString());
          double dArg1 = Double.parseDouble(_arg1);
          double dArg2 = Double.parseDouble(_arg2);          
          // Both bounds are inclusive: value 5 with arguments 5 and 10 is met. When _arg1 is
          // greater than _arg2, no value can be met.
          bBetween = (dVal >= dArg1) &&
            (dVal <= dArg2);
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

      if ((retCode  == 0)
          &&
          bBetween) {
        // -1 marks the condition as met
        retCode = -1;
      }          

    } catch(Exception ex) {
      // A value or argument that cannot be parsed ends here, so the result is
      // c_MSG_INVALID_VAL_ARG rather than met or not met.
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _value.toString(),
        _arg1,
        _arg2
      };
      retCode = c_MSG_INVALID_VAL_ARG;
      Logger.ERROR( String.valueOf(retCode), msgParams );
    }

    return retCode;
  }

  /**
   * The function retrieves the condition arguments
   */
  protected int retrieveArgs(Vector vArgs) {
    _arg1 = null;
    _arg2 = null;

    // Starts as an error so that a null or non-wrapper first element stops the loop at i == 0.
    int retCode = c_MSG_INVALID_ARG2;
    int i = 0;

    try {
      for (i = 0; i < 2; ++i) {
        retCode = c_MSG_INVALID_ARG2;
        Object    oArg = vArgs.elementAt(i);
        if (oArg != null) {
          if (oArg instanceof ARArgumentWrapper) {
            ARArgumentWrapper arg = (ARArgumentWrapper)oArg;
          
            if (i == 0) {
              _arg1 = arg.get_value();
            } else {
              _arg2 = arg.get_value();
            }
            retCode = 0;
          } 
        } // if oArg
   
        if (retCode != 0) {
          break;
        }
      } //for

    } catch (Exception te) {
      Logger.ERROR("Failed to retrieve arguments ", te);
    }

    if (retCode != 0) {
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        ""
      };
        
      // i still holds the index where the loop stopped. At 0 the first argument is reported as
      // c_MSG_INVALID_ARG; otherwise c_MSG_INVALID_ARG2 stays.
      if (i == 0) {
        msgParams[2] = _arg1;
        retCode = c_MSG_INVALID_ARG;
      } else {
        msgParams[2] = _arg2;
      }

      Logger.ERROR( String.valueOf(retCode), msgParams );
    }

    return retCode;
  }

  /**
   * This function should return the site description
   */
  public String getSiteDescription(
    OperandType opType, boolean bArgIsLV)
  {
    StringBuffer buf = new StringBuffer(80);

    if (opType.isRate()) { 
      buf.append(c_RATE);
    } else if (opType.isDelta()) {
      buf.append(c_DELTA);
    } else {
      buf.append(c_VALUE);
    }
      
    buf.append( _value );
    buf.append( getConditionToText() );    
    buf.append( _arg1 );
    buf.append(" and ");
    buf.append( _arg2 );
    
    buf.append(c_BOUNDARIES);

    buf.append( get_propName() );
  
    // An over-long description is cut to c_DESC_MAX_SIZE - 1 characters, for example 1999 for a
    // limit of 2000.
    if (buf.length() > Condition.c_DESC_MAX_SIZE) {
      return buf.substring(0, Condition.c_DESC_MAX_SIZE - 1);
    } else {
      return buf.toString();
    }
  }

  ////////////////////////////////////////////////////////////////////////
  // <MEMBER> public Object clone()
  ////////////////////////////////////////////////////////////////////////
  /**
   * Creates and returns a copy of this object. The copy is a "shallow
   * copy" of this object i.e. the contained fields are NOT cloned, only
   * their references are copied.
   *
   * @return A clone of this instance.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Condition.clone has already cleared _value. _arg1 and _arg2 are Strings, and the copy shares
    // them.
    Between   between = (Between)super.clone();

    // Do nothing
    // The same as Condition.
    return between;
  }
}
