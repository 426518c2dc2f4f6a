package com.weltetra.domain.condition;

import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.propertiesknowledge.ARArgumentWrapper;
import com.weltetra.domain.propertiesknowledge.ARConstOutOfBoundsException;
import com.weltetra.domain.propertiesknowledge.OperandType;
import com.weltetra.logger.Logger;

import java.util.Vector;

/**
 * The class defines a condition activated as part of a Site.
 */
public abstract class Condition implements Cloneable {
  /**
   * Each negated type is built by the same subclass as its positive type with _not set. For
   * example, c_TYPE_GREATER_EQUAL is a negated LessThan.
   */
  public final static short c_TYPE_CONTAINS       = 1;
  public final static short c_TYPE_EQUALS         = 2;
  public final static short c_TYPE_NOT_EQUALS     = 3;
  public final static short c_TYPE_BETWEEN        = 4;
  public final static short c_TYPE_NOT_BETWEEN    = 5;
  public final static short c_TYPE_LESS           = 6;
  public final static short c_TYPE_LESS_EQUAL     = 7;
  public final static short c_TYPE_GREATER        = 8;
  public final static short c_TYPE_GREATER_EQUAL  = 9;
  public final static short c_TYPE_NOT_CONTAINS   = 10;
  public final static short c_TYPE_MATCH_RE       = 11;
  public final static short c_TYPE_NOT_MATCH_RE   = 12;

  protected final static String c_RATE = "The rate ";
  protected final static String c_VALUE = "The value ";
  protected final static String c_DELTA = "The delta ";
  protected final static String c_THRESHOLD = ", the threshold defined for ";
  protected final static String c_PREV_VAL_M = ", the previous value of ";
  protected final static String c_PREV_RATE_M = ", the previous rate of ";
  protected final static String c_PREV_DELTA_M= ", the previous delta of ";
  protected final static String c_PROPERTY_N = "of the property ";
  protected final static String c_PREV_RATE = "its previous rate ";
  protected final static String c_PREV_VAL = "its previous value ";
  protected final static String c_PREV_DELTA = "its previous delta ";
  // Those are the min and max types we support.
  private final static short c_MIN_TYPE = c_TYPE_CONTAINS;
  /**
   * createCondition rejects anything outside c_MIN_TYPE..c_MAX_TYPE, so a new type constant must
   * fall inside this range or move it.
   */
  private final static short c_MAX_TYPE = c_TYPE_NOT_MATCH_RE;

  public final static int c_STRING_MAX_SIZE = 255;
  public final static int c_DESC_MAX_SIZE = 2000;
     
  // Message ID
  protected final static int c_MSG_INVALID_VAL_ARG = 801;
  protected final static int c_MSG_INVALID_ARG = 802;
  protected final static int c_MSG_INVALID_ARG2 = 803;
  protected final static int c_MSG_INVALID_DATA_TYPE = 809;

  /**
   * Returned by activate when no arguments are given. Across all conditions, -1 means met, 0 means
   * not met, and positive values such as the message IDs above are errors.
   */
  public final static int c_CONDITION_FAILURE      = 1;

  protected short _type = 0;
  private String _propName = "";
  /**
   * Stays -1 unless the three-argument constructor sets it. The numeric subclasses then report
   * c_MSG_INVALID_DATA_TYPE.
   */
  protected short _propDataType = -1;
  protected SmartString _value = null;
  protected String _arg1 = null;

  protected boolean _not = false;

  /**
   * Leaves _propName null, so messages show the word "property" and get_propNameLen returns 0.
   */
  protected Condition(short i_type) {
    _type     = i_type;
    _propName = null;
  }
    
  /**
   * Initializes a new Condition object according to the arguments
   */
  protected Condition(short i_type, String ar_propName , short i_propDT){
    _type         = i_type;
    _propName     = ar_propName;
    _propDataType = i_propDT;
  }

  /**
   * Returns the condition type according to Condition definitions above.
   * See eg.: c_TYPE_EQUALS.
   */
  public short get_type() {
    return _type;
  }

