package com.weltetra.domain.alarm;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Contains all configuration alarms from Alarms.xml file.
 */
public class AlarmsDB implements IClassHandler
{
    private static String ALARMS_FILE_NAME = "Alarms.xml";

    private	static volatile	AlarmsDB _alarmDB = null;

    private short 				_type;
    private HashMap 			_alarmList;
    private AbsAlarmEntity 		_curAlarm;
    private SetAlarmEntity 		_setAlarm;
    private ClearAlarmEntity 	_clearAlarm;

	private AlarmsDB() throws SAXException
    {
        super();
    	_type = -1;
        _alarmList = new HashMap(30);
    	_curAlarm = null;
    	_setAlarm = null;
    	_clearAlarm = null;

        // Its result is not used. It is called before the static configuration path lookup.
        SiteManagerFactory.getSiteManager();
        String alarmsDir = SiteManager.getPathForConfiguration();
        // The file name is appended with no separator, so the configuration path must end with
        // one.
        init(alarmsDir + ALARMS_FILE_NAME);
    }

    /**
     * Returns an instance of the AlarmsDB
     * @return AlarmsDB
     */
    public	static AlarmsDB	getInstance() throws SAXException
    {
        if (_alarmDB == null)
        {
            // Double-checked locking on the volatile instance
            synchronized (AlarmsDB.class)
            {
                if (_alarmDB == null)
                {
                    _alarmDB = new AlarmsDB();
                }
            }
        }
        return _alarmDB;
    }

    /**
     * Init method
     * @param fileName
     */
    private void init(String fileName) throws SAXException
    {
        File f = new File(fileName);
        JDocument doc = new JDocument(f);
        doc.read(this);
    }


    /**
     * When starting document ==> start of parsing
     */
    public void startDoc() throws SAXException
    {
    }

    /**
     * When finishing parsing the document
     */
    public void endDoc() throws SAXException
    {
    }

    /**
     * Returns the parsed document
     */
    public Object getSearchResult()
    {
        return null;
    }

    /**
     * Returns the name of the tag for search
     * @return null
     */
    public String getTagName()
    {
        return null;
    }

    /**
     * When start element
     * @param name
     */
    public void start(String name) throws SAXException
    {
        // Elements are only forwarded while an SA or CA element is open.
        if (_curAlarm != null)
        {
            _curAlarm.start(name);
        }
    }

    /**
     *  When end element
     * @param name
     * @param bFinished
     */
    public void end(String name, boolean bFinished) throws SAXException
    {
        if  (_curAlarm != null)
        {
            // Closing an SA or CA stores the entity under its message id. A repeated id replaces
            // the earlier entry.
            if	(name.equalsIgnoreCase("SA"))
            {
                _alarmList.put(new Integer(_setAlarm.getMsgId()),_setAlarm);
                _setAlarm = null;
                _curAlarm = null;
            }
            else
            {
                if	(name.equalsIgnoreCase("CA"))
                {
                    _alarmList.put(new Integer(_clearAlarm.getMsgId()),_clearAlarm);
                    _clearAlarm = null;
                    _curAlarm = null;
                }
                else
                {
                    if	(name.equalsIgnoreCase("Am"))
                    {
                        _type = -1;
                    }
                    else
                    {
                        _curAlarm.end(name, bFinished);
                    }
                }
            }
        }
    }


    /**
     * Set method
     * @param name
     * @param value
     */
    public void set(String name, String value) throws SAXException
    {
        if (_curAlarm != null)
        {
            _curAlarm.set(name, value);
        }
    }

    /**
     * Set method
     */
    public void set(String name, Hashtable attrs) throws SAXException
    {
        if (_curAlarm != null)
        {
            _curAlarm.set(name, attrs);
        }
        else
        {
            if (name.equalsIgnoreCase("Am"))
            {
                // The "T" attribute of an Am element gives the type for the SA entries that follow
                // it.
                _type = Short.parseShort((String)attrs.get("T"));
            }
            else
            {
                if  (name.equalsIgnoreCase("SA"))
                {
                    // TID is hexadecimal, for example "1A" gives 26.
                    int			typeId 	  = Integer.parseInt((String)attrs.get("TID"),16);
                    short 		severity  = Short.parseShort((String)attrs.get("SE"));
                    // Templates read from the file carry arId -1.
                    _setAlarm = new SetAlarmEntity ( typeId, -1, _type, severity);
                    _curAlarm = _setAlarm;
                }
                else
                {
                    if  (name.equalsIgnoreCase("CA"))
                    {
                        int typeId =Integer.parseInt((String)attrs.get("TID"),16);
                        _clearAlarm = new ClearAlarmEntity( typeId, -1);
                        _curAlarm = _clearAlarm;
                    }
                }
            }
        }
    }


    /**
     * Gets a clone of the clear alarm for the requested msg type
     * @param typeId
     * @return a cear alarm
     */
    public	ClearAlarmEntity getClearAlarm(int typeId) throws CloneNotSupportedException
    {
        // Clear templates are looked up at the type id plus 0x10000. For example, type id 5 gives
        // key 65541.
        Integer id 	= new Integer(typeId + 0x10000);
        ClearAlarmEntity clearAlm=(ClearAlarmEntity)_alarmList.get(id);
    	// A copy is returned so callers can change it without touching the shared template. An
    	// unknown id throws NullPointerException.
    	return (ClearAlarmEntity)clearAlm.clone();
    }
    
    /**
     * Gets a clone of the set alarm for the requested msg type
     * @param typeId
     * @return a set alarm
     */
    public SetAlarmEntity getSetAlarm(int typeId) throws CloneNotSupportedException
    {
        SetAlarmEntity setAlm=(SetAlarmEntity)_alarmList.get(new Integer(typeId));
    	return (SetAlarmEntity)setAlm.clone();
    }
}
