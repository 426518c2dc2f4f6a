/*
 * Holds one collected property value with its ID, timestamp, indexes and analysis violations, and
 * turns it into XML. toXml and toXmlForVDC build the same shape through an XMLBuilder: P with a
 * PID attribute, the value as CDATA under PV, D with the formatted time and zone offset, indexes
 * under IL and violations under AVL. The copy constructor and update share the index Vector by
 * reference. Equality and hashing use only the property ID.
 */
package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class PropertyEntity
{
	//XML tags
	public static final String c_P = "P";
	public static final String c_PID = "PID";
	public static final String c_PV = "PV";
	public static final String c_AVL = "AVL";
	public static final String c_D = "D";
	public static final String c_IL = "IL";
	/**
	 * Attribute names used only on the D element, for the formatted time and the zone offset.
	 */
	private static final String c_V = "V";
	private static final String c_Z = "Z";
	private int _id;
	private String _name = null;
	private int _objId;
	private SmartString _value;
	private long _explicitTime;
	private Vector _vecOfAnalysisViolation;
	private Vector _vecOfIndexes;
	private boolean _isEvent;
	private boolean _isFile;
	private boolean _isKeepResult = true;
	/**
	 * Set only by the seven-argument constructor; every other constructor leaves it false.
	 */
	private boolean _isFromHeader;
    //Configuration information, not send via VDC to server 
    //Example: OPC Configuration
    private String _opcNodeId = null;

    public PropertyEntity(int id, SmartString value, long time,
                          boolean isEvent, boolean isFile, int objID) {
        _id = id;
        _value = value;
        _explicitTime = time;
        _isEvent = isEvent;
        _isFile = isFile;
        _objId = objID;
        _vecOfAnalysisViolation = new Vector();
        _vecOfIndexes = new Vector();
    }
    
    public PropertyEntity(int id, SmartString value, long time,
                          boolean isEvent, boolean isFromHeader, boolean isFile, int objID) {
        _id = id;
        _value = value;
        _explicitTime = time;
        _isEvent = isEvent;
        _isFile = isFile;
        _isFromHeader = isFromHeader;
        _objId = objID;
        _vecOfAnalysisViolation = new Vector();
        _vecOfIndexes = new Vector();
    }
    
    /**
     * Copies only name, ID and time: the value and violations start empty, object ID and the
     * event, file and header flags take their defaults, and the index Vector is pe's own object,
     * so an index added to either entity shows in both.
     */
    public PropertyEntity(PropertyEntity pe) {
        _name = pe._name;
        _id = pe._id;
        _value = new SmartString("");
        _explicitTime = pe._explicitTime;
        _vecOfAnalysisViolation = new Vector(1);
        _vecOfIndexes = pe._vecOfIndexes;
    }
    
    /**
     * Leaves the value null and ID, object ID and time at zero; setId, setTime and setValue are
     * how they get filled, and only the file flag comes from the argument.
     */
    protected PropertyEntity( boolean isFtp) {
        _vecOfAnalysisViolation = new Vector();
        _vecOfIndexes = new Vector();
        //for ftp location we must know about files
        _isFile = isFtp;
    }
    /** add analysis violation**/
    public void addAnalysisViolation(String analysisViolation) {
        _vecOfAnalysisViolation.addElement(analysisViolation);
    }

    public void addIndex(IndexEntity index) {
        _vecOfIndexes.addElement(index);
    }

    public void addIndex(String value) {
         _vecOfIndexes.addElement( new IndexEntity(value));
    }

    public void clearInstance() {
        _vecOfIndexes.clear();
    }

    public void clearViolations() {
        _vecOfAnalysisViolation.clear();
    }

    /**
     * Formats epoch milliseconds as yyyyMMdd HH:mm:ss in the JVM default time zone, building a new
     * SimpleDateFormat on every call.
     */
    private String convertTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyyMMdd HH:mm:ss");
        return sdf.format(date);
    }

    public long getExplicitTime() {
        return _explicitTime;
    }
    public int getId()
    {
        return _id;
    }

    protected void setId( int id) {
        _id = id;
    }
    
    protected void setTime( long time) {
        _explicitTime = time;
    }
    
    /**
     * Events report no indexes: null is returned instead of an empty Vector, so callers need a
     * null check.
     */
    public Vector getIndex() {
        return _isEvent ? null : _vecOfIndexes;

    }

    public int getObjId() {
        return _objId;
    }

    public SmartString getValue() {
        return _value;
    }

    public boolean isEvent() {
        return _isEvent;
    }
    

    public boolean isFile() {
        return _isFile;
    }

    public boolean isFromHeader() {
		return _isFromHeader;
	}

    public boolean isKeepResult() {
        return _isKeepResult;
    }

    public void setExplicitTime(long explicitTime) {
        _explicitTime = explicitTime;
    }

    public void setKeepResult(boolean keepResult) {
        _isKeepResult = keepResult;
    }

    public void setValue(String value) {
        _value = new SmartString(value);
    }

    public String toXml() {
        try
        {
            XMLBuilder builder = new XMLBuilder();
            Hashtable ht = new Hashtable();
            ht.put(c_PID, String.valueOf(_id));
            builder.createDoc(c_P, ht);
            builder.addElement(c_PV, false);
            builder.addCDATAElement(_value);
            builder.close();
            ht.clear();
            ht.put(c_V, convertTime(_explicitTime));
            // Z is the offset DateParser reports when the XML is built.
            ht.put(c_Z, String.valueOf(DateParser.getInstance().getCurrentOffset()));
            builder.addElement(c_D, ht, false);
            builder.close();
            builder.addElement(c_IL, false);
            for (int i = 0; i < _vecOfIndexes.size(); i++)
            {
                IndexEntity index = (IndexEntity) _vecOfIndexes.get(i);
                builder.addNode(index.toXml());
            }
            builder.close();
            builder.addElement(c_AVL, false);
            for (int i = 0; i < _vecOfAnalysisViolation.size(); i++)
            {
                builder.addNode((String) _vecOfAnalysisViolation.get(i));
            }
            builder.close();
            builder.closeDoc();
            return builder.toString();
        }
        catch (Exception e)
        {
            // Any failure is logged and null is returned instead of partial XML.
            Logger.ERROR("IO Exception in change to XML", e);
            return null;
        }
    }

    public String get_name() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String toXmlForVDC(boolean forViolation) {
        try
        {
            XMLBuilder builder = new XMLBuilder();
            Hashtable ht = new Hashtable();
            // With forViolation false the condition is always true, so the body runs once and the
            // break at its end stops it, giving one P with the value. With forViolation true it
            // runs once per violation, each P without PV and holding just that violation; with no
            // violations nothing is added.
            for (int j = 0; !forViolation || j < _vecOfAnalysisViolation.size();
                 j++)
            {
                ht.clear();
                ht.put(c_PID, String.valueOf(_id));
                // Hashtable rejects null values, so an entity whose name was never set makes this
                // throw, and the method logs and returns null.
                ht.put("N", _name);
                ht.put("IF", String.valueOf(_isFile));
                builder.createDoc(c_P, ht);
                if (!forViolation)
                {
                    builder.addElement(c_PV, false);
                    builder.addCDATAElement(_value);
                    builder.close();
                }
                ht.clear();
                ht.put(c_V, convertTime(_explicitTime));
                ht.put(c_Z, String.valueOf(DateParser.getInstance().getCurrentOffset()));
                builder.addElement(c_D, ht, false);
                builder.close();
                builder.addElement(c_IL, false);
                for (int i = 0; i < _vecOfIndexes.size(); i++)
                {
                    IndexEntity index = (IndexEntity) _vecOfIndexes.get(i);
                    builder.addNode(index.toXmlForVDC());
                }
                builder.close();
                builder.addElement(c_AVL, false);
                if (forViolation)
                    builder.addNode((String) _vecOfAnalysisViolation.get(j));
                builder.close();
                builder.closeDoc();
                if (!forViolation)
                    break;
            }
            return builder.toString();
        }
        catch (Exception e)
        {
            Logger.ERROR("IO Exception in conversion to XML ", e);
            return null;
        }
    }

    /**
     * Inserts after every index whose order number is less than or equal to the new one, so a
     * sorted list stays sorted. For example, orders 1,3,5 plus a new 3: the loop stops at i=2
     * (order 5) and the list becomes 1,3,3,5 with the new entry third. Non-numeric order numbers
     * throw NumberFormatException.
     */
    public void addIndexByOrder(IndexEntity i_ie){
        int on = Integer.parseInt(i_ie.getOrderNumber());
        int i = 0;
        for(i = 0; i < _vecOfIndexes.size(); i++){
            IndexEntity ie = (IndexEntity)_vecOfIndexes.get(i);
            if(on < Integer.parseInt(ie.getOrderNumber()))
                break;
        }
		_vecOfIndexes.add(i, i_ie);
	}
    
    public String getOPCNodeId() {
        return _opcNodeId;
    }

    public void setOPCNodeId(String opcNodeId) {
        _opcNodeId = opcNodeId;
    }
    
    /**
     * Takes pe's time and the very same index Vector, leaving the value, violations and ID
     * unchanged.
     */
    protected void update( PropertyEntity pe) {
        _explicitTime = pe._explicitTime;
        _vecOfIndexes = pe._vecOfIndexes;
    }
    
    /**
     * Two properties are equal when their property IDs are equal
     */
    @Override
    public boolean equals( Object obj) {
        boolean isEqual = false;
        if( obj instanceof PropertyEntity) {
            PropertyEntity pe = ( PropertyEntity)obj;
            isEqual = _id == pe._id;
        }
        return isEqual;
    }

    /**
     * Returns the ID so hashing agrees with equals, which compares only IDs.
     */
    @Override
    public int hashCode() {
        return _id;
    }
}
