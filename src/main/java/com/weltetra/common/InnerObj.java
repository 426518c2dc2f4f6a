/*
 * Gathers the pieces of one or more problem reports raised during a run and sends them together.
 * Callers register parameter tables through addSender. It keeps one TrailElement per ReportReason
 * and folds repeated tables into it. addDataCollectionID and addAlarm collect data collection IDs
 * per device serial number, and alarms, for the whole object. increaseCounter and reduceCounter
 * track outstanding work, so isDone turns true at zero. send then picks which elements to dispatch
 * by the activation reason code, and each element turns its accumulated parameters into a
 * description for ProblemReportHandler.
 */
package com.weltetra.common;

import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.AlarmsWrapper;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.report.ProblemReportHandler;
import com.weltetra.domain.report.ReportReason;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class InnerObj
{
    /**
     * Keys read from, and mostly removed from, the parameter tables passed to addSender.
     * KEY_TEMP_DESCRIPTION is private because only TrailElement writes it and reads it back.
     */
    public static String c_KEY_CP_NAME = "KEY_CP_NAME";
    public static String c_KEY_CPS_NAME = "KEY_CPS_NAME";
    public static String c_KEY_DEVICE_NAME = "KEY_DEVICE_NAME";
    public static String c_KEY_SITE_DESC = "KEY_SITE_DESC";
    public static String c_KEY_DC_ID = "KEY_DC_ID";
    public static String c_KEY_DEVICE_SN = "KEY_DVC_SN";
    public static String c_KEY_SEVERITY = "KEY_SEVERITY";
    private static String c_KEY_TEMP_DESCRIPTION = "KEY_TEMP_DESCRIPTION";
        
    /** Holds value of property _reason. */
    private ActivationReason _reason = null;
    
    /** Holds the data collection counter */
    private short _counter;
    
    /** Hashtable of data collections:
     * Key: the device string (device serial number).
     * Value: Vector of data collection IDs */
    private Hashtable _hashOfDCs;
    
    /** HashMap of reportReasons. Holds values of type TrailElement */
    private HashMap _hashOfSenders;
    
    /** Holds value of property _originatorCPName. */
    private String _originatorCPName = null;   
    
    /** Holds the alarms attached to the report. */
    private AlarmsWrapper _alarmsWrapper = null;
           
    /**
     * Starts with a zero counter and empty maps. The reason must not be null, since
     * updateActivationReason and send read its code without a check.
     */
    protected InnerObj(String cpName, ActivationReason reason)
    {
        _counter = 0;
        _reason = reason;
        _hashOfDCs = new Hashtable(2,2);
        _hashOfSenders = new java.util.HashMap(2, 2);
        _originatorCPName = cpName;
    }
    
    /**
     * Groups collection IDs under their device serial number, creating the Vector on first use.
     * Duplicate IDs are kept, so an ID added twice appears twice in the numbered Col entries.
     */
    protected void addDataCollectionID(String deviceSN, String colId)
    {
        Vector vec = (Vector)_hashOfDCs.get(deviceSN);
        if(vec == null)
        {
            vec = new Vector(2,2);
            vec.add(colId);
            _hashOfDCs.put(deviceSN, vec);
        }
        else
        {
            vec.add(colId);
        }
    }
    
    protected void increaseCounter()
    {
        _counter++;
    }
    
    protected void reduceCounter()
    {
        _counter--;
    }
    
    protected void updateActivationReason(ActivationReason newReason)
    {
        // Once the current reason code is '9' it is kept and later reasons are ignored; any other
        // code is replaced by the new reason.
        if(_reason.get_reason() != '9')
            _reason = newReason;
    }
    
    protected boolean isDone()
    {
        return _counter == 0;
    }
    
    protected void addSender(Hashtable htOfParams, ReportReason reason)
    {
        // The HashMap lookup depends on ReportReason equality, so tables with an equal reason
        // merge into one element. The first table becomes the element's own parameter table, and
        // later ones are copied into it through update.
        TrailElement sender = (TrailElement)_hashOfSenders.get(reason);
        
        if(sender == null)
        {
            sender = new TrailElement(htOfParams, reason);
            _hashOfSenders.put(reason, sender);
        }
        else
            sender.update(htOfParams);
    }
                
    protected void send()
    {
        // For codes '1', '9' and '4', only the element stored under report reason 1, 6 or 7
        // respectively is sent. It receives the object-wide collection IDs both as numbered
        // parameters and as its per-device map. The lookup uses a newly built ReportReason, so it
        // finds the element only when ReportReason equality is by value.
        if(_reason.get_reason() == '1')
        {
            ReportReason reportReason = new ReportReason((short)1);
            TrailElement element = (TrailElement)_hashOfSenders.get(reportReason);
            addToHash(element._htOfParams,_hashOfDCs);
            element._htOfDCsPerDVC = _hashOfDCs;
            element.send();
        }
        else if(_reason.get_reason() == '9')
        {
            ReportReason reportReason = new ReportReason((short)6);
            TrailElement element = (TrailElement)_hashOfSenders.get(reportReason);
            addToHash(element._htOfParams, _hashOfDCs);
            element._htOfDCsPerDVC = _hashOfDCs;
            element.send();
        }
        else if(_reason.get_reason() == '4')
        {
            ReportReason reportReason = new ReportReason((short)7);
            TrailElement element = (TrailElement)_hashOfSenders.get(reportReason);
            addToHash(element._htOfParams, _hashOfDCs);
            element._htOfDCsPerDVC = _hashOfDCs;
            element.send();
        }
        else
        {
            // For any other code every element is sent, each carrying only the collection IDs its
            // own parameter tables supplied.
            Set set = _hashOfSenders.keySet();
            Iterator iter = set.iterator();
            while(iter.hasNext())
            {
                Object key = iter.next();
                TrailElement element = (TrailElement)_hashOfSenders.get(key);
                addToHash(element._htOfParams,element._htOfDCsPerDVC);
                element.send();
            }
        }            
    }
    
    /**
     * Marks the table for attached data and writes each collection ID with its device as numbered
     * pairs that run on across devices. Device A with IDs x and y and device B with z yield
     * Col1=x, Dev1=A, Col2=y, Dev2=A, Col3=z, Dev3=B, with device order following the Hashtable's
     * iteration.
     */
    private void addToHash(Hashtable targetHT, Hashtable hashOfDCs)
    {
        final String COL_KEY = "Col";
        final String DEV_KEY = "Dev";
        targetHT.put("AttachData", "true");
        Set set = hashOfDCs.keySet();
        Iterator iter = set.iterator();
        int n = 0;
        while(iter.hasNext())
        {
            String deviceSN = (String)iter.next();
            Vector vecOfDC = (Vector)hashOfDCs.get(deviceSN);
            for(int i = 0 ; i < vecOfDC.size() ; i++)
            {
                n++;
                targetHT.put(COL_KEY + String.valueOf(n), (String)vecOfDC.get(i));
                targetHT.put(DEV_KEY + String.valueOf(n), deviceSN);
            }
        }
    }
    
    /**
     * One pending report for a single ReportReason. Its parameter table is consumed and rebuilt by
     * set on each merge and finished by createDescription when sent.
     */
    protected class TrailElement
    {
        private Hashtable _htOfParams = null;

        /**
         * Collection IDs per device serial number gathered from reason-2 parameter tables, or
         * replaced by the outer object's map in send.
         */
        private Hashtable _htOfDCsPerDVC = null;

        private ReportReason _reportReason;

        private TrailElement(Hashtable htOfParams, ReportReason reportReason)
        {
            _htOfParams = htOfParams;
            _htOfDCsPerDVC = new Hashtable(2, 2);
            _reportReason = reportReason;
            set();
        }

        /**
         * Moves the per-call keys out of the parameter table into accumulated values, so a later
         * update can merge the next table without its keys clashing with earlier ones. Reason
         * codes other than 1 and 2 leave the table untouched.
         */
        private void set()
        {
            Message descMsg = null;
            switch(_reportReason.getReasonCode())
            {
                case 1: 
                {
                    // The severity entry must be present in every reason-1 table. The text built
                    // for this table is appended to any earlier text, so three merged tables leave
                    // three fragments in KEY_TEMP_DESCRIPTION.
                    short severity = ((SeverityWrapper)_htOfParams.remove(c_KEY_SEVERITY)).get_severity();  
                    String tmpDescription = (String)_htOfParams.remove(c_KEY_TEMP_DESCRIPTION);
                    
                    descMsg = new Message(true, IMessageConstants.DESCRIPTION_TEMP_VIOLATION,
                    new Object[]{
                        (String)_htOfParams.remove(c_KEY_CP_NAME),
                        (String)_htOfParams.remove(c_KEY_SITE_DESC),
                        new Short(severity)
                    });
                    if(tmpDescription == null)
                    {
                        tmpDescription = descMsg.getText();
                    }
                    else
                    {
                        tmpDescription += descMsg.getText();
                    }
                    _htOfParams.put(c_KEY_TEMP_DESCRIPTION, tmpDescription);
                    break;
                }
                case 2:
                {
                    // Profile names accumulate as a quoted, comma separated list: merging tables
                    // with A and then B gives 'A', 'B'.
                    String cpName = (String)_htOfParams.remove(c_KEY_CP_NAME);
                    String cpsName = (String)_htOfParams.get(c_KEY_CPS_NAME);
                    if(cpsName == null)
                    {
                        cpsName = "'"+cpName+"'";
                    }
                    else
                    {
                        cpsName += ", '"+cpName+"'";
                    }
                    _htOfParams.put(c_KEY_CPS_NAME, cpsName);
                    // The collection ID and device serial number are removed and recorded in this
                    // element's own per-device map, as addDataCollectionID does for the outer
                    // object.
                    String dcID = (String)_htOfParams.remove(c_KEY_DC_ID);
                    String dvcSN = (String)_htOfParams.remove(c_KEY_DEVICE_SN);
                    
                    Vector vec = (Vector)_htOfDCsPerDVC.get(dvcSN);
                    if(vec == null)
                    {
                        vec = new Vector(2,2);
                        vec.add(dcID);
                        _htOfDCsPerDVC.put(dvcSN, vec);
                    }
                    else
                    {
                        vec.add(dcID);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Consumes the accumulated keys to format the final text for reason codes 1, 2 and 6; any
         * other code yields an empty description.
         */
        private String createDescription()
        {
            String description = "";
            Message descMsg = null;
            
            switch(_reportReason.getReasonCode())
            {
                case 1:
                    descMsg = new Message(true,IMessageConstants.DESCRIPTION_FORMAT_MSG_ID,
                    new Object[]
                    {
                        _originatorCPName,
                        (String)_htOfParams.remove(c_KEY_DEVICE_NAME),
                        (String)_htOfParams.remove(c_KEY_TEMP_DESCRIPTION)
                    });
                    break;
                case 2:
                    descMsg = new Message(true,IMessageConstants.DESCRIPTION_AUTO_BY_PROFILE,
                    new Object[]
                    {
                        (String)_htOfParams.remove(c_KEY_CPS_NAME),
                        (String)_htOfParams.remove(c_KEY_DEVICE_NAME)                        
                    });
                    break;
                case 6:
                    descMsg = new Message(true,IMessageConstants.DESCRIPTION_TASK_REPORT,new Object[]{_originatorCPName});
                    break;
                default:
                    break;
            }
            if(descMsg != null)
            {
                description = descMsg.getText();
                // Text longer than 2000 characters is cut to its first 1996 plus three dots, so a
                // 2500-character text becomes 1999 characters.
                if(description.length() > 2000)
                    description = description.substring(0,1996) + "...";
            }
            return description;
        }

        private void update(Hashtable htOfParams)
        {
            // New values overwrite equal keys. set then consumes the per-call keys again, while
            // the accumulated description and profile list survive.
            _htOfParams.putAll(htOfParams);
            set();
        }

        private void send()
        {
            ProblemReportHandler reportHandler = new ProblemReportHandler();
            _htOfParams.put("Dsc", createDescription());
            // The alarm wrapper belongs to the outer object, so every element sent in one call
            // carries the same alarms.
            if(_alarmsWrapper != null)
                _htOfParams.put("AlarmsSSPObject", _alarmsWrapper);
            reportHandler.sendNewProblemReport(_htOfDCsPerDVC, _htOfParams, _reportReason, null);
        }
    }
    
    protected ActivationReason getActivationReason()
    {
        return _reason;
    }
    
    protected String getOriginatorCPName()
    {
        return _originatorCPName;
    }
    protected void addAlarm(AbsAlarmEntity alarm)
    {
        // The wrapper is created on the first alarm, so reports carry no alarm entry unless at
        // least one alarm was added before send.
        if(_alarmsWrapper == null)
            _alarmsWrapper = new AlarmsWrapper();
        _alarmsWrapper.addAlarm(alarm);
    }
}
