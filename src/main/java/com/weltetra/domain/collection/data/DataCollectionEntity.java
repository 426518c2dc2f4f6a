package com.weltetra.domain.collection.data;

import com.weltetra.common.SSPHandler;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.productline.collectionprofile.ExecutionType;
import com.weltetra.logger.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * One data collection record. It is filled from a sub request status, from XML through the SAX
 * callbacks below, or from a database row. Each path sets a different subset of fields, so getters
 * may return null or defaults depending on the source.
 */
public class DataCollectionEntity implements IClassHandler {
    private JDocument _dataCollectionDoc = null;
    private String _deviceID = null; // device serial number
    private String _dataCollectionID = null;
    private String _executionDate = null;
    private String _requestID = null;
    private String _numberOfTimeFrom = null;
    private long _repetitionNumber;
    private String _interval = null;
    private int _templateID;
    private String _templateName = null;
    /**
     * Stays 1 unless a database row or a CP element supplies another value.
     */
    private short _templateType = 1;
    private SmartString _dataCollectionXML = null;
    private double _size;
    private String _sspCollectionHeader = null;
    /**
     * Default type, replaced by the first character of the CD element's T attribute when read from
     * XML.
     */
    private char _collectionDataType = '1';
    private String _currentNumOfTimes;
    private SmartString _dataCollectionBody;
    private SeverityWrapper _severity = null;
    private ActivationReason _activationReason;
    private String _CPHXML = null;
    private String _CPSmallHeader = "";
    /**
     * Zero until set from a database row, an XML field or setExecutionDateMillis.
     */
    private long _executionDateInMilli = 0;
    private StringBuffer _protocolList;
    private long _triggerDateInMilli;
    private String _triggeringDate = null;
    private String _triggeringDateXML;
    private String _vendorServerID = "";
    private ExecutionType _executionType;
    private String _lastUpdateDate;
    /**
     * True only between the start and end of a CP element, so D elements inside it are read as the
     * profile's last update date.
     */
    private boolean _saxInCP;
    private boolean _isAutomatic;
    private short _status;
    
    
    /**
     * Constructor for DataCollectionEntity
     *
     * @param subRequestStatus The sub request status of this data collection
     * @param dataCollectionID The data collection ID
     */
    DataCollectionEntity(SubRequestStatus subRequestStatus, String dataCollectionID) throws SiteException {
        // Checked before any field is touched, so a rejected call leaves nothing half set.
        if (subRequestStatus == null) {
            Logger.ERROR("Failed in creating data collection entity from sub request because its null");

            throw new SiteException("DataCollectionEntity::DataCollectionEntity: " + "Invalid SubRequestStatus");
        }

        // An empty id is rejected as well as a null one.
        if ((dataCollectionID == null) || (dataCollectionID.length() < 1)) {
            Logger.ERROR(
                "Failed in creating data collection entity from sub reques because " +
                "there is no data collection id or length is less than 1"
            );

            throw new SiteException("DataCollectionEntity::DataCollectionEntity: " + "Invalid dataCollectionID");
        }

        // Any failure while copying from the sub request is logged and rethrown as SiteException
        // without the cause.
        try {
            SubRequest subRequest = subRequestStatus.getSubRequest();

            this._vendorServerID = subRequest.getVendorServerID();
            this._isAutomatic = subRequestStatus.is_markAsAuto();
            this._dataCollectionID = dataCollectionID;
            this._status = subRequestStatus.getProtocolsError();
            this._executionDate = subRequest.get_executionDateXML(); // the date of the execution
            this._triggeringDateXML = subRequestStatus.getTriggeredTime();
            // Both triggering fields get the same value here. When read from XML, only the XML
            // form is set.
            this._triggeringDate = subRequestStatus.getTriggeredTime();
            this._requestID = String.valueOf(subRequest.getRequestID());
            this._numberOfTimeFrom = subRequestStatus.getNumberOfTimesFrom(); // "x/y" where
                                                                              // x-current
                                                                              // exection
                                                                              // time
                                                                              // and
                                                                              // y-from
                                                                              // ammount
                                                                              // of
                                                                              // time

            this._repetitionNumber = subRequest.getRepetitionNumber();
            this._currentNumOfTimes = String.valueOf(subRequestStatus.getCurrentNumOfTime());
            this._severity = subRequestStatus.getSeverity();
            this._activationReason = subRequest.getActivationReason();
            // The protocol status is rendered once here and inserted into the header later.
            this._protocolList = subRequestStatus.get_protocolStatus().toStringBuffer(true);

            // Execution type 1 carries no interval, so it is left empty. Other types keep the sub
            // request's interval as a string.
            if (subRequest.getExecutionType().getExecType() == 1) {
                this._interval = "";
            } else {
                this._interval = String.valueOf(subRequest.getIntervalTime());
            }
            // Update the collection profile type according to the activation reason, for
            // violation, ACT_ONCE and collect now the collection profile type is getting static values
            if ((ActivationReason.c_ACTIVATION_REASON_ACTIVATE_ONCE_VALUE != _activationReason.get_reason()) &&
                (ActivationReason.c_ACTIVATION_REASON_COLLECT_NOW_VALUE != _activationReason.get_reason()) && 
                 (ActivationReason.c_ACTIVATION_REASON_VIOLATION_VALUE != _activationReason.get_reason())) 
                 {
                // Any other reason keeps the sub request's own execution type.
                this._executionType = subRequest.getExecutionType();
            } else if ((ActivationReason.c_ACTIVATION_REASON_VIOLATION_VALUE == _activationReason.get_reason()) &&
                            (subRequest.getInstancesForCP().isSpecificInstance())) {
                // A violation on a specific instance forces type 5.
                this._executionType = new ExecutionType((short) 5);
            } else {
                // Activate-once, collect-now, and violations not on a specific instance force type
                // 1.
                this._executionType = new ExecutionType((short) 1);
            }

            this._templateID = subRequest.getCPID();
            this._templateName = subRequest.getCPName();
            // The CP header depends on the execution type, so this must follow the type decision
            // above.
            this._CPHXML = subRequest.getCPHXml(this._executionType);
            this._deviceID = subRequest.getDeviceSN();
            this._dataCollectionBody = subRequestStatus.getBody();
            this._CPSmallHeader = subRequest.getCPSmallHeader();
        } catch (Exception e) {
            Logger.ERROR("Failed in creating data collection entity from sub request", e);

            throw new SiteException("Failed in creating data collection " + "entity from sub request");
        }
    }

