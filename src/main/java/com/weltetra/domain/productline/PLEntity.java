/*
 * Models a product line entry with ID, vendor, name and version, built from an XML string, from a
 * file's body XML, from an attribute map, by copying another instance, or from explicit values.
 * The XML and map paths all go through buildFromHash, which reads the attribute keys "ID", "Vn",
 * "N" and "VeN". getParams writes those same keys back out for toString. Equality and hashing
 * ignore the version.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

public class PLEntity{
	/**
	 * Initial capacity for the table in getParams, which always puts four entries.
	 */
	private static int HASH_SIZE = 5;
	private String _ID=null;
	private String _vendor=null;
	private String _name=null;
	private String _version=null;
	
	/**
	 * Any parse or attribute error is logged with the raw XML and rethrown as
	 * InvalidPLSettingsException.
	 */
	public PLEntity(String XMLString) throws InvalidPLSettingsException {
		try{
			JDocument doc = new JDocument(XMLString);
			JElement jel = doc.getRoot();
			buildFromHash(jel.getAttributes());
		}catch(Exception ex){
			Logger.ERROR("Invalid Product Line: " + XMLString +" EX:" + ex.getMessage(),ex);
			throw new InvalidPLSettingsException("Invalid Product Line");
		}
	}
	public PLEntity(Map params){
		buildFromHash(params);
	}
	
	public PLEntity(File XMLFile) throws Exception{
		SSPObjectWrapper _object = new SSPObjectWrapper(XMLFile);
		JDocument doc = new JDocument(_object.get_bodyXML().toString());
		
		JElement jel = doc.getRoot();
		buildFromHash(jel.getAttributes());
		
	}
	
	public PLEntity(PLEntity other){
		this._ID = other._ID;
		this._name = other._name;
		this._vendor = other._vendor;
		this._version = other._version;
	}
	
	//Short constr.
	//Creates a "one/half" Product Line
	public PLEntity(String _ID,boolean demi){
		// Only the ID is set, so vendor and name stay null: isNull returns true and validate
		// returns false.
		this._ID = _ID;
	}
	
	private void buildFromHash(Map params) {
		// A null map leaves every field null.
		if(params == null) return;
		_ID = (String)params.get("ID");
		_vendor = (String)params.get("Vn");
		_name = (String)params.get("N");
		_version = (String)params.get("VeN");
	}
	
	public PLEntity(String ID,String Vendor,String Name,String Version){
		this._ID = ID;
		this._vendor = Vendor;
		this._name = Name;
		this._version = Version;
	}
	
	
	public boolean equals(final Object obj){
		boolean bRez1 = false,bRez2=false,bRez3=false;
		if (obj == null) return false;
		// An exact class match is required, so a subclass instance is never equal to a plain
		// PLEntity.
		if (obj.getClass().equals(getClass())){
			PLEntity ple = (PLEntity)obj;
			bRez1 = Objects.equals(_ID, ple._ID);
			bRez2 = Objects.equals(_vendor, ple._vendor);
			bRez3 = Objects.equals(_name, ple._name);
		}
		return bRez1&&bRez2&&bRez3;
	}
	
	/**
	 * Uses the same three fields as equals, so two entries that differ only in version hash alike.
	 */
	public int hashCode(){
		return Objects.hash(_ID, _vendor, _name);
	}
	
	public String getDir(){
		// String concatenation turns a null ID into "null" followed by the separator.
		return _ID+ISiteConstants.c_FILE_SEPERATOR;
	}
	
	public Hashtable getParams(){
		return getParams(false);
	}
	
	@Override
	public String toString(){
		final boolean NO_SERIAL = false;
		return this.toString(false);
	}
	
	protected String toString(boolean bWithSerial){
		Hashtable atts = getParams(bWithSerial);
		XMLBuilder builder = new XMLBuilder();
		builder.createDoc("PL", atts);
		builder.closeDoc();
		return builder.toString();
	}
	
	public String toStringNonXML(){return _vendor+"-"+_name;}
	
	private boolean isValidChar(){
		boolean bRez1 = Tools.checkInvalidSpecialChars(_vendor, 1);
		boolean bRez2 = Tools.checkInvalidSpecialChars(_name, 1);
		boolean bRez3 = Tools.checkInvalidSpecialChars(_ID, 1);
		return (bRez1 && bRez2 && bRez3);
	}
	
	public String get_ID() {
		return _ID;
	}
	
	private Hashtable getParams(boolean bWithSerial){
		Hashtable params = new Hashtable(HASH_SIZE);
		
		// Missing fields become the literal "NULL" (version becomes ""), so parsing this output
		// back gives non-null strings and isNull then returns false.
		String sID = (_ID!=null)?_ID:"NULL";
		params.put("ID",sID);
		
		String sVen = (_vendor!=null)?_vendor:"NULL";
		params.put("Vn",sVen);
		
		String sName = (_name!=null)?_name:"NULL";
		params.put("N",sName);
		
		String sVesrion = (_version!=null)?_version:"";
		params.put("VeN",sVesrion);
		
		return params;
	}
	
	public String get_name() {
		return _name;
	}
	
	public String get_vendor() {
		return _vendor;
	}
	
	public void set_name(String new_name) {
		_name = new_name;
		return;
	}
	
	public void set_vendor(String new_vendor) {
		_vendor = new_vendor;
	}
	
	public boolean validate(){
		// The ID is not null-checked here; it goes straight to the character check.
		return (_vendor!=null && _name!=null && isValidChar());
	}
	
	public boolean isNull(){
		// Ignores ID and version.
		return (_vendor==null && _name==null);
	}
}
