/*
 * Keeps the last 20 positive round-trip samples in a ring buffer seeded with the initial timeout.
 * After each sample it recomputes the timeout as the mean of those samples lying within two
 * standard deviations of their mean. Results are floored at 10 000 and fall back to the initial
 * timeout when the computed value is not positive.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.logger.Logger;

import java.util.Vector;

public class DynamicTimeoutCalc {
	
	private static final int SIZE = 20;
	private Vector<Double> _values = new Vector<Double>(SIZE);
	private int _position = 0;
	
	private long initialTimeout;
	
	private long dynamicValue;
	public DynamicTimeoutCalc(long initialTimeout){
		this.initialTimeout = initialTimeout;
		dynamicValue =  initialTimeout;
		Double d = new Double(initialTimeout);
		for (int i = 0; i < SIZE; i++) {
			_values.add(i, d);
		}
	}

	long calculateAndGet(long value) {
		
		// Zero or negative samples are logged and skipped without changing the buffer.
		if (value <= 0) {
			Logger.ERROR("Unreasonable round trip "+value+" - ignore."); 
			return getDynamicValue();
		}
		
		_values.setElementAt(new Double(value), _position);
		// Wraps the write position from 19 back to 0, so each new sample replaces the oldest one.
		if (_position == SIZE-1) {
			_position = 0;
		}
		else {
			_position++;
		}
		
		// Example: seed 30 000 and one sample of 50 000 give mean 31 000 and deviation about 4
		// 359, so the range is about 22 282 to 39 718; 50 000 is dropped and the result is 30 000.
		dynamicValue = (long)calculate(_values);
		
		return getDynamicValue();
	}
   public long getDynamicValue() {
   	 // A positive value below 10 000 is raised to 10 000.
   	 if(dynamicValue > 0)
   	 	return Math.max(10000, dynamicValue);
   	   return initialTimeout;
   }
    
	   private double calcAverage(Vector<Double> values) {
			
	   	int i = 0;
		double total = 0;
		for ( i = 0; i < values.size(); i++) {
			total += values.get(i).longValue(); 
		}
		
		return total/i;
	}
	
	
	
	private double calcSTD(Vector<Double> values, double average) {
		int i = 0;
		double sse = 0;
		for ( i = 0; i < values.size(); i++) {
			sse += Math.pow((values.get(i).doubleValue()- average), 2); 
		}
		
		return Math.pow((sse/i),0.5);
		
	}
	
	
	// where sse = sum of squared errors
	// err = (Xi-avg)^2
	// sse = sum (err), i = 1 --> n
	// St.D = (sse / n) ^ 0.5
	// The result is the average of the values lying within two standard deviations of the mean.

	private double calculate(Vector<Double> values) {
		
		
		Vector<Double> result = new Vector<Double>(SIZE);
		
		double average = calcAverage(values);
		double std = calcSTD(values, average);
		
		double minValue = average - 2*std;
		double maxValue = average + 2*std;
		
		for (int i = 0; i < values.size(); i++) {
			Double value = values.get(i);
			double dValue = value.doubleValue();
			if (dValue >= minValue && dValue <= maxValue) {
				result.add(value);
			}
		}
		
		return calcAverage(result);
	}
}
