/*
 * Element and attribute names of the collection profile markup, which the handlers compare
 * case-insensitively, plus two sentinels for values that fail to parse.
 */
package com.weltetra.domain.collection.handler;

public interface ITagConstants {
  public static final String c_TAG_PROTOCOL = "Pro";
  public static final String c_TAG_OBJECT = "Ob";
  public static final String c_TAG_CollectionRoutine = "CR";
  public static final String c_TAG_CollectionRoutineList = "CRL";
  public static final String c_TAG_ID = "ID";
  public static final String c_TAG_IGNORE_LOGIN = "IL";
  public static final String c_TAG_NAME = "N";
  public static final String c_TAG_PropertyID = "PID";
  public static final String c_TAG_T = "T";
  
  public static final String c_TAG_TextCommandList = "TCL";
  public static final String c_TAG_TextCommandPartList = "TCPL";
  public static final String c_TAG_TextCommandPart = "TCP";
  public static final String c_TAG_Header = "H"; 
  public static final String c_TAG_Entry = "E"; 
  public static final String c_TAG_Footer = "Fo"; 

  public static final String c_TAG_SCRIPT = "Scr";
  public static final String c_TAG_ParsingRule = "PR";
  public static final String c_TAG_ElementParsingRuleList = "EPRL";
  public static final String c_TAG_ElementParsingRule = "EPR";
  public static final String c_TAG_VALUE = "V";
  public static final String c_TAG_SCRIPT_TIMEOUT = "TO";
  public static final String c_TAG_R = "R";
  public static final String c_TAG_EPR_Format = "F";
  public static final String c_TAG_EPR_OrderNumber = "ON";
  public static final String c_TAG_EPR_ValueLength = "VL";
  public static final String c_TAG_ReturnValue = "RV";
  public static final String c_TAG_PR_ParenthesesNumber = "PN";
  public static final String c_TAG_LOC = "L";
  public static final String c_TAG_L_NumberOfLines  = "NOL";
  
  /**
   * Stored in int fields such as IDs, timeouts and line counts when their attribute is not an
   * integer.
   */
  public static final int c_TAG_I_ERR = -1;
  /**
   * Stored in char type fields when their attribute fails to parse; the owning end or validate
   * methods then clear or remove that element's content.
   */
  public static final char c_TAG_C_ERR = '*';
}
