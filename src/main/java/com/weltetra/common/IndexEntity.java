package com.weltetra.common;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class IndexEntity implements Cloneable, Comparable {
	
	/** Index element tag */
	protected static final String c_I = "I";
    
	/** ID TAG */
    protected static final String c_ID = "ID";
    
    /** Order number tag */
    protected static final String c_ON ="ON";
    
    /** Value Tag */
    protected static final String c_Val = "V";
    
    /** Name tag */
    private static final String c_Name = "N";
    
    /** IndexEntity fields separator*/
    private static final char c_SEPERATOR = 0x07;
    
    /** id of the entity */
    private int _id;
    
    private String _value = null;
    
    /** Order number */ 
    private String _orderNumber = null;
    
    /** indicates whether the IndexEntity came from the header */
    private boolean _isFromHeader = false;
    
    /** String that indicate the internal referenced value - name tag can be
     * accessed using getName method.
     */
    private String _name = null;
    
	
    public IndexEntity(int id, String value, String orderNumber) {
        _id = id;
        _value = value;
        _orderNumber = orderNumber;
    }
    
    public IndexEntity(int id, String value, String orderNumber,
			boolean isFromHeader) {
		_id = id;
		_value = value;
		_orderNumber = orderNumber;
		this._isFromHeader = isFromHeader;
	}
  
    /**
     * The order number is empty, so compareTo on this entity throws NumberFormatException.
     */
    public IndexEntity(String value) {
        _id = -1;
        _value = value;
        _orderNumber = "";
    }
        
    
    /**
	 * @return a shallow copy of this entity, or null if cloning is not supported
	 */
    @Override
    public Object clone() {
        try {
        	// Unreachable while this class implements Cloneable. The copy shares the same strings.
        	return super.clone();
        } catch (CloneNotSupportedException cnsx) {
        	return null;
        }
    }

    /**
	 * 
	 * @return ID value
	 */
    public int getId() {
        return _id;
    }

    /**
	 * return the Order number of the entity
	 * @return order number
	 */
    public String getOrderNumber() {
        return _orderNumber;
    }

    /**
	 * return the <b>value</b> field of the entity
	 * @return the value (string)
	 */
    public String getValue() {
        return _value;
    }
    
    /**
	 * @return true if this IndexEntity came from the header.
	 */
    public boolean isFromHeader()
    {
    	return _isFromHeader;
    }

    /**
	 * set the ID value
	 * @param id the id to set in the object
	 */
    public void setId(int id) {
        _id = id;
    }

    /**
	 * set the value to the IndexEntity instance
	 * @param value the value to set
	 */
    public void setValue(String value) {
        _value = value;
    }

    /**
     * create a xml element called I that has a sub <element> V
     * @return the IndexEntity in XML format.
     */
    public String toXml()
    {
    	XMLBuilder builder = new XMLBuilder();
		
		Hashtable ht = new Hashtable();
		ht.clear();
		ht.put(c_ID, String.valueOf(_id));
		ht.put(c_ON, _orderNumber);
		builder.createDoc(c_I, ht);
		builder.addElement(c_Val, false);
		builder.addCDATAElement(_value);
		builder.close();
		builder.closeDoc();
		return builder.toString();
    }
    
    
    /**
     * 
     * @param builder - XMLBuilder that continues working.
     */
	public void toXmlForMsg(XMLBuilder builder) {	
		Hashtable ht = new Hashtable();	
		ht.put(c_ID, String.valueOf(_id));
		ht.put(c_ON, _orderNumber);
		builder.addElement(c_I, ht,false);		
		builder.addElement(c_Name,false);	
		if(_name==null){
			// Without a name, the id is written as the name text.
			builder.addCDATAElement(String.valueOf(_id));
		}
		else{
			builder.addCDATAElement(_name);
		}
		builder.close();						
		builder.addElement(c_Val, false);
		builder.addCDATAElement(_value);
		builder.close();		
		builder.close();
	}

    /**
	 * return id + value hash code + order number hash code
	 * @return int 
	 */
    @Override
    public int hashCode() {
        // Throws NullPointerException when the value or order number is null.
        return _id + _value.hashCode() + _orderNumber.hashCode();
    }
    
    /**
	 * 
	 * @return string that contains the id, value and order number
	 */
    @Override
    public String toString() {
        return "ID: " + _id + " Value: " + _value + " order number:" + _orderNumber;
    }
    
    /**
	 * Indicate that this IndexEntity came from the header.
	 */
    public void setFromHeader() {
    	_isFromHeader = true;
    }
    
    /**
     * get the internal name of the object
     * @return String the name of the object.
     */
    public String getName() {
    	return _name;
    }

    /**
     * Set the internal name of the object 
     * @param newName the new name of the object. 
     */
    public void setName(String newName) {
    	_name = newName;
    }
    
    /**
     * create a xml element called I that has a sub <element> V
     * 
     * @return the IndexEntity in XML format.
     */
    public String toXmlForVDC()
    {
    	XMLBuilder builder = new XMLBuilder();
		
		Hashtable ht = new Hashtable();
		ht.clear();
		ht.put(c_ID, String.valueOf(_id));
		ht.put(c_ON, _orderNumber);
		if(_name==null){
			// Without a name, the N attribute is empty, unlike toXmlForMsg, which writes the id.
			ht.put(c_Name,"");
		}
		else{
			ht.put(c_Name,_name);
		}
		builder.createDoc(c_I, ht);
		builder.addElement(c_Val, false);
		builder.addCDATAElement(_value);
		builder.close();
		builder.closeDoc();
		return builder.toString();
    }
    
    protected String generateString(){
    	StringBuilder sb = new StringBuilder();
    	// The name is not written, so it is lost on a round trip through createIndexEntity. Id 3,
    	// order "2", not from header and value "x" give 3, 0x07, "2  ", 0x07, "false", 0x07, "x".
    	sb.append(String.valueOf(_id)).append(c_SEPERATOR).append(_orderNumber);
    	// StringTokenizer skips empty tokens. The two spaces keep an empty order number as its own
    	// token, and trim() in createIndexEntity removes them again.
    	sb.append("  ").append(c_SEPERATOR).append(_isFromHeader).append(c_SEPERATOR).append(_value);
    	return sb.toString();
    }
    
    protected static IndexEntity createIndexEntity(String indexEntityStr){
    	StringTokenizer st = new StringTokenizer(indexEntityStr,String.valueOf(c_SEPERATOR));
    	int id = Integer.parseInt(st.nextToken());
    	String orderNum = st.nextToken().trim();
    	// Any text other than "true", in any case, reads as false.
    	boolean isFromHeader=Boolean.valueOf(st.nextToken()).booleanValue();
    	// A value containing 0x07 is cut at that character. An empty value leaves no token, so
    	// nextToken throws NoSuchElementException.
    	String value=st.nextToken();
    	return new IndexEntity(id,value,orderNum,isFromHeader);
    }

	@Override
	public int compareTo(Object o) {
		IndexEntity indexEntity = (IndexEntity)o;
		
		// A null argument sorts after this entity.
		if (indexEntity == null) return -1;
		
		// Compared as integers, so "10" sorts after "9". A non-numeric order number throws
		// NumberFormatException.
		Integer otherInt = Integer.valueOf(indexEntity.getOrderNumber());
		Integer thisInt = Integer.valueOf(_orderNumber);
		
		return thisInt.compareTo(otherInt);
	}
}