    /**
     * Constructor for DataCollectionEntity
     *
     * @param XMLstr The data collection xml
     */
    public DataCollectionEntity(String XMLstr) throws SAXException {
        JDocument doc = new JDocument(XMLstr);
        _dataCollectionDoc = doc;

        // Parsing drives the set, start and end callbacks, which fill the fields. A malformed
        // document throws SAXException.
        doc.read(this);
    }

    /**
     * Constructor for DataCollectionEntity
     *
     * @param resultSet the Database ResultSet.
     */
    public DataCollectionEntity(ResultSet resultSet) throws SQLException {
        // in order the same select and join statments.
        _dataCollectionID = Long.toString(resultSet.getLong(1));
        _deviceID = resultSet.getString(2);
        // Columns are read by position and must match the select's column order.
        _executionDateInMilli = resultSet.getLong(3);
        _triggerDateInMilli = resultSet.getLong(4);
        // The column value is stored without conversion, unlike setSize, which divides bytes by
        // 1024.
        _size = resultSet.getLong(5);
        // The numeric column is cast straight to char, so it must hold the character code, e.g. 51
        // for '3'.
        _activationReason = new ActivationReason((char) resultSet.getShort(6));
        _severity = new SeverityWrapper(resultSet.getShort(7));
        _status = resultSet.getShort(8);
        _isAutomatic = resultSet.getBoolean(9);
        _executionDate = resultSet.getString(10);
        _requestID = Long.toString(resultSet.getLong(11));
        _executionType = new ExecutionType(resultSet.getShort(12));
        _interval = Integer.toString(resultSet.getInt(13));
        _currentNumOfTimes = Long.toString(resultSet.getLong(14));
        _repetitionNumber = resultSet.getLong(15);
        _templateID = resultSet.getInt(16);
        _templateType = resultSet.getShort(17);
        // Rebuilt in the same "current/total" form the sub request supplies, e.g. 2 and 5 give
        // "2/5".
        _numberOfTimeFrom = _currentNumOfTimes + "/" + Long.toString(_repetitionNumber);
    }

