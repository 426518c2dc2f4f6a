/*
 * Mutable holder for hour, minute and second values. It does no range checks, so any int is stored
 * exactly as given.
 */
package com.weltetra.domain.report;

public class Time {
	int _hour;
	
	int _minutes;
	
	int _seconds;

	public Time() {
	}

	public int getHours() {
		return _hour;
	}

	public int getMinutes() {
		return _minutes;
	}

	public int getSeconds() {
		return _seconds;
	}

	public void setHour(int new_hour) {
		_hour = new_hour;
	}

	public void setMinutes(int new_minutes) {
		_minutes = new_minutes;
	}

	public void setSeconds(int new_seconds) {
		_seconds = new_seconds;
	}
}
