package com.weltetra.domain.collection.collector;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.weltetra.common.IndexEntity;
import com.weltetra.common.InstanceEntity;
import com.weltetra.common.InstanceList;
import com.weltetra.common.PropertyEntity;
import com.weltetra.common.PropertyVector;
import com.weltetra.common.tool.CharsetUtils;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.XmlUtils;
import com.weltetra.domain.collection.collector.scriptapi.ISNMPCollectorScript;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.handler.CollectionParsingRule;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.collection.handler.ElementParsingRule;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.productline.SNMPPLSettings;
import com.weltetra.logger.Logger;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SnmpCollector extends CollectorThread implements IConstant, ISNMPCollectorScript {
    private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();
    public static final int c_GET_REQ = 1;
    public static final int c_GETNEXT_REQ = 2;
    public static final String c_SNMP_PREFIX = ".";
    public static final String c_SNMP_SUFFIX = ".0";
    private static final int c_GET_SCALAR = 1;
    private static final int c_GET_COLUMN = 2;
    private static final int c_GET_COLUMN_AS_SCALAR = 3;
    private static final String c_CHECK_OID = ".1.3.6.1.2.1.1.3.0";
    private SnmpTarget target;
    private String getCommunity = "";
    private String setCommunity = "";
    private int version = -1;
    private String tempVersion;
    private String timeStr = "a";
    private String format;
    private String firstOid;
    private Vector<PropertyEntity> tempVecOfProp;
    private String[] listOfOids;
    private String[] result;
    private int indexOfOid;

    public SnmpCollector(boolean i_isForSerial, SubRequestCollector src) {
        super(i_isForSerial, src, '\u0001');
    }

    public SnmpCollector(SnmpCollector i_oldSnmp) {
        super(i_oldSnmp);
        this.tempVersion = i_oldSnmp.tempVersion;
        this.version = i_oldSnmp.version;
        this.port = i_oldSnmp.port;
        this.setConnectionRetry(i_oldSnmp.getConnectionRetry());
        this.getCommunity = i_oldSnmp.getCommunity;
        this.retryDelay = i_oldSnmp.retryDelay;
        this.charset = i_oldSnmp.charset;
        this.setSingleCommandTimeout(i_oldSnmp.getSingleCommandTimeout());
    }

    @Override
    protected ConnectionStatus connect() {
        int j;
        for (j = 0; j < this.getConnectionRetry(); j++) {
            try {
                this.disconnect();
                this.target = new SnmpTarget();
                this.target.setCharacterEncoding(this.charset);
                this.target.setVarBindCount(10);
                this.target.setDebug(false);
                this.target.setAttemptComplete(true);
                this.setVersion();
                this.target.setTargetHost(this.host);
                this.target.setTargetPort(this.port);
                this.target.setSnmpVersion(this.version); // Default version is V1.
                this.target.setTimeout(this.getSingleCommandTimeout() / 1000);
                this.target.setRetries(1);
                this.target.setCommunity(this.getCommunity);
                SnmpVar sv = this.target.snmpGet(new SnmpOID(SnmpCollector.c_CHECK_OID));
                if (sv != null) {
                    break; //connection established
                }
            } catch (Exception snmpe) {
                Logger.ERROR("Error in SNMP collector state. Message: " + snmpe.getMessage(), snmpe);
            }
            // Handle Connection retries.
            this.sleepPlease(j);
        }

        if (this.getConnectionRetry() <= j) { // all retries failed
            ConnectionStatus connectionStatus = new ConnectionStatus((short) 2);
            this.statusHandler.setStatus('\u0002', connectionStatus.getStatusMsg());
            return connectionStatus;
        }
        Logger.LOG("Finish connect" + this.stringForDebug);
        return new ConnectionStatus((short) 1);
    }

    private String decodeData(String i_value) {
        String result = null;
        byte[] b = i_value.getBytes(Charset.forName(this.charset));
        if (b.length > 255) {
            result = StringUtils.toUTFString(b, 0, 255, this.charset);
        } else {
            result = StringUtils.toUTFString(b, this.charset);
        }
        return XmlUtils.stripNonValidXMLCharacters(result);
    }

    private void deleteFromVector(String objID) {
        PropertyEntity pe = null;
        for (int j = 0; j < this.vecOfProperties.size(); j++) {
            pe = this.vecOfProperties.get(j);
            if (objID.equals(pe.getValue().toString())) {
                this.vecOfProperties.remove(j);
                break;
            }
        }
    }

    @Override
    protected void disconnect() {
        Logger.LOG("disconnect snmp " + this.stringForDebug);
        if (this.target != null) {
            this.target.releaseResources();
            this.target = null;
        }
    }

    protected boolean executeGCType(CollectionRoutine cr) {
        this.setTOForSnmp();
        Logger.LOG("start handling GC. object id = " + this.collectionObj.getID() + " cr id = " + cr.getID() + this.stringForDebug);
        String val = new String();
        this.timeStr = "a";
        this.firstOid = null;
        this.tempVecOfProp = new Vector<PropertyEntity>();

        CollectionParsingRule cpr = null;
        try {
            this.setTarget();
            cpr = cr.getParsingRulesEntry();

            this.getTimePR(cpr, SnmpCollector.c_GETNEXT_REQ, null);
            this.getPropertyPR(cpr, SnmpCollector.c_GETNEXT_REQ, null);

            while (!this.instanceWrapper.isFinish()) {
                //send the data with snmp
                try {
                    if (!this.sendData(SnmpCollector.c_GETNEXT_REQ)) {
                        return true;
                    }
                } catch (SnmpException e) {
                    this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\u0007',
                            "Failed to execute the command ");
                    this.statusHandler.setStatus('\u0004', "");
                    Logger.ERROR("snmp exception collection stopped " + this.stringForDebug, e);
                    return true;
                }

                String objID = new String();
                boolean indexFailed = false;
                boolean indexDone = false;

                this.setTarget();
                for (int i = 0; i < this.result.length; i++) {
                    objID = this.target.getObjectID(i);
                    String propValue = this.result[i];

                    //decode the collected value
                    propValue = this.decodeData(propValue);
                    if (i == 0) {
                        //check that we dont collect what we dont need
                        if (!objID.startsWith(this.firstOid)) {
                            if (this.counterForEvent == 0) {
                                this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName,
                                        '\u0006', "The requested table is empty");
                                Logger.ERROR("The requested table is empty" + this.stringForDebug);
                            }
                            return true;
                        }
                    }

                    if (objID.startsWith(this.timeStr)) {
                        this.getTime(propValue);
                    } else {
                        if (!indexDone) {
                            indexDone = true;
                            if (!this.isEvent) {
                                String instanceString = "";
                                //vector that hold eprs for each field of index
                                Vector<ElementParsingRule> vecOfIndexPR = cpr.getIndexParsingRules();
                                if (vecOfIndexPR != null) {
                                    int from = 0;
                                    for (int l = vecOfIndexPR.size() - 1; l >= 0; l--) {
                                        //get next ipr
                                        ElementParsingRule epr = vecOfIndexPR.get(l);
                                        String indexValue = this.findIndex(objID, from, epr.getValueLength());
                                        if (indexValue == null) {
                                            this.statusHandler.setStatus('\u0004', "");
                                            this.statusHandler.addStatus(this.collectionObj.getID(), this.crID, this.crName,
                                                    String.valueOf(epr.getID()), '\n',
                                                    "Failed to parse the index");
                                            indexFailed = true;
                                            break;
                                        }

                                        if (epr.getValueLength() == 0) {
                                            from++;
                                        } else {
                                            from = from + epr.getValueLength() + 1;
                                        }
                                        IndexEntity ie = new IndexEntity(epr.getID(), indexValue, epr.getOrderNumber());
                                        indexValue = SnmpCollector.c_SNMP_PREFIX + indexValue;
                                        instanceString = indexValue + instanceString;
                                        this.addIndexToInstance(ie);
                                    }
                                    this.instanceEntity.setInstanceString(instanceString);
                                }
                            } else {
                                this.addIndexToInstance(new IndexEntity(String.valueOf(this.counterForEvent)));
                            }
                        }
                        if (this.instanceWrapper.isNeedTheEntity(this.instanceEntity)) {
                            if (this.explicitTime != -1 && !indexFailed) {
                                PropertyEntity pe = null;
                                int j;
                                for (j = 0; j < this.tempVecOfProp.size(); j++) {
                                    pe = this.tempVecOfProp.get(j);
                                    val = pe.getValue().toString();
                                    if (objID.startsWith(val)) {
                                        break;
                                    }
                                }
                                if (j >= this.tempVecOfProp.size()) {
                                    Logger.ERROR("Not suppose to happen. No property is match to the column.");
                                    return true;
                                }
                                this.addIndexesToProperty(pe);
                                pe.setExplicitTime(this.explicitTime);
                                pe.setValue(propValue);
                                this.addPropertyToPropertyList(pe);
                                this.tempVecOfProp.remove(j);
                                this.tempVecOfProp.add(new PropertyEntity(pe.getId(), new SmartString(val),
                                        this.explicitTime, this.isEvent, false, this.collectionObj.getID()));
                            }
                        }
                    }
                    //update listOfOid with the next oid to collect
                    this.listOfOids[i] = objID;
                }
                //inc number of iteration when object is event
                this.counterForEvent++;
                this.handleResult(false);
            }
            //routine collection ended success
            return true;
        } catch (Exception e) {
            this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\u0005',
                    "Failed to execute the command ");
            this.statusHandler.setStatus('\u0004', "");
            Logger.ERROR("general problem in collection , collection stopped " + this.stringForDebug, e);
            return true;
        }
    }

    protected boolean executeGSType(CollectionRoutine cr, boolean type) {
        this.setTOForSnmp();
        Logger.LOG("start handling GS obj id = " + this.collectionObj.getID() + " cr id = " + cr.getID() + " " + this.stringForDebug);
        PropertyEntity pe;
        this.timeStr = "a";

        try {
            CollectionParsingRule cpr = cr.getParsingRulesEntry();
            if (!type) {
                this.getTimePR(cpr, c_GET_SCALAR, null);
                this.getPropertyPR(cpr, c_GET_SCALAR, null);
            } else {
                this.getTimePR(cpr, c_GET_COLUMN_AS_SCALAR, this.instanceEntity.getInstanceString());
                this.getPropertyPR(cpr, c_GET_COLUMN_AS_SCALAR, this.instanceEntity.getInstanceString());
            }
            //send the data
            try {
                if (!this.sendData(c_GET_SCALAR)) {
                    return true;
                }
            } catch (com.adventnet.snmp.snmp2.SnmpException e) {
                this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\u0007',
                        "Failed to execute the command ");
                this.statusHandler.setStatus('\u0004', "");
                Logger.ERROR("snmp exception collection stopped " + this.stringForDebug, e);
                return true;
            }

            for (int i = 0; i < result.length; i++) {
                String objID = this.target.getObjectID(i);
                String propValue = result[i];
                if (propValue.equals("NULL")) { // there was a problem in collection, the collection of this property failed
                    this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\u0007',
                            this.target.getErrorString());
                    this.statusHandler.setStatus('\u0004', "");
                    Logger.ERROR("fail to collect snmp " + this.stringForDebug);
                    this.deleteFromVector(objID);
                } else {
                    propValue = this.decodeData(propValue);
                    if (!objID.equals(this.timeStr)) {
                        pe = null;
                        int j;
                        for (j = 0; j < this.vecOfProperties.size(); j++) {
                            pe = this.vecOfProperties.get(j);
                            if (objID.equals(pe.getValue().toString())) {
                                break;
                            }
                        }
                        type = true;
                        if (type != false) {
                            this.addIndexesToProperty(pe);
                        }
                        pe.setExplicitTime(explicitTime);
                        pe.setValue(propValue);
                    } else if (!this.getTime(propValue)) {
                        return true;
                    }
                }
            }
            this.handleResult(false);
            //routine collection ended success
            return true;
        } catch (Exception e) {
            this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\u0005',
                    "Failed to execute the command ");
            this.statusHandler.setStatus('\u0004', "");
            Logger.ERROR("general problem in collection , collection stopped " + this.stringForDebug, e);
            return true;
        }
    }

    protected boolean executeViolation(CollectionRoutine cr) {
        InstanceList listOfViolation = this.instanceWrapper.getInstanceViolationList();
        Enumeration<InstanceEntity> enume = listOfViolation.elements();
        while (enume.hasMoreElements()) {
            this.vecOfProperties = new PropertyVector();
            this.instanceEntity = enume.nextElement();
            this.executeGSType(cr, true);
        }
        return true;
    }

    /* attempt to find the relevant indexs in obj id.
     *@res- oid.
     *@from- from where to search the index
     *@numOfFields- number of fields
     *
     */
    private String findIndex(String res, int from, int numOfFields) {
        int j = res.length();
        // the fields are separated by dots, so one more dot than fields has to be counted
        numOfFields++;
        numOfFields = numOfFields + from;
        if (from == 0)
            from--;
        int i;
        for (i = res.length() - 1; i >= 0; i--) {
            if (res.charAt(i) == '.') {
                from--;
                numOfFields--;
            }
            if (from == 0) {
                from--;
                j = i;
            }
            if (numOfFields == 0)
                break;
        }
        i++;
        res = res.substring(i, j);
        if (res.length() == 0 || numOfFields != 0)
            return null;
        return res;
    }

    @Override
    protected HandleCollectorsPriority getLockObject() {
        return _hcp;
    }

    private void getPropertyPR(CollectionParsingRule cpr, int type, String indexStr) {
        Vector<ElementParsingRule> pre = cpr.getPropertyParsingRules();
        for (int i = 0; i < pre.size(); i++) {
            try {
                ElementParsingRule epr = pre.get(i);
                String oid;
                oid = epr.getParsingRule().getValue();
                oid = oid.trim();
                if (type == c_GET_SCALAR) {
                    oid = c_SNMP_PREFIX + oid + c_SNMP_SUFFIX;
                } else if (type == c_GET_COLUMN) {
                    oid = c_SNMP_PREFIX + oid;
                } else {
                    oid = c_SNMP_PREFIX + oid + indexStr;
                }
                this.listOfOids[this.indexOfOid] = oid;
                this.indexOfOid++;
                if (this.firstOid == null) {
                    this.firstOid = oid;
                }
                if ((type == c_GET_SCALAR) || (type == c_GET_COLUMN_AS_SCALAR)) {
                    this.addPropertyToPropertyList(new PropertyEntity(epr.getID(), new SmartString(oid), this.explicitTime,
                            this.isEvent, false, this.collectionObj.getID()));
                } else {
                    this.tempVecOfProp.add(new PropertyEntity(epr.getID(), new SmartString(oid),
                            this.explicitTime, this.isEvent, false, this.collectionObj.getID()));
                }
            } catch (Exception e) {
                this.statusHandler.addStatus(this.collectionObj.getID(), this.crID, this.crName, '\u0007',
                        "Missing OID");
                Logger.ERROR("empty value in property parsing rule " + this.stringForDebug, e);
            }
        }
    }

    private boolean getTime(String time) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            dateFormat.applyPattern(this.format);
            Date timeValue = dateFormat.parse(time);
            this.explicitTime = timeValue.getTime();
            return true;
        } catch (ParseException Ex) {
            this.statusHandler.addStatus(this.collectionObj.getID(), this.crID, this.crName,
                    '\b', "Failed to parse the time");
            this.statusHandler.setStatus('\u0004', "");
            Logger.ERROR("failed to parse the time " + this.stringForDebug, Ex);
            this.explicitTime = -1;
        }
        return false;
    }

    private void getTimePR(CollectionParsingRule cpr, int type, String indexStr) {
        this.indexOfOid = 0;
        ElementParsingRule epr;
        if ((epr = cpr.getTimeParsingRule()) != null) {
            // we have to add time pr to the list so we will know where is the value for time in one dimension array after the snmpget list will be finished
            this.listOfOids = new String[cpr.getPropertyParsingRules().size() + 1];
            this.timeStr = epr.getParsingRule().getValue();
            this.timeStr = this.timeStr.trim();
            this.format = epr.getFormat();
            if (type == c_GET_SCALAR) {
                this.timeStr = c_SNMP_PREFIX + this.timeStr + c_SNMP_SUFFIX;
            } else if (type == c_GET_COLUMN) {
                this.timeStr = c_SNMP_PREFIX + this.timeStr;
            } else {
                this.timeStr = c_SNMP_PREFIX + this.timeStr + indexStr;
            }
            listOfOids[this.indexOfOid] = this.timeStr;
            this.indexOfOid++;
            this.firstOid = this.timeStr;
        } else {
            this.listOfOids = new String[cpr.getPropertyParsingRules().size()];
        }
    }

    private String getVersion() {
        if (this.version != -1) {
            if (this.version == 0) {
                return "1.0";
            } else if (this.version == 1) {
                return "2.0";
            } else if (this.version == 3) {
                return "3.0";
            }
        }
        return "1.0";
    }

    @Override
    protected boolean handleGCType(CollectionRoutine cr) {
        if (this.instanceWrapper.getInstanceViolationList() != null) {
            return this.executeViolation(cr);
        } else {
            return this.executeGCType(cr);
        }
    }

    @Override
    protected boolean handleGSType(CollectionRoutine cr) {
        return this.executeGSType(cr, false);
    }

    @Override
    protected boolean handleTCLType(CollectionRoutine cr) {
        this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
                "The collection routine can't be CLI");
        this.statusHandler.setStatus('\u0004', "");
        Logger.ERROR("The collection routine can't be CLI" + this.stringForDebug);
        // the error is in collection process, but we are expecting for the handler to handle it
        return false;
    }

    @Override
    protected boolean handleDAReadType(CollectionRoutine cr) {
        this.statusHandler.addStatus(this.collectionObj.getID(), cr.getID(), this.crName, '\b',
                "The collection routine can't be DA Read");
        this.statusHandler.setStatus('\u0004', "");
        Logger.ERROR("The collection routine can't be DA Read" + this.stringForDebug);
        return false;
    }

    private boolean sendData(int type) throws com.adventnet.snmp.snmp2.SnmpException {
        // try to send the data with snmp for the configured number of retries
        Logger.LOG("send data for cr id = " + this.crID + " " + this.stringForDebug);
        int t;
        for (t = 0; t < this.getConnectionRetry(); t++) {
            this.target.setObjectIDList(this.listOfOids);
            // the snmp server get the collection command and
            // assigne the return value (actual result) to result
            if ((type == c_GET_SCALAR) || (type == c_GET_COLUMN_AS_SCALAR)) {
                this.result = this.target.snmpGetList();
            } else if (type == c_GETNEXT_REQ) {
                this.result = this.target.snmpGetNextList();
            }

            // in case of error in snmpGet API we will get result = null
            // we after asking the status from the SnmpTarget we will know
            // if it is a real error (go to the next ip or bad configuration) or temporal
            // error and we can do retry
            if (this.target.getErrorCode() == 2) {// missing OID
                // we have to check if the result has any information final expected value is
                // null we wille get when there is only one oid
                if (this.result == null) {
                    // we have a real error in the OID meaning we will not get any values, except the time
                    // (assuming its first OID)
                    this.statusHandler.addStatus(this.collectionObj.getID(), this.crID, this.crName,
                            '\u0007', this.getErrorString());
                    this.statusHandler.setStatus('\u0004', "");
                    Logger.ERROR("fail to collect snmp err code=2" + this.stringForDebug);
                    return false;
                } else {
                    Logger.ERROR("Error code = 2 (Missing OID) but the result length=" + result.length + " First result=" + result[0]);
                }
            }

            if (this.result != null) {
                break;
            }
            this.statusHandler.addStatus(this.collectionObj.getID(), this.crID, this.crName,
                    '\u0005', this.target.getErrorString());
            // we will try to collect one more time so inorder not to lose infromation of previous status failed we will set the historical status
            this.statusHandler.setStatus('\u0004', "");
            Logger.ERROR("fail to collect snmp " + this.stringForDebug);
            this.sleepPlease(t);
        }

        if (this.getConnectionRetry() <= t) { // all retries failed, result is null
            return false;
        }
        return true;
    }

    private String getErrorString() {
        String errString = this.target.getErrorString();
        String c_ERR_STR = "Errindex:";
        try {
            int i = errString.indexOf(c_ERR_STR);
            int index = Integer.parseInt(errString.substring(i + c_ERR_STR.length() + 1).trim()) - 1;
            String oid = this.target.getObjectIDList()[index];
            return errString + "  OID: " + oid;
        } catch (Exception e) {
            Logger.ERROR("Fail extract oid index out of the error string. Error string = [" + errString + "]");
            return errString;
        }
    }

    @Override
    public void setData() {
        super.setData();
    }

    protected void setDeviceSettings(PLSettings i_pls, String deviceIP) {
        if (deviceIP != null) {
            this.host = deviceIP;
        }
        SNMPPLSettings plsetting = i_pls.get_snmp();
        this.tempVersion = plsetting.get_version();
        this.port = Integer.parseInt(plsetting.get_port());
        this.setConnectionRetry(plsetting.getConnectionsRetry());
        this.getCommunity = plsetting.get_getCommunityName();
        this.setCommunity = plsetting.get_setCommunityName();
        this.retryDelay = plsetting.getRetryDelay();
        this.setSingleCommandTimeout(plsetting.getSingleCommandTimeout());
        this.setDeviceModelVersion(i_pls);
        this.charset = CharsetUtils.getCharset(plsetting.getCharset());
    }

    private void setTarget() {
        this.target.setTimeout(this.getSingleCommandTimeout() / 1000);
        this.target.setSnmpVersion(this.version);
    }

    @Override
    protected void setTOForSnmp() {
        this.target.setTimeout(this.getSingleCommandTimeout() / 1000);
        this.target.setRetries(1);
    }

    private void setVersion() {
        if (this.version == -1) {
            if (this.tempVersion == null || this.tempVersion.length() < 1) {
                this.version = 0;
            } else if (this.tempVersion.equalsIgnoreCase("1")) {
                this.version = 0;
            } else if (this.tempVersion.equalsIgnoreCase("2")) {
                this.version = 1;
            } else {
                this.version = 0;
            }
            this.tempVersion = null;
        }
    }

    @Override
    public Vector<Object> API_explicitGet(String[] OID) {
        Logger.LOG("snmpExplicitGet command. oids :" + (OID != null ? Arrays.toString(OID) : "empty") + this.stringForDebug);
        return this.snmpGetBase(OID, SnmpCollector.c_GET_COLUMN_AS_SCALAR, "");
    }

    @Override
    public Vector<Object> API_get(String[] OID) {
        Logger.LOG("snmpGet command. oids :" + (OID != null ? Arrays.toString(OID) : "empty") + this.stringForDebug);
        return this.snmpGetBase(OID, SnmpCollector.c_GET_REQ, SnmpCollector.c_SNMP_SUFFIX);
    }

    public Vector<Object> snmpGetBase(String[] OID, int type, String suffix) {
        Vector<Object> vec = new Vector<>();
        Hashtable<String, String> hashTable = new Hashtable<>();
        this.setTarget();
        this.listOfOids = new String[OID.length];
        this.indexOfOid = 0;
        for (int i = 0; i < OID.length; i++) {
            String oid = OID[i];
            if (!oid.startsWith(SnmpCollector.c_SNMP_PREFIX)) {
                oid = SnmpCollector.c_SNMP_PREFIX + oid + suffix;
            } else {
                oid = oid + suffix;
            }
            this.listOfOids[this.indexOfOid] = oid;
            this.indexOfOid++;
        }
        try {
            if (!this.sendData(type)) {
                vec.add(0, hashTable);
                vec.add(1, String.valueOf(1));
                vec.add(2, this.result == null ? "fail to collect snmp " : this.target.getErrorString());
                return vec;
            }
        } catch (com.adventnet.snmp.snmp2.SnmpException e) {
            vec.add(0, hashTable);
            vec.add(1, String.valueOf(1));
            vec.add(2, this.result == null ? "fail to collect snmp " : this.target.getErrorString());
            return vec;
        }
        for (int i = 0; i < this.result.length; i++) {
            String objID = this.target.getObjectID(i);
            String value = result[i];
            value = this.decodeData(value);
            if (type == SnmpCollector.c_GET_REQ) {
                String command = objID.substring(1, objID.length() - 2);
                hashTable.put(command, value);
            } else {
                hashTable.put(objID, value);
            }
        }
        vec.add(0, hashTable);
        vec.add(1, String.valueOf(0));
        vec.add(2, "");
        return vec;
    }

    @Override
    public String API_getCommunityGet() {
        return this.getCommunity;
    }

    @Override
    public String API_getCommunitySet() {
        return this.setCommunity;
    }

    @Override
    public Hashtable<String, String> API_getInfo() {
        Hashtable<String, String> hashTable = new Hashtable<>(6);
        hashTable.put("GetCommunity", this.getCommunity);
        hashTable.put("SetCommunity", this.setCommunity);
        hashTable.put("AgentPort", String.valueOf(this.port));
        hashTable.put("Version", this.getVersion());
        hashTable.put("ConnectionRetries", String.valueOf(this.getConnectionRetry()));
        hashTable.put("RetryDelay", String.valueOf(this.retryDelay));
        hashTable.put("SingleCommandTimeout", String.valueOf(this.getSingleCommandTimeout()));
        return hashTable;
    }

    @Override
    public Vector<Object> API_getNext(String[] OID) {
        Logger.LOG("snmpGetNext command. oids :" + (OID != null ? Arrays.toString(OID) : "empty") + this.stringForDebug);
        return this.snmpGetBase(OID, SnmpCollector.c_GETNEXT_REQ, "");
    }

    @Override
    public String API_setCommunityGet(String oldGetCommunity) {
        String old = new String(this.getCommunity);
        this.getCommunity = oldGetCommunity;
        return old;
    }

    @Override
    public String API_setCommunitySet(String OldSetCommunity) {
        String old = new String(this.setCommunity);
        this.setCommunity = OldSetCommunity;
        return old;
    }

    @Override
    public Vector<Object> API_walk(String[] OID) {
        Logger.LOG("snmpWalk command. oids :" + (OID != null ? Arrays.toString(OID) : "empty") + this.stringForDebug);
        Vector<Object> vec = new Vector<>();
        Hashtable<String, String> hashTable = new Hashtable<>();
        String oid = null;
        this.listOfOids = new String[1];
        for (int i = 0; i < OID.length; i++) {
            this.setTarget();
            oid = OID[i];
            oid = SnmpCollector.c_SNMP_PREFIX + oid;
            this.listOfOids[0] = oid;
            while (true) {
                try {
                    if (!this.sendData(SnmpCollector.c_GETNEXT_REQ)) {
                        vec.add(0, hashTable);
                        vec.add(1, String.valueOf(1));
                        vec.add(2, this.result == null ? "fail to collect snmp " : this.target.getErrorString());
                        return vec;
                    }
                } catch (com.adventnet.snmp.snmp2.SnmpException e) {
                    vec.add(0, hashTable);
                    vec.add(1, String.valueOf(1));
                    vec.add(2, this.result == null ? "fail to collect snmp " : this.target.getErrorString());
                    return vec;
                }
                String objID = null;
                for (int j = 0; j < this.result.length; j++) {
                    objID = this.target.getObjectID(j);
                    if (!objID.startsWith(oid + SnmpCollector.c_SNMP_PREFIX)) {
                        break;
                    }
                    String value = this.result[j];
                    String command = objID.substring(1, objID.length());
                    value = this.decodeData(value);
                    hashTable.put(command, value);
                }
                if (objID.startsWith(oid + SnmpCollector.c_SNMP_PREFIX)) {
                    this.setTarget();
                    this.listOfOids[0] = objID;
                    continue;
                }
                break;
            }
        }
        vec.add(0, hashTable);
        vec.add(1, String.valueOf(0));
        vec.add(2, "");
        return vec;
    }

    @Override
    protected boolean isSessionOpen() {
        return false;
    }
}
