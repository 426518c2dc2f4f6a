/*
 * Mutable int holder usable as a Number, with booleans stored as 1 or 0 so that boolean and int
 * views of one value can be compared.
 */
package com.weltetra.common.tool;

public class JInteger extends Number implements Comparable {

	private static final long serialVersionUID = 7094572952067310518L;

	public JInteger() {
		this._value = 0;
	}
	
	public JInteger(int intValue) {
		this._value = intValue;
	}
	
	public JInteger(boolean booleanValue) {
		this._value = booleanValue ? 1 : 0;
	}
	
	private int _value = 0;

	/**
	 * Accepts any Number by comparing its intValue, so a Double of 2.7 compares equal to a
	 * JInteger holding 2; an argument that is not a Number throws ClassCastException.
	 */
	public int compareTo(Object obj)
		throws ClassCastException
		{
			Number other = (Number) obj;
			return (this._value < other.intValue()) ? -1 : ((this._value == other.intValue()) ? 0 : 1);
		}
	
	public double doubleValue() {
		return _value;
	}

	public boolean equals(int otherInt)
	{
		return this._value == otherInt;
	}
	
	public static int ValueOf(boolean booleanValue) {
		return booleanValue ? 1 : 0;
	}
	
	public boolean equals(boolean otherBoolean) {
		return this._value == ValueOf(otherBoolean);
	}
	
	
	/**
	 * Only another JInteger can be equal, unlike compareTo; hashCode returns the value itself, so
	 * equal objects share a hash.
	 */
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof JInteger))
		{
			return this._value == ((JInteger) obj).intValue();
		} else {
			return false;
		}
	}

	
	public float floatValue() {
		return _value;
	}
	

	public int hashCode() {
		return this._value;
	}
	
	public int intValue() {
		return this._value;
	}

	public long longValue() {
		return this._value;
	}
	
	public void set_value(int new_value) {
		this._value = new_value;
	}
	
	public void set_value(boolean new_value) {
		this._value = new_value ? 1: 0;
	}

	public String toString() {
		return String.valueOf(this._value);
	}
    
}