    /**
     * gets the DataCollectionID attribute of the DataCollectionEntity object
     *
     * @return The dataCollectionID value
     */
    public String getDataCollectionID() {
        return (_dataCollectionID);
    }

    /**
     * gets the ExecutionDate attribute of the DataCollectionEntity object
     *
     * @return The executionDate value
     */
    protected String getExecutionDate() {
        return (_executionDate);
    }

    /**
     * gets the _executionDate attribute of the DataCollectionEntity object
     */
    public Date get_ExecutionDate() throws ParseException, SAXException {
        DateParser dp = DateParser.getInstance();

        // Throws if _executionDate cannot be parsed.
        return (dp.toDate(this._executionDate).getTime());
    }

    /**
     * gets the Interval attribute of the DataCollectionEntity object
     *
     * @return The interval value
     */
    protected String getInterval() {
        return (_interval);
    }

    /**
     * gets the NumberOfTimeFrom attribute of the DataCollectionEntity object
     *
     * @return The numberOfTimeFrom value
     */
    protected String getNumberOfTimeFrom() {
        return (_numberOfTimeFrom);
    }

    /**
     * gets the RequestID attribute of the DataCollectionEntity object
     *
     * @return The requestID value
     */
    protected String getRequestID() {
        return (_requestID);
    }

    /**
     * gets the TemplateName attribute of the DataCollectionEntity object
     *
     * @return The templateName value
     */
    protected String getTemplateName() {
        return (_templateName);
    }

    public String getDeviceID() {
        return (_deviceID);
    }

    /**
     * builds the data collection entity smart string representation
     * return false if failed to build xml
     */
    private boolean buildDataCollectionEntityXML(String dataCollectionID) {
        try {
            Hashtable attrList = new Hashtable();
            XMLBuilder builder = new XMLBuilder();

            // Order matters: CD opening element, then header, then body, then close. Any failure
            // returns false and leaves _dataCollectionXML unchanged.
            attrList.put("ID", dataCollectionID);
            attrList.put("T", String.valueOf(_collectionDataType));
            builder.addElement("CD", attrList, false); // add the collection data
                                                       // element

            buildDataCollectionHeaderXML(builder);
            builder.addNode(get_dataCollectionBody());
            builder.closeDoc();
            _dataCollectionXML = builder.toSmartString();

            return (true);
        } catch (Exception e) {
            Logger.ERROR("problem on buildDataCollectionEntity ", e);

            return (false);
        }
    }

