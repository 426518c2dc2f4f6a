package com.weltetra.domain.alarm;

import com.weltetra.common.InstanceEntity;
import com.weltetra.common.SiteException;
import com.weltetra.common.SubRequest;
import com.weltetra.common.TemplateRepository;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.StringUtils;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.action.ActionActivateCP;
import com.weltetra.domain.action.ActionRuleEntity;
import com.weltetra.domain.action.ActionSendAlarmList;
import com.weltetra.domain.action.ActionSendEMail;
import com.weltetra.domain.action.ActionSendSNMPTrap;
import com.weltetra.domain.action.ActionWriteToAlarmLog;
import com.weltetra.domain.action.ActionWriteToAuditLog;
import com.weltetra.domain.action.ActionWriteToOperLog;
import com.weltetra.domain.condition.Condition;
import com.weltetra.domain.propertiesknowledge.ARArgumentWrapper;
import com.weltetra.logger.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import zenmeren.LocaleManager;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;
import org.xml.sax.SAXException;

/**
 * The Abstract class of device alarm.
 */
public abstract class AbsAlarmEntity implements IClassHandler, IAlarmsConstant, Cloneable {

    /**
     * Name suffix for the alarm's condition
     */
    private static final String c_ALARM_NAME = "alarm condition for analysis rule id #";

    /**
     * trigger ( combined with *_NAME_* ) for alarm's condition 
     */
    private static final String c_SET_NAME   = "Set ";

    /**
     * reset ( combined with *_NAME_* ) for alarm's condition 
     */
    private static final String c_CLEAR_NAME = "Clear ";

    /**
     * event id (or knowledge id)
     * Assigned by constructor
     */
    private int _msgId =       -1;

    /**
     * The id of analysis rule defines this event
     * Assigned by constructor
     */
    private int _arId  =       -1;
    
    /**
     * The type of event - AlarmSet/AlarmClear
     * Assigned by constructor
     */
    private short _type =       1;
    
    /**
     * The alarm type of event - System/Knowledge
     * Assigned by constructor
     */
    private short _alarmType =  1;

    /**
     * The severity of event 
     * Assigned by constructor
     */
    private short _severity;
    
    /**
     * The Probable Indication of event set by 'set' call back
     */
    private short _probIndct  = 1;

    /**
     * correlation type, set by 'set' call back
     */
    private short _corlType = 0;
   
    /**
     * current argument number in building process, 
     * initialized with invalid value, set by 'start' call back
     */
    private short _curArgNum = -1;

    /**
     * condition time frame
     * initialized with 0 set by 'set' call back mechanism
     */
    private long _timeFrame = 0;
    
    /**
     * The DC id that cause the trigger of action type to send
     */
    private long _dcid = -1;
    
    /**
     * The Description template to build message
     */
    private StringBuilder _descTemplate = null;

    /**
     * The condition for analysis result
     * set by 'set' call back
     */
    private Condition _condition = null;

    /**
     * A list of arguments for the condition, held in <code>A1</code> 
     * (simple arguments), <code>A2</code> (composite arguments)
     */
    private Vector _argList = null;

    /**
     * events actions, filled by 'set' call back
     */
    private Vector _actionList = null;

    /**
     * The event's counter, number of occurrences
     */
    private int _eventCount =  -1;

    /**
     * The action's mask of event
     */
    private int _actionsMask = 0;

    /**
     * Event attached data filed by user
     */
    private String _attachedData = null;

    /**
     * event id
     */
    private String _uniqueID = null;

    /**
     * Message date
     */
    private Date _date = new Date(); 

    /**
     * Device serial number
     */
    private String _devSN = null;

    /**
     * Site name
     */
    private String _siteName = null;

    /**
     * Site id
     */
    private String _siteId = null;
    
    /**
     * Device name
     */
    private String _devName = null;

    /**
     * Polling location name
     */
    private String _plName = null;

    /** 
     * Device IP
     */
    private String _devIp = null;

    /**
     * The event's index list
     */
    private String[] _indexs = null;

    /**
     * The event's Value of index
     */
    private String _value = null;

    /**
     * The event's user data
     */
    private String _userData = null;

    /**
     * The event's Last Value of index
     */
    private String _lastValue = null;

    /**
     * originator user name
     */
    private String _origUserName = null;

    /**
     * originator user type
     */
    private String _origUserType = null;

    /**
     * The event's problem resolution
     */
    private String _problemResolution = null;

    /**
     * The event's description
     */
    private String _desc = "";
    
    /**
     * The event's description template for email subject
     */
    private String _descTmpltForEmailSubj = null;

    /**
     * The event's description template for email body
     */
    private String _descTmpltForEmailBody = null;
    
    /**
     * The event's description for email subject
     */
    private String _descForEmailSubj = null;
    
    /**
     * The event's description for email body
     */
    private String _descForEmailBody = null;
    
    /**
     * OID for action type SNMP Trap
     */
    private String _OIDForActSendSNMPTrap = null;
    
    /**
     * Check-point ID for action type Exec Check-Point
     */
    private int _cpIdForActExecCP = 0;
    
    /**
     * Check-point Instance flag for action type Exec Check-Point
     */
    private boolean _isInstForActExecCP = false;
    
    /**
     * cr id
     */
    private int _crId = 0;
    
    /**
     * Instance String
     */
    private String _instanceString = null;
    
    /**
     * list of indexes
     */
    private String _indexListString = null;
    
    /**
     * The id of object defined in InstanceEntity
     */
    private int _objId = -1;
    
    /**
     * The name of object defined in InstanceEntity
     */
    private String _objName = null;
    
    /**
     * The type of object defined in InstanceEntity
     */
    private short _objType = 0;
    
