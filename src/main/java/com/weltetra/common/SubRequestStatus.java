/*
 * Holds the state of one run of a sub-request: a private clone of the sub-request, the repetition
 * counter, trigger and next times, the collected result, protocol statuses and action rule. The
 * first constructor leaves result, protocol statuses and action rule null, so getBody,
 * getSerialData, getSerialError, getSeverity, isFailed and getProtocolsError need setData to have
 * run first. getSubRequest hands out a fresh clone each time, so callers cannot change the stored
 * copy. FTP temp files build up through addFtpFile.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.action.ActionsHandler;

import java.util.Vector;

public class SubRequestStatus {

	private SubRequest _subRequest;	
	private long _currentNumOfTime;
	private long _nextTime;
	private ActionsHandler  _actionRule;
	private boolean _isStopped = false;
	private long _triggeredTime;
	private Vector<TempFile> _vecOfFtpTempFiles = new Vector<TempFile>(1);
	private boolean _markAsAuto;
	private DataCollectionBodyResult _result;
	
	private ProtocolStatusContainer _protocolStatuses;
	private CollectionStatus _status = new CollectionStatus();

	
	public SubRequestStatus(SubRequest subRequest) {

		_subRequest = (SubRequest)subRequest.clone();

	}
	
	
	public SubRequestStatus(SubRequest subRequest,
						long currentNumOfTime,
						long nextTime,
						long triggeredTime,
						CollectionStatus status) {

		// Only the status value is copied into this object's own CollectionStatus; later changes
		// to the caller's instance are not seen here.
		_status.setCollectionStatus(status.getCollectionStatus());
		_subRequest = (SubRequest)subRequest.clone();
		_subRequest.set_executionDateXML();
		_currentNumOfTime = currentNumOfTime;
		_triggeredTime = triggeredTime;
		
		// A nextTime of -1 is skipped, so _nextTime keeps its default of 0.
		if (nextTime != - 1 )
			_nextTime = nextTime;

	}
	
	public final void addFtpFile(TempFile tf) {
		_vecOfFtpTempFiles.add(tf);		
	}
	
	/**
	 * 
	 * @return indication to protocol failure
	 */
	public ProtocolStatusContainer get_protocolStatus() {
		return _protocolStatuses;
	}

	
	/**
	 * 
	 * @return actions rule assign for subrequest
	 */
	public ActionsHandler getActionRule() {
		return _actionRule;
	}
	public SmartString getBody() {
		return _result.toSmartString();
	}
	public  DataCollectionBodyResult getResult() {
		return _result;
	}
	
	/**
	 * 
	 * @return current number of time - execution of subrequest
	 */
	public long getCurrentNumOfTime() {
		return _currentNumOfTime;
	}
	
	/**
	 * 
	 * @return all ftp files
	 */
	public Vector<TempFile> getFTPfiles() {
		// The live vector is returned, so callers that add or remove files change this object's
		// list.
		return  _vecOfFtpTempFiles;
	}
	
	/**
	 * 
	 * @return next time scheduling to reapet commuication to station
	 */
	public long getNextTime() {
		return _nextTime;
	}
	
	/**
	 * 
	 * @return current number of time out of total number of time
	 */
	public String getNumberOfTimesFrom() {
		// With 3 runs done out of a repetition number of 10 this gives "3/10".
		return String.valueOf(_currentNumOfTime) + "/" + String.valueOf(_subRequest.getRepetitionNumber());
	}
	
	
	
	public String getSerialData() {
		return _result.getValue();
	}
	
	public String getSerialError() {
		return _protocolStatuses.getError();
	}

	/**
	 * 
	 * @return severity status
	 */
	public SeverityWrapper getSeverity() {
		return _actionRule.get_severity();
	}

	/**
	 * 
	 * @return data member that associate with sub request status
	 */
	public SubRequest getSubRequest() {
		return (SubRequest)_subRequest.clone();
	}
	
	public String getTriggeredTime() {
		return DateParser.getInstance().toXml(_triggeredTime);
	}

	public long getRawTriggeredTime() {
		return _triggeredTime;
	}
	/**
	 * 
	 * @return value indicate if it was marked as automate communication
	 */
	public boolean is_markAsAuto() {
		return _markAsAuto;
	}
	
	/**
	 * 
	 * @return indication if getting the data failed with protocol error code 3
	 */
	final public boolean isFailed() {
		// Both conditions must hold: the result reports failed data and the protocol error code is
		// exactly 3.
		return (_result.isFailedGetData()) && (_protocolStatuses.getErrorCode() == 3);
	}
	
	public boolean isLast() {
		// A counter of -1 is always treated as the last run, before the execution type is checked.
		if (_currentNumOfTime == -1)
			return true;

		if (_subRequest.getExecutionType().getExecType() == 2)
			return false;
		// With a repetition number of 5, a counter of 5 gives true and 4 gives false; a repetition
		// number of -1 never ends by count.
		return (_subRequest.getRepetitionNumber() <= _currentNumOfTime) && (_subRequest.getRepetitionNumber() != -1);

	}
	
	public boolean isStopped() {		
		return _isStopped;
	}


	public void set_markAsAuto(boolean new_markAsAuto) {
		_markAsAuto = new_markAsAuto;
	}
	
	public void setData( long currentNumOfTime, 
			long triggeredTime,
			DataCollectionBodyResult result,
			ProtocolStatusContainer protocolStatuses,
			ActionsHandler actionRule, CollectionStatus status) {

		// Rewrites the per-run fields in place, so the same status object can be reused for each
		// repetition.
		_status.setCollectionStatus(status.getCollectionStatus());
		_protocolStatuses = protocolStatuses;
		_currentNumOfTime = currentNumOfTime;
		_triggeredTime = triggeredTime;
		_actionRule = actionRule;
		_result = result;
		_subRequest.set_executionDateXML();

		
	}	
	public void setIsStopped(boolean isStopped) {
		_isStopped = isStopped;
	}
	
	public CollectionStatus getCollectionStatus() {
		return _status;
	}

	public void setCurrentNumOfTime(long CurrentNumOfTime) {
		this._currentNumOfTime = CurrentNumOfTime;
	}

	public short getProtocolsError() {
		return _protocolStatuses.getErrorCode();
	}
}
