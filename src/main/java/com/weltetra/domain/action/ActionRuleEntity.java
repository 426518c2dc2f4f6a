package com.weltetra.domain.action;

import com.weltetra.common.InstanceEntity;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

/**
 * this class is the entity of action for alarm
 */

public class ActionRuleEntity implements Cloneable
{
    /**number of possible actions (report, email, activate CP, SNMP trap, audit/oper/alarm log)*/
    public static final int c_NUM_OF_ACTIONS = 7;

    /**
     * XML tag names for each action type; the constructor and getTypeTagName map between these and
     * the numeric types below.
     */
    public static final String c_ACT_REPORT_TAG = "ASR";
    public static final String c_ACT_EMAIL_TAG = "ASE";
    public static final String c_ACT_CP_TAG = "ATC";
    public static final String c_ACT_SNMP_TRAP_TAG = "AST";
    public static final String c_ACT_WRT_TO_AUDIT_LOG_TAG = "AAL";
    public static final String c_ACT_WRT_TO_OPER_LOG_TAG = "AOL";
    public static final String c_ACT_WRT_TO_ALARM_LOG_TAG = "AML";
    public static final String c_VALUE_TAG = "V";
    public static final String c_II_TAG = "II";
    public static final String c_OID_TAG = "OID";

    /**
     * Each action type is a distinct bit (1, 2, 4 up to 0x40), so the values never overlap.
     */
    public static final int c_ACT_REPORT_TYPE = 1;
    public static final int c_ACT_EMAIL_TYPE  = 2;
    public static final int c_ACT_CP_TYPE     = 4;
    public static final int c_ACT_SNMP_TRAP_TYPE = 8;
    public static final int c_ACT_WRT_TO_AUDIT_LOG_TYPE = 0x0010;
    public static final int c_ACT_WRT_TO_OPER_LOG_TYPE  = 0x0020;
    public static final int c_ACT_WRT_TO_ALARM_LOG_TYPE = 0x0040;

    private static String c_TRUE = "1";
    private static String c_FALSE = "0";

    private int _arId = -1;                                 //ar id
    private int _objID = -1;                                //id of collected instance. *note that used only in CP actions
    private int _type;                                         //action type
    private String _parameter;                         //parameter value. for Report & Email: none, for execute CP: CP ID
    private String _siteDescription = "";       //report parameter used only for report action
    private String _vendorDescription = "";     //report parameter used only for report action
    private String _oid = null;    

    private boolean _isInstance = false;                //is the entity apply to all instances of the device  *note that used only in CP actions
    private SeverityWrapper _severity;           //alarm severity
    private InstanceEntity _instanceEntity = null;      //action instance entity

    /**
     * constructor
     */
    public ActionRuleEntity(String actionType, Hashtable attributes) throws IllegalArgumentException
    {
        // An unrecognized tag throws IllegalArgumentException; a null tag throws
        // NullPointerException from equals.
        if (actionType.equals(c_ACT_CP_TAG))
            _type = c_ACT_CP_TYPE;
        else if (actionType.equals(c_ACT_EMAIL_TAG))
            _type = c_ACT_EMAIL_TYPE;
        else if (actionType.equals(c_ACT_REPORT_TAG))
            _type = c_ACT_REPORT_TYPE;
        else if (actionType.equals(c_ACT_SNMP_TRAP_TAG))
            _type = c_ACT_SNMP_TRAP_TYPE;
        else if (actionType.equals(c_ACT_WRT_TO_ALARM_LOG_TAG))
            _type = c_ACT_WRT_TO_ALARM_LOG_TYPE;
        else if (actionType.equals(c_ACT_WRT_TO_AUDIT_LOG_TAG))
            _type = c_ACT_WRT_TO_AUDIT_LOG_TYPE;
        else if (actionType.equals(c_ACT_WRT_TO_OPER_LOG_TAG))
            _type = c_ACT_WRT_TO_OPER_LOG_TYPE;
        else
            throw (new IllegalArgumentException ("the type :" + actionType + " is illegal "));

        // Only the string "1" under II marks the rule as per-instance; an absent or other value
        // leaves it false. An empty OID is kept as null.
        _parameter = (String)attributes.get(c_VALUE_TAG);
        Object obj = attributes.get(c_II_TAG);
        if ((obj != null) && (obj.equals(c_TRUE)))
            _isInstance = true;
        String oid = (String)attributes.get(c_OID_TAG);
        if ((oid != null) && (oid.length() > 0))
            _oid = oid;     
    }

    /**
     * Takes the numeric type as given, without checking it against the known types.
     */
    public ActionRuleEntity(int actionType, String paramValue, boolean isInstance, String oid)
    {
        _type = actionType;
        _parameter = paramValue;
        _isInstance = isInstance;
        _oid = oid;
    }

    /**
     * gets the parameter type used for report and email
     * @return String
     */
    public String get_parameter()
    {
        return _parameter;
    }

    /**
     * gets the action severity
     * @return SeverityWrapper
     */
    protected SeverityWrapper get_severity()
    {
        return _severity;
    }

    /**
     * gets report details. used only for report. site description.
     * @return String
     */
    public String getSiteDescription ()
    {
        return _siteDescription;
    }

    /**
     * gets the action type
     * @return int
     */
    public int getType()
    {
        return _type;
    }

    /**
     * gets report details. used only for report. vendor description.
     * @return String
     */
    public String get_vendorDescription ()
    {
        return _vendorDescription;
    }

