/*
 * Maps short report-reason codes to a short name and a readable description, and keeps one shared
 * enum that turns names back into codes. Every constructor starts in the no-reason state, builds
 * the shared enum on first use, and then goes through setReason, whose switch picks the private
 * setter for the code. Equality and hash code depend only on the numeric code, so two instances
 * with the same code are equal even if their descriptions differ.
 */
package com.weltetra.domain.report;

import com.weltetra.logger.Logger;

import java.util.NoSuchElementException;

public class ReportReason {
	/**
	 * Report Reason constants
	 */
	public static final  String						c_REPORT_REASON_CODE				       = "ReasonCode";
	public static final  short						c_NO_REASON								   = 0;
	public static final  short						c_ANALYSIS_REASON                          = 1;
	public static final  short						c_AUTOMATIC_BY_PROFILE_REASON              = 2;
	public static final  short						c_MANUAL_REASON                            = 4;
	public static final  short						c_DAILY_REASON                             = 5;
	public static final  short						c_TASK_REASON                              = 6;
	public static final  short						c_AD_HOC_TASK_REASON                       = 7;
	

	public static final String						c_NO_REASON_NAME						   = "NoReason";
	public static final String						c_ANALYSIS_REASON_NAME                     = "AnalysisViolation";
	public static final String						c_AUTOMATIC_BY_PROFILE_REASON_NAME         = "AutomaticByProfile";
	public static final String						c_MANUAL_REASON_NAME                       = "Manual";
	public static final String						c_DAILY_REASON_NAME                        = "Daily";
	public static final String						c_TASK_EXECUTION_REASON_NAME               = "TaskExecution";
	

	private static final String						c_AUTOMATIC_BY_PROFILE_REASON_DESCRIPTION  = "Automatic by Collection Profile";
	private static final String						c_ANALYSIS_REASON_DESCRIPTION              = "Analysis Violation";
	private static final String						c_DAILY_REASON_DESCRIPTION                 = "Daily";
	private static final String						c_MANUAL_REASON_DESCRIPTION                = "Manual";
	private static final String						c_TASK_REASON_DESCRIPTION                  = "Task execution";
	

	/**
	 * The order matches the code constants: NoReason is at index 0, Manual at 4 and TaskExecution
	 * at 6. The placeholder at index 3 keeps that alignment, since no code 3 is defined.
	 */
	private static final String[]					_reasonsCodes                              = {c_NO_REASON_NAME, c_ANALYSIS_REASON_NAME, c_AUTOMATIC_BY_PROFILE_REASON_NAME, "UnusedReasonCode3", c_MANUAL_REASON_NAME, c_DAILY_REASON_NAME, c_TASK_EXECUTION_REASON_NAME};
	/**
	 * Shared by all instances and null until the first ReportReason is built, so the static
	 * getReasonCode(String) works only after some constructor has run.
	 */
	private static com.weltetra.common.tool.Enum	_reportEnum								   = null;
	
	private short                               _reasonCode;
	/**
	 * setReason reads this before it switches, to decide whether AutomaticByProfile may still be
	 * applied.
	 */
	private String                              _reasonName                                = c_NO_REASON_NAME;
	/**
	 * Returned by getReasonName. It stays null after the no-argument constructor, because
	 * setNoReason never assigns it.
	 */
	private String                              _reportReasonString                        = null;
	
	public ReportReason()                                
	{
		_reasonCode = c_NO_REASON;		
		// If building the enum fails, the error is only logged. The object is still created with
		// code 0.
		try {
			if (_reportEnum == null) {
				_reportEnum = new com.weltetra.common.tool.Enum(_reasonsCodes, 0);
			}
		}catch(Exception e){
		   Logger.LOG(e.getMessage());	
		}
	}

	public ReportReason(short i_reasonCode){
		this();
		setReason(i_reasonCode);
	}
	
