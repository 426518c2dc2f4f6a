/*
 * Builds a heartbeat XML message. It has a Source element with this site's ID and build number
 * from ConfigurationParameters, then a HeartBeat element holding the operation code, reason code
 * and next-timeout value as numbers. Callers set these values through the setters before calling
 * toXML.
 */
package com.weltetra.common;

import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.ConfigurationParameters;

import java.util.Hashtable;

public class SSPHeartBeatMessage {
	public static char OPETRATION_CODE_UP = 1;
	public static char OPETRATION_CODE_DOWN = 2;
	
	public static char REASON_CODE_HEART_BEAT_OFF = 1;
	public static char REASON_CODE_CHANGE_TO_NOT_MASTER = 2;
	public static char REASON_CODE_CHANGE_TO_MANUAL = 3;
	public static char REASON_CODE_STOP_SITE = 4;
	public static char REASON_CODE_UPDATE_REMOTE_ENTITY = 5;
	public static char REASON_CODE_DELETE_REMOTE_ENTITY = 6;
	public static char REASON_CODE_GO_OFFLINE = 7;
	public static char REASON_CODE_DEAD_COMMUNICATION = 8;
	
	private static String c_REASAON_CODE = "ReasonCode";
	private static String c_OPERATION_CODE = "OperationCode";
	
	public static String c_HEART_BEAT = "HeartBeat";
	private static String c_NEXT_HEART_BEAT_TIME_OUT = "NextHBTimeout";
	
	/**
	 * Static, so it is shared by all instances: the last set_nextTimeOut call on any instance is
	 * the value every toXML writes.
	 */
	private static long 	_nextTimeOut;
	/**
	 * Defaults to 0, so toXML writes "0" when no reason was set.
	 */
	private char _heartBeatReason  = 0;
	private char _operationCode;
	
	

	public void set_heartBeatReason(char new_heartBeatReason) {
		_heartBeatReason = new_heartBeatReason;
	}
	public void set_nextTimeOut(long new_nextTimeOut) {
		_nextTimeOut = new_nextTimeOut;
	}
	public void set_operationCode(char new_operationCode) {
		_operationCode = new_operationCode;
	}
	public SmartString toXML()	{
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		String serverID = configurationParameters.getSiteID();					
		String version = configurationParameters.get_buildNo();	
		
		// The capacity of 2 is only an initial size; the Hashtable grows to hold the three
		// attributes put below.
		Hashtable attr = new Hashtable(2);
		attr.put("ID",serverID);
		attr.put("Type","Site");
		attr.put("Version",version);
		
		XMLBuilder builder = new XMLBuilder();
		// Source is added with the flag true and HeartBeat with false, and only HeartBeat is
		// closed below, so the three code elements are added after it opens.
		builder.addElement("Source",attr,true);
		builder.addElement(c_HEART_BEAT,false);
		
		// The chars are cast to int so the element holds a number, e.g. OPETRATION_CODE_UP is
		// written as "1" rather than as character code 1.
		builder.addElement(c_OPERATION_CODE,String.valueOf((int) _operationCode));
		builder.addElement(c_REASAON_CODE,String.valueOf((int) _heartBeatReason));
		builder.addElement(c_NEXT_HEART_BEAT_TIME_OUT,String.valueOf(_nextTimeOut));		
		
		builder.close();
		return builder.toSmartString();
		
	}	
			
}
