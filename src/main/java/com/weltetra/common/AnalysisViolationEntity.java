/*
 * Holds one analysis violation, made of an id, a severity string and two text buffers, and turns
 * it into an XML fragment. setDescription adds lines to the first buffer, and set_vDesc replaces
 * the second buffer whole. toXml writes both buffers into an "AV" element that carries ID and SE
 * attributes.
 */
package com.weltetra.common;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

public class AnalysisViolationEntity {

	private int _id;
	private String _severity;
	private StringBuffer _sDesc = new StringBuffer();
	/**
	 * Stays null until set_vDesc is called.
	 */
	private StringBuffer _vDesc;

	protected AnalysisViolationEntity(int arId,String severity) {
		_id = arId;
		_severity = severity;
	}

	protected void setDescription(String desc) {
		_sDesc.append(desc + "\r\n");
	}

	protected String toXml() {
		XMLBuilder xb = new XMLBuilder();
		Hashtable attr = new Hashtable(3);
		attr.put(INewXMLConstant.c_ID_ATTR,String.valueOf(_id));
		attr.put(INewXMLConstant.c_SEVERITY_TAG,String.valueOf(_severity));
		xb.createDoc("AV",attr);
		xb.addElement("SS",_sDesc);
		xb.addElement("VS",_vDesc);
		xb.closeDoc();
		return xb.toString();
	}

	protected int get_id() {
		return _id;
	}
	protected int getSeverity() {
		// The severity is stored as a string, so this throws NumberFormatException unless it holds
		// a decimal integer such as "3".
		return Integer.parseInt(_severity);
	}
	protected void set_vDesc(StringBuffer vDesc) {
		_vDesc = vDesc;
	}
	

	
}
