/*
 * Parses and holds a time of day written as "H:M" or "H:M:S", whose hour and minute feed the cron
 * helper's fields. The constructor splits on the delimiter, zero-pads each part and requires the
 * text to survive a parse and format round trip through CalendarUtils, otherwise it throws
 * IllegalArgumentException. Seconds stay null when only hours and minutes were given, and toString
 * then prints just HH:MM.
 */
package com.weltetra.common.scheduler;

import com.weltetra.common.util.CalendarUtils;

import java.text.ParseException;
import java.util.Date;

public class TimeOffset {
	
	public static String HOUR_MINUTE_DELIMITER = ":";
	
	private int hour;
	private int minute;
	private Integer seconds;
	
	public TimeOffset(String text) throws IllegalArgumentException, ParseException
	{		
		// A null text passes this check and fails with NullPointerException at contains below.
		if ("".equals(text))
			throw new IllegalArgumentException();
		
		if (!text.contains(HOUR_MINUTE_DELIMITER)) 
			throw new IllegalArgumentException();
		
		String[] timeParameters = text.split(HOUR_MINUTE_DELIMITER);
		// "10:" splits into one part and "1:2:3:4" into four; both are rejected.
		if (timeParameters.length!=2 && timeParameters.length!=3)
			throw new IllegalArgumentException();
		// Non-numeric parts make Integer.valueOf throw NumberFormatException, itself an
		// IllegalArgumentException.
		int currentHour = Integer.valueOf(timeParameters[0]);
		int currentMinute = Integer.valueOf(timeParameters[1]);		
		int currentSeconds = 0;
		if(timeParameters.length==3)
			currentSeconds = Integer.valueOf(timeParameters[2]);
		

		if (timeParameters.length==2) {
			StringBuilder temp = new StringBuilder();
			// Input "9:5" is padded to "09:05" so it can be compared with the formatted round
			// trip.
			temp.append(String.format("%02d",currentHour)).append(":").append(String.format("%02d", currentMinute));
			text = temp.toString();
			Date formattedTimeOffset = CalendarUtils.stringToFormattedTimeOffset(text);
			String reFormatedTimeOffset = CalendarUtils.getFormatedTimeOffset(formattedTimeOffset);
			
			if(!reFormatedTimeOffset.equals(text)) {
				throw new IllegalArgumentException();
			}
		} else if (timeParameters.length==3) {
			StringBuilder temp = new StringBuilder();
			temp.append(String.format("%02d",currentHour)).append(":").append(String.format("%02d", currentMinute)).append(":").append(String.format("%02d", currentSeconds));
			text = temp.toString();
			Date formattedTimeOffset = CalendarUtils.stringToFormattedTimeOffsetWithSeconds(text);
			String reFormatedTimeOffset = CalendarUtils.getFormatedTimeOffsetWithSeconds(formattedTimeOffset);
			
			if(!reFormatedTimeOffset.equals(text)) {
				throw new IllegalArgumentException();
			}
		}
		
		hour = currentHour;
		minute = currentMinute;
		if(timeParameters.length==3)
			seconds = currentSeconds;

	}
	
	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}
	
	public Integer getSeconds() {
		return seconds;
	}

	/**
	 * Setters store values as given, without the constructor's checks.
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}
	
	public void setSeconds(Integer seconds) {
		this.seconds = seconds;
	}
	
	@Override
	public String toString(){
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.format("%02d",hour)).append(":").append(String.format("%02d", minute));
		if(seconds!=null)
			stringBuilder.append(":").append(String.format("%02d", seconds));
		return stringBuilder.toString();
	}
}
