package com.weltetra.domain.alarm;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;

/**
 * A class that holds all attributes of a clear alarm enitity.<br>
 * This domain entity should not be used outside and only AlarmManager
 * is allowed to access it.  
 */
public class ClearAlarmEntity extends AbsAlarmEntity
{
    /**
     * Fixed severity for every clear entity. The result-set constructor also sets it, replacing
     * whatever the row held.
     */
    private static final short	c_CLEAR_SEVERITY = -10;

    /**
     * Creates ClearAlarmEntity from params
     * @param typeId
     * @param arId
     */
    public ClearAlarmEntity(int typeId, int arId)
    {
        super(typeId, arId, (short) 2, (short) 2, c_CLEAR_SEVERITY);
    }

    /**
     * Creates a ClearAlarmEntity from a result set,
     * Note: as the ClearAlarmEntity derives from AlarmEntity
     * they use the same table but set columns value will include
     * only _CLR suffixed columns.
	 * @param rs
	 * @param clrCount
	 */
	public ClearAlarmEntity(ResultSet rs, int clrCount) throws SQLException
	{
		super(rs);
		super.setEventCount(clrCount);
		// The date is when this object is built, not a value read from the row.
		super.setDate(new Date(System.currentTimeMillis()));
		super.setDescTemplate(rs.getString("TEMPLATE_DESCRIPTION_CLR"));
		super.setDescription(rs.getString("ALARM_DESC_FORMATTED_CLR"));
		super.setSeverity(c_CLEAR_SEVERITY);
		
		super.setActionMask(rs.getInt("ACTION_MASK_CLR"), rs.getInt("CP_ID_FOR_ACT_CP_CLR"), 
				            rs.getBoolean("IS_INST_FOR_ACT_CP_CLR"), rs.getString("OID_FOR_AST_CLR") 
		);
		
		super.setDescForEmailSubj(rs.getString("EMAIL_SUBJ_DESC_FOR_ASE_CLR"));
		super.setDescForEmailBody(rs.getString("EMAIL_BODY_DESC_FOR_ASE_CLR"));
	}

	/**
	 * Creates a ClearAlarmEntity from a result set and sets its value
	 * @param rs
	 * @param clrCount
	 * @param value
	 * @throws SQLException
	 */
	public ClearAlarmEntity(ResultSet rs, int clrCount, String value) throws SQLException
	{
		this(rs, clrCount);
		// The value is set only after all columns have been loaded.
		setValue(value);
	}

    /**
     * IMplementing base class method
     * @return String alarm
     */
    public String toString()
    {
        XMLBuilder xb = new XMLBuilder();
        Hashtable attr = new Hashtable();
        int	typeId = getMsgId();
        // Negative ids are written as signed decimal. Hex would give the two's complement form,
        // for example -3 as "fffffffd", which parseInt with radix 16 rejects. Positive ids are
        // hex, for example 255 as "ff".
        if (typeId < 0)
        {
        	attr.put("TID", String.valueOf(typeId));
        }
        else
        {
        	attr.put("TID", Integer.toHexString(typeId));
        }
        attr.put("ID", getAlarmID());
        attr.put("T", String.valueOf(getType()));
        attr.put("SE", String.valueOf(getSeverity()));
        // A non-positive arId, such as the -1 of configuration templates, is written as an empty
        // ARID.
        if (getArId() > 0)
        {
        	attr.put("ARID", String.valueOf(getArId()));
        }
        else
        {
	        attr.put("ARID", "");
        }
        attr.put("CDID", String.valueOf(getDcId()));
        xb.createDoc("Am",attr);
        super.toString(xb);
        xb.addElement("MsgParams", getMsgParams().toString());
        xb.closeDoc();
        return xb.toString();
    }

	/**
	 * Implementing abstract class method
	 * @return db record
	 */
	public String toDbXML()
	{
		XMLBuilder xb = new XMLBuilder();
		xb.createDoc("CA", null);
        super.toDbXML(xb);
		xb.closeDoc();
		return xb.toString();
	}
	
	/**
	 * @return a clone of this object
	 * @see com.weltetra.domain.alarm.AbsAlarmEntity#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return (ClearAlarmEntity)super.clone();
	}
}
