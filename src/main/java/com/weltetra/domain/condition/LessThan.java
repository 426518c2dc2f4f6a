/*
 * Tests whether a numeric property value is below a single argument, and serves the GREATER THAN
 * OR EQUALS type too by setting _not so that Condition.activate inverts the outcome. perform
 * returns -1 when met, 0 when not, or a message ID on failure. The inversion maps -1 to 0, 0 to -1
 * and any message ID to 0.
 */
package com.weltetra.domain.condition;

import com.weltetra.logger.Logger;

/**
 * This class defines an ARCondition of type LessThan (or GreaterThanOrEqual).
 */ 
class LessThan extends Condition 
{
  private static final String c_LESS_TO_TEXT = " is less than ";

  private static final String c_GREATER_EQUAL_TO_TEXT =
    " is greater than or equals to ";

  private static final String c_NAME = "LESS THAN";
  private static final String c_NAME_OPP = "GREATER THAN OR EQUALS TO";


  /**
   * Initializes a new LessThan object according to the arguments
   */
  protected LessThan(short i_type) {
    super(i_type);
    // Only GREATER THAN OR EQUALS sets _not; the LESS type keeps the direct test.
    if (i_type == c_TYPE_GREATER_EQUAL) {
      _not = true;
    }
  }

  protected LessThan(short i_type, String ar_propName, short i_propDT){
    super(i_type, ar_propName, i_propDT);
    if (i_type == c_TYPE_GREATER_EQUAL) {
      _not = true;
    }
  }

  public String getConditionToText(){
    if (_not) {
      return c_GREATER_EQUAL_TO_TEXT;
    }
    return c_LESS_TO_TEXT;
  }

  protected int perform(){
    boolean bSmaller = false;
    int retCode = 0;
    
    try {
      // Types 4, 5 and 8 are all parsed as doubles, so integer values compare numerically too;
      // other types log and return 809.
      switch(_propDataType){
      case 4: 
      case 5: 
      case 8: {
          // arithmetic operation
          double dVal = Double.parseDouble(_value.toString());
          double dArg = Double.parseDouble(_arg1);
                
          // Strict comparison. Example: value 5 and argument 5 give 0 here, which the inverted
          // form turns into -1, so 5 counts as greater than or equal to 5.
          bSmaller = (dVal < dArg);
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
        if (bSmaller) {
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
      // Reached when the value or argument cannot be parsed or is missing.
      retCode = c_MSG_INVALID_VAL_ARG;
      Logger.ERROR( String.valueOf(retCode), msgParams );
    }

    return retCode;
  }

  /**
   * Returns the condition name
   */
  protected String getConditionName()
  {
    if (_not) {
      return c_NAME_OPP;
    }
    return c_NAME;
  }

}
