package com.weltetra.domain.condition;

import com.weltetra.domain.propertiesknowledge.OperandType;
import com.weltetra.logger.Logger;

/**
 * This class defines an ARCondition of type Contains (or not Contains).
 */ 
class Contains extends Condition {
  private static final String c_CONTAINS_TO_TEXT = "contains ";

  private static final String c_NOT_CONTAINS_TO_TEXT = "does not contain ";

  private static final String c_NAME = "CONTAINS";
  private static final String c_NAME_OPP = "NOT CONTAINS";
    
  /**
   * Initializes a new Condition object according to the arguments
   */
  protected Contains(short i_type) {
    super(i_type);
    if (i_type == c_TYPE_NOT_CONTAINS) {
      _not = true;
    }
  }
    
  /**
   * Initializes a new Condition object according to the arguments
   */
  protected Contains(short i_type, String ar_propName, short i_propDT){
    super(i_type, ar_propName, i_propDT);
    if (i_type == c_TYPE_NOT_CONTAINS) {
      _not = true;
    }
  }
    
  /**
   * The function activates the condition.
   * It assumes that the _value and _arg1 values
   * are pre-defined.
   */
  protected int perform(){
    int retCode = 0;
    try {
      String     val  = _value.toString();
      String     arg  = _arg1.toString();
      // Case-sensitive substring test. An empty argument is found at index 0, so CONTAINS is
      // always met and NOT CONTAINS never is.
      int rez = val.indexOf(arg);
      if (rez != -1 ) {
        // -1 marks the condition as met
        retCode = -1;
      }
      
    } catch (Exception ex) {
      
      // A null value or argument ends here with c_MSG_INVALID_VAL_ARG.
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _value,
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
    } else {
      return c_NAME;
    }
  }
    
  /**
   * Returns the condition to text (used in sites description)
   */
  public String getConditionToText() {
    if (_not) {
      return c_NOT_CONTAINS_TO_TEXT;
    } else {
      return c_CONTAINS_TO_TEXT;
    }
  }

  /**
   * This function should return the site description
   */
  public String getSiteDescription(
    OperandType opType, boolean bLV)
  {
    StringBuffer buf = new StringBuffer(60);

    // Always uses c_VALUE; opType is ignored here.
    buf.append(c_VALUE);
    buf.append('"');
    // Truncate long values.
    String val  = (_value.length()>c_STRING_MAX_SIZE) ?
                              (_value.substring(0,c_STRING_MAX_SIZE-3)+"..."):
                              _value.toString();
    // A value over c_STRING_MAX_SIZE (255) characters becomes its first 252 characters plus "...",
    // 255 characters in all.
    buf.append( val );
    buf.append("\" ");

    buf.append(c_PROPERTY_N);
    
    buf.append( get_propName() );
    buf.append(' ');
    buf.append( getConditionToText() );
    buf.append('"');
    buf.append( _arg1 );
    buf.append('"');

    if (buf.length() > c_DESC_MAX_SIZE) {
      return buf.substring(0, c_DESC_MAX_SIZE - 1);
    } else {
      return buf.toString();
    }
  }
}
