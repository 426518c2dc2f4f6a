/*
 * Holds one device's serial number, product line, model, version, address, name, description and
 * status flags, and fills itself from parser callbacks through IClassHandler: start, set and end
 * route element names and attributes to fields. The DeviceSettings element switches
 * _bBuildSettings on, and until its end every nested callback is forwarded to an
 * AdvancedDeviceSettings. The private toString(boolean, boolean) writes the device back as XML in
 * three forms. update merges another Device into this one, and _autoMask bits decide which fields
 * may be overwritten.
 */
package com.weltetra.domain.device;

import com.weltetra.common.ProtocolStatusContainer;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.InvalidPLSettingsException;
import com.weltetra.domain.productline.MdlVer;
import com.weltetra.domain.productline.PLEntity;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.net.InetAddress;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class Device implements IClassHandler {
    /**
     * Limit used by setName, which cuts longer names to their first 255 characters.
     */
    public static final int c_MAX_LEN_NAME = 255; // DO NOT CHANGE THE LENGTH!!!
    /**
     * Limit used by set_description, which cuts only descriptions of external devices (_source 1)
     * to their first 100 characters.
     */
    public static final int c_MAX_LEN_DESC = 100; // DO NOT CHANGE THE LENGTH!!!
    /**
     * Printable characters that replaceSpecialChars turns into c_CHAR_TO_REPLACE_THE_SPECIAL.
     */
    private static final String c_SPECIAL_CHARS = "&<>#\\^+\"'`";
    private static final char c_CHAR_TO_REPLACE_THE_SPECIAL = '_';
    /**
     * Line feed, carriage return and tab are the only control characters replaceSpecialChars
     * accepts, and only in a description (i_member 2).
     */
    private static final char c_LF = 10;
    private static final char c_CR = 13;
    private static final char c_TAB = 9;
    private static final String c_NAME = "name";
    private static final String c_DESC = "description";

    // Member variables
    private String _id = null;
    private DeviceSN _sn = null;
    private boolean _invalid = false;
    /**
     * The value 1 marks an external device; isExternalSrc and setAutoMask test for it.
     */
    private short _source = 0x0;
    private PLEntity _pl = null;
    private String _address = "";
    private String _name = null;
    private String _description = null;
    private MdlVer _model = null;
    private MdlVer _version = null;

    /**
     * Bit flags read by update: 2 allows a new model, 4 a new version and 0x10 a new name;
     * setAutoMask clears 8 when a serial number mask is given by hand. The constructors' starting
     * value of 31 sets all five bits.
     */
    private int _autoMask = 0;

    /**
     * setAutoMask resets this to 0 for non-external devices; it is otherwise only copied.
     */
    private int _manMask = 0;
    private AdvancedDeviceSettings _advancedSets = null;
    private short _errCounter = 0;
    /**
     * True between the start and the end of the DeviceSettings element, while callbacks go to
     * _advancedSets.
     */
    private boolean _bBuildSettings = false;


	/**
	 * When set, toString appends its XML after all other child elements.
	 */
	ProtocolStatusContainer _protocolStatusContainer = null;

    /**
     * Leaves every field at its default; shallowClone fills them in afterwards.
     */
    Device() {}


    /**
     * _id stays null here; setAutoMask runs after _source is set and computes the mask from the
     * source and serialNumberMask arguments.
     */
    Device(DeviceSN serialNumber, String address, String deviceName, String description, MdlVer model,
           MdlVer version, short source, String serialNumberMask, PLEntity plEntity,
           AdvancedDeviceSettings advancedDeviceSettings)
    {
        this._sn = serialNumber;
        this._address = address;
        this._name = deviceName;
        this._description = description;
        this._pl = plEntity;
        this._model = model;
        this._version = version;
        this._source = source;
        setAutoMask(source, serialNumberMask);
        this._advancedSets = advancedDeviceSettings;
    }


    /**
     * SN, model, version and advanced settings are copied with their own copy methods, and the
     * product line is rebuilt through setPLEntity, which validates it and may throw.
     * _protocolStatusContainer is not copied. Any exception is only logged, so the copy keeps
     * whatever fields were set before the failing step.
     */
    public Device(Device other)
    {
        try {
            this._sn = (DeviceSN)other._sn.clone();
            this._invalid = other._invalid;
            this._id = other._id;
            setAddress(other._address);
            this._autoMask = other._autoMask;
            this._errCounter = other._errCounter;
            this._manMask = other._manMask;
            this._source = other._source;
            this._name =  other._name;
            this._description =  other._description;
            setPLEntity(other._pl.getParams());
            this._model = new MdlVer(other._model);
            this._version = new MdlVer(other._version);
            if (other._advancedSets != null) {
                this._advancedSets = new AdvancedDeviceSettings(other._advancedSets);
            }
        } catch (Exception ex) {
            // other can be null at this point, because dereferencing a null other lands in this
            // catch.
            String name = (other == null) ? "Null" : other.getName();
            Logger.ERROR("Failed to copy device: " + name);
        }
    }

    String getDescription() {
        return (_description);
    }

    public String getTagName() {
        return "Device";
    }

    /**
     * Only the closing DeviceSettings tag ends forwarding; other end tags inside the section go to
     * _advancedSets.
     */
    public void end(String name, boolean bFound) throws SAXException {
        if (name.equalsIgnoreCase(Device.class.getSimpleName() + "Settings")) {
            _bBuildSettings = false;
        }
        else if (_bBuildSettings) {
            _advancedSets.end(name, bFound);
        }
    }

    public void endDoc() {}

    public Object getSearchResult() {
        return null;
    }

    /**
     * Maps short element names to fields. Src, AutoMask and ErrCount are cast through short, so
     * only the low 16 bits of the parsed int are kept. Names that match no field are ignored
     * unless a settings section is open. Parse errors are logged and rethrown as SAXException with
     * the name and value.
     */
    public void set(String memberName, String memberValue) throws SAXException {
        try {
            if (memberName.equalsIgnoreCase("IP")) {
                setAddress(memberValue);
            } else if (memberName.equalsIgnoreCase("DN")) {
                setName(memberValue);
            } else if (memberName.equalsIgnoreCase("In")) {
                set_invalid(memberValue);
            } else if (memberName.equalsIgnoreCase("Src")) {
                _source = (short)Integer.parseInt(memberValue);
            } else if (memberName.equalsIgnoreCase("AutoMask")) {
                _autoMask = (short)Integer.parseInt(memberValue);
            }
            else if (memberName.equalsIgnoreCase("ErrCount")) {
                _errCounter = (short)Integer.parseInt(memberValue);
            }
            else if (memberName.equalsIgnoreCase("Dsc")) {
                set_description(memberValue);
            } else if (_bBuildSettings) {
                _advancedSets.set(memberName, memberValue);
            }
        } catch (Exception ex) {
            String errMsg = "name=" + memberName + " value=" + memberValue + ".";
            Logger.ERROR(errMsg, ex);
            throw new SAXException(errMsg, ex);
        }
    }

    /**
     * The settings check comes first, so once a section is open every start tag, even another
     * DeviceSettings, is forwarded. Opening a section discards any earlier settings object.
     */
    public void start(String name) throws SAXException {
        if (_bBuildSettings) {
            _advancedSets.start(name);
        } else if (name.equalsIgnoreCase(Device.class.getSimpleName() + "Settings")) {
            _bBuildSettings = true;
            _advancedSets = new AdvancedDeviceSettings();
        }

    }

    public void startDoc() throws SAXException {}


    /**
     * Full form: every field except the advanced settings.
     */
    public String toXml() {
        return toString(false, false);
    }

    /**
     * External form: truncated SN, and no description, masks, error count or source.
     */
    public String toXmlSNTrunked() {
        return toString(false, true);
    }

    /**
     * Database form: the full form plus the advanced settings.
     */
    String toXmlForDB() {
        return toString(true, false);
    }

    /**
     * Plain comma-separated address, name and serial number, not XML.
     */
    public String toString() {
        return (new StringBuilder(_address).append(',').append(_name).append(',').append(_sn).toString());
    }

    /**
     * Writes a Device element with ID and SN attributes, then PL, Model, Version, IP, DN and In.
     * The two boolean switches add or drop later parts. Any exception, such as a null _pl, _model
     * or _sn, is logged and the method returns null instead of partial XML.
     */
    private String toString(boolean bIncludeSettings, boolean bSnForExt) {
        String strIP = null;
        XMLBuilder xml_result = new XMLBuilder();
        try {
            Hashtable attrs = new Hashtable(5);
            attrs.put("ID", _id);
            if (bSnForExt) {
                attrs.put("SN", _sn.trunkPLID());
            } else {
                attrs.put("SN", _sn.toString());
            }
            xml_result.createDoc(Device.class.getSimpleName(), attrs);
            xml_result.addElement("PL", _pl.getParams(), true);
            xml_result.addNode(_model.toString());
            xml_result.addNode(_version.toString());
            try {
                strIP = _address;
            } catch (Exception sx) {
                Logger.ERROR("Problem with IP address: " + _address, sx);
                strIP = null;
            }
            xml_result.addElement("IP", strIP);
            // The name is written as CDATA between addElement and close, so markup characters in
            // it are kept as text.
            xml_result.addElement("DN", false);
            if (_name != null) { xml_result.addCDATAElement(_name); }
            xml_result.close();
            xml_result.addElement("In", String.valueOf(_invalid));

            // Only the non-external forms carry description, masks, error count and source.
            if (!bSnForExt) {
                xml_result.addElement("Dsc", false);
                if (_description != null) { xml_result.addCDATAElement(_description); }
                xml_result.close();
                xml_result.addElement("AutoMask", String.valueOf(_autoMask));
                xml_result.addElement("ErrCount", String.valueOf(_errCounter));
                xml_result.addElement("Src", String.valueOf(_source));
            }
            // Settings are written only for the database form and only when present.
            if (bIncludeSettings) {
                if (_advancedSets != null) {
                    String str = _advancedSets.toString();
                    xml_result.addNode(str);
                }
            }
            //check and add protocol status container info
            if (_protocolStatusContainer != null) {
            	xml_result.addNode(_protocolStatusContainer.toStringBuffer(true));
            }
            xml_result.closeDoc();

            String result = null;
            result = xml_result.toString();
            return (result);
        } catch (Exception ex) {
            Logger.ERROR("Null value.", ex);
            return (null);
        }
    }

    /**
     * Builds fresh PL, model, version and SN objects and copies the remaining fields by value.
     * Advanced settings and protocol status stay null in the result. Returns null if any step
     * throws, for example on a null _pl.
     */
    Device shallowClone() {
        try {
            Device newDev = new Device();

            newDev._pl = new PLEntity(_pl.getParams());
            newDev._model = new MdlVer(_model);
            newDev._version = new MdlVer(_version);

            newDev._id = _id;
            newDev._sn = (DeviceSN)_sn.clone();
            newDev._address = _address;
            newDev._name = _name;
            newDev._description = _description;
            newDev._invalid = _invalid;
            newDev._autoMask = _autoMask;
            newDev._errCounter = _errCounter;
            newDev._manMask = _manMask;
            newDev._source = _source;
            return newDev;
        } catch (Exception t) {
            Logger.ERROR("Copy failed", t);
            return (null);
        }
    }

    /**
     * Two devices match when both serial number and product line are equal; two nulls count as
     * equal. Address, name and other fields are ignored.
     */
    boolean equalsLogic(Object obj)
    {
        if (!(obj instanceof Device)) return false;
        Device other = (Device)obj;
        boolean bSN = false;
        boolean bPL = false;
        if ((_sn == null) || (other._sn == null)) {
            bSN = (_sn == other._sn);
        } else {
            bSN = _sn.equals(other._sn);
        }
        if ((_pl == null) || (other._pl == null)) {
            bPL = (_pl == other._pl);
        } else {
            bPL = _pl.equals(other._pl);
        }
        return (bSN && bPL);
    }

    /**
     * Attribute callback: the Device element supplies SN and ID, PL is validated by setPLEntity,
     * and Model and Version are built with selectors 1 and 2. A null attrs table is ignored, and
     * any failure is rethrown as SAXException.
     */
    public void set(String name, Hashtable attrs) throws SAXException {
        if (attrs == null) return;
        try {
            if (name.equalsIgnoreCase(Device.class.getSimpleName())) {
                set_sn((String)attrs.get("SN"));
                _id = (String)attrs.get("ID");
            } else if (name.equalsIgnoreCase("PL")) {
                setPLEntity(attrs);
            } else if (name.equalsIgnoreCase("Model")) {
                _model = new MdlVer(attrs, 1);
            } else if (name.equalsIgnoreCase("Version")) {
                _version = new MdlVer(attrs, 2);
            } else if (_bBuildSettings) {
                _advancedSets.set(name,attrs);
            }
        } catch (Exception ex) {
            String errMsg = "name=" + name + ". EX:" + ex.getMessage();
            Logger.ERROR(errMsg, ex);
            throw new SAXException(errMsg, ex);
        }
    }

    public AdvancedDeviceSettings get_advancedSets() {
        return _advancedSets;
    }

    public PLEntity getPLEntity() {
        return _pl;
    }

    /**
     * An empty settings object is stored as null, so toString writes no settings for it.
     */
    private void set_advancedSets(Hashtable members) throws InvalidPLSettingsException {
        _advancedSets = new AdvancedDeviceSettings(members);
        if (_advancedSets.isEmpty()) {
            _advancedSets = null;
        }
    }

    private void set_model(Hashtable members) throws InvalidPLSettingsException {
        _model = new MdlVer(members, 1);
    }

    /**
     * Starts from 31 (binary 11111). For a non-external source, any mask other than "AutoSN"
     * subtracts 8, giving 23, which clears bit 8; a null mask keeps 31. External devices keep 31
     * and leave _manMask unchanged.
     */
    private void setAutoMask(short source, String SerialNumberMask)
    {
        if (source == 1) // External Devices
            this._autoMask = 31;
        else {
            this._autoMask = 31;

            // a manually given serial number clears the serial number bit
            if ((SerialNumberMask != null) && !(SerialNumberMask.equals("AutoSN")))
                _autoMask -= 8;

            _manMask = 0;
        }
    }

    private void set_version(Hashtable members) throws InvalidPLSettingsException {
        _version = new MdlVer(members, 2);
    }

    /**
     * _pl is replaced only when the new entity validates. An ID missing from the product line
     * database is logged but still accepted. A failed validation throws InvalidPLSettingsException
     * and keeps the old _pl.
     */
    private void setPLEntity(Hashtable newPL) throws RuntimeException, SiteException
    {
        PLEntity ple = new PLEntity(newPL);
        if ((ple != null) && ple.validate()) {
            ProductLinesDB plDB = ProductLinesDBFactory.createProductLinesDB();
            _pl = ple;
            // NOTICE: new product line is still allowed to be set.
            if (!plDB.isExists(ple.get_ID())) {
                String err = "Unknown product line: <" + ple.toStringNonXML() + '>'; // NOTICE: does not raise exception
                Logger.ERROR(err);
            }
        } else {
            String err = (ple != null) ? ple.toString() : "";
            Logger.ERROR("Invalid PLEntity " + err);
            throw new InvalidPLSettingsException("Invalid Product Line Entity");
        }
    }

    public MdlVer get_model() {
        return _model;
    }

    public MdlVer get_version() {
        return _version;
    }

    boolean is_invalid() {
        return _invalid;
    }

    /**
     * Only "true", in any letter case, marks the device invalid; null or any other text clears the
     * flag.
     */
    protected void set_invalid(String new_invalid) {
        if (new_invalid != null && new_invalid.equalsIgnoreCase("true")) {
            _invalid = true;
        } else { _invalid = false; }
    }

    protected void set_invalid(boolean new_invalid) {
        _invalid = new_invalid;
    }


    public String getIP() {
        return _address;
    }

    public String getName() {
        return _name;
    }

    public String getSN() { return (_sn.toString()); }

    // Updates advanced settings
    int updateAdvancedSettings(boolean isRestoreDefaultSettings, AdvancedDeviceSettings i_devSets) {

        // With isRestoreDefaultSettings, i_devSets replaces the current settings outright, even
        // when it is null. Otherwise only a non-empty i_devSets is merged through update, creating
        // an empty settings object first if needed. Returns RET_ADVANCED_CHANGED on change, 0 when
        // nothing changed, or RET_ERR_GENERAL when an exception is caught.
        int retCode = 0;
        boolean bSet = false;
        StringBuffer log = new StringBuffer(50);
        try {

            if (isRestoreDefaultSettings) { // then replace whatever info we have with the new info we got
                _advancedSets = i_devSets;
                bSet = true;
            }
            else if (i_devSets != null && !i_devSets.isEmpty()) {
                if (_advancedSets == null) {
                    _advancedSets = new AdvancedDeviceSettings();
                }
                bSet = _advancedSets.update(i_devSets);
            }
            // Set stuff if needed
            if (bSet) {
                log.append("Device settings were updated; ");
                retCode += IDeviceConstants.RET_ADVANCED_CHANGED;
            }

            if (log.length() > 0) {
                Logger.LOG(log.toString());
            }
            log = null;
        } catch (Exception ex) {
            Logger.ERROR("Failed in updating advanced settings ", ex);
            retCode = IDeviceConstants.RET_ERR_GENERAL;
        }

        return retCode;
    }

    /**
     * Merges i_dev1 into this device and returns the sum of the RET flags for what changed, for
     * example RET_IP_CHANGED + RET_NAME_CHANGED when only the address and name differ. The address
     * is always taken; model, version and name only when their _autoMask bit is set.
     */
    int update(Device i_dev1) {
        StringBuffer strLog = new StringBuffer(50);
        int retCode = 0;
        boolean bMdlVer = false;

        // IP addr
        if (_address.equals(i_dev1.getAddress()) == false) {
            strLog.append("IP was changed from " + _address);
            _address = i_dev1.getAddress();
            strLog.append(" to " + _address + "; ");
            retCode += IDeviceConstants.RET_IP_CHANGED;
        }
        // Model
        MdlVer tmpMV = i_dev1.get_model();
        // Bit 2 allows model updates; with the default mask of 31 it is set, with 23 it is still
        // set.
        if (tmpMV != null && ((_autoMask & 2) > 0) && !_model.equals(tmpMV)) {
            _model = tmpMV;
            bMdlVer = true;
        }

        // Version
        tmpMV = i_dev1.get_version();
        if (tmpMV != null && ((_autoMask & 4) > 0) && !_version.equals(tmpMV)) {
            _version = tmpMV;
            bMdlVer = true;
        }

        if (bMdlVer) {
            // A device whose model or version changed is no longer marked invalid, and the return
            // value reports RET_RE_VALID for it.
            if (_invalid) {
                _invalid = false;
                retCode += IDeviceConstants.RET_RE_VALID;
            }
            retCode += IDeviceConstants.RET_MDL_VER_CHANGED;
        }

        // Name

        String name = i_dev1.getName();
        // Needs bit 0x10. A null incoming name is applied only when the current name is null, and
        // setName then derives a name from the address.
        if (((_autoMask & 0x10) > 0) && (_name == null ||
                ((name != null) && _name.equals(name) == false))) {
            setName(name);
            strLog.append("Name was updated to " + _name + "; ");
            retCode += IDeviceConstants.RET_NAME_CHANGED;
        }

        // Description
        setDescription(i_dev1.getDescription());
        // The log is written only when the address or name changed; model, version and description
        // changes add nothing to it.
        if (strLog.length() > 0) {
            Logger.LOG(strLog.toString());
        }
        return retCode;
    }

    void set_pl(PLEntity new_pl) {
        // Stores a copy, so later changes to new_pl do not reach this device.
        _pl = new PLEntity(new_pl);
    }

    public DeviceSN get_sn() {
        return _sn;
    }


    /**
     * Appends to any existing description instead of replacing it. Null becomes "". For external
     * devices the new text is first cut to 100 characters. Example: current "abc" and new "def"
     * give "abc", then c_NEW_LINE, then "def", unless the new text is a single special character
     * or the current text ends with one.
     */
    private void set_description(String new_desc)
    {
        // descriptions of external devices are truncated to the maximum length
        if ((isExternalSrc()) && (new_desc != null) && (new_desc.length() > Device.c_MAX_LEN_DESC))
            new_desc = new_desc.substring(0, c_MAX_LEN_DESC);

        if (new_desc == null) new_desc = "";
        if (_description != null) {
            try {
                // The new-line separator is skipped when either side is already a special
                // character, so no separator is doubled.
                if (!(new_desc.length() == 1 && JDocument.isSpecialChar(new_desc.charAt(0))) &&
                        !JDocument.isSpecialChar(_description.charAt(_description.length()-1))) {
                   _description += XMLBuilder.c_NEW_LINE;
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.WARNING(e.getLocalizedMessage(),e);
            }
            _description += new_desc;
        }
        else {
            _description = new_desc;
        }
    }

    void setAddress(String address) throws SiteException {
        this._address = address;
    }

    /**
     * Null or empty input gets a name from getAutoName(_address), so the address must already be
     * set. Either way the result is cut to 255 characters.
     */
    void setName(String newName) {

        if ((newName == null) || newName.equals("")) {
            String tempName = getAutoName(_address);
            if (tempName != null && tempName.length() > c_MAX_LEN_NAME) {
                tempName = tempName.substring(0, c_MAX_LEN_NAME);
            }
            _name = tempName;
        } else {
            if (newName != null && newName.length() > c_MAX_LEN_NAME) {
                newName = newName.substring(0, c_MAX_LEN_NAME);
            }
            _name = newName;
        }
    }

    // i_member: 1 for the device name, 2 for the description
    private String replaceSpecialChars(String workStr, short i_member) {

        // Trims the text, then turns every printable special character into '_' (so "a&b" becomes
        // "a_b"). Any character outside space to U+007F, other than LF, CR or tab in a
        // description, makes the whole result null.
        boolean bReplaced = false;

        if (workStr != null) {
            workStr = workStr.trim();
            int len = workStr.length();
            for (int i = 0; i < len; i++) {
                char ch = workStr.charAt(i);
                if (ch >= ' ' && ch <= '\u007F')
                {
                    if (c_SPECIAL_CHARS.indexOf(ch) != -1)
                    {
                        // replace swaps every occurrence at once and keeps the length, so len
                        // stays a valid bound for the loop.
                        workStr = workStr.replace(ch, c_CHAR_TO_REPLACE_THE_SPECIAL);
                        bReplaced = true;
                    }
                }
                else if (!(i_member == 2 && (ch == c_LF || ch == c_CR || ch == c_TAB))) {
                    Logger.WARNING("The new device " + (i_member == 1 ? "name" : "description") +
                            " was ignored becuse it contains Unicode characters");
                    workStr = null;
                    break;
                }
            }
            if (bReplaced) {
                Logger.WARNING("Special character was found in the device " + (i_member == 1 ? "name" : "description") +
                        " and was replaced.");
            }
            return workStr;
        }
        else return workStr;
    }

    /**
     * Resolves the address through InetAddress and returns the host name. If resolution throws,
     * the input text itself is returned as the name.
     */
    private static String getAutoName(String strIP) {
        String name = null;
        try {
            InetAddress i_IP = InetAddress.getByName(strIP);
            if (i_IP != null) {
                name = i_IP.getHostName();
            } else {
                name = "";
            }
        } catch (Exception e) {
            name = strIP;
        }
        return name;
    }

    private void set_sn(String new_SN) throws SiteException
    {
        _sn = new DeviceSN(new_SN);
    }


    /**
     * Replaces the serial number without touching DeviceCache, whose maps are keyed by get_sn(); a
     * cached device has to be removed before its SN changes.
     */
    void AD_setSN(String new_SN) {
        _sn = new DeviceSN(new_SN);
    }

    short getSource() {
        return _source;
    }

    private boolean isExternalSrc() {
        return (_source == 1);
    }

    int getAutoMask() {
        return _autoMask;
    }

    public String getAddress() {
        return _address;
    }

    void setId(String id) {
        _id = id;
    }

    public String get_id() {
        return _id;
    }

    /**
     * Replaces the description outright, unlike set_description, which appends.
     */
    private void setDescription(String description) {
        this._description = description;
    }

} // Device
