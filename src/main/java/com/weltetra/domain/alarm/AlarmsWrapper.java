/*
 * Holds the alarms of an "Alarms" object and builds its XML body step by step. addAlarm keeps each
 * alarm in a list and appends its XML after an opening AlarmList tag, which is created on first
 * use. closeBodyTag then appends the end tag, and later alarms are logged as errors rather than
 * written to the body.
 */
package com.weltetra.domain.alarm;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmsWrapper extends SSPObjectWrapper
{
	private ArrayList 	_alarms = new ArrayList(3);
	/**
	 * Starts true so that closeBodyTag does nothing until addAlarmToBody has written the opening
	 * tag.
	 */
	private boolean		_bodyTagClosed = true; 
	 
	/**
	 * The constructor must use this super constructor in order
	 * to create a default SSPObject Head and empty body
	 */
	public AlarmsWrapper()
	{
		super();
		_alarms= new ArrayList(3);
		super.set_objectType("Alarms");
		super.set_creationDate(Calendar.getInstance());
		super.set_lastUpdateDate(Calendar.getInstance());
	}
	
	public AlarmsWrapper(File XMLFile) throws Exception
	{
		super(XMLFile);
	}

	public AlarmsWrapper(SmartString XMLstr)
	{
		super(XMLstr);
	}

	public AlarmsWrapper(String XMLstr) throws Exception
	{
		super(XMLstr);
	}
	
	public String toString()
	{
		return super.toString();
	}

	public SmartString toSmartString()
	{
		return super.toSmartString();
	}
	
	/**
	  * gets the object XML files body
	  * @return SmartString
	  */
	 public SmartString get_bodyXML()
	 {
		return super.get_bodyXML();
	 }
	 
	 /**
	  * @param alarm
	  */
	 public void addAlarm(AbsAlarmEntity alarm)
	 {
		 _alarms.add(alarm);
		 addAlarmToBody(alarm);
	 }
	 
	 /**
	  * @param alarm
	  */
	 private void addAlarmToBody(AbsAlarmEntity alarm)
	 {
		 SmartString body = get_bodyXML();
		 // Only a null body starts a new AlarmList; an existing body with the flag still true goes
		 // to the error branch.
		 if(body == null)
		 {
			 body = new SmartString("<AlarmList>");
			 super.set_bodyXML(body);
			 _bodyTagClosed = false;
		 }
		 
		 if(!_bodyTagClosed)
		 {
			 // Alarms that are neither set nor clear entities stay in _alarms but add nothing to
			 // the body.
			 if(alarm instanceof SetAlarmEntity)
			 {
				 body.append(((SetAlarmEntity)alarm).toString());
			 }
			 else
			 {
				 if(alarm instanceof ClearAlarmEntity)
				 {
					 body.append(((ClearAlarmEntity)alarm).toString());					 
				 }
			 }
		 }
		 else
		 {
			 Logger.ERROR("Tag 'AlarmList' already closed, The alarm ID "+alarm.getAlarmID()+" has not insert to the list.");
		 }
	 }
	 
	 /**
	  * closes the body tag, no more alarms can be added after.
	  */
	 public void closeBodyTag()
	 {
		 // Because of the flag, repeated calls append the end tag only once.
		 if(!_bodyTagClosed)
		 {
			 SmartString body = get_bodyXML();
			 body.append("</AlarmList>");
			 _bodyTagClosed = true;
		 }
	 }
}