	/**
	 * The given text replaces the description that setReason stored. For example, (1, "x") gives
	 * code 1 and name AnalysisViolation, but getReasonName returns "x".
	 */
	public ReportReason(short i_reasonCode, String i_reportReasonString){
		this(i_reasonCode);
		_reportReasonString=i_reportReasonString;
	}

	public short getReasonCode(){
		return _reasonCode;
	}
	
	/**
	 * Looks up a name such as "Daily" in the shared enum and narrows the result to short.
	 */
	public static short getReasonCode(String i_reasonName){
		return ((short)_reportEnum.getValue((i_reasonName)));
	}

	/**
	 * Returns the description, not _reasonName. For example, code 5 gives "Daily" and code 7 gives
	 * "Task execution".
	 */
	public String getReasonName(){
		return _reportReasonString;
	}
	
	
	private void setAnalysisReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_ANALYSIS_REASON_NAME;
		_reportReasonString =  c_ANALYSIS_REASON_DESCRIPTION;
	}
	
	private void setTaskReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_TASK_EXECUTION_REASON_NAME;
		_reportReasonString =  c_TASK_REASON_DESCRIPTION;
	}

	private void setAutoByProfileReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_AUTOMATIC_BY_PROFILE_REASON_NAME;
		_reportReasonString =  c_AUTOMATIC_BY_PROFILE_REASON_DESCRIPTION;
	}

	private void setDailyReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_DAILY_REASON_NAME;
		_reportReasonString =  c_DAILY_REASON_DESCRIPTION;
	}
	private void setManualReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_MANUAL_REASON_NAME;
		_reportReasonString =  c_MANUAL_REASON_DESCRIPTION;
	}
	
	private void setReason(short i_reasonCode){
		// True only while no reason other than NoReason has been applied to this instance.
		boolean isNew = _reasonName.equalsIgnoreCase(c_NO_REASON_NAME);
		switch (i_reasonCode) {
		case c_NO_REASON:												setNoReason(i_reasonCode);	break;
		case c_ANALYSIS_REASON :										setAnalysisReason(i_reasonCode); break;
		// Code 2 takes effect only on an instance still in the no-reason state; otherwise the
		// current reason is silently kept. For example, after Manual (4), setting 2 leaves the
		// code at 4.
		case c_AUTOMATIC_BY_PROFILE_REASON :if(isNew)                   setAutoByProfileReason(i_reasonCode); break;
		case c_MANUAL_REASON :                                          setManualReason(i_reasonCode); break;
		case c_DAILY_REASON:                                            setDailyReason(i_reasonCode); break;
		case c_TASK_REASON:                                             setTaskReason(i_reasonCode); break;
		// Shares the task setter but stores code 7, so equals still tells 6 and 7 apart even
		// though both have the name TaskExecution.
		case c_AD_HOC_TASK_REASON:                                      setTaskReason(i_reasonCode); break;
		// Code 3 and any value outside 0 to 7 end up here, and the exception also escapes from the
		// constructors that take a code.
		default: throw new NoSuchElementException("Invalid report reason value was entered");
		}
	}

	public void setReportReason(short i_reasonCode) {
		setReason(i_reasonCode);
	}
	
	public boolean isNoReason(){
		return _reasonCode == c_NO_REASON;
	}
	
	/**
	 * The description is left as it was, so a reason reset to 0 still reports its earlier
	 * description.
	 */
	private void setNoReason(short i_reasonCode){
		_reasonCode = i_reasonCode;
		_reasonName = c_NO_REASON_NAME;		
	}
	
	@Override
	public boolean equals(Object obj) {
		try{
			// A non-ReportReason argument fails this cast, and null fails at the field access
			// below. Both are caught, logged and answered with false.
			ReportReason other = (ReportReason)(obj);
			
			if (_reasonCode != other._reasonCode){
				return false;
			}
		}catch(Exception e){ 
			Logger.LOG(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return _reasonCode;
	}
	
	
}
