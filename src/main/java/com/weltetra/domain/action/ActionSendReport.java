/*
 * Turns a report request into a sender registered on a sub-request, then marks that sub-request
 * finished and sends the combined report once every execution of the request is done. The calls
 * run in a set order: the constructor sets reason code 0, addActionsForProp may set code 1 and the
 * alarm flag, and set() stores its inputs and calls setFlags. setFlags works out the final reason
 * code and whether a report goes out, from the configuration and the sub-request. execute then
 * fills a parameter table for that code and records the data collection in the trail. done()
 * serializes completion across all instances through one static lock.
 */
package com.weltetra.domain.action;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.InnerObj;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.report.ReportReason;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ActionSendReport extends AbsAction {

	/**
	 * Parameter value that ActionsHandler looks for on action rules of type 1 when it decides a
	 * report was requested.
	 */
	public static String c_SEND_REPORT = "1";
	/**
	 * Static, so done() is serialized across every report action, not just within one instance.
	 */
	private static Lock _lock = new Lock();
	private ReportReason _reason = null;
	/**
	 * When false, execute registers no sender but still records the trail and calls done.
	 */
	private boolean _sendReport = true;
	/**
	 * Only an initial value; setFlags reads the configuration again and overwrites it.
	 */
	private boolean _isAllowedAutoSend = ConfigurationParameters.getInstance().is_autoSelfSend();

	private SubRequestStatus _srs;
	private DataCollectionEntity _dce;
	private SeverityWrapper _severity;
	private String _siteDesc;
	private boolean _isTriggeredByAlarm;

	public ActionSendReport(Date actionTime) {
		super("Send Report Action", actionTime, null);
		_reason = new ReportReason();
		_reason.setReportReason((short) 0);
	}

	/**
	 * Must run before set(), because set() calls setFlags, which reads _isTriggeredByAlarm and may
	 * replace reason code 1.
	 */
	public void addActionsForProp(boolean isTriggeredByAlarm) {
		_isTriggeredByAlarm = isTriggeredByAlarm;
		_reason.setReportReason((short) 1);
	}

	protected AbsAction execute() {
		DeviceFacade deviceFacade = null;
		SubRequest sr = _srs.getSubRequest();
		String deviceSN = sr.getDeviceSN();

		try {
			deviceFacade = DeviceFacadeFactory.getDeviceFacade();
		} catch (SiteException se) {
			Logger.ERROR("can't create devices DB ", se);
			done(sr);
			return null;
		}
		try {
			Hashtable htOfParamsToReport = new Hashtable(5);
			Device device = deviceFacade.getClonedDevice(deviceSN);

			if (_sendReport) {
				short reportReason = _reason.getReasonCode();
				TaskIdentifier taskIdentifier;

				// The code comes from setFlags or addActionsForProp; code 0 or any unlisted code
				// adds no sender.
				switch (reportReason) {
				case 1:
					sr.updateTrailActivationReason(new ActivationReason('1')); // DC activation reason
					htOfParamsToReport.put(InnerObj.c_KEY_CP_NAME, sr.getCPName());
					htOfParamsToReport.put(InnerObj.c_KEY_DEVICE_NAME, device.getName());
					htOfParamsToReport.put(InnerObj.c_KEY_SITE_DESC, _siteDesc);
					htOfParamsToReport.put(InnerObj.c_KEY_SEVERITY, _severity);

					sr.addSender(htOfParamsToReport, _reason);
					break;
				case 2:
					htOfParamsToReport.put(InnerObj.c_KEY_CP_NAME, sr.getCPName());
					htOfParamsToReport.put(InnerObj.c_KEY_DEVICE_NAME, device.getName());
					htOfParamsToReport.put(InnerObj.c_KEY_DC_ID, _dce.get_dataCollectionID());
					htOfParamsToReport.put(InnerObj.c_KEY_DEVICE_SN, deviceSN);

					sr.addSender(htOfParamsToReport, _reason);
					break;
				// Both codes carry the task identifier; code 7 also passes the collection entity
				// as a one-element Vector keyed by the device SN.
				case 6:
				case 7:
					if (reportReason == 6) {
						taskIdentifier = _srs.getSubRequest().getTaskIdentifier();
						htOfParamsToReport.put("TaskIdentifier", taskIdentifier);
					} else {
						Hashtable list = new Hashtable(1);
						Vector vec = new Vector();
						vec.add(_dce);
						list.put(deviceSN, vec);
						htOfParamsToReport.put("ListOfCollEntity", list);
						taskIdentifier = _srs.getSubRequest().getTaskIdentifier();
						htOfParamsToReport.put("TaskIdentifier", taskIdentifier);
					}
					sr.addSender(htOfParamsToReport, _reason);
					break;
				default:
					break;
				}
			}

			// Runs whether or not a sender was added.
			sr.addDCToTrail(deviceSN, _dce.get_dataCollectionID());

			// DC Report should be sent only when all hosts of CP are done.
			done(sr);

		} catch (Exception e) {
			// The failure is only logged with CP name, SN and IP; done is not called on this path.
			Object[] args = new Object[3];
			args[0] = sr.getCPName();
			args[1] = sr.getDeviceSN();
			args[2] = sr.getDeviceIP();
			Logger.ERROR(IMessageConstants.c_MSG_ACTION_SEND_REPORT_ERROR, args, e);
		}

		return null;
	}

	public void set(SubRequestStatus srs, DataCollectionEntity dce, SeverityWrapper severity, String siteDesc) {
		_srs = srs;
		_dce = dce;
		_severity = severity;
		_siteDesc = siteDesc;
		setFlags(srs);
	}

	/**
	 * This subrequest has finished. Case all the subrequests belonged to CP finished then sendReport will be
	 * performed.
	 * 
	 * @param sr
	 */
	private void done(SubRequest sr) {
		// Holding the lock keeps marking done and checking completion together, so no other
		// instance runs between them; unlock in finally releases it even when sendReport throws.
		try {
			_lock.lock();
			sr.done();
			if (sr.isDoneAllExecutions()) {
				sr.sendReport();
			}
		} catch (Exception e) {
			Logger.LOG("Message: " + e.getMessage());
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Later rules override earlier ones. For example, online with periodic online reports active,
	 * auto send allowed, no alarm and an auto-send sub-request: the code becomes 2, markAsAuto
	 * becomes true and _sendReport false. If the protocol then finished successfully with a
	 * failed-get-data result, the last branch sets _sendReport true and code 0.
	 */
	public void setFlags(SubRequestStatus srs) {
		ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
		_isAllowedAutoSend = configurationParameters.is_autoSelfSend();
		boolean isAutoSelfSend = srs.getSubRequest().isAutoSend();

		if (isAutoSelfSend && _isAllowedAutoSend) {
			_reason.setReportReason((short) 2);
		}

		if (configurationParameters.is_online()) {
			if (configurationParameters.getPeriodicReportOnlineIsActive() && _isAllowedAutoSend) {
				if (_isTriggeredByAlarm) {
					// Note: If this report is being sent because of alarm - we allow more data.
					srs.set_markAsAuto(false);
				} else
					// if not Alarm, check the reason. In case it success Data Collection (which is similar to alarm) we will
					// not send the report.
					if (_reason.getReasonCode() == 2
							|| _reason.getReasonCode() == 1) {
						srs.set_markAsAuto(true);
						_sendReport = false; // no send
					}
			}
		} else {
			if (configurationParameters.getPeriodicReportOfflineIsActive()) {
				if (_isTriggeredByAlarm || isAutoSelfSend) {
					srs.set_markAsAuto(true);
				}
			}
		}

		// Auto send disallowed in the configuration suppresses the report, unless the task rule
		// below switches it back on.
		if (!_isAllowedAutoSend) {
			_sendReport = false;
		} else if (_isTriggeredByAlarm) {
			// Note: If this report is being sent because of alarm - force it to be sent.
			_sendReport = true;
		}
		// Requests belonging to a task always send their report.
		if (srs.getSubRequest().getTaskIdentifier() != null) {
			// A request with a task identifier always sends, with code 7 when its activation
			// reason is '4' and code 6 otherwise.
			srs.set_markAsAuto(false);
			_sendReport = true;
			char ar = srs.getSubRequest().getActivationReason().get_reason();
			if (ar == '4') {
				_reason.setReportReason((short) 7);
			} else {
				_reason.setReportReason((short) 6);
			}
		} else if (_isTriggeredByAlarm == false
				&& srs.get_protocolStatus().isFinishedSuccessfully()
				&& srs.getResult().isFailedGetData()) {
			// A successfully finished task with device returning 'Failed to get Data' should be sent.
			srs.set_markAsAuto(false);
			_sendReport = true;
			_reason.setReportReason((short) 0);
		}
	}
}
