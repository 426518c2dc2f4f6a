/*
 * Builds SNMP variable bindings from strings: getOID appends this generator's numeric
 * sub-identifier to an alarm OID, and getOIDVariable converts a text value into an integer, string
 * or IP address variable according to the type code given at construction.
 */
package com.weltetra.domain.action;

import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpIpAddress;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;

public class SnmpObjGenerator
{
	protected static final short c_SNMP_VAR_TYPE_INT		= 1;
	protected static final short c_SNMP_VAR_TYPE_STRING	= 2;
	protected static final short c_SNMP_VAR_TYPE_IP			= 3;
	
	private int _oid;
	private short _oidType;
	
	protected SnmpObjGenerator(int oid, short oidType)
	{
		_oid = oid;
		_oidType = oidType;
	}
	
	protected SnmpOID getOID(String alarmOid)
	{
		return new SnmpOID(alarmOid + "." + _oid);
	}
	
	protected SnmpVar getOIDVariable(String value)
	{
		Object	o	= null;
		 		     
		switch (_oidType)
		{
			case c_SNMP_VAR_TYPE_INT:
			{
				o = new SnmpInt(Integer.parseInt(value));
				break;
			}
			case c_SNMP_VAR_TYPE_STRING:
			{
				o = new SnmpString(value);
				break;
			}
			case c_SNMP_VAR_TYPE_IP:
			{
				o = new SnmpIpAddress(value);
				break;
			}
			// An unrecognised type code leaves o null, so null is returned.
			default:
				break;
		}		
		return (SnmpVar)o;
	}
}
