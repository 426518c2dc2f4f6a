/*
 * Runs one report operation on its own thread, chosen by the type set before start and fed the
 * parameter table given at construction. When the operation returns, it frees the report session
 * stored under the session key. Callers read the outcome afterwards: send and resend set a
 * message, export sets data.
 */
package com.weltetra.domain.report;

import com.weltetra.common.tool.Message;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

public class ReportManagerThread extends Thread {

	public final static int c_SEND_NEW_REPORT 				= 0;	
	public final static int c_SEND_OLD_REPORT				= 1;
	public final static int c_EXPORT_NEW_REPORT				= 2;
	public final static int c_EXPORT_OLD_REPORT				= 3;
	public final static int c_SEND_TASK_REPORT				= 4;
	
	private ProblemReportHandler _problemReport 			= null;
	private Hashtable _tableOfParam;
	private Message _returnedMsg							= null;
	private Object _returnedData							= null;
	private int _iReportType;
	private ReportExecutionSession _sessionHandler 			= null;
	private String _sessionKey								= null;
	
	public ReportManagerThread(Hashtable tableOfParam,String sessionKey) {
		_problemReport										= new ProblemReportHandler();
		_tableOfParam = tableOfParam;
		_sessionKey = sessionKey;
	}
	
	/**
	 * Must be called before start. If it is never called, the type stays at Java's default 0,
	 * which runs the new-report send.
	 */
	public void setReportType(int iType) {
		_iReportType = iType;
	}
	
	public void run() {
		switch (_iReportType) {
			case c_SEND_NEW_REPORT:
				ReportReason rr = new ReportReason((short) 4);
				_returnedMsg = _problemReport.sendNewProblemReport(null,_tableOfParam,rr,null);
				break;
			case c_SEND_OLD_REPORT:
				_returnedMsg = _problemReport.resendProblemReport(_tableOfParam);
				break;		
			case c_EXPORT_NEW_REPORT:
				_returnedData = _problemReport.exportNewProblemReport(null,_tableOfParam,new ReportReason((short) 4,"Manual"));
				break;
			case c_SEND_TASK_REPORT:
				ReportReason reason = new ReportReason((short) 6);
				_returnedMsg = _problemReport.sendNewProblemReport(null,_tableOfParam,reason,null);
				break;
		}//switch
		
		// Runs after every operation, including a type with no case, so the session is released
		// whatever was chosen.
		Object sessionObject = ReportSessionManager.getSession(_sessionKey);
		if(sessionObject!=null){
			_sessionHandler = (ReportExecutionSession)sessionObject;
		}
		if(_sessionHandler != null){
			try{
				_sessionHandler.freeSession();
			}
			catch(Exception e){
				Logger.LOG("Failed to free session");
			}
		}
	}
	
	/**
	 * Null unless run has completed an export.
	 */
	public Object getReturnedData() {
		return _returnedData;
	}
	
	public Message getReturnedMsg() {
		return _returnedMsg;
	}

}