    /**
     * The time stamp defined in InstanceEntity
     */
    private long _timeStamp;
    
    /**
     * The last update time
     */
    private long _updatedTime;
    
    /**
     * OPC node id
     */
    private String _opc_node_id = null;
    
    /** Parameters used for event generation 
     */
    private StringBuilder msgParams = new StringBuilder();
    
    /**
     * create new instance of template alarm object with given creation
     * constructor parameters
     */
    public AbsAlarmEntity(int msgId, int arId, short type, short alarmType, short severity)
    {
        // Creation time and update time both start at the current time.
        _msgId = msgId;
        _arId = arId;
        _type = type;
        _alarmType = alarmType;
        _severity = severity;
        _timeStamp = System.currentTimeMillis();
        _updatedTime = System.currentTimeMillis();
    }
    
    /**
     * create new instance of alarm object from a database row,
     * update time as current
     */
    public AbsAlarmEntity(ResultSet rs) throws SQLException
    {
        _uniqueID = rs.getString("ALARM_ID");
        _msgId =  rs.getInt("ALARM_TYPE_ID");
        _type = rs.getShort("ALARM_TYPE");
        _severity = rs.getShort("SEVERITY");
        _arId = rs.getInt("ARID");
        _objId = rs.getInt("OBJECT_ID");
        _objName = rs.getString("OBJECT_NAME");
        _objType = rs.getShort("OBJECT_TYPE");
        // EXPLICIT_TIME is kept as epoch milliseconds.
        _timeStamp = rs.getTimestamp("EXPLICIT_TIME").getTime();
        _updatedTime = System.currentTimeMillis();
        
        // The columns INDEX1 to INDEX10 fill array positions 0 to 9.
        _indexs = new String[10];
        for(int i = 1; i < 11; i++){ 
            _indexs[i-1] = rs.getString("INDEX" + String.valueOf(i));
        }
        _value = rs.getString("VALUE");
        _lastValue = rs.getString("LAST_VALUE");
        _actionsMask = rs.getInt("ACTION_MASK_SET");
        _devSN = rs.getString("DEVICE_SN");
        _devIp = rs.getString("DEVICE_IP");
        _devName = rs.getString("DEVICE_NAME");
        _plName = rs.getString("PL_NAME");
        _origUserName = rs.getString("ORIGINATOR_USER");
        _origUserType = rs.getString("ORIGINATOR_USER_TYPE");
        _attachedData = rs.getString("DATA");
        _problemResolution = rs.getString("PROBLEM_RESOLUTION");
        _indexListString = rs.getString("INDEX_LIST_STR");
        _instanceString = rs.getString("INSTANCE_STR");
        // ALARM_DESC_PARAMS holds the "key=value," form written by setMsgParams.
        msgParams = new StringBuilder(rs.getString("ALARM_DESC_PARAMS"));
        // The action list is still null here, so for message id -1 only the email templates are
        // set.
        addFitActions();
    }

    //---------------------------- constructors - end -------------------------------

    //--------------------------- methods for xml generation support ----------------
    // Method overrides for interface IClassHandler
    @Override
    public void startDoc() throws SAXException
    {
    }

    @Override
    public void endDoc() throws SAXException
    {
    }

    /**
     * Ensures an empty description template exists after a <code>DT</code> element
     */
    @Override
    public void end(String name, boolean bFinished) throws SAXException
    {
        // A DT element with no text still leaves an empty template, so later reads of the template
        // find one.
        if(name.equalsIgnoreCase("DT") && _descTemplate == null)
        {
            _descTemplate = new StringBuilder();
        }
    }

    @Override
    public Object getSearchResult()
    {
        return null;
    }

    @Override
    public String getTagName()
    {
        return null;
    }

