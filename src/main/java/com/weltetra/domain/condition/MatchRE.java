package com.weltetra.domain.condition;

import com.weltetra.domain.propertiesknowledge.OperandType;
import com.weltetra.logger.Logger;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * This class defines an ARCondition of type Match Regular Expression (or not Match Regular Expression).
 */ 
public class MatchRE extends Condition {
  private static final String c_MATCH_RE_TO_TEXT = "matches Regular Expression ";

  private static final String c_NOT_MATCH_RE_TO_TEXT = "does not matches Regular Expression ";

  private static final String c_NAME = "MATCHES REGULAR EXPRESSION";
  private static final String c_NAME_OPP = "NOT MATCHES REGULAR EXPRESSION";
    
  /**
   * Initializes a new Condition object according to the arguments
   */
  protected MatchRE(short i_type) {
    super(i_type);
    if (i_type == c_TYPE_NOT_MATCH_RE) {
      _not = true;
    }
  }
    
  /**
   * Initializes a new Condition object according to the arguments
   */
  protected MatchRE(short i_type, String ar_propName, short i_propDT){
    super(i_type, ar_propName, i_propDT);
    if (i_type == c_TYPE_NOT_MATCH_RE) {
      _not = true;
    }
  }
    
  /**
   * Returns the condition to text (used in sites description)
   */
  public String getConditionToText() {
    if (_not) {
      return c_NOT_MATCH_RE_TO_TEXT;
    }
    return c_MATCH_RE_TO_TEXT;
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

  /**
   * The function performs the condition.
   */
  protected int perform(){
    int retCode = 0;

    try {
      // A new compiler and matcher are created on each call, so the pattern is compiled again
      // every time.
      PatternCompiler compiler = new Perl5Compiler();
      PatternMatcher matcher  = new Perl5Matcher();

      String     val = _value.toString();
      String     arg = _arg1.toString();

      Pattern p = compiler.compile(arg, 8);

      // matches requires the whole value to match the pattern; a match on only part of the value
      // does not count.
      if (matcher.matches(val, p)) {
        // -1 marks the condition as met
        retCode = -1;
      }
    } catch (MalformedPatternException e) {
      // Only an invalid pattern yields c_MSG_INVALID_VAL_ARG.
      Object[] msgParams = {
        this.toString(),
        get_propName(),
        _value,
        _arg1,
        ""
      };
      retCode = c_MSG_INVALID_VAL_ARG;
      Logger.ERROR( String.valueOf(retCode), msgParams, e );      
    } catch (Exception te) {
      // Any other failure, such as a null value, is only logged. retCode stays 0, which the NOT
      // form turns into met.
      Logger.ERROR("Error message: " + te.getMessage(), te);
    }

    return retCode;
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
    // A value over 255 characters has already been cut to 252 characters plus "...".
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
