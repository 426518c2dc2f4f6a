package com.weltetra.domain.condition;

import com.weltetra.logger.Logger;

/**
 * This class defines an ARCondition of type GreaterThan 
 * (or LessThanOrEqual).
 */
class GreaterThan extends Condition {
  /**
   * GreaterThan also serves c_TYPE_LESS_EQUAL: with _not set, a value that is not greater than the
   * argument is met.
   */
  private static final String c_GEATER_TO_TEXT = " is greater than ";

  private static final String c_LESS_EQUAL_TO_TEXT
    = " is less than or equals to ";

  private static final String c_NAME = "GREATER THAN";
  private static final String c_NAME_OPP = "LESS THAN OR EQUALS TO";
    
  /**
   * Initializes a new GreaterThan object according to the arguments
   */
  protected GreaterThan(short i_type) {
    super(i_type);
    if (i_type == c_TYPE_LESS_EQUAL) {
      _not = true;
    }
  }

  /**
   * Initializes a new GreaterThan object according to the arguments
   */
  protected GreaterThan(short i_type, String ar_propName,
                        short i_propDT){
    super(i_type, ar_propName, i_propDT);

    if (i_type == c_TYPE_LESS_EQUAL) {
      _not = true;
    }
  }

  /**
   * Returns the condition to text (used in sites description)
   */
  public String getConditionToText() {
    if (_not) {
      return c_LESS_EQUAL_TO_TEXT;
    }
    return c_GEATER_TO_TEXT;
  }

  protected int perform(){
    boolean bGreater = false;
    int retCode = 0;
    
    try {    
      switch (_propDataType) {
      // Only data types 4, 5 and 8 are compared, as doubles. Other types return
      // c_MSG_INVALID_DATA_TYPE, which the LESS_EQUAL form turns into 0.
      case 4: 
      case 5:
      case 8: {
          double dVal = Double.parseDouble(_value.toString());
          double dArg = Double.parseDouble(_arg1);
                
          // Strict comparison: value 10 against argument 10 is not greater, so it is met only in
          // the LESS_EQUAL form.
          bGreater = (dVal > dArg);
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
        if (bGreater) {
          // -1 marks the condition as met
          retCode = -1;
        }
      }
    } catch (Exception ex) {
      // A value or argument that cannot be parsed gives c_MSG_INVALID_VAL_ARG.
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _value.toString(),
        _arg1,
        ""
      };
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