    /*
     * builds the data collection header xml
     */
    private void buildDataCollectionHeaderXML(XMLBuilder builder) {
        // Errors here are logged and rethrown, so the caller fails instead of storing a partial
        // header.
        try {
            // <CDH>
            builder.addElement("CDH", false); // add the collection data header
                                              // element
            builder.addElement("FD", false); // add the triggering date element
            // FD holds the triggering date and SD the execution date, both inserted as prebuilt
            // XML fragments.
            builder.addNode(_triggeringDateXML);
            builder.close(); // </FD>
            builder.addElement("SD", false); // add the execution date element
            builder.addNode(_executionDate);
            builder.close(); // </SD>
            builder.addNode(_CPHXML);
            setRequest(builder, _requestID);
            builder.addElement("CN", String.valueOf(get_currentNumOfTimes()));
            // A null severity or activation reason lands in the catch, and the rest of the header
            // is skipped.
            builder.addElement("SE", _severity.toString());
            builder.addElement("AcR", _activationReason.toString());
            builder.addNode(_protocolList);
            // Elements opened above must be closed in matching order.
            builder.close(); // </CDH>
        } catch (Exception e) {
            Logger.ERROR("problem on buildDataCollectionHeaderXML ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the request attribute of the DataCollectionEntity object for buildDataCollectionHeaderXML
     * private method
     */

    // <R ID="" />
    private void setRequest(XMLBuilder builder, String requestID) {
        // Self-closing R element carrying only the request id.
        Hashtable attrList = new Hashtable();
        attrList.put("ID", requestID);
        builder.addElement("R", attrList, true); // add the R element
    }

    /**
     * Releases the held XML data before the object is collected
     *
     * @exception Throwable thrown by the superclass finalizer
     */
    protected void finalize() throws Throwable {
        // Drops references to the XML holders before collection.
        this._CPHXML = null;
        this._dataCollectionDoc = null;
        this._dataCollectionXML = null;
        super.finalize();
    }

    /**
     * gets the header XML of the data collection without the body
     * @return DataCollectionHeaderXml as string.
     */
    public SmartString toSmartStringDataCollectionHeaderXML() {
        // A non-empty cached SSP header is returned instead of rebuilding.
        if ((_sspCollectionHeader != null) && (_sspCollectionHeader.equals("") == false)) {
            return (new SmartString(_sspCollectionHeader));
        }

        XMLBuilder builder = new XMLBuilder();

        try {
            DateParser dp = DateParser.getInstance();
            Hashtable attrList = new Hashtable();

            attrList.put("ID", this._dataCollectionID);
            attrList.put("T", String.valueOf(this._collectionDataType));
            builder.addElement("CD", attrList, false); // add the collection
                                                       // data element
            String excutionDateMilli = String.valueOf(dp.toDate(_executionDate).getTime().getTime());
            builder.addElement("ExcecutionDateInMilli", excutionDateMilli);
            String triggerDateInMilli = String.valueOf((dp.toDate(_triggeringDateXML).getTime()).getTime());
            builder.addElement("TriggeringDateInMilli", triggerDateInMilli);
            builder.addElement("Size", Tools.formatNumber(_size));
            builder.addElement("AcR", _activationReason.toString());
            builder.addElement("SE", String.valueOf(_severity.get_severity()));
            builder.addElement("Status", String.valueOf(_status));
            builder.addElement("Automatic", new Boolean(_isAutomatic).toString()); // add
                                                                                   // the is Automatic
                                                                                   // var

            builder.addNode(_executionDate);
            attrList.clear();
            attrList.put("ID", _requestID);
            // R carries type, progress and interval so that set(name, attrs) can restore them when
            // this header is read back.
            attrList.put("T", _executionType.toString());
            attrList.put("NumberOfTimesFrom", _numberOfTimeFrom);
            attrList.put("Interval", _interval);
            builder.addElement("R", attrList, true);
            // Small CP header, either from the sub request or rebuilt in end("CP").
            builder.addNode(_CPSmallHeader);
            builder.closeDoc();
            builder.addNewLine();
        } catch (SAXException e) {
            Logger.ERROR("error while creating collection header xml ", e);
        } catch (ParseException e) {
            Logger.ERROR("error while creating collection header xml ", e);
        }

        // Returned even after a logged error, so callers may receive a truncated header.
        return builder.toSmartString();
    }

    /**
     * gets the XML of the data collection
     * @return DataCollectionXml as string.
     */
    public SmartString toSmartStringXML() {
        SmartString theXML = null;

        try {
            // XML built by createDataCollectionEntity is preferred. Otherwise this collection's CD
            // element is extracted from the parsed document. Any error yields null.
            if (_dataCollectionXML != null) {
                theXML = _dataCollectionXML;
            } else if ((_dataCollectionDoc != null) && (_dataCollectionID != null)) {
                SSPHandler handler = new SSPHandler();

                theXML = new SmartString((String) _dataCollectionDoc.getNodeByAttribute(
                    handler, "CD", "ID", _dataCollectionID, true));
            }
        } catch (Exception e) {
            Logger.ERROR("Error in toStringXML ", e);
            theXML = null;
        }

        return theXML;
    }

    /**
     * gets the XML of the data collection with the Device element
     * @return DataCollectionXml as string.
     */
    public SmartString toSmartStringXMLWithDevice() {
        SmartString theXML = null;

        if (_dataCollectionXML != null) {
            theXML = _dataCollectionXML;
        } else if (_dataCollectionDoc != null) {
            theXML.append(this._dataCollectionDoc.toString());
        }

        return theXML;
    }

    /**
     * set the size for that data collection instance
     * @param i_size the data collection xml size in bytes
     */
    public void setSize(long i_size) {
        // Stores kilobytes: 2048 bytes gives 2.0, and 1500 gives about 1.46.
        _size = (double) i_size / (double) 1024; // in K bytes;
    }

    /**
     * gets the data collection id xml
     * @return The dataCollectionXml Id builded.
     */
    public String getCollectionIdXML() {
        XMLBuilder builder = new XMLBuilder();
        Hashtable attrList = new Hashtable();

        attrList.put("ID", _dataCollectionID);
        // A document holding only a CD element with the ID attribute.
        builder.createDoc("CD", attrList);
        builder.closeDoc();

        return builder.toString();
    }

    /**
     * get the size for that data collection instance
     * @return the data collection xml size in K bytes
     */
    public double getSize() {
        return (_size);
    }

    /**
     * gets the _dataCollectionBody attribute of the DataCollectionEntity object
     *
     * @return The _dataCollectionBody value
     */
    public SmartString get_dataCollectionBody() {
        return (this._dataCollectionBody);
    }

    /**
     * gets the _severity attribute of the DataCollectionEntity object
     *
     * @return The _severity value
     */
    public SeverityWrapper get_severity() {
        return (this._severity);
    }

    /**
     * sets the _severity attribute of the DataCollectionEntity object
     *
     * @param new_severity The new _severity value
     */
    public void set_severity(SeverityWrapper new_severity) {
        this._severity = new_severity;
    }

    public void end(String name, boolean bFinished) throws SAXException {
        // Closing CP ends the CP scope, so later D elements set the execution dates again. It also
        // rebuilds the small CP header from attributes gathered by set(name, attrs).
        if (name.equals("CP")) {
            _saxInCP = false;

            XMLBuilder builder = new XMLBuilder();
            Hashtable attrs = new Hashtable(4);

            // Hashtable rejects null values, so a CP element without an N attribute makes this put
            // throw NullPointerException.
            attrs.put("N", _templateName);
            attrs.put("ID", String.valueOf(_templateID));
            attrs.put("T", String.valueOf(_templateType));
            attrs.put("VSID", String.valueOf(_vendorServerID));
            builder.addElement("CP", attrs, false);
            builder.addNode(_lastUpdateDate);
            builder.close();
            _CPSmallHeader = builder.toString();
        }
    }

    public void endDoc() throws SAXException {
    }

    public ActivationReason get_activationReason() {
        return this._activationReason;
    }

    public String get_currentNumOfTimes() {
        return this._currentNumOfTimes;
    }

    protected long get_executionDateInMilli() {
        return _executionDateInMilli;
    }

    protected long get_triggerDateInMilli() {
        return _triggerDateInMilli;
    }

    public String get_triggeringDate() {
        return _triggeringDate;
    }

    public String get_triggeringDateXML() {
        return _triggeringDateXML;
    }

    public String get_vendorServerID() {
        return this._vendorServerID;
    }

    public Object getSearchResult() {
        return (null);
    }

    public String getTagName() {
        return (null);
    }

    protected int getTemplateID() {
        return _templateID;
    }

    public void set(String name, String value) throws SAXException {
        // Unknown names are ignored. A malformed number throws NumberFormatException, which is not
        // wrapped in SAXException.
        if (name.equals("TriggeringDateInMilli")) {
            this._triggerDateInMilli = Long.parseLong(value);
        } else if (name.equals("ExcecutionDateInMilli")) {
            this._executionDateInMilli = Long.parseLong(value);
        } else if (name.equals("Size")) {
            this._size = Double.parseDouble(value);
        } else if (name.equals("AcR")) {
            // Only the first character is kept, and an empty value throws.
            this._activationReason = new ActivationReason((value.charAt(0)));
        } else if (name.equals("SE")) {
            this._severity = new SeverityWrapper(Short.parseShort(value));
        } else if (name.equals("Status")) {
            this._status = Short.parseShort(value);
        } else if (name.equals("Automatic")) {
            // Any value other than "true", ignoring case, gives false.
            this._isAutomatic = Boolean.valueOf(value).booleanValue();
        }
    }

    public void set(String name, Hashtable attrs) throws SAXException {
        // A missing T attribute throws here.
        if (name.equals("CD")) {
            // <CD ID="" T="" />
            _dataCollectionID = (String) attrs.get("ID");
            _collectionDataType = ((String) attrs.get("T")).charAt(0);
        } else if (name.equals("D") && _saxInCP) {
            DateParser dp = DateParser.getInstance();

            try {
                _lastUpdateDate = dp.toXml(dp.toDate(attrs));
            } catch (Exception e) {
                Logger.ERROR("Message: " + e.getMessage(), e);
                throw new SAXException(e);
            }
        } else if (name.equals("D")) {
            // Execution and triggering dates both take this value. A later D element overwrites an
            // earlier one.
            DateParser dp = DateParser.getInstance();

            try {
                this._executionDate = dp.toXml(dp.toDate(attrs));
                this._triggeringDateXML = dp.toXml(dp.toDate(attrs));
            } catch (Exception e) {
                Logger.ERROR("Message: " + e.getMessage(), e);
                throw new SAXException(e);
            }
        } else if (name.equals("R")) {
            _requestID = (String) attrs.get("ID");
            _interval = (String) attrs.get("Interval");
            _numberOfTimeFrom = (String) attrs.get("NumberOfTimesFrom");
            // T must be a short number. A missing or non-numeric value throws.
            _executionType = new ExecutionType(Short.parseShort((String) attrs.get("T")));
        } else if (name.equals("CP")) {
            // Opens the CP scope that end("CP") closes.
            _saxInCP = true;
            _templateName = (String) attrs.get("N");
            _templateID = Integer.parseInt((String) attrs.get("ID"));
            _vendorServerID = (String) attrs.get("VSID");
            _templateType = Short.parseShort((String) attrs.get("T"));
        }
    }

    /**
     * sets the _activationReason attribute of the DataCollectionEntity object
     *
     * @param new_activationReason The new _activationReason value
     */
    public void set_activationReason(ActivationReason new_activationReason) {
        this._activationReason = new_activationReason;
    }

    public void setExecutionDateMillis(long executionDate) {
        _executionDateInMilli = executionDate;
    }

    /**
     * sets the _requestID attribute of the DataCollectionEntity object
     *
     * @param new_requestID The new _requestID value
     */
    public void set_requestID(String new_requestID) {
        this._requestID = new_requestID;
    }

    /**
     * sets the _triggeringDateXML attribute of the DataCollectionEntity object
     *
     * @param new_triggeringDateXML The new _triggeringDateXML value
     */
    public void set_triggeringDateXML(String new_triggeringDateXML) {
        this._triggeringDateXML = new_triggeringDateXML;
    }

    public void start(String name) throws SAXException {
    }

    public void startDoc() throws SAXException {
    }

    public ExecutionType get_executionType() {
        return this._executionType;
    }

    public String get_lastUpdateDate() {
        return this._lastUpdateDate;
    }

    /**
     * uses for creating data collection entity
     * build the data collection xml
     * return false if failed to build xml / to create the entity
     */
    public boolean createDataCollectionEntity(StringBuffer errMsg) {
        try {
            boolean success;
            // Without an id no XML is built. The reason is appended to errMsg and false is
            // returned.
            if (this._dataCollectionID == null) {
                errMsg.append("can't create data collection entity, there is no sub request status");
                success = false;
            } else {
                // On success the XML is cached and later served by toSmartStringXML.
                success = buildDataCollectionEntityXML(this._dataCollectionID);
                if (!success) {
                    errMsg.append("can't build data collection entity XML");
                }
            }
            return success;
        } catch (Exception e) {
            Logger.ERROR("problem in createDataCollectionEntity ", e);
            return false;
        }
    }

    public String get_dataCollectionID() {
        return _dataCollectionID;
    }

    public boolean is_isAutomatic() {
        return this._isAutomatic;
    }

    public short getStatus() {
        return this._status;
    }

    public long getRepetitionNumber(){
        return this._repetitionNumber;
    }
    public short getTemplateType(){
    	return _templateType;
    }
    public void setStatus(short status) {
        _status = status;
    }
    
}
