/*
 * Holds the result of a software update: an error code, a date, and the log text. It loads these
 * from an XML file through SAX-style callbacks and writes them back with toXML. init hands this
 * object to JDocument, which drives start and the two set variants. An Action element's EC
 * attribute gives the error code, a D element's attributes give the date through DateParser, and
 * Log text is added to a buffer.
 */
package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class SoftwareUpdateLog implements IClassHandler{

    private static final String c_TAG_ACTION = "Action";

    private static final String c_TAG_CREATION_DATE = "CreationDate";

    private static final String c_TAG_D = "D";

    private static final String c_TAG_EC = "EC";

    private static final String c_TAG_LOG = "Log";

    /**
     * The error code that isSuccess treats as success.
     */
    private static final String c_SUCCESS = "0";
    
    private Date _date;
    
    private StringBuffer _log; // the log itself
    
    private String _errorCode;
    
    public SoftwareUpdateLog(short state, StringBuffer log, Date date) {
        _date = date;
        _log = log;
        // The numeric state is stored as text, so a state of 0 gives "0" and counts as success.
        _errorCode = String.valueOf(state);
    }

    public SoftwareUpdateLog() {
    }
    
    public Date getTime() {
        return _date;
    }
    
    public boolean isSuccess() {
        return _errorCode.equals(c_SUCCESS);
    }
    
    public StringBuffer getLog() {
        return _log;
    }
    
    public void init(File file) throws SAXException {
        JDocument doc = new JDocument(file);
        doc.read(this);
    }
    
    ///////////////////
    // Implementation of IClassHandler Interface
    ///////////////////

    public void startDoc() throws SAXException {
    }

    public void endDoc() throws SAXException {
    }

    public void start(String name) throws SAXException {
        if (name.equals(c_TAG_LOG)) {
            // A fresh buffer at each Log start, so the text callbacks that follow add only this
            // element's content.
            _log = new StringBuffer();
        }
    }

    public void end(String name, boolean bFinished) throws SAXException {
    }

    public void set(String name, String value) throws SAXException {
        if (name.equals(c_TAG_LOG)) {
            _log.append(value);
        }
    }

    public Object getSearchResult() {
        return null;
    }

    public String getTagName() {
        return null;
    }

    public void set(String name, Hashtable attrs) throws SAXException {
        if (name.equals(c_TAG_ACTION)) {
            // The error code is whatever string the EC attribute holds, and null if that attribute
            // is absent.
            _errorCode = (String)attrs.get(c_TAG_EC);
        } else if (name.equals(c_TAG_D)) {
            try {
                DateParser dp = DateParser.getInstance();
                // If parsing fails, only a warning is logged and the previous date stays in place.
                _date = dp.toDate(attrs).getTime();
            } catch (ParseException pe) {
                Logger.WARNING("Failed during parsing",pe);
            }
        }
    }
    
    /////////////////
    // end of implementation of IClassHandler Interface
    /////////////////
    

    public String toXML() {
        DateParser dp = DateParser.getInstance();
        XMLBuilder xb = new XMLBuilder();
        Hashtable ht = new Hashtable(1);
        ht.put(c_TAG_EC, _errorCode);
        // The final close ends Action, so CreationDate and Log are written as its children.
        xb.addElement(c_TAG_ACTION, ht, false);
        xb.addElement(c_TAG_CREATION_DATE, false);
        xb.addNode(dp.toXml(_date.getTime()));
        xb.close();
        xb.addElement(c_TAG_LOG,false);
        // The log is written as CDATA, so its text is not escaped.
        xb.addCDATAElement(_log);
        xb.close();
        xb.close();
        return xb.toString();
    }
}