  /**
   * This function creates a new Condition object according
   * to the c_TYPE_ argument supplied
   *              
   * @param     i_type type of the condition
   * @param     i_propName  property name
   * @param     i_propDT    property data type
   * 
   * @return    created condition class instance
   * 
   */
  public static Condition createCondition(short i_type,
                                          String i_propName, short i_propDT)
    throws ARConstOutOfBoundsException
  {
    // Out-of-range types throw instead of returning null.
    if (i_type < c_MIN_TYPE || i_type > c_MAX_TYPE) {
      throw new ARConstOutOfBoundsException();
    }
    
    Condition condClass = null;
    
    switch(i_type) {
    case c_TYPE_CONTAINS:
      condClass = new Contains(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_EQUALS:
      condClass = new Equals(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_NOT_EQUALS:
      condClass = new Equals(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_BETWEEN:
      condClass = new Between(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_NOT_BETWEEN:
      condClass = new Between(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_LESS:
      condClass = new LessThan(i_type, i_propName, i_propDT);
      break;
    // LESS_EQUAL is a GreaterThan with _not set: a value that is not greater than the argument is
    // less than or equal to it.
    case c_TYPE_LESS_EQUAL:
      condClass = new GreaterThan(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_GREATER:
      condClass = new GreaterThan(i_type, i_propName, i_propDT);
      break;
    // GREATER_EQUAL is a LessThan with _not set: a value that is not less than the argument is
    // greater than or equal to it.
    case c_TYPE_GREATER_EQUAL:
      condClass = new LessThan(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_NOT_CONTAINS:
      condClass = new Contains(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_MATCH_RE:
      condClass = new MatchRE(i_type, i_propName, i_propDT);
      break;
    case c_TYPE_NOT_MATCH_RE:
      condClass = new MatchRE(i_type, i_propName, i_propDT);
      break;
    // Every type from c_MIN_TYPE to c_MAX_TYPE has a case, so this is reached only if a constant
    // inside the range lacks one. Null is then returned.
    default:
      Logger.ERROR("Illegal Condition constant:" + i_type + '.');
    }
   
    return condClass;
  }

  public String get_propName() {
    if (_propName != null) {
      return _propName;
    } else {
      return "property";
    }
  }

  /**
   * This function returns the property name length
   */
  public int get_propNameLen()
  {
    if (_propName != null) {
      return _propName.length();
    } else {
      return 0;
    }
  }

  /**
   * Returns the condition to text (used in sites description)
   */
  public abstract String getConditionToText();
  
  /**
   * Returns the condition name
   */
  protected abstract String getConditionName();
    
  /**
   * Returns the opposite value of current reply.
   * That is, transforms 0 to -1 and vise-versa; any other value becomes 0.
   */
  protected int oppositeVal(int curResult) {
    int ret = 0;
 
    // Any value other than -1 or 0, including error codes, becomes 0. A NOT condition whose
    // perform failed therefore reports not met rather than the error.
    switch (curResult) {
    case -1:
      ret = 0;
      break;
    case 0:
      ret = -1;
      break;
    }

    return ret;
  }

  /**
   * The function activates the condition.
   * It assumes that the _value and _arg1 values
   * are pre-defined.
   */
  protected abstract int perform();

  /**
   * The function retrieves the condition arguments
   */
  protected int retrieveArgs(Vector<ARArgumentWrapper> vArgs) {
    _arg1 = null;

    int retCode = c_MSG_INVALID_ARG;

    try {
      // Only the first element is read. An element that is not a wrapper throws ClassCastException
      // and is handled in the catch below.
      Object oArg = vArgs.elementAt(0);
      if (oArg != null) {
        ARArgumentWrapper arg = (ARArgumentWrapper)oArg;
        _arg1 = arg.get_value();
        retCode = 0;
      }

      if (retCode != 0) {
        Object[] msgParams = {
          this.toString(),
          get_propName(),
          _arg1
        };
        Logger.ERROR( String.valueOf(retCode), msgParams );
      }
    } catch(Exception ex) {
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _arg1
      };
      retCode = c_MSG_INVALID_ARG;
      Logger.ERROR( String.valueOf(retCode), msgParams, ex );
    }

    return retCode;
  }

  /**
   * Returns the condition name
   */
  @Override
  public String toString()
  {
    return getConditionName();
  }

  /**
   * Calculates the result of the condition according
   * to an array of arguments.
   *
   * @param     i_value (SmartString) from which to take the _value which
   *                                  is to be compared with the argument.
   * @param     i_argList - list of arguments.
   *
   * @return    the result of the condition, or c_CONDITION_FAILURE
   *            when no arguments are given.
   */
  public int activate(SmartString i_value, Vector<ARArgumentWrapper> i_argList) {
    int retCode = c_CONDITION_FAILURE;
    // Returns before _value is set, so the value from an earlier call stays on the instance.
    if( i_argList == null || i_argList.size() == 0 )
    	return retCode;

    // perform reads _value, so it must be set before perform runs. Each call overwrites the value
    // and arguments held by this instance.
    _value = i_value;
    retCode = retrieveArgs(i_argList);
    
    if (retCode == 0) {
      retCode = perform();
      // Negation happens only here, after perform has evaluated the positive form.
      if (_not) {
        // Handling NOT_XXX coditions
        retCode = oppositeVal(retCode); 
      }
    }
    return retCode;
  }

  /**
   * Creates a String describing the site
   */
  public String getSiteDescription(
    OperandType opType, boolean bArgIsLV)
  {
    StringBuffer buf = new StringBuffer(70);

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
    if (bArgIsLV) {
      if (opType.isRate()) {
        buf.append(c_PREV_RATE_M);
      } else if (opType.isDelta()) {
        buf.append(c_PREV_DELTA_M);
      } else {
        buf.append(c_PREV_VAL_M);
      }
    } else {
      buf.append(c_THRESHOLD);
    }

    buf.append("the property ");
    
    buf.append( get_propName() );
  
    // An over-long description is cut to c_DESC_MAX_SIZE - 1 characters.
    if (buf.length() > c_DESC_MAX_SIZE) {
      return buf.substring(0, c_DESC_MAX_SIZE - 1);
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
   * their references are copied; the value is cleared.
   *
   * @return A clone of this instance.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    Condition   condition = (Condition)super.clone();

    // The copy starts with no value until activate sets one.
    condition._value = null;
    
    return condition;
  }
}
