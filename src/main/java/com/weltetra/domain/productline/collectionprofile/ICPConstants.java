/*
 * Holds the tag and attribute names used to build collection profile XML, plus a few integer
 * status and type codes. CPEntity uses the CPN, N, LastUpdateDate, Model, Version and ProM names.
 * SnmpTrap uses the ST, MIBMN, NT and OID names. Several names share one string, so the element
 * they sit under decides what they mean.
 */
package com.weltetra.domain.productline.collectionprofile;

/**
 *  interface for CollectionProfile constants.
 * 
 */
public interface ICPConstants
{
  public static final String c_CP_LIST_TAG = "CPList";
  public static final String c_CP_TAG = "CP";
  /**
   * "ID" is also the value of c_CP_PL_ID_TAG and c_CP_OPC_SUBSCRIPTION_PROPERTY_ID, so a lookup by
   * string alone cannot tell them apart.
   */
  public static final String c_CP_ID_TAG = "ID";
  public static final String c_CP_VENDOR_ID = "VSID";
  public static final String c_CP_LASTUPDATE = "LastUpdateDate";
  public static final String c_CP_LASTUPDATE_DATE = "D";
  /**
   * "V" is also used for c_CP_OPC_DEADBAND_VALUE, and CPEntity puts the ProM value under this
   * attribute.
   */
  public static final String c_VALUE_TAG = "V";
  public static final String c_CP_HEADER_TAG = "CPH";
  public static final String c_NAME_TAG = "N";
  public static final String c_CP_HEADER_SCD_ATTR = "SDCA";
  public static final String c_CP_HEADER_UCFN_ATTR = "UFCN";
  public static final String c_CP_HEADER_BASIC_PROFILE_ATTR = "BP";
  public static final String c_CP_HEADER_DA_ATTR = "DA";
  public static final String c_CP_HEADER_FX_ATTR = "FX";
  public static final String c_CP_HEADER_SH_ATTR = "SH";
  public static final String c_CP_HEADER_PM_ATTR = "PM";
  public static final String c_CP_PL_TAG = "PL";
  public static final String c_CP_PL_VENDOR_TAG = "Vn";
  public static final String c_CP_PL_ID_TAG = "ID";
  /**
   * CPEntity builds an element with this name that carries an N attribute and has child elements
   * LastUpdateDate, Model (MN, MID), Version (VeN, VeID) and ProM (V).
   */
  public static final String c_CP_ENTITY = "CPN";
  /**
   * Same string as c_CP_LIST_TAG, so both constants produce the same element name.
   */
  public static final String c_CP_ENTITY_LIST = "CPList";
  public static final String c_CP_ENTITY_MODEL = "Model";
  public static final String c_CP_ENTITY_MODEL_ID = "MID";
  public static final String c_CP_ENTITY_MODEL_NAME = "MN";
  public static final String c_CP_ENTITY_Version = "Version";
  public static final String c_CP_ENTITY_Version_ID = "VeID";
  public static final String c_CP_ENTITY_Version_NAME = "VeN";
  public static final String c_CP_ENTITY_PROM = "ProM";
  public static final String c_CP_EXECUTION = "Ex";
  /**
   * "T" is shared with the OPC subscription type and deadband type constants.
   */
  public static final String c_CP_TYPE_TAG = "T";
  public static final String c_CP_EX_REP_NUM = "RN";
  public static final String c_CP_EX_INTERVAL = "IT";
  public static final String c_CP_EX_STH = "STH";
  public static final String c_CP_EX_STM = "STM";
  public static final String c_CP_EX_ETH = "ETH";
  public static final String c_CP_EX_ETM = "ETM";
  public static final String c_CP_EX_LOD = "LOD";
  public static final String c_CP_EX_NUMBER = "Number";
  public static final String c_CP_SNMP_TRAP_LIST = "STL";
  public static final String c_CP_SNMP_TRAP = "ST";
  public static final String c_CP_SNMP_TRAP_MIBMN = "MIBMN";
  public static final String c_CP_SNMP_TRAP_NT = "NT";
  public static final String c_CP_SNMP_TRAP_OID = "OID";
  public static final String c_CP_OPC_SUBSCRIPTION = "OPCS";
  public static final String c_CP_OPC_DEADBAND = "DBND";
  public static final String c_CP_OPC_SUBSCRIPTION_TYPE = "T";
  public static final String c_CP_OPC_SUBSCRIPTION_PROPERTY_ID = "ID";
  public static final String c_CP_OPC_SUBSCRIPTION_PUBLISH_RATE = "PRT";
  public static final String c_CP_OPC_DEADBAND_TYPE = "T";
  public static final String c_CP_OPC_DEADBAND_VALUE = "V";
  public static final String c_CP_DESCRIPTION = "Dsc";
  public static final String c_CP_PL_LIST = "CollectionProfilesForPL";
  
  
  
  /**
   * Status codes 0 to 2 are ints, separate from the short state values that CPEntity keeps.
   */
  public static final int c_CP_NORMAL_STATUS = 0;
  public static final int c_CP_DATE_STATUS = 1;
  public static final int c_CPN_STATUS = 2;
  
  /**
   * Type codes start at 1, so 0 matches none of them.
   */
  public static final int c_TYPE_MONITORED_PROFILE = 1;
  public static final int c_TYPE_DIAGNOSE_ROUTINE = 2;
  public static final int c_TYPE_CORRECTIVE_ACTION = 3;
}
