/*
 * Contract for turning input data of type S into a report of type T.
 */
package com.weltetra.common.reports;

public interface Reporter <T,S>{
	
	public abstract T createReport(S data);
}
