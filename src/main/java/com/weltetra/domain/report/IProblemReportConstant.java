/*
 * Shared keys and values for problem-report code. Fields of an interface are implicitly public
 * static final, so any type can read them through the interface name. Most are compile-time string
 * constants. c_FILE_SEPERATOR and c_PTH_PROBLEM_REPORTS depend on File.separatorChar, so they are
 * fixed only when the interface is loaded. In this document the periodic report classes use
 * c_ATTACH_DATA, c_TRUE, c_REMOTE_VENDOR_SRV and c_DESCRIPTION as keys and values in the parameter
 * table they pass to ProblemReportHandler.
 */
package com.weltetra.domain.report;

import java.io.File;

/**
 * 
 * This interface contains constants used in Problem Report
 * functionality 
 */
public interface IProblemReportConstant {
    /**
     * Platform path separator: '/' on Unix-like systems and '\\' on Windows.
     */
    public static final char c_FILE_SEPERATOR = File.separatorChar;
    public static final String c_REPORT = "Report";
    public static final String c_SSP_OBJECT = "SSPObject";
    public static final String c_ID = "ID";
    /**
     * Literal token; its meaning comes from the code that reads it.
     */
    public static final String c_DUMMY_REPORT_ID_STRING = "$DumRepID$";
    public static final String c_DATE = "D";
    /**
     * The periodic report classes append a number to this key, so "RemoteVendorServer" + 1 gives
     * the key "RemoteVendorServer1", which holds the master vendor ID.
     */
    public static final String c_REMOTE_VENDOR_SRV = "RemoteVendorServer";
    public static final String c_DEVICE = "Device";
    public static final String c_DEVICE_LIST = "DeviceList";
    public static final String c_DEVICE_LIST_FOR_SEARCH = "DeviceListForSearch";
    public static final String c_IS_AUTO = "IsAuto";
    public static final String c_REPORT_REASON = "ReportReason";
    public static final String c_SERIAL_NUMBER = "SN";
    public static final String c_COLLECTION_DATA = "CD";
    public static final String c_COLLECTION_DATA_HEADER = "CollectionDataHeader";
    public static final String c_COLLECTION_LIST = "SSPCollectionList";
    public static final String c_SITE_SRV_ID = "SiteSrvID";
    public static final String c_TT_NUMBER = "TTNumber";
    public static final String c_ANY_DEVICE = "Any Device";
    public static final String c_ATTACH_DATA = "AttachData";
    public static final String c_COLLECT_DATA_NOW = "CollectDataNow";
    public static final String c_LAST = "Last";
    public static final String c_REPORT_LIST = "SSPReportList";
    public static final String c_REPORT_NUMBER = "ReportNumber";
    public static final String c_TROUBLE_TICKET = "TroubleTicket";
    public static final String c_RESULT_SIZE = "ResultSize";
    /**
     * String form of true, not a boolean; the offline and online periodic reports store it under
     * c_ATTACH_DATA.
     */
    public static final String c_TRUE = "true";
    public static final String c_DESCRIPTION = "Dsc";
    public static final String c_REPORT_HEADER = "SSPReportHeader";
    /**
     * Concatenating a char onto a String gives a String, so this is "Problem_Reports/" on
     * Unix-like systems and "Problem_Reports\\" on Windows.
     */
    public static final String c_PTH_PROBLEM_REPORTS = "Problem_Reports"
            + c_FILE_SEPERATOR;
    public static final String c_LOGIN_NAME = "LoginName";
    public static final String c_COLLECTION_ID_KEY = "Col";
    /**
     * Has the same value as c_DEV, so a map cannot tell keys built from either constant apart.
     */
    public static final String c_DEVICE_ID_KEY = "Dev";
    public static final String c_FIRST_NAME = "FirstName";
    public static final String c_LAST_NAME = "LastName";
    public static final String c_EMAIL = "Email";
    public static final String c_PHONE_NUMBER = "PhoneNumber";
    public static final String c_COMPANY = "Company";
    public static final String c_FROM_HOUR = "FromDateHour";
    public static final String c_FROM_MINUTES = "FromDateMinutes";
    public static final String c_FROM_SECONDS = "FromDateSeconds";
    public static final String c_TO_HOUR = "ToDateHour";
    public static final String c_TO_MINUTES = "ToDateMinutes";
    public static final String c_TO_SECONDS = "ToDateSeconds";
    public static final String c_ANY_PRODUCT_LINE = "Any Product Line";
    public static final String c_HAVE_MORE_REPORTS_TO_SHOW = "HAVE_MORE_REPORTS_TO_SHOW";
    /**
     * The only int constant here; the others are strings or a char.
     */
    public static final int c_NUMBER_OF_REPORTS_TO_SHOW = 100;
    public static final String c_BOOLEAN_SAVE_FLAG = "SaveReport";
    public static final String c_FIRST_DEVICE_IN_LIST = "Dev1";
    public static final String c_PRODUCT_LINE = "PL";
    public static final String c_DATE_VALUE = "V";
    public static final String c_DEVICE_IP = "IP";
    public static final String c_DEVICE_NICKNAME = "N";
    
    public static final String c_SSP_REPORT = "SSPReport";
    /**
     * Same value as c_DEVICE_ID_KEY.
     */
    public static final String c_DEV = "Dev";
    public static final String c_SEARCH_STATUS = "SelectCollection";
    public static final String c_TASK_SSPOBJECT = "TaskSSPObject";
    public static final String c_ALARMS_SSPOBJECT = "AlarmsSSPObject";
    public static final String c_TASK_IDENTIFIER = "TaskIdentifier";
    public static final String c_LIST_COLL_ENTITY = "ListOfCollEntity";
    public static final String c_DATA_COLL_FILE = "DataCollectionFile";
}