    @Override
    public void start(String name) throws SAXException
    {
        try
        {
            if (name.equalsIgnoreCase("AL"))
            {
                // Each AL element starts a fresh action list, with room for the seven action tags
                // accepted in set. For message id -1 the alarm-log action is added first.
                _actionList = new Vector(7);
                addFitActions();
                return;
            }
            if (name.equalsIgnoreCase("A1"))
            {
                setArg((short)1);
                return;
            }

            if (name.equalsIgnoreCase("A2"))
            {
                setArg((short)2);
                return;
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged and rethrown as SAXException carrying the element name, so the
            // parser stops.
            String errMsg = "name=" + name + "." ;
            Logger.ERROR(errMsg, ex);
            throw(new SAXException(errMsg, ex));
        }
    }

    @Override
    public void set(String name, String value) throws SAXException
    {
        try
        {
            if(name.equalsIgnoreCase("PI"))
            {
                _probIndct = Short.parseShort(value);
                return;
            }
            if(name.equalsIgnoreCase("C"))
            {
                setCondition(value);
                return;
            }
            if(name.equalsIgnoreCase("V"))
            {           
                setArgVal(value);
                return;
            }
            if(name.equalsIgnoreCase("TF"))
            {
                _timeFrame = Long.parseLong(value);
                return;
            }
            if (name.equalsIgnoreCase("CT"))
            {
                _corlType = Short.parseShort(value);
                return;
            }

            if(name.equalsIgnoreCase("DT"))
            {
                if(_descTemplate == null)
                {
                    _descTemplate = new StringBuilder(value);
                }
                else
                {
                    // Repeated DT values are joined by new lines into one template.
                    _descTemplate.append(XMLBuilder.c_NEW_LINE);
                    _descTemplate.append(value);
                }
                return;
            }
            if(name.equalsIgnoreCase("ESDT"))
            {
                _descTmpltForEmailSubj = value;
                return;
            }
            if(name.equalsIgnoreCase("EBDT"))
            {
                _descTmpltForEmailBody = value;
                return;
            }
        }
        catch (Exception ex)
        {
            String errMsg = "name=" + name + " value=" + value + ".";
            Logger.ERROR(errMsg, ex);
            throw(new SAXException(errMsg, ex));
        }
    }

    /**
     * sets a new <code>actionEntity</code> to actions defined in analysis
     * rules
     * @param name string tag for action
     * @param attrs attributes for ActionRuleEntity
     * @throws SAXException if fails to build an entity
     */
    @Override
    public void set(String name, Hashtable attrs) throws SAXException
    {
        try
        {
            // Only these seven action tags are handled; any other name is ignored. An AL element
            // must come first so that the action list exists.
            if(name.equalsIgnoreCase("AST") || name.equalsIgnoreCase("ATC") || 
               name.equalsIgnoreCase("ASE") || name.equalsIgnoreCase("ASR") || 
               name.equalsIgnoreCase("AML") || name.equalsIgnoreCase("AAL") || 
               name.equalsIgnoreCase("AOL"))
            {
                setActionEntity(name, attrs);
            }
        }
        catch (Exception ex)
        {
            String errMsg = "Faild to build element name="  + name + " of Alarm Entity.";
            Logger.ERROR(errMsg, ex);
            throw(new SAXException(errMsg, ex));
        }
    }

    @Override
    public abstract String toString();

    public abstract String toDbXML();
     
    //------------ common methods for events, knowledge and testing alarms -----------
    /**
     * Callback critical moment for condition 
     */
    private void setCondition(String condition) throws Exception
    {
        String name = "";
        
        // The condition text must parse as a short. The name starts with "Set " when _type is 1
        // and "Clear " otherwise. Example: type 1 and rule id 12 give "Set alarm condition for
        // analysis rule id #12".
        short num = Short.parseShort(condition);
        name = _type == 1 ? c_SET_NAME : c_CLEAR_NAME;
        name += c_ALARM_NAME + String.valueOf(_arId);
        _condition = Condition.createCondition(num, name, (short)4);
    }

    /**
     * Callback critical moment for argument
     */
    private void setArg(short argNum) throws Exception
    {
        ARArgumentWrapper arg = new ARArgumentWrapper(argNum, null);

        if(_argList == null)
        {
            _argList = new Vector(3);
        }

        // Arguments may arrive out of order. An argument numbered below the previous one is
        // inserted at position argNum - 1, so list position keeps matching argument number.
        // Example: A2 then A1 places A1 at index 0. setArgVal relies on this rule.
        if(argNum < _curArgNum)
        {
            _argList.insertElementAt(arg, argNum - 1);
        }
        else
        {
            _argList.addElement(arg);
        }
        _curArgNum = argNum;
    }

    /**
     * Callback critical moment for argument
     */
    private void setArgVal(String val) throws Exception
    {
        // A V value that comes before any A1 or A2 element has no argument to attach to and is
        // ignored.
        if(_curArgNum == -1)
        {
            return;
        }
        // The value goes to the argument most recently started, found at position _curArgNum - 1.
        ARArgumentWrapper arg =(ARArgumentWrapper)_argList.elementAt(_curArgNum - 1);
        arg.set_value(val);
    }

    /**
     * checks the length of string and limit the length
     * @param str full string
     * @param sizeLimit  maximal length
     * @param suffix appended to a cut string
     * @return limited string if it's to long
     *
     */
    private static String getLimitedString(String str, int sizeLimit, String suffix)
    {
        // Cut strings come out exactly sizeLimit long. Example: 2005 characters, limit 2000 and
        // suffix "..." keep the first 1997 characters plus "...". The string must be non-null and
        // sizeLimit at least the suffix length.
        if(str.length() > sizeLimit)
        {
            str = str.substring(0, sizeLimit - suffix.length()) + suffix;
        }
        return(str);
    }
    
    /**
     * Retrieves data in XML string for feature;
     * common part for type of events
     */
    protected final void toString(XMLBuilder xb)
    {
        Hashtable attr = new Hashtable();

        xb.addElement("IL", false);
        if(_indexs != null)
        {
            for(int i = 0; i < _indexs.length; i++)
            {
                // The index list ends at the first empty entry; entries after it are not written.
                if(_indexs[i].length() < 1)
                {
                    break;
                }
                xb.addElement("I", false);
                xb.addCDATAElement(_indexs[i]);
                xb.close();
            }
        }
        xb.close();
        
        xb.addElement("Cnt", String.valueOf(_eventCount));
        // The description is capped at 2000 characters in this XML.
        xb.addElement("Dsc", getLimitedString(_desc, 2000, "..."));

        if(_date != null)
        {
            DateParser dp = DateParser.getInstance();
            xb.addNode(dp.toXml(_date.getTime()));
        }

        xb.addElement("AD", false);
        xb.addCDATAElement(_attachedData);
        xb.close();

        attr.put("SN", _devSN);
        xb.addElement("Device", attr, true);
    }

    /**
     * Retrieves data in XML string for dataBase;
     * common part for type of events
     */
    protected final void toDbXML(XMLBuilder xb)
    {
        xb.addElement("PI", String.valueOf(_probIndct));

        // Requires a condition and a description template. A C element and a DT element, even an
        // empty DT, must have been parsed.
        xb.addElement("C", String.valueOf(_condition.get_type()));
        int len = _argList != null ? _argList.size() : 0;
        for(int i = 0; i < len; i++)
        {
            ARArgumentWrapper arg =(ARArgumentWrapper)_argList.elementAt(i);
            xb.addNode(arg.toString());
        }
        xb.addElement("TF", String.valueOf(_timeFrame));
        xb.addElement("CT", String.valueOf(_corlType));
        xb.addElement("DT", _descTemplate.toString());

        xb.addElement("AL", false);
        len = _actionList != null ? _actionList.size() : 0;
        for(int i = 0; i < len; i++)
        {
            ActionRuleEntity ace = (ActionRuleEntity)_actionList.elementAt(i);
            xb.addNode(ace.toString());
        }
        xb.close();
    }

    /**
     * Creates and Sets a new Action Entity
     * @param type tag name of the action
     * @param attrs attribute parameters for action entity
     */
    private void setActionEntity(String type, Hashtable attrs) throws IllegalArgumentException
    {
        ActionRuleEntity ace = new ActionRuleEntity(type, attrs);
        if( ! _actionList.contains(ace))
        {
            _actionList.addElement(ace);
        }
    }

    /**
     * creates and returns a copy of this event; the action list, the argument
     * list and the condition are cloned, other fields are copied shallowly
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Fields other than the three lists below stay shared with the copy, including the
        // description template builder, the index array and the date. Changing those in place
        // affects both objects.
        AbsAlarmEntity absAlarm = (AbsAlarmEntity) super.clone();

        if ( _actionList != null )
        {
            absAlarm._actionList = new Vector(7);
            for ( Iterator it = _actionList.iterator(); it.hasNext(); )
            {
                ActionRuleEntity actionRuleEntity = (ActionRuleEntity) it.next();
                absAlarm._actionList.add( actionRuleEntity.clone() );
            }
        }
        if ( _argList != null )
        {
            absAlarm._argList = new Vector(3);
            for ( Iterator it = _argList.iterator(); it.hasNext(); )
            {
                ARArgumentWrapper argumentWrapper = (ARArgumentWrapper) it.next();
                absAlarm._argList.add( argumentWrapper.clone() );
            }
        }
        if ( _condition != null )
        {
            absAlarm._condition = (Condition)_condition.clone();
        }
        return absAlarm;
    }
    
    /**
     * Adds the alarm log action and email templates for knowledge alarms
     */
    private void addFitActions()
    {
        // Only message id -1 gets the alarm-log action and the knowledge email templates;
        // getCategory also reports -1 as "Knowledge".
        switch(_msgId)
        {
            case -1:
                if(_actionList != null)
                {
                    // Type 64 is the alarm-log bit (0x40) in executeActions. Parameter "1" makes
                    // getActionMask count it, since entries with parameter "0" are left out.
                    ActionRuleEntity ace = new ActionRuleEntity(64, "1", false, null);
                    // Duplicates are detected through ActionRuleEntity equality, so repeated AL
                    // elements or repeated calls add this action only once.
                    if(! _actionList.contains(ace))
                    {
                        _actionList.add(ace);
                    }
                }
                // The templates are looked up again on every call, replacing any ESDT or EBDT
                // values parsed earlier.
                _descTmpltForEmailSubj = TemplateRepository.getInstance().getTemplate("KnowledgeAlarmEmailSubject.txt");
                _descTmpltForEmailBody = TemplateRepository.getInstance().getTemplate("KnowledgeAlarmEmailBody.txt");
                break;
            default: break;
        }
    }

    /**
     * Initializes parameters of message</br>
     * Can be used for messages generation.
     * @param params Hash with pairs</br>
     *              Key : parameter</br>
     *              Value : value 
     */
    private void initMessageParameters(Map<String, String> params)
    {
        String idxStr = "";

        //System params
        if(_siteName != null)
        {
            params.put("$site_name", _siteName);
        }
        if(_siteId != null)
        {
            params.put("$site_code", _siteId);
        }
        if(_devName != null)
        {
            params.put("$device_name", _devName);
        }
        if(_devIp != null)
        {
            params.put("$device_ip", _devIp);
        }
        if(_opc_node_id != null)
        {
            params.put("$node_id", _opc_node_id);
        }

        //Knowledge params
        idxStr = " ";
        if(_indexs != null)
        {
            for(int i = 0; i < _indexs.length; i++)
            {
                if(_indexs[i].length() < 1)
                {
                    break;
                }
                idxStr += _indexs[i] + " ";
            }
            idxStr = idxStr.trim();
        }

        // "$index" is omitted only when there is no index array. An array whose first entry is
        // empty still puts "$index" with an empty value. Example: {"a", "b", "", ...} gives "a b".
        if( ! idxStr.equals(" "))
        {
            params.put("$index", idxStr);
        }
        if(_value != null)
        {
            params.put("$value", _value);
        }
        if(_lastValue != null)
        {
            params.put("$last_value", _lastValue);
        }
        if(_desc != null && ! _desc.equals(""))
        {
            // The current description is fed in as "$problem_description", so generateMessage
            // builds the new description from the old one.
            params.put("$problem_description",getDescription());
        }
    }

    /**
     * Sets the new generated Description.
     */
    public void generateMessage(Map<String, String> params)
    {
        // The caller's map is filled in place. Alarm fields overwrite any caller entries with the
        // same keys, and entries for null fields are left as the caller set them.
        initMessageParameters(params);

        // Requires a description template, set either by a DT element or by setDescTemplate.
        String message = _descTemplate.toString();
        
        setDescription(generateMessage(message, params));
    }
    
    /**
     * Generates email subject and body from their templates
     */
    public void generateEmailMessage(Map<String, String> params)
    {
        initMessageParameters(params);
        
        // A missing email template yields a null description, which the getters report as "".
        _descForEmailSubj = generateMessage(_descTmpltForEmailSubj, params);
        _descForEmailBody = generateMessage(_descTmpltForEmailBody, params);
    }
    
    /**
     * Generates email message for particular locale
     */
    public String generateLocaleEmailMessage(String msgId, String localeId, String message, String messageKey, HashMap<String, String> params)
    {
        initMessageParameters(params);

        LocaleManager localeManager = LocaleManager.getInstance();
        // The text used is the "alarms" property for the given locale and key; the message
        // argument is replaced before use.
        message = localeManager.getPropertyKeyValue("alarms", localeId, messageKey);

        return generateMessage(message, params);
    }

    /**
     * Replaces every parameter key found in the message with its value</br>
     * Keys whose value is null are skipped.
     */
    public static String generateMessage(String message, Map<String, String> params)
    {
        PatternCompiler compiler = new Perl5Compiler();
        PatternMatcher matcher = new Perl5Matcher();
        StringSubstitution sbstn = new StringSubstitution();

        // A null or empty message, or no parameters, is returned unchanged, which may be null.
        if(message == null || message.length() <= 0 || params == null || params.isEmpty())
        {
            return(message);
        }

        Iterator iter = params.keySet().iterator();
        while(iter.hasNext())
        {
            String tmplKey = (String)iter.next();
            String tmplVal = params.get(tmplKey);
            // Keys with a null value stay in the text as written.
            if(tmplVal == null)
            {
                continue;
            }
            // The key is prefixed with a backslash so its leading '$' is matched literally, not as
            // an end-of-line anchor. Example: "$value" becomes the pattern "\$value".
            // StringSubstitution inserts the value as literal text.
            message = changeDescField(matcher, compiler, sbstn,
                                      message, "\\" + tmplKey, tmplVal);
        }

        return(message);
    }

    /**
     * Performs replacement of variable values in description string
     * @param tmplt description template string
     * @param re regular expression used for parsing
     * @param val value used
     */
    private static String changeDescField(PatternMatcher matcher, PatternCompiler compiler, 
                                          StringSubstitution sbstn, 
                                          String tmplt, String re, 
                                          String val)
    {
        String newDesc = tmplt;
        try
        {
            sbstn.setSubstitution(val);
            // All occurrences are replaced, across every line of a multi-line template.
            Pattern pattern = compiler.compile(re, Perl5Compiler.MULTILINE_MASK);
            newDesc = Util.substitute(matcher, pattern, 
                                      sbstn, tmplt, Util.SUBSTITUTE_ALL);
        }
        catch (MalformedPatternException e)
        {
            // A pattern that fails to compile is logged, and the text is returned without this
            // replacement.
            Logger.ERROR("Problem to execute the regular expression....", e);
        }
        return(newDesc);
    }
    
    /**
     * Updates siteName and siteId
     * 
     * @param siteId
     * @param siteName
     * 
     */
    public void updateFields(String siteId, String siteName)
    {
        _siteId = siteId;
        _siteName = siteName;
    }
    
    //-------------------- ActionRules related methods begin --------------------
    /**
     * Sets an actions mask
     * @param mask new actions mask
     * @param cpId int check-point ID used in 'Exec Check-Point' action
     * @param isInst instance flag used in 'Exec Check-Point' action
     * @param oid OID used in 'Send SNMP Trap' action
     */
    protected void setActionMask(int mask, int cpId, boolean isInst, String oid)
    {
        _actionsMask = mask;
        _cpIdForActExecCP = cpId;
        _isInstForActExecCP = isInst;
        _OIDForActSendSNMPTrap = oid;
    }
    
    /**
     * Sets the actions Entities
     * @param actions The Vector to add action entities to
     */
    public void executeActions(Vector actions, SubRequest sr)
    {
        int mask = getActionMask();
        int action = 1;
        
        // A mask of zero or below never enters the loop, so no actions are created.
        while(mask > 0)
        {
            if((mask & 1) != 0)
            {
                try
                {
                    if(action == 0x01 /* Alarm List action */)
                    {
                        // The alarm list action is dated 60000 ms, one minute, after now; every
                        // other action is dated now or carries no date.
                        ActionSendAlarmList act = new ActionSendAlarmList(new Date(System.currentTimeMillis() +
                                                               60000L),
                                                      (AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                    else if(action == 0x02 /* Email action */)
                    {
                        ActionSendEMail act = new ActionSendEMail(new Date(), (AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                    else if(action == 0x04 /* Activate Check-Point action */)
                    {
                        ActionActivateCP act = createActionActivateCP(sr);
                        actions.add(act);
                    }
                    else if(action == 0x08 /* Send SNMP trap action */)
                    {
                        ActionSendSNMPTrap act = new ActionSendSNMPTrap(new Date(), (AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                    else if(action == 0x40 /* Write to alarm log action */)
                    {
                        ActionWriteToAlarmLog act = new ActionWriteToAlarmLog((AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                    else if(action == 0x10 /* Write to audit log action */)
                    {
                        ActionWriteToAuditLog act = new ActionWriteToAuditLog((AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                    else if(action == 0x20 /* Write to operation log action */)
                    {
                        ActionWriteToOperLog act = new ActionWriteToOperLog((AbsAlarmEntity)clone());
                        actions.add(act);
                    }
                }
                catch (CloneNotSupportedException e)
                {
                    // A failed clone or a SiteException skips only this action; the loop goes on
                    // with the remaining bits.
                    Logger.ERROR("Failed to clone alarm entity");
                }
                catch (SiteException e)
                {
                    Logger.LOG("Failed to create action of type number "+String.valueOf(action) +" exception description:" + e.getMessage());
                }    
            }
            
            // Bit n of the mask selects the action whose code is 1 << n, so the mask shifts right
            // while the code shifts left in step. Example: mask 0x45 yields the alarm list (0x01),
            // check-point (0x04) and alarm log (0x40) actions. The loop ends once no set bits
            // remain, and bits with no matching branch produce nothing.
            mask >>= 1;
            action <<= 1;
        }
    }
    
    protected ActionActivateCP createActionActivateCP(SubRequest sr)
    {
        ActionActivateCP act = new ActionActivateCP(new Date());
        // The instance entity is built from the object fields loaded from the database row or from
        // addAditionalParams.
        InstanceEntity insEnt = new InstanceEntity(_objId);
        insEnt.createIndexList(_indexListString);
        insEnt.set_crID(_crId);
        insEnt.set_objID(_objId);
        insEnt.set_objName(_objName);
        insEnt.set_objType(_objType);
        insEnt.set_timeStamp(_timeStamp);
        insEnt.setInstanceString(_instanceString);
        // Type 4 matches the check-point bit. The entity carries the configured check-point id,
        // instance flag and OID.
        ActionRuleEntity arEnt = new ActionRuleEntity(4, 
                                                      String.valueOf(_cpIdForActExecCP), 
                                                      _isInstForActExecCP,
                                                      _OIDForActSendSNMPTrap);
        arEnt.set_instanceEntity(insEnt);
        arEnt.set_objectID(_objId);
        arEnt.set_severity(new SeverityWrapper(_severity));
        arEnt.set_vendorDescription(_problemResolution);
        act.set(sr, arEnt);
        return act;
    }
    
    public boolean isInstForActExecCP()
    {
        // Once true, the flag stays true. Any action marked as instance turns it on. While it is
        // false the action list must exist.
        if(!_isInstForActExecCP)
        {
            for (Iterator iter = _actionList.iterator(); iter.hasNext();)
            {
                ActionRuleEntity ace = (ActionRuleEntity)iter.next();
                if(ace.isInstance())
                {
                    _isInstForActExecCP = true;
                    break;
                }
            }
        }
        return _isInstForActExecCP;
    }
    
    public int getCPIdForActExecCP()
    {
        // A check-point id below 1 is looked up from the first type-4 action, the check-point bit.
        // An empty parameter leaves the id at 0, and a non-numeric one throws
        // NumberFormatException. Requires the action list to exist.
        if(_cpIdForActExecCP < 1)
        {
            for (Iterator iter = _actionList.iterator(); iter.hasNext();)
            {
                ActionRuleEntity ace = (ActionRuleEntity)iter.next();
                if(ace.getType() == 4)
                {
                    String cpId = ace.get_parameter();
                    if(cpId.length() > 0)
                    {
                        _cpIdForActExecCP = Integer.parseInt(cpId);
                    }
                    break;
                }
            }
        }
        return _cpIdForActExecCP;
    }
    
    public String getOIDForActSendSNMPTrap()
    {
        if(_actionList != null)
        {
            for (Iterator iter = _actionList.iterator(); iter.hasNext();)
            {
                ActionRuleEntity ace = (ActionRuleEntity)iter.next();
                if(ace.getType() == 8)
                {
                    _OIDForActSendSNMPTrap = ace.getOid();
                    // An OID longer than five characters without a leading dot gets one. Example:
                    // "1.2.3.4.5" becomes ".1.2.3.4.5". Only the first type-8 action, the SNMP
                    // trap bit, is consulted.
                    if(_OIDForActSendSNMPTrap != null && _OIDForActSendSNMPTrap.length() > 5 && !_OIDForActSendSNMPTrap.startsWith("."))
                    {
                        _OIDForActSendSNMPTrap = "." + _OIDForActSendSNMPTrap;
                    }
                    break;
                }
            }
        }
        // Without any source the result is "", never null.
        if(_OIDForActSendSNMPTrap == null)
        {
            _OIDForActSendSNMPTrap = "";
        }
        return _OIDForActSendSNMPTrap;
    }
    
    /**
     * Retrieves the actions mask
     */
    public int getActionMask()
    {
        // The mask is derived from the action list only while it is still zero. It is the bitwise OR of
        // the types of actions whose parameter is not "0". Example: types 1 and 64, both with
        // parameter "1", give 65. A non-zero result is kept and later calls return it unchanged; a
        // zero result is recomputed on every call.
        if((_actionsMask == 0) && (_actionList != null))
        {
            int actTypeMask = 0;
            for (Iterator iter = _actionList.iterator(); iter.hasNext();)
            {
                ActionRuleEntity ace = (ActionRuleEntity)iter.next();
                if( ! ace.get_parameter().equals("0"))
                {
                    actTypeMask |= ace.getType();
                }
            }
            _actionsMask = actTypeMask;
        }
        return _actionsMask;
    }
    
    //-------------------- ActionRules related methods end --------------------

    //---------------------------- XML Builder support begin ----------------------

    /**
     * date of occurrence
     * @param date new message date
     */
    protected void setDate(Date date)
    {
        _date = date;
    }
    
    /**
     * @param _value new value that is the subject of alarm
     */
    protected void setValue(String _value)
    {
        this._value = _value;
    }
    
    /**
     * The event's counter, number of occurrences
     * @param eventCount new number of event occurrences
     */
    protected void setEventCount(int eventCount)
    {
        _eventCount = eventCount;
    }
    
    /**
     * set dcId
     * @param dcid
     */
    public void setDcid(long dcid)
    {
        _dcid = dcid;
    }
    
    //-------------setters can be invoked by some knowledge-------------------------
    /**
     * Set the new description template
     * @param descTemplate the new template, null is treated as empty
     */
    protected void setDescTemplate(String descTemplate)
    {
        if(descTemplate == null)
        {
            // A null template is stored as empty, so the template is never null afterwards.
            descTemplate = "";
        }
        _descTemplate  = new StringBuilder(descTemplate);
    }

    /**
     * The event full description
     * @param desc new description to assign to this alarm
     */
    protected void setDescription(String desc)
    {
        // A null description is ignored and the previous one is kept, so _desc stays non-null.
        if(desc != null)
        {
            _desc = desc;
        }
    }
    
    /**
     * The event description for Email body
     * @param descForEmailBody description for Email body
     */
    protected void setDescForEmailBody(String descForEmailBody)
    {
        this._descForEmailBody = descForEmailBody;
    }
    
    /**
     * The event description for Email subject
     * @param descForEmailSubj description for Email subject
     */
    protected void setDescForEmailSubj(String descForEmailSubj)
    {
        this._descForEmailSubj = descForEmailSubj;
    }

    /**
     * set the detected severity level
     */
    protected void setSeverity(short severity)
    {
        _severity = severity;
    }


    /**
     * set the device IP
     */
    public void setDeviceIp(String devIp)
    {
        // The stored IP is limited to 1000 characters through StringUtils.truncateGracefully.
        _devIp = StringUtils.truncateGracefully(devIp, 1000);
    }

    /**
     * set the device Name
     * 
     */
    public void setDeviceName(String devName)
    {
        _devName = devName;
    }

    /**
     * set the device SN
     * 
     */
    public void setDeviceSN(String devSN)
    {
        _devSN = devSN;
    }
    
    /**
     * set the polling location Name
     * 
     */
    public void setPlName(String plName)
    {
        _plName = plName;
    }
    
    /**
     * set the event AttachData, filled by user
     * @param attachedData new attached data
     */
    public void setAttachData(String attachedData)
    {
        _attachedData = attachedData;
    }
    
    /**
     * set the origUserName
     * @param origUserName new origUserName  
     */
    public void setOrigUserName(String origUserName)
    {
        _origUserName = origUserName;
    }
    
    /**
     * set the origUserType
     * @param origUserType new origUserType  
     */
    public void setOrigUserType(String origUserType)
    {
        _origUserType = origUserType;
    }
    //--------------------- getters of static parameters ---------------------------

    /**
     * Retrieves the event's message id
     */
    public int getMsgId()
    {
        return(_msgId);
    }

    /**
     * Retrieves the event's type
     */
    public short getType()
    {
        return(_type);
    }

    /**
     * Retrieves the event's severity level
     */
    public short getSeverity()
    {
        return(_severity);
    }

    /**
     * Retrieves the correlation type
     */
    public short getCorlType()
    {
        return _corlType;
    }

    //-------------------- getters for dynamic parameters -----------------------------
    /**
     * Retrieves the event's Description template
     * May contain variable names
     * @return full description
     * */
    public String getDescTemplate()
    {
        // Requires a template; the constructors do not create one.
        return _descTemplate.toString();
    }

    /**
     * Retrieves the event's full Description
     * */
    public String getDescription()
    {
        return(_desc);
    }

    /**
     * Retrieves the event's Description for Email Subject
     * */
    public String getDescForEmailSubj()
    {
        return _descForEmailSubj != null ? _descForEmailSubj : "";
    }

    /**
     * Retrieves the event's Description for Email Body
     * */
    public String getDescForEmailBody()
    {
        return _descForEmailBody != null ? _descForEmailBody : "";
    }

    /**
     * Retrieves the Correlation Count
     * @return the value of the first argument, or 1 if it is not a number
     */
    public int getCorrelationCount()
    {
        // Requires at least one argument. The first argument's value is the count, and 1 is used
        // when it is not a number.
        int corrCnt = 1;
        
        try
        {
            corrCnt = Integer.parseInt( ((ARArgumentWrapper)_argList.get(0)).get_value() );
        }
        catch ( NumberFormatException nfe ) 
        {
            Logger.ERROR( "Failed to format number from argument list parameter for correlation count." );
        }
        
        return corrCnt;
    }

    /**
     * Retrieves the event's category 
     */
    public String getCategory()
    {
        // Message id -1 and the four listed ids are "Knowledge"; every other id is "System".
        if(_msgId != -1 && 
           _msgId != 2228269 && 
           _msgId != 2228270 && 
           _msgId != 2228271 && 
           _msgId != 2228272)
        {
            return("System");
        }
        else
        {
            return("Knowledge");
        }
    }

    /**
     * Retrieves the event's time frame
     */
    public long getTimeFrame()
    {
        return(_timeFrame);
    }

    /**
     * Retrieves the event's condition type
     */
    public short getCondition()
    {
        // Requires a condition from a C element or from cloning.
        return _condition.get_type();
    }

    /**
     *  Retrieves the event's DC id
     */
    public long getDcId()
    {
        return(_dcid);
    }

    /**
     * Retrieves the event's alarm id
     */
    public String getAlarmID()
    {
        return(_uniqueID);
    }

    /**
     * Retrieves the event's analysis rule id
     */
    public int getArId()
    {
        return(_arId);
    }

    /**
     * Retrieves the event's index value
     */
    public String getValue()
    {
        return(_value);
    }

    /**
     * Retrieves the event's last update index value
     */
    public String getLastValue()
    {
        return(_lastValue);
    }

    /**
     * Retrieves the event's time stamp
     */
    public long getTimeStamp()
    {
        return(_timeStamp);
    }

    /**
     * set the time stamp
     * @param timeStamp new date to set
     */
    public void setTimeStamp(long timeStamp)
    {
        _timeStamp = timeStamp;
    }
    
    /**
     * Retrieves the event's last update time
     */
    public long getUpdatedTime()
    {
        return(_updatedTime);
    }

    /**
     * Retrieves the event's device SN
     */
    public String getDeviceSN()
    {
        return(_devSN);
    }

    /**
     * Retrieves the event's device IP
     */
    public String getDeviceIp()
    {
        return _devIp != null ? _devIp : "";
    }
    
    /**
     * Retrieves the event's device Name
     */
    public String getDeviceName()
    {
        return _devName != null ? _devName : "";
    }

    /**
     * Retrieves the event's polling location Name
     */
    public String getPlName()
    {
        return(_plName);
    }

    /**
     * Retrieves the event's user data
     */
    public String getUserData()
    {
        return(_userData);
    }

    /**
     * Retrieves the event's attached data
     */
    public String getAttachedData()
    {
        return(_attachedData);
    }

    /**
     * Retrieves the origUserName
     */
    public String getOrigUserName()
    {
        return(_origUserName != null ? _origUserName : "");
    }

    /**
     * Retrieves the origUserType
     */
    public String getOrigUserType()
    {
        return(_origUserType != null ? _origUserType : "");
    }

    //---------------------------- other getters -------------------------------------   
    /**
     * Retrieves the alarm type in forms of System / Knowledge
     */
    public short getAlarmType()
    {
        return(_alarmType);
    }
    
    /**
     * Retrieves object's name
     */
    public String getObjectName()
    {
        return _objName;
    }

    /**
     * Retrieves problem's resolution
     */
    public String getProblemResolution()
    {
        return _problemResolution;
    }
    
    /**
     * Retrieves concatenated String of indexes  
     */
    public String getIndexesStr()
    {
        String indexesStr = "";
        if(_indexs != null)
        {
            for(int i = 0; i < _indexs.length; i++)
            {
                // The same rule as the XML index list applies: stop at the first empty entry and
                // join with single spaces.
                if(_indexs[i].length() < 1)
                {
                    break;
                }
                indexesStr += _indexs[i] + " ";
            }
        }
        
        return indexesStr.trim();
    }

    /**
     * set additional param to current AbsAlarmEntity instance
     */
    public void addAditionalParams(Map params)
    {
        _uniqueID = (String) params.get("ALARM_ID");
        // Each of these keys must be present with the boxed type cast here; a missing numeric
        // value fails on unboxing.
        _arId =  (Integer) params.get("ARID");
        _objId = (Integer) params.get("OBJECT_ID");  
        _objName = (String) params.get("OBJECT_NAME");
        _objType = (Short) params.get("OBJECT_TYPE");
        _timeStamp = ((Timestamp) params.get("EXPLICIT_TIME")).getTime();
        
        _indexs = new String[10];
        
        for (int i = 1; i < 11; i++)
        {
            _indexs[i-1] = (String) params.get("INDEX" + String.valueOf(i));
        }
        
        _value = (String) params.get("VALUE");
        _lastValue = (String) params.get("LAST_VALUE");
        _eventCount =  (Integer) params.get("SET_COUNTER");
        _devSN = (String) params.get("DEVICE_SN");
        
        // USER_DATA fills the attached data here, where the database constructor reads the DATA
        // column.
        _attachedData = (String) params.get("USER_DATA");
        _problemResolution = (String) params.get("PROBLEM_RESOLUTION");
        _indexListString = (String) params.get("INDEX_LIST_STR");
        _instanceString = (String) params.get("INSTANCE_STR");
        _opc_node_id = (String) params.get("OPC_NODE_ID");
        addFitActions();
    }
    
    public StringBuilder getMsgParams()
    {
        return msgParams;
    }
    
    public void setMsgParams(Map<String, String> params)
    {
        msgParams = new StringBuilder();
        
        // Each entry is stored as "key=value," in the map's iteration order. Example: {"$value":
        // "5"} gives "$value=5,". A null map leaves the parameters empty.
        if ((params == null))
        {
           return; 
        }
        
        Set<String> set = params.keySet();
        
        if (set.size() > 0)
        {
            Iterator<String> iterator = set.iterator();
            
            while(iterator.hasNext())
            {
                String key = iterator.next();
                String value = params.get(key);
                if ("$device_ip".equals(key))
                {
                    // The device IP is limited to 1000 characters, the same limit setDeviceIp
                    // applies.
                    value = StringUtils.truncateGracefully(value, 1000);
                }
                msgParams.append(key).append('=').append(value);
                msgParams.append(',');
                        
            }
        }
    }
    
    /**
     * 
     * @return Parameters used for event generation as HashMap
     */
    public HashMap<String, String> getHashMapMsgParams()
    {
        HashMap<String, String> hashMapParams = new HashMap<String, String>();
        
        // Parsing splits on ',' and then on '='. Only the text up to a second '=' is kept, and
        // entries with no value are dropped, since empty tokens are skipped. Example:
        // "a=1,b=,c=x=y," gives {a=1, c=x}.
        StringTokenizer stringTokAllParams = new StringTokenizer(
                                                msgParams.toString(), ",");
        StringTokenizer stringTokParam;
        String paramKey, paramValue;
        while (stringTokAllParams.hasMoreTokens())
        {
            stringTokParam = new StringTokenizer(stringTokAllParams.nextToken(), "=");
            paramKey = stringTokParam.nextToken();
            
            if (stringTokParam.hasMoreTokens())
            {
                paramValue = stringTokParam.nextToken();
                hashMapParams.put(paramKey, paramValue);
            }
        }
        
        return hashMapParams;
    }

    public String toStringForLogKnowledge(String deviceSN, String indexListString)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("{");
        sb.append("arId=").append(_arId);
        // Uses the passed serial number and index list, not the alarm's own fields.
        sb.append(", devSN='").append(deviceSN).append('\'');
        sb.append(", indexListString='").append(indexListString).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String toStringForLogSystem()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getName()).append("{");
        sb.append("msgId=").append(_msgId);
        sb.append(", devSN='").append(_devSN).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
