/*
 * Holds one SNMP trap definition and writes it as an ST element. The element carries MIBMN and NT
 * attributes and an OID child element.
 */
package com.weltetra.domain.productline.collectionprofile;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

public class SnmpTrap
{
  private String _MIBMN;
  private int _NT;
  private String _OID = null;
  
  public String get_MIBMN()
  {
  	return _MIBMN;
  }
  
  public int get_NT()
  {
  	return _NT;
  }
  
  public String get_OID()
  {
  	return _OID;
  }
  
  public void set_MIBMN(String new_MIBMN)
  {
  	_MIBMN = new_MIBMN;
  }

  public void setNT(int newNT)
  {
  	_NT = newNT;
  }
  
  public void setOID(String newOID)
  {
  	_OID = newOID;
  }
  
  
  public String toString()
  {
  	Hashtable params = new Hashtable(2);
  	// A Hashtable rejects null values, so toString throws NullPointerException if the MIBMN value
  	// was never set.
  	params.put(ICPConstants.c_CP_SNMP_TRAP_MIBMN, _MIBMN);
  	// An NT of 0 is written as an empty attribute (NT=""), while any other value is written as its
  	// number (7 gives NT="7").
  	if (_NT != 0)
  	{
  	  params.put(ICPConstants.c_CP_SNMP_TRAP_NT, Integer.toString(_NT));
    }
  	else
  	{
  	  params.put(ICPConstants.c_CP_SNMP_TRAP_NT, "");
    }
  	
  	XMLBuilder builder = new XMLBuilder();
  	builder.createDoc(ICPConstants.c_CP_SNMP_TRAP, params);
  	builder.addElement(ICPConstants.c_CP_SNMP_TRAP_OID, _OID);
  	builder.closeDoc();
  	return builder.toString();
  }
}
