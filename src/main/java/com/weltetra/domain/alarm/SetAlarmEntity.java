/*
 * Models the set side of an alarm and turns it into XML. Instances come either from explicit ids
 * with state c_SET_ALARM, or from a database row whose *_SET columns fill date, description,
 * templates and action settings, with later constructors layering an explicit date, value and time
 * stamp on top. toString builds the Am section, and toDbXML wraps the base record in SA.
 */
package com.weltetra.domain.alarm;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class SetAlarmEntity extends AbsAlarmEntity {

	public SetAlarmEntity(int typeId, int arId, short type, short severity) {
		super(typeId, arId, type, IAlarmsConstant.c_SET_ALARM, severity);
	}

	/**
	 * The base class reads the row first, then the *_SET columns and setCount overwrite what it
	 * set.
	 */
	public SetAlarmEntity(ResultSet rs, int setCount) throws SQLException {
		super(rs);
		
		super.setEventCount(setCount);
		super.setDate(rs.getTimestamp("END_TIME_FOR_SET"));
		super.setDescription(rs.getString("ALARM_DESC_FORMATTED_SET"));
		super.setDescTemplate(rs.getString("TEMPLATE_DESCRIPTION_SET"));
		super.setActionMask(rs.getInt("ACTION_MASK_SET"), rs.getInt("CP_ID_FOR_ACT_CP_SET"), 
				rs.getBoolean("IS_INST_FOR_ACT_CP_SET"), rs.getString("OID_FOR_AST_SET"));
		super.setDescForEmailSubj(rs.getString("EMAIL_SUBJ_DESC_FOR_ASE_SET"));
		super.setDescForEmailBody(rs.getString("EMAIL_BODY_DESC_FOR_ASE_SET"));

	}
	
	public SetAlarmEntity(ResultSet rs, int setCount, Date date, String value) throws SQLException {
		this(rs, setCount);
		// The date passed in replaces the END_TIME_FOR_SET value read by the chained constructor.
		setDate(date);
		setValue(value);
	}
	
	/**
	 * Same as the date/value constructor, but also sets an explicit time stamp.
	 * @param rs
	 * @param setCount
	 * @param date
	 * @param explicitTime
	 * @param value
	 * @throws SQLException
	 */
	public SetAlarmEntity(ResultSet rs, int setCount, Date date, long explicitTime, String value) throws SQLException {
		this(rs, setCount, date, value);
		setTimeStamp(explicitTime);
	}

	/**
	 * Creates alarm section for IL XML
	 * @return
	 * @see IAlarmsConstant for XML tags, attributes
	 */
	@Override
	public String toString() {
		XMLBuilder xb = new XMLBuilder();
		Hashtable<String,String> attr = new Hashtable<String,String>();

		//number
		int typeId = getMsgId(); 
		// Negative ids stay signed decimal, since toHexString would print -1 as ffffffff;
		// non-negative ids such as 0X24000B become 24000b.
		if(typeId < 0) {
			attr.put(c_ATTR_ALARM_TYPE_ID, String.valueOf(typeId));
		}
		else {
			attr.put(c_ATTR_ALARM_TYPE_ID, Integer.toHexString(typeId));
		}
		
		//ID for local DB
		attr.put("ID", getAlarmID());
		//type
		attr.put(c_ATTR_TYPE, String.valueOf(getType()));
		//severity
		attr.put("SE", String.valueOf(getSeverity()));
		
		// Zero or negative AR ids produce an empty ARID attribute instead of 0.
		if(getArId() > 0) {
			attr.put(c_ATTR_AR_ID, String.valueOf(getArId()));
		}
		else {
			attr.put(c_ATTR_AR_ID, "");
		}
		//data collection id
		attr.put(c_ATTR_DATA_COLLECTION_ID, String.valueOf(getDcId()));
					
		xb.createDoc(c_TAG_ALARM, attr);
		
		// Base content goes after createDoc and before MsgParams and closeDoc, so the element
		// order is root attributes, base content, then MsgParams.
		super.toString(xb);
		
		xb.addElement(c_TAG_ALARM_MSG_PARAMS, getMsgParams().toString());
		
		xb.closeDoc();
		
		return xb.toString();
	}

	/**
	 * Creates recode for DB
	 * @return
	 */
	@Override
	public String toDbXML() {
		XMLBuilder xb = new XMLBuilder();
		
		xb.createDoc(c_TAG_SET_ALARM, null);
		
		super.toDbXML(xb);	

		xb.closeDoc();
		
		return xb.toString();
	}

	public boolean isCorrelationNeeded() {
		// Pair alarms, and single alarms with any other correlation type or count, always return
		// true.
		if(getType() == c_ALARM_TYPE_SINGLE) {
			if(getCorlType() == c_CORRELATION_TYPE_IN_A_ROW && getCorrelationCount() == 1) {
				return false;
			}
		}
		return true;
	}	
	@Override
	public void addAditionalParams(Map params){
		super.addAditionalParams(params);
		//set with values changed from database(SA SET)		
		super.setDate((Timestamp)params.get("END_TIME_FOR_SET"));
		// Re-applies the current action settings through setActionMask once
		// super.addAditionalParams has run.
		super.setActionMask( getActionMask(), getCPIdForActExecCP(), isInstForActExecCP(), getOIDForActSendSNMPTrap());
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (SetAlarmEntity) super.clone();
	}

}