    /**
     * sets the action severity
     * @param new_severity
    */
    public void set_severity (SeverityWrapper new_severity ) {
        _severity = new_severity;
    }

    /**
     * sets report details. used only for report. site description.
     * @param new_siteDescription
     */
    public void set_siteDescription (String new_siteDescription ) {
        _siteDescription = new_siteDescription;
    }

    /**
     * sets report details. used only for report. vendor description.
     * @param new_vendorDescription
     */
    public void set_vendorDescription (String new_vendorDescription ) {
        _vendorDescription = new_vendorDescription;
    }

    public String toString ()
    {
        XMLBuilder builder = new XMLBuilder ();

        // c_NUM_OF_ACTIONS only sizes the attribute table here.
        Hashtable attr = new Hashtable (c_NUM_OF_ACTIONS);
        attr.put( c_VALUE_TAG, _parameter);
        if (_isInstance)
            attr.put(c_II_TAG,  c_TRUE);
        else
            attr.put(c_II_TAG,  c_FALSE);

        // A null OID is written as an empty attribute, which the parsing constructor reads back as
        // null, so the value survives a round trip.
        if (_oid != null)
            attr.put( c_OID_TAG, _oid);
        else
            attr.put( c_OID_TAG, "");
        builder.addElement(getTypeTagName(), attr, true);

        return builder.toString();
    }

    /**
     * gets the action elemnt to be sent to VI
     * @param xb
     */
    protected void getARViolationString (XMLBuilder xb)
    {
        // Writes an AV element holding SS with the site description and, only when the vendor
        // description is non-empty, VS; the last close ends AV.
        Hashtable attr = new Hashtable(3);
        attr.put("ID" , String.valueOf(_arId));
        attr.put("SE" , String.valueOf(_severity));
        xb.addElement("AV" ,attr ,false);

        xb.addElement ("SS",false);
        xb.addCDATAElement(_siteDescription);
        xb.close();

        if (_vendorDescription != null && ! _vendorDescription.equals(""))
        {
            xb.addElement("VS" , false);
            xb.addCDATAElement(_vendorDescription);
            xb.close();
        }

        xb.close();
    }

/**
     * is the entity applied to all instances
     * @return boolean
     */
    public boolean isInstance()
    {
        return _isInstance;
    }

/**
     * set flag if the application is to all or single instance
     * @param new_isInstance
     */
    public void set_isInstance (boolean new_isInstance)
    {
        _isInstance = new_isInstance;
    }

    /**
     * gets action entity instance (if one)
     * @return InstanceEntity (a copy of the original object)
     */
    public InstanceEntity get_instanceEntity()
    {
        return new InstanceEntity(_instanceEntity);
    }

    protected int get_objID()
    {
        return _objID;
    }

/**
     * sets action entity instance (if one)
     * @param new_instanceEntity
     */
    public void set_instanceEntity (InstanceEntity new_instanceEntity)
    {
        // The instance entity is kept only for per-instance CP rules and for e-mail rules, so the
        // type and instance flag must be set before this call; otherwise it is cleared.
        if ( (_type==c_ACT_CP_TYPE && _isInstance) || _type==c_ACT_EMAIL_TYPE)
            _instanceEntity = new_instanceEntity;
        else
            _instanceEntity = null;
    }

    /**
     * sets action ObjectID (if one). only for CP
     * @param new_objID
     */
    public void set_objectID (int new_objID)
    {
        // Same rule as the instance entity, but only per-instance CP rules keep the id; any other
        // rule gets -1.
        if ( (_type==c_ACT_CP_TYPE && _isInstance))
            _objID = new_objID;
        else
            _objID = -1;
     }

    /**
     * gets AR id
     * @return int
     */
    public int get_arId()
    {
        return _arId;
    }

    public void set_arId(int arId)
    {
        _arId = arId;
    }

    public String getOid()
    {
        return _oid;
    }

    // maps the action type to its XML tag name
    private String getTypeTagName()
    {
        String type = "";

        // An unknown type yields an empty tag name.
        switch (_type)
        {
            case 1:
                type = c_ACT_REPORT_TAG;
                break;
            case 2:
                type = c_ACT_EMAIL_TAG;
                break;
            case 4:
                type = c_ACT_CP_TAG;
                break;
            case 8:
                type = c_ACT_SNMP_TRAP_TAG;
                break;
            case 0x0010:
                type = c_ACT_WRT_TO_AUDIT_LOG_TAG;
                break;
            case 0x0020:
                type = c_ACT_WRT_TO_OPER_LOG_TAG;
                break;
            case 0x0040:
                type = c_ACT_WRT_TO_ALARM_LOG_TAG;
                break;
        }
        return type;


    }

    /**
     * Equality and hash use only the action type, so a set or map keeps at most one rule per type
     * regardless of parameter, OID or severity.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ActionRuleEntity))
            return false;
        ActionRuleEntity other = (ActionRuleEntity)obj;
        return _type == other._type;
    }

    public int hashCode()
    {
        return _type;
    }

    public ActionRuleEntity clone() throws CloneNotSupportedException
    {
        // Severity and instance entity are copied so the clone does not share them with this rule;
        // strings are shared.
        ActionRuleEntity clone = (ActionRuleEntity)super.clone();
        if (_severity != null)
            clone._severity = new SeverityWrapper(_severity.get_severity());
        if (_instanceEntity != null)
            clone._instanceEntity = new InstanceEntity(_instanceEntity);
        return clone;
    }
}
