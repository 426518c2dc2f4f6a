/*
 * Entry point for problem-report requests. Each public method reads its inputs from a request
 * Hashtable, hands the work to ProblemReport, ReportIndex or the data collection DB, and logs the
 * outcome. Failures come back as Message objects, except in getProblemReport, which throws
 * SiteException, and in the query methods, which return null. sendNewProblemReport first checks
 * online mode and then fills the parameter table according to the report reason. The
 * RemoteVendorServerN keys are built by updateAutomaticVendorsList and then
 * updateAutomaticMasterVendor, which share _lastRemoteIndex and _isMasterIncluded and must run in
 * that order. getHistoryReports turns form fields into search criteria, and getTimeFrame converts
 * either a last-N-hours value or a day range into millisecond bounds.
 */
package com.weltetra.domain.report;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.collection.data.DataCollectionEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacade;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskManager;
import com.weltetra.domain.task.TaskObject;
import com.weltetra.logger.Logger;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * ProblemReportHandler
 */
public class ProblemReportHandler implements IMessageConstants,
        IProblemReportConstant {

    /**
     * Key of the report number in the request table. Here its value is used only in log text; the
     * whole table still goes to ProblemReport.
     */
    private static final String c_REPORT_NUMBER = "ReportNumber";

    /**
     * Key of the login name, which becomes the first parameter of the returned or logged Message.
     */
    private static final String c_LOGIN_NAME = "LoginName";

    /**
     * Key of the single report ID that getDcesXMLFromReportByDeviceID searches for.
     */
    private static final String c_REPORT_ID_PARAM = "ReportID";

    /**
     * Value the device field sends when no device is chosen; getHistoryReports turns it into a
     * null filter.
     */
    public static final String c_ANY_DEVICE = "Any Device";

    private static final int c_SEARCH_ALL = 2;

    // Data members
    private RemoteServerFacade _rmServer = null;

    /**
     * Set once the master vendor has been added as a RemoteVendorServer key. It is cleared at the
     * start of each sendNewProblemReport call.
     */
    private boolean _isMasterIncluded = false;

    /**
     * Last number used in the "RemoteVendorServerN" keys. The next key is always this value plus
     * one, so the keys run RemoteVendorServer1, RemoteVendorServer2 and so on; it is cleared at
     * the start of each sendNewProblemReport call.
     */
    private int _lastRemoteIndex = 0;

    /**
     * Search limit: 1000 by default, replaced by the configured value in the constructor, then
     * overwritten by ResultSize on each getHistoryReports call. That last value stays on this
     * instance for later calls.
     */
    private int MAX_ITEMS_TO_FIND = 1000;

    /**
     * ProblemReportHandler constructor .
     * 
     */
    public ProblemReportHandler() {
        // Loading the QuotaHandler singleton here makes its constructor run refresh, so the report
        // count is read from the DB before any report work.
        MAX_ITEMS_TO_FIND = ConfigurationParameters.getInstance()
                .getMaxItemsToFind();
        // initialize the quota handler to get current number of reports 
        QuotaHandler.getInstance();
        // Facade that supplies the master vendor ID and the active service centers used to build
        // vendor keys.
        _rmServer = RemoteServerFacadeFactory.getRemoteServers();
    }

    /**
     * Checks if sent report is valid (checks if donwloaded collections exist
     * still)
     * 
     * @param i_reportEnt
     * @return boolean
     */
    public boolean checkIfReportIsValid(ReportEntity i_reportEnt) {
        // Maps each device ID to a Vector of collection ID strings.
        Hashtable htOfData = i_reportEnt.getOfData();
        Enumeration devicesEnum = null;
        Vector currentCollections = null;
        String currentDeviceID = null;
        int numberOfExistingCollections = 0;
        DataCollectionDB dcDB = null;
        // If the DB cannot be opened, the report is treated as valid rather than rejected.
        try {
            dcDB = DataCollectionDBFactory.createDataCollectionDB();
        } catch (Exception e) {
            Logger.ERROR(
                    "Error accessing data collection db for checking if report's collections exist",
                    e);
            //no DB available , we will return true
            return true;
        }
        // A report is valid when at least one collection of any device still exists. For example,
        // two devices with three collections each, of which only one is still in the DB, give a
        // count of 1 and return true.
        if (htOfData != null) {
            devicesEnum = htOfData.keys();
            while (devicesEnum.hasMoreElements()) {
                currentDeviceID = (String) devicesEnum.nextElement();
                if (currentDeviceID != null) {
                    currentCollections = (Vector) htOfData.get(currentDeviceID);
                }
                for (int colIndex = 0; colIndex < currentCollections.size(); colIndex++) {
                    String collectionID = (String) currentCollections
                            .elementAt(colIndex);
                    // A failed existence check is logged and counted as missing, and the loop
                    // moves on to the next collection.
                    try {
                        if (dcDB.isDataCollectionExist(currentDeviceID,
                                collectionID))
                            numberOfExistingCollections++;
                    } catch (Exception e) {
                        Logger.ERROR("Error checking if collection exist. "
                                + "Collection id = " + collectionID, e);
                    }
                }
            }
        }
        // Also reached with a null data table, which has no collections, so such a report counts
        // as invalid.
        if (numberOfExistingCollections == 0) {
            return false;
        }
        return true;
    }

    /**
     * deleteProblemReport
     * 
     * @param i_htOfParams
     *            Hashtable
     * @return Message
     */
    public Message deleteProblemReport(Hashtable i_htOfParams) {
        // Message parameters: the login name and the action text.
        Object[] objs = new Object[2];
        String reportNumber = (String) i_htOfParams.get(c_REPORT_NUMBER);
        ProblemReport pr = new ProblemReport();
        try {
            objs[0] = i_htOfParams.get(c_LOGIN_NAME);
            objs[1] = "delete problem report";

            // ProblemReport returns true when the report was deleted and false when no report
            // matched. Exceptions and other throwables map to the delete-fail message.
            if (pr.deleteProblemReport(i_htOfParams)) {
                Logger.LOG("delete problem report number " + reportNumber + " ended successfully");
                return new Message(true, c_MSG_REP_DELETE_REPORT_SUCCESS,
                        objs);
            }
            
            // report was not found
            Logger.ERROR("report number " + reportNumber + " was not found");
            return new Message(false, c_MSG_REP_REPORT_NOT_FOUND, objs);
        } catch (Exception e) {
            Logger.ERROR("Got Exception during delete Problem report number " + reportNumber,
                    e);
            return new Message(false, c_MSG_REP_DELETE_REPORT_FAIL, objs);
        } catch (Throwable te) {
            Logger.ERROR("Throwable during delete problem report number "
                    + reportNumber, te);
            return new Message(false, c_MSG_REP_DELETE_REPORT_FAIL, objs);
        } finally {
            pr = null;
        }
    }

    /**
     * Deletes all the problem reports on the System 
     * 
     * @exception SiteException
     */
    public void deleteAllProblemReports() throws SiteException {
        // Clears the whole report index in one step. The quota count is refreshed only on success,
        // so the cached number matches the now-empty store.
        boolean success = new ReportIndex().clear();
        if (success) {
            Logger.LOG("Report database was deleted successfully");
            QuotaHandler.getInstance().refresh();
            Logger.LOG("delete problem reports ended successfully");
            return;
        }
        Logger.ERROR("Report database failed to delete");
        // Failure carries no message key; callers get only the exception type.
        throw new SiteException();
    }

    /**
     * Exports new report with msg attached
     */
    public Object exportNewProblemReport(Hashtable i_htOfdces,
            Hashtable i_htOfParams, ReportReason reportReason) {
        //set log message 
        Object[] objs = new Object[2];
        // Reason code 4 is manual, the same mapping getHistoryReports uses. For any other reason
        // the log parameters stay as two nulls.
        try {
            // log message parameters are set for manual reports only
            if (reportReason.getReasonCode() == 4) {
                objs[0] = i_htOfParams.get(c_LOGIN_NAME);
                objs[1] = "export problem report";
            }
            ProblemReport pr = new ProblemReport();
            //set reason 
            i_htOfParams.put("SaveReport", new Boolean(true));
            i_htOfParams.put("ReportReason", reportReason);
            // Returns whatever ProblemReport produces on success but a Message on failure, so
            // callers must check the returned type.
            Object obj = pr.exportNewProblemReport(i_htOfdces, i_htOfParams);
            pr = null;
            return obj;
        } catch (Exception e) {
            Logger.ERROR("Exception during export problem report", e);
            return new Message(false, c_MSG_REP_EXPORT_NEW_REPORT_FAIL,
                    objs);
        } catch (Throwable te) {
            Logger.ERROR("Throwable during export problem report", te);
            return new Message(false, c_MSG_REP_EXPORT_NEW_REPORT_FAIL,
                    objs);
        }

    }

    /**
     * exportProblemReport
     * 
     * @param i_htOfParams
     *            Hashtable
     * @return Object
     */
    public Object exportProblemReport(Hashtable i_htOfParams) {
        // Only the login name is passed as a message parameter here.
        Object[] objs = new Object[1];
        String reportNumber = (String) i_htOfParams.get(c_REPORT_NUMBER);
        try {
            objs[0] = i_htOfParams.get(c_LOGIN_NAME);
            ProblemReport pr = new ProblemReport();
            Object obj = pr.exportProblemReport(i_htOfParams);
            // A null result from ProblemReport means no report with this number exists.
            if (obj == null) {
                Logger.ERROR("report number " + reportNumber + " was not found");
                return new Message(false, c_MSG_REP_REPORT_NOT_FOUND,
                        objs);
            }
            Logger.LOG("Export problem report number " + reportNumber + " successfully");
            pr = null;
            return obj;
        } catch (Exception e) {
            Logger.ERROR("Exception during export problem report number "
                    + reportNumber, e);
            return new Message(false, c_MSG_REP_EXPORT_REPORT_FAIL,
                    objs);
        } catch (Throwable te) {
            Logger.ERROR("Exception during export problem report number "
                    + reportNumber, te);
            return new Message(false, c_MSG_REP_EXPORT_REPORT_FAIL,
                    objs);
        }
    }

    /**
     * Returns collections xml of msg of a device xml from file
     * 
     * @param i_htOfParams
     * @return String
     */
    public String getDcesXMLFromReportByDeviceID(Hashtable i_htOfParams) {
        Vector reports = null;
        ReportEntity re = null;
        // SN carries the device whose collections are wanted.
        String deviceID = (String) i_htOfParams.get("SN");
        StringBuffer sb = new StringBuffer();
        ReportIndex ri = new ReportIndex();
        DataCollectionEntity dce = null;
        DataCollectionDB dcDB = null;
        Hashtable dces = null;
        try {
            dcDB = DataCollectionDBFactory.createDataCollectionDB();
            // The search takes a Vector of report IDs and returns a Vector of ReportEntity; the
            // same variable holds both.
            reports = new Vector(1);
            reports
                    .addElement((String) i_htOfParams.get(c_REPORT_ID_PARAM));
            // get report with this report id
            reports = ri.getVectorOfReportEntitySearch(reports);
            // Only an exact single match is used. Zero or several matches leave the buffer empty,
            // so the method returns an empty string.
            if (reports != null && reports.size() == 1) {
                re = (ReportEntity) reports.firstElement();
                // We have only one dce to create xml for
                Hashtable deviceHash = new Hashtable(1);
                deviceHash.put(deviceID, re.getOfData().get(deviceID));
                dces = dcDB.getHtOfdataCollectionEntitys(deviceHash);
                Vector collections = (Vector) dces.get(deviceID);
                if (collections != null) {
                    // Header XML of each collection is concatenated in the stored order; null
                    // entries are skipped.
                    for (int i = 0; i < collections.size(); i++) {
                        dce = (DataCollectionEntity) collections.elementAt(i);
                        if (dce != null)
                            sb.append(dce.toSmartStringDataCollectionHeaderXML()
                                    .toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure returns null, which callers can tell apart from the empty string
            // returned when nothing matched.
            Logger.ERROR("Error while trying to return collections xml", e);
            return null;
        }
        return sb.toString();
    }

    /**
     * Get list of previous custom reports
     * @param i_htOfParams
     * @return StringBuffer
     */
    public StringBuffer getHistoryReports(Hashtable i_htOfParams,
            String localeId) {
        Object[] objs = new Object[2];
        // Mutable holders that getTimeFrame fills with the start and end of the search window in
        // milliseconds.
        ChangableLong fromDate = new ChangableLong();
        ChangableLong toDate = new ChangableLong();
        boolean isAnyReasonClicked = false;
        try {
            objs[0] = i_htOfParams.get(c_LOGIN_NAME);
            objs[1] = "get history reports";
            // Dev1 holds the device serial number filter.
            String serialNumber = (String) i_htOfParams.get("Dev1");

            // "all" comes from the jsp as "Any Device"
            if (serialNumber != null && serialNumber.equals(c_ANY_DEVICE)) {
                serialNumber = null;
            }
            String productLine = (String) i_htOfParams.get("PL");

            // "all" comes from the jsp as "Any Product Line"
            if (productLine != null
                    && productLine.equals("Any Product Line")) {
                productLine = null;
            }
            // An empty ticket field is treated as no ticket filter.
            String troubleTicket = (String) i_htOfParams.get("TroubleTicket");
            if (troubleTicket != null && troubleTicket.length() == 0) {
                troubleTicket = null;
            }

            //check which reason has been checked 
            Object manReason = i_htOfParams.get(String
                    .valueOf("Manual"));

            Object anaReason = i_htOfParams.get(String
                    .valueOf("AnalysisViolation"));

            Object dailyReason = i_htOfParams.get(String
                    .valueOf("Daily"));

            Object autoByProfile = i_htOfParams.get(String
                    .valueOf("AutomaticByProfile"));

            Object task = i_htOfParams.get(String
                    .valueOf("TaskExecution"));

            // A missing or non-numeric SE value throws here. The catch below turns that into a
            // null result.
            short severity = Short.valueOf(
                    (String) i_htOfParams.get("SE")).shortValue();

            // ResultSize overwrites the instance field, so it also limits later searches made
            // through this handler.
            MAX_ITEMS_TO_FIND = Integer
                    .parseInt((String) i_htOfParams.get("ResultSize"));
            StringBuffer strOfReports = new StringBuffer();
            getTimeFrame(i_htOfParams, fromDate, toDate);

            ReportIndex ri = new ReportIndex(MAX_ITEMS_TO_FIND);
            // Checked boxes become reason codes as strings: Manual 4, AnalysisViolation 1, Daily
            // 5, AutomaticByProfile 2, TaskExecution 6.
            Vector reportReasonsVector = new Vector(5);
            //manual was checked
            if ((manReason != null) && (((String) manReason).length() > 0)) {
                isAnyReasonClicked = true;
                reportReasonsVector.addElement(String
                        .valueOf(4));
            }
            //analysis violation was checked
            if ((anaReason != null) && (((String) anaReason).length() > 0)) {
                isAnyReasonClicked = true;
                reportReasonsVector.addElement(String
                        .valueOf(1));
            }
            //daily was checked
            if ((dailyReason != null) && (((String) dailyReason).length() > 0)) {
                isAnyReasonClicked = true;
                reportReasonsVector.addElement(String
                        .valueOf(5));
            }
            //autoByProfile was checked
            if ((autoByProfile != null)
                    && (((String) autoByProfile).length() > 0)) {
                isAnyReasonClicked = true;
                reportReasonsVector.addElement(String
                        .valueOf(2));
            }
            //task was checked
            if ((task != null) && (((String) task).length() > 0)) {
                isAnyReasonClicked = true;
                reportReasonsVector.addElement(String
                        .valueOf(6));
            }

            // With no reason checked the search is never run, the buffer stays empty, and the
            // method returns null as it does for an empty result.
            if (isAnyReasonClicked) {
                ri.getListOfReportsSearch(fromDate.getL(), toDate.getL(),
                        MAX_ITEMS_TO_FIND, strOfReports, severity,
                        troubleTicket, reportReasonsVector, serialNumber,
                        productLine, localeId);
            }

            // An empty result is logged with the failure key and returns null, the same value that
            // errors return.
            if (strOfReports == null || strOfReports.length() <= 0) {
                Logger.LOG(c_MSG_REP_GET_REPORT_FAIL, objs);
                return null;
            }
            Logger.LOG(c_MSG_REP_GET_REPORTS_SUCCESS, objs);
            return strOfReports;
        } catch (Exception e) {
            Logger.ERROR("Exception during get report history", e);
            return null;
        } catch (Throwable te) {
            Logger.ERROR("Throwable during get report history", te);
            return null;
        }
    }

    /**
     * getProblemReport
     * 
     * @param i_htOfParams
     *            Hashtable
     * @return String
     */
    public String getProblemReport(Hashtable i_htOfParams)
            throws SiteException {
        String reply = null;
        Object[] objs = new Object[2];
        String reportNumber = (String) i_htOfParams.get(c_REPORT_NUMBER);
        try {
            objs[0] = i_htOfParams.get(c_LOGIN_NAME);
            objs[1] = reportNumber;
            ProblemReport pr = new ProblemReport();
            // ProblemReport returns null both for a missing report and for one it does not
            // consider valid; both become the not-found error.
            reply = pr.getValidProblemReport(i_htOfParams);
            if (reply == null) {
                Logger.ERROR("report number " + reportNumber + " was not found");
                throw new SiteException(false, "", c_MSG_REP_REPORT_NOT_FOUND, objs);
            }
            Logger.LOG("View problem report number " + reportNumber + " ended successfully");
        } catch (SiteException se) {
            throw se;
        } catch (Exception e) {
            Logger.ERROR("Exception while viewing report number " + reportNumber, e);
            throw new SiteException(false, "", c_MSG_REP_VIEW_REPORT_FAIL, objs);
        } catch (Throwable te) {
            Logger.ERROR("Throwable while viewing report number " + reportNumber,
                    te);
            throw new SiteException(false, "", c_MSG_REP_VIEW_REPORT_FAIL, objs);
        }
        return reply;
    }

    /**
     * getTimeFrame
     * 
     * @param i_htOfParams
     *            Hashtable
     * @param io_fromTime
     *            ChangableLong
     * @param io_toTime
     *            ChangableLong
     */
    public void getTimeFrame(Hashtable i_htOfParams, ChangableLong io_fromTime,
            ChangableLong io_toTime) {
        // Current time taken from DateParser's calendar; it is used only in the relative mode.
        long currentTime = DateParser.getCalendar().getTime().getTime();
        String lastHours = (String)i_htOfParams.get("Last");
        String searchStatus = (String) i_htOfParams
                .get("SelectCollection");
        int status = 0;
        // SelectCollection 0, missing or non-numeric selects the last-N-hours mode. Any other
        // number selects the day range read from the date fields.
        if (searchStatus != null) {
            try {
                status = Integer.parseInt(searchStatus);
            } catch (Exception ex) {
                Logger.LOG(ex.getMessage());
            }
        }
        // hours numbers from last drop down
        if (status == 0) {
            io_toTime.setL(currentTime);
            // Last is a count of hours. For example, "24" gives from = now minus 24*60*60*1000 =
            // now minus 86,400,000 ms.
            io_fromTime.setL(currentTime - (Long.parseLong(lastHours) * 60
                    * 60 * 1000L));
        }
        // selected collections values from date picker
        else {
            // Months arrive one-based, while Calendar months are zero-based. For example, "3"
            // becomes 2, which is March.
            int fromDay = Integer.valueOf(
                    (String) i_htOfParams.get("FromDateDay")).intValue();
            int fromMonth = Integer.valueOf(
                    (String) i_htOfParams.get("FromDateMonth")).intValue() - 1;
            int fromYear = Integer.valueOf(
                    (String) i_htOfParams.get("FromDateYear")).intValue();
    
            Calendar fromDate = Calendar.getInstance();
            // The window starts at 00:00:00.000 on the from day.
            fromDate.set(fromYear, fromMonth, fromDay, 0, 0, 0);
            fromDate.set(Calendar.MILLISECOND, 0);
            io_fromTime.setL(fromDate.getTime().getTime());
    
            int toDay = Integer.valueOf(
                    (String) i_htOfParams.get("ToDateDay")).intValue();
            int toMonth = Integer.valueOf(
                    (String) i_htOfParams.get("ToDateMonth")).intValue() - 1;
            int toYear = Integer.valueOf(
                    (String) i_htOfParams.get("ToDateYear")).intValue();
    
            Calendar toDate = Calendar.getInstance();
            // Hour 24 is accepted because Calendar.getInstance is lenient and rolls it into 00:00
            // of the next day, so the whole to day is included. For example, day 5 with hour 24
            // becomes day 6 at 00:00.
            toDate.set(toYear, toMonth, toDay, 24, 0, 0);
            io_toTime.setL(toDate.getTime().getTime());
        }
    
    }

    /**
     * resendProblemReport
     * 
     * @param i_htOfParams
     *            Hashtable
     * @return Message
     */
    public Message resendProblemReport(Hashtable i_htOfParams) {
        Object[] objs = new Object[1];
        String reportNumber = (String) i_htOfParams.get(c_REPORT_NUMBER);
        try {

            // check if we're online
            Message message = verifyOnlineMode();
            if (!message.is_success()) {
                return message;
            }

            objs[0] = i_htOfParams.get(c_LOGIN_NAME);
            ProblemReport pr = new ProblemReport();
            // A null Message from ProblemReport means no report with this number was found.
            Message str = pr.resendProblemReport(i_htOfParams);
            pr = null;
            if (str == null) {
                Logger.ERROR("report number " + reportNumber + " was not found");
                return new Message(false, c_MSG_REP_REPORT_NOT_FOUND,
                        objs);
            }
            Logger.LOG("Resend problem report number " + reportNumber + " ended successfully");
            return str;
        } catch (Exception e) {
            Logger.ERROR("Exception while resend report number " + reportNumber, e);
            return new Message(false, c_MSG_REP_SEND_REPORT_FAIL,
                    objs);
        } catch (Throwable te) {
            Logger.ERROR("Throwable while resend report number " + reportNumber, te);
            return new Message(false, c_MSG_REP_SEND_REPORT_FAIL,
                    objs);
        }

    }

    /**
     * sends a new problem report
     * @param i_htOfdces
     * @param i_htOfParams
     * @param i_reportReason
     * @param i_description
     * @return Message
     */
    public Message sendNewProblemReport(Hashtable i_htOfdces,
            Hashtable i_htOfParams, ReportReason i_reportReason,
            String i_description) {

        // check if we're online
        Message message = verifyOnlineMode();
        if (!message.is_success()) {
            if ((i_reportReason.getReasonCode()) == 6
                    || (i_reportReason.getReasonCode() == 7)) {
                TaskManager tm = TaskManager.getInstance();
                Message descMsg = new Message();
                descMsg.setSeverity(new SeverityWrapper((short) 0));

                tm.taskFinished(false, (TaskIdentifier) i_htOfParams
                        .get("TaskIdentifier"), descMsg);
            }
            return message;
        }

        Hashtable htOfParams = null;
        // Without a caller table a new one is made; otherwise the caller's table is filled in
        // place.
        if (i_htOfParams == null) {
            htOfParams = new Hashtable(5);
        } else {
            htOfParams = i_htOfParams;
        }
        htOfParams.put("ReportReason", i_reportReason);
        // Resetting the per-report vendor state makes the keys start again at RemoteVendorServer1
        // for each report.
        _isMasterIncluded = false;
        _lastRemoteIndex = 0;
        // Create new problem report , and send him
        ProblemReport pr = new ProblemReport();
        short reportReasonCode = i_reportReason.getReasonCode();
        switch (reportReasonCode) {
        case 1:
            // automatic report by analysis violation
            getGeneralInfo(htOfParams);
            //add the tt - for automatic reports the ticket number is empty
            htOfParams.put("TTNumber", "");
            htOfParams.put("IsAuto", new Boolean(true));
            htOfParams.put("SaveReport", new Boolean(true));
            // The vendor list is built before the master. If the master is pro-active it is added
            // in the list pass, which sets _isMasterIncluded, and the next call skips it. For
            // example, pro-active servers A (master) and B give RemoteVendorServer1=A and
            // RemoteVendorServer2=B. If only B is pro-active, the keys are B as 1 and the master
            // as 2.
            updateAutomaticVendorsList(htOfParams, i_htOfdces);
            updateAutomaticMasterVendor(htOfParams);
            // For automatic reasons ProblemReport is given no collection table.
            i_htOfdces = null;
            break;
        case 2:
            //automatic report by profile 
            getGeneralInfo(htOfParams);
            htOfParams.put("SaveReport", new Boolean(true));
            htOfParams.put("TTNumber", "");
            htOfParams.put("IsAuto", new Boolean(true));
            updateAutomaticVendorsList(htOfParams, i_htOfdces);
            updateAutomaticMasterVendor(htOfParams);
            i_htOfdces = null;
            break;
        // For manual reports no contact details or vendor keys are added here, and the caller's
        // collections are passed through.
        case 4:
            // manual new report
            htOfParams.put("SaveReport", new Boolean(true));
            htOfParams.put("IsAuto", new Boolean(false));
            break;
        // Reason 5 stores the description under Dsc and adds pro-active vendors without the master
        // fallback. Its collections are passed through.
        case 5:
            //Current Day Collections 
            getGeneralInfo(htOfParams);
            htOfParams.put("TTNumber", "");
            htOfParams.put("SaveReport", new Boolean(true));
            htOfParams.put("IsAuto",new Boolean(true));
            htOfParams.put("Dsc",i_description);
            updateAutomaticVendorsList(htOfParams, i_htOfdces);
            break;
        case 6:
        case 7:
            // task 
            getGeneralInfo(htOfParams);
            // The task is looked up by the TaskIdentifier the caller put in the table, and the
            // task object is passed on under TaskSSPObject.
            TaskIdentifier taskIdentifier = (TaskIdentifier) htOfParams
                    .get("TaskIdentifier");
            TaskManager tm = TaskManager.getInstance();
            TaskObject taskObj = tm.getTask(taskIdentifier);
            htOfParams.put("TaskSSPObject", taskObj);
            //for task 
            String attchData = taskObj.getAttchedData();
            // Attached data and it is last ... collection** ( task name , task start time , task end time and sn)
            if(attchData!=null && !attchData.equals("") && !attchData.equals("0")){
                htOfParams.put("SelectCollection", "0");
                htOfParams.put("AttachData", "true");
                htOfParams.put("Last",attchData);
                htOfParams.put("AcRa", "on");
                htOfParams.put("AcRc", "on");
                htOfParams.put("AcRm", "on");
                htOfParams.put("AcRv", "on");
                htOfParams.put("AcRt", "on");
            }
            htOfParams.put("TTNumber", "");
            htOfParams.put("IsAuto", new Boolean(true));
        // Reason 7 attaches the task's collected-data temp file and does not save the report;
        // reason 6 saves the report with nothing attached.
        if (reportReasonCode == 7) {
                TempFile tf = (TempFile) tm
                        .getCollectedData(taskIdentifier);
                //user has asked to attach collected data
                htOfParams.put("DataCollectionFile", tf);
                htOfParams.put("SaveReport", new Boolean(false));
            } else {
                // do not attach any collected data 
                htOfParams.put("SaveReport", new Boolean(true));
            }
            // automatic 
            updateAutomaticMasterVendor(htOfParams);
            i_htOfdces = null;
            break;
        // Other reason codes add only ReportReason before sending.
        default:
            break;
        }
        // i_htOfdces is null here for reasons 1, 2, 6 and 7; for other reasons the caller's table
        // is passed on.
        return pr.sendNewProblemReport(i_htOfdces, htOfParams);
    }

    /**
     * When online, returns a plain Message that callers treat as passing. Offline gives a failed
     * Message with the cannot-send key and no parameters, which callers return unchanged.
     */
    private Message verifyOnlineMode() {
        if (ConfigurationParameters.getInstance().is_online()) {
            return new Message();
        }
        return new Message(false, c_MSG_REP_CANNOT_SEND_REPORT,
                null);
    }

    /**
     * Adds the master vendor under the next RemoteVendorServer number, unless
     * updateAutomaticVendorsList already added it for this report.
     */
    private void updateAutomaticMasterVendor(Hashtable i_htOfParams) {

        // Skipped when the vendor-list pass already added the master, so the master gets exactly
        // one key per report.
        if (_isMasterIncluded)
            return;
        String masterID = _rmServer.getMasterVendorID();
        // The key number is one past the last one used. For example, after two vendor keys the
        // master goes under RemoteVendorServer3.
        i_htOfParams.put("RemoteVendorServer" + String.valueOf(_lastRemoteIndex + 1),
                masterID);
        _lastRemoteIndex++;
    }

    /**
     * Add to hash table all the serviceCenteres that are "Pro Active" 
     * @param i_htOfParams 
     * @return true if any vendor server was added
     */
    private boolean updateAutomaticVendorsList(Hashtable i_htOfParams ,Hashtable i_htOfdces) {
        boolean hasAnyVendor = false;
        // Get the active service centers
        try {
            String masterID = _rmServer.getMasterVendorID();
            // Only active service centers that are also pro-active receive keys.
            List<RemoteServerEntity> serversEnum = _rmServer.getActiveServiceCenters();
            
            if (serversEnum != null) {
            	for (RemoteServerEntity entity : serversEnum) {
            		if (entity.isProActiveState()) {
            			String currentRemoteID = entity.getServerId();
            			
            			// The master is skipped here once _isMasterIncluded is set, so it gets a
            			// single RemoteVendorServer key per report.
            			if (currentRemoteID.equals(masterID) && !_isMasterIncluded) {
            				i_htOfParams.put("RemoteVendorServer"
            						+ String.valueOf(_lastRemoteIndex + 1),
            						currentRemoteID);
            				_lastRemoteIndex++;
            				_isMasterIncluded = true;
            				hasAnyVendor = true;
            			} else if (!currentRemoteID.equals(masterID)) {
            				// Non-master servers are added every time they appear in the list.
            				i_htOfParams.put("RemoteVendorServer"
            						+ String.valueOf(_lastRemoteIndex + 1),
            						currentRemoteID);
            				_lastRemoteIndex++;
            				hasAnyVendor = true;
            			}
            		}
            	}
            }
        } catch (Exception e) {
            // On error the keys added so far stay in the table, and the method reports whether any
            // were added before the failure.
            Logger.ERROR("Error when trying to get automatic vendor servers list " + e.toString());
        }
        return hasAnyVendor;
    }

    /**
     * Adds user input name, phone, email to hashtable
     */
    private void getGeneralInfo(Hashtable i_ht) {
        SiteManagerFactory.getSiteManager();
        String str = null;
        ConfigurationParameters configurationParameters = ConfigurationParameters
                .getInstance();
        // Contact details are copied from configuration into the keys that ProblemReport receives.
        str = configurationParameters.getFirstName();
        i_ht.put("FirstName", str);
        str = configurationParameters.getLastName();
        i_ht.put("LastName", str);
        str = configurationParameters.getPhone();
        i_ht.put("WorkPhone", str);
        str = configurationParameters.getContactEmail();
        //make sure a string is added
        if (str == null)
            str = "";
        i_ht.put("Email", str);
    }

    /**
     * gets the number of live reports on the system
     * @return long
     */
    public long getNumberOfReports() {
        // Returns the count cached in QuotaHandler rather than querying the DB;
        // deleteAllProblemReports refreshes that cache.
        QuotaHandler quotaHandler = QuotaHandler.getInstance();
        return quotaHandler.getCurrentNumOfReports();
    }

}
