/*
 * Holds up to eight per-protocol device setting sections (SNMP, Telnet, TL1, FTP, WMI, DBI,
 * Custom, OPC), where a null field means that section is absent. An instance is filled by copying
 * another, by parsing XML, or from a Hashtable of members. Parsing works by handing this object to
 * JDocument.read, which calls startDoc, start, set, end and endDoc; the status field records which
 * section the current elements belong to, and the call is forwarded to it. toString writes the
 * non-empty sections back as XML. The update methods merge new values into the sections, and
 * adjustToPLChange trims them against product-line settings.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Aggregates the protocol sections and acts as the XML parse handler for them; the callbacks share
 * the status field, so one instance should parse one document at a time.
 */
public class AdvancedDeviceSettings implements IClassHandler {

    /**
     * Each section field stays null until its section is created by parsing, by a members table or
     * by a copy, and is reset to null whenever a method finds the section empty.
     */
    private SNMPDeviceSettings snmp = null;
    private TelnetDeviceSettings telnet = null;
    private TelnetDeviceSettings tl1 = null;
    private FTPDeviceSettings ftp = null;
    private WMIDeviceSettings wmi = null;
    private DBIDeviceSettings dbi = null;
    private CustomDeviceSettings custom = null;
    private OPCDeviceSettings opc = null;

    /**
     * Selects the section that parse callbacks are forwarded to: 4 SNMP, 5 Telnet, 6 TL1, 8 FTP,
     * 11 WMI, 12 DBI, 13 Custom, 14 OPC, and 0 for none. Only start assigns it, so after a section
     * element is seen, later elements keep going to that section until another section element
     * starts.
     */
    private int status = 0;

    public AdvancedDeviceSettings() {
    }

    /**
     * Every field gets a new object built from the matching section of other, with no null or
     * emptiness check, so sections absent in other are not left null here as they are after endDoc
     * or update.
     */
    public AdvancedDeviceSettings(AdvancedDeviceSettings other) {
        this.snmp = new SNMPDeviceSettings(other.snmp);
        this.telnet = new TelnetDeviceSettings(other.telnet);
        this.tl1 = new TelnetDeviceSettings(other.tl1);
        this.ftp = new FTPDeviceSettings(other.ftp);
        this.wmi = new WMIDeviceSettings(other.wmi);
        this.dbi = new DBIDeviceSettings(other.dbi);
        this.custom = new CustomDeviceSettings(other.custom);
        this.opc = new OPCDeviceSettings(other.opc);
    }

    /**
     * A null, missing or zero-length file leaves every section null. Parse failures are logged and
     * swallowed, so the object may hold whatever sections were filled before the error.
     */
    public AdvancedDeviceSettings(java.io.File i_XMLFile) {
        try {
            if (i_XMLFile != null) {
                if (i_XMLFile.exists() && i_XMLFile.length() > 0) {
                    JDocument doc = new JDocument(i_XMLFile);
                    doc.read(this);
                }
            }
        } catch (Exception ex) {
            Logger
                    .ERROR(
                            "Error in Advanced Device Settings. Message: "
                                    + ex.getMessage(), ex);
        }
    }

    /**
     * Any failure, including a SAXException raised by the callbacks below, is rethrown as
     * InvalidPLSettingsException carrying only the message text.
     */
    public AdvancedDeviceSettings(String XMLString)
            throws InvalidPLSettingsException {
        try {
            JDocument doc = new JDocument(XMLString);
            doc.read(this);

        } catch (Exception ex) {
            throw new InvalidPLSettingsException(ex.getMessage());
        }
    }

    /**
     * Builds each section fresh from the same members table and keeps it only when its update
     * reports true. TL1 reuses the Telnet settings type, created with the true flag.
     */
    public AdvancedDeviceSettings(Hashtable members)
            throws InvalidPLSettingsException {
        // SNMP
        this.snmp = new SNMPDeviceSettings();
        if (!snmp.update(members)) {
            this.snmp = null;
        }
        // Telnet
        this.telnet = new TelnetDeviceSettings();
        if (!telnet.update(members)) {
            this.telnet = null;
        }
        // TL1
        this.tl1 = new TelnetDeviceSettings(true);
        if (!tl1.update(members)) {
            this.tl1 = null;
        }
        // FTP
        this.ftp = new FTPDeviceSettings();
        if (!ftp.update(members)) {
            this.ftp = null;
        }
        // WMI
        this.wmi = new WMIDeviceSettings();
        if (!wmi.update(members)) {
            this.wmi = null;
        }
        // DBI
        this.dbi = new DBIDeviceSettings();
        if (!dbi.update(members)) {
            this.dbi = null;
        }
        // Custom
        this.custom = new CustomDeviceSettings();
        if (!custom.update(members)) {
            this.custom = null;
        }
        // OPC
        this.opc = new OPCDeviceSettings();
        if (!opc.update(members)) {
            this.opc = null;
        }
    }

    /**
     * Closes an element inside the active section; a false result from the section becomes a
     * SAXException naming the element. With status 0, or any code not listed, bRez stays true and
     * nothing is thrown.
     */
    public void end(String name, boolean bFinished) throws SAXException {
        boolean bRez = true;
        switch (this.status) {
            case 4: {
                bRez = this.snmp.end(name);
                break;
            }
            case 5: {

                bRez = this.telnet.end(name);
                break;
            }
            case 6: {

                bRez = this.tl1.end(name);
                break;
            }
            case 8: {

                bRez = this.ftp.end(name);
                break;
            }
            case 11: {

                bRez = this.wmi.end(name);
                break;
            }
            case 12: {

                bRez = this.dbi.end(name);
                break;
            }
            case 13: {

                bRez = this.custom.end(name);
                break;
            }
            case 14: {

                bRez = this.opc.end(name);
                break;
            }
        }

        if (!bRez) {
            throw new SAXException("Invalid PL Settings: "
                    + "failed to close element: " + name + '.');
        }
    }

    /**
     * Runs after parsing and drops sections that start created but that received no data, so an
     * empty SNMPInformation element still leaves snmp null.
     */
    public void endDoc() throws SAXException {
        if (this.snmp != null && this.snmp.isEmpty()) {
            this.snmp = null;
        }
        if (this.telnet != null && this.telnet.isEmpty()) {
            this.telnet = null;
        }
        if (this.tl1 != null && this.tl1.isEmpty()) {
            this.tl1 = null;
        }
        if (this.ftp != null && this.ftp.isEmpty()) {
            this.ftp = null;
        }
        if (this.wmi != null && this.wmi.isEmpty()) {
            this.wmi = null;
        }
        if (this.dbi != null && this.dbi.isEmpty()) {
            this.dbi = null;
        }
        if (this.custom != null && this.custom.isEmpty()) {
            this.custom = null;
        }
        if (this.opc != null && this.opc.isEmpty()) {
            this.opc = null;
        }
    }

    public Object getSearchResult() {
        return null;
    }

    /**
     * Fixed tag name reported to the XML reader through the handler interface.
     */
    public String getTagName() {
        return "SSPProductLine";
    }

    /**
     * Passes an element's text value to the active section. Any exception from the section is
     * turned into a SAXException that names the element and value but does not keep the original
     * cause.
     */
    public void set(String name, String value) throws SAXException {
        try {
            switch (this.status) {
                case 4: {
                    this.snmp.set(name, value);
                    break;
                }
                case 5: {

                    this.telnet.set(name, value);
                    break;
                }
                case 6: {

                    this.tl1.set(name, value);
                    break;
                }
                case 8: {

                    this.ftp.set(name, value);
                    break;
                }
                case 11: {

                    this.wmi.set(name, value);
                    break;
                }
                case 12: {

                    this.dbi.set(name, value);
                    break;
                }
                case 13: {

                    this.custom.set(name, value);
                    break;
                }
                case 14: {
                    this.opc.set(name, value);
                    break;
                }
            }

        } catch (Exception ex) {
            throw new SAXException(
                    "Invalid Device Settings: set(String,String): name=" + name
                            + ", value=" + value + '.');
        }
    }

    /**
     * Attribute callbacks are ignored, so attributes on any element are not stored.
     */
    public void set(String name, Hashtable attrs) throws SAXException {
    }

    /**
     * Forwarding happens before the section check below. Example: with status 4 (SNMP), a
     * TelnetInformation element is first passed to snmp.start, and only then is a new Telnet
     * section created and status set to 5.
     */
    public void start(String name) throws SAXException {
        switch (this.status) {
            case 4: {
                this.snmp.start(name);
                break;
            }
            case 5: {

                this.telnet.start(name);
                break;
            }
            case 6: {

                this.tl1.start(name);
                break;
            }
            case 8: {
                this.ftp.start(name);
                break;
            }
            case 11: {
                this.wmi.start(name);
                break;
            }
            case 12: {
                this.dbi.start(name);
                break;
            }
            case 13: {
                this.custom.start(name);
                break;
            }
            case 14: {
                this.opc.start(name);
                break;
            }
        }

        // Section element names are matched case-insensitively. A repeated section element
        // replaces the earlier object, so values parsed for the first occurrence are discarded.
        if (name.equalsIgnoreCase("SNMPInformation")) {
            this.snmp = new SNMPDeviceSettings();
            this.status = 4;
        } else if (name.equalsIgnoreCase("TelnetInformation")) {
            this.telnet = new TelnetDeviceSettings();
            this.status = 5;
        } else if (name.equalsIgnoreCase("TL1Information")) {
            this.tl1 = new TelnetDeviceSettings(true);
            this.status = 6;
        } else if (name.equalsIgnoreCase("FTPInformation")) {
            this.ftp = new FTPDeviceSettings();
            this.status = 8;
        } else if (name.equalsIgnoreCase("WMIInformation")) {
            this.wmi = new WMIDeviceSettings();
            this.status = 11;
        } else if (name.equalsIgnoreCase("DBIInformation")) {
            this.dbi = new DBIDeviceSettings();
            this.status = 12;
        } else if (name.equalsIgnoreCase("CustomInformation")) {
            this.custom = new CustomDeviceSettings();
            this.status = 13;
        } else if (name.equalsIgnoreCase("OPCInformation")) {
            this.opc = new OPCDeviceSettings();
            this.status = 14;
        }
    }

    public void startDoc() throws SAXException {
    }

    /**
     * Default form includes the DeviceSettings root element.
     */
    public String toString() {
        final boolean REGULAR_XML = true;
        return toString(REGULAR_XML);
    }

    /**
     * Replaces all eight sections with fresh ones built from members, so earlier contents are
     * discarded; a section whose update returns false ends up null.
     */
    public void set(Hashtable members) throws InvalidPLSettingsException {
        // SNMP
        this.snmp = new SNMPDeviceSettings();
        if (!snmp.update(members)) {
            this.snmp = null;
        }
        // Telnet
        this.telnet = new TelnetDeviceSettings();
        if (!telnet.update(members)) {
            this.telnet = null;
        }
        // TL1
        this.tl1 = new TelnetDeviceSettings(true);
        if (!tl1.update(members)) {
            this.tl1 = null;
        }
        // FTP
        this.ftp = new FTPDeviceSettings();
        if (!ftp.update(members)) {
            this.ftp = null;
        }
        // WMI
        this.wmi = new WMIDeviceSettings();
        if (!wmi.update(members)) {
            this.wmi = null;
        }
        // DBI
        this.dbi = new DBIDeviceSettings();
        if (!dbi.update(members)) {
            this.dbi = null;
        }
        // Custom
        this.custom = new CustomDeviceSettings();
        if (!custom.update(members)) {
            this.custom = null;
        }
        // OPC
        this.opc = new OPCDeviceSettings();
        if (!opc.update(members)) {
            this.opc = null;
        }
    }

    /**
     * Getters return the stored section object itself, or null when the section is absent; changes
     * made through it change this object.
     */
    public FTPDeviceSettings get_ftp() {
        return ftp;
    }

    public WMIDeviceSettings get_wmi() {
        return wmi;
    }

    public DBIDeviceSettings get_dbi() {
        return dbi;
    }

    public SNMPDeviceSettings get_snmp() {
        return snmp;
    }

    public TelnetDeviceSettings get_telnet() {
        return telnet;
    }

    public CustomDeviceSettings get_custom() {
        return custom;
    }

    public OPCDeviceSettings get_opc() {
        return opc;
    }

    public TelnetDeviceSettings get_tl1() {
        return tl1;
    }

    /**
     * Returns false as soon as one section is present and non-empty; null and empty sections both
     * count as empty.
     */
    public boolean isEmpty() {
        if (this.snmp != null && !this.snmp.isEmpty()) {
            return false;
        }

        if (this.telnet != null && !this.telnet.isEmpty()) {
            return false;
        }

        if (this.tl1 != null && !this.tl1.isEmpty()) {
            return false;
        }

        if (this.ftp != null && !this.ftp.isEmpty()) {
            return false;
        }

        if (this.wmi != null && !this.wmi.isEmpty()) {
            return false;
        }

        if (this.dbi != null && !this.dbi.isEmpty()) {
            return false;
        }

        if (this.custom != null && !this.custom.isEmpty()) {
            return false;
        }

        if (this.opc != null && !this.opc.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Writes the non-empty sections in a fixed order, each wrapped in an element whose name
     * matches one that start recognises, so the output can be parsed back into the same fields.
     * With bWithRoot false, the result is only the sequence of section elements, suitable for
     * embedding in a larger document. Example: with only a non-empty snmp and bWithRoot true, the
     * result is a DeviceSettings root holding a single SNMPInformation element that contains
     * snmp's own XML.
     */
    public String toString(boolean bWithRoot) {
        boolean dontCloseElement = false;
        XMLBuilder builder = new XMLBuilder();

        if (bWithRoot) {
            builder.createDoc("DeviceSettings", null);
        }

        if (this.snmp != null && !this.snmp.isEmpty()) {
            builder.addElement("SNMPInformation", dontCloseElement);
            builder.addNode(this.snmp.toString());
            builder.close();
        }

        if (this.telnet != null && !this.telnet.isEmpty()) {
            builder.addElement("TelnetInformation", dontCloseElement);
            builder.addNode(this.telnet.toString());
            builder.close();
        }

        if (this.tl1 != null && !this.tl1.isEmpty()) {
            builder.addElement("TL1Information", dontCloseElement);
            builder.addNode(this.tl1.toString());
            builder.close();
        }

        if (this.ftp != null && !this.ftp.isEmpty()) {
            builder.addElement("FTPInformation", dontCloseElement);
            builder.addNode(this.ftp.toString());
            builder.close();
        }

        if (this.wmi != null && !this.wmi.isEmpty()) {
            builder.addElement("WMIInformation", dontCloseElement);
            builder.addNode(this.wmi.toString());
            builder.close();
        }

        if (this.dbi != null && !this.dbi.isEmpty()) {
            builder.addElement("DBIInformation", dontCloseElement);
            builder.addNode(this.dbi.toString());
            builder.close();
        }

        if (this.custom != null && !this.custom.isEmpty()) {
            builder.addElement("CustomInformation", dontCloseElement);
            builder.addNode(this.custom.toString());
            builder.close();
        }

        if (this.opc != null && !this.opc.isEmpty()) {
            builder.addElement("OPCInformation", dontCloseElement);
            builder.addNode(this.opc.toString());
            builder.close();
        }

        if (bWithRoot) {
            builder.closeDoc();
        }

        return builder.toString();
    }

    /**
     * Merges members into the existing sections, creating missing ones first. Every section's
     * update runs, because each result is stored before the final OR. Any section that ends up
     * empty is dropped. Example: if only the Telnet update returns true and the new SNMP section
     * stays empty, snmp becomes null and the method returns true.
     */
    public boolean update(Hashtable members) throws InvalidPLSettingsException {
        // SNMP
        if (this.snmp == null) {
            this.snmp = new SNMPDeviceSettings();
        }
        boolean bSNMP = this.snmp.update(members);
        if (this.snmp.isEmpty()) {
            this.snmp = null;
        }

        // Telnet
        if (this.telnet == null) {
            this.telnet = new TelnetDeviceSettings();
        }
        boolean bTelnet = this.telnet.update(members);
        if (this.telnet.isEmpty()) {
            this.telnet = null;
        }

        // TL1
        if (this.tl1 == null) {
            this.tl1 = new TelnetDeviceSettings(true);
        }
        boolean bTL1 = this.tl1.update(members);
        if (this.tl1.isEmpty()) {
            this.tl1 = null;
        }

        // FTP
        if (this.ftp == null) {
            this.ftp = new FTPDeviceSettings();
        }
        boolean bFTP = this.ftp.update(members);
        if (this.ftp.isEmpty()) {
            this.ftp = null;
        }

        // WMI
        if (this.wmi == null) {
            this.wmi = new WMIDeviceSettings();
        }
        boolean bWMI = this.wmi.update(members);
        if (this.wmi.isEmpty()) {
            this.wmi = null;
        }

        // DBI
        if (this.dbi == null) {
            this.dbi = new DBIDeviceSettings();
        }
        boolean bDBI = this.dbi.update(members);
        if (this.dbi.isEmpty()) {
            this.dbi = null;
        }

        // Custom
        if (this.custom == null) {
            this.custom = new CustomDeviceSettings();
        }
        boolean bCustom = this.custom.update(members);
        if (this.custom.isEmpty()) {
            this.custom = null;
        }

        // OPC
        if (this.opc == null) {
            this.opc = new OPCDeviceSettings();
        }
        boolean bOPC = this.opc.update(members);
        if (this.opc.isEmpty()) {
            this.opc = null;
        }

        // True when at least one section's update reported true, even if that section was later
        // dropped as empty.
        return (bSNMP || bTelnet || bTL1 || bFTP || bWMI || bDBI || bCustom || bOPC);
    }

    /**
     * Returns false with no change when i_other has no data. A local section that is missing is
     * copied from i_other and counts as changed; an existing one is merged and reports its own
     * result.
     */
    public boolean update(AdvancedDeviceSettings i_other)
            throws InvalidPLSettingsException {
        if (i_other.isEmpty()) {
            return false;
        }

        // Defaults are true so that a section copied from i_other counts as changed unless it
        // turns out empty below.
        boolean bSNMP = true;
        boolean bTelnet = true;
        boolean bTL1 = true;
        boolean bFTP = true;
        boolean bWMI = true;
        boolean bDBI = true;
        boolean bCustom = true;
        boolean bOPC = true;

        if (this.snmp == null) {
            this.snmp = new SNMPDeviceSettings(i_other.snmp);
        } else {
            bSNMP = this.snmp.update(i_other.snmp);
        }

        if (this.telnet == null) {
            this.telnet = new TelnetDeviceSettings(i_other.telnet);
        } else {
            bTelnet = this.telnet.update(i_other.telnet);
        }

        if (this.tl1 == null) {
            // The TL1 copy passes the true flag, matching how TL1 sections are created elsewhere.
            this.tl1 = new TelnetDeviceSettings(i_other.tl1, true);
        } else {
            bTL1 = this.tl1.update(i_other.tl1);
        }

        if (this.ftp == null) {
            this.ftp = new FTPDeviceSettings(i_other.ftp);
        } else {
            bFTP = this.ftp.update(i_other.ftp);
        }

        if (this.wmi == null) {
            this.wmi = new WMIDeviceSettings(i_other.wmi);
        } else {
            bWMI = this.wmi.update(i_other.wmi);
        }

        if (this.dbi == null) {
            this.dbi = new DBIDeviceSettings(i_other.dbi);
        } else {
            bDBI = this.dbi.update(i_other.dbi);
        }

        if (this.custom == null) {
            this.custom = new CustomDeviceSettings(i_other.custom);
        } else {
            bCustom = this.custom.update(i_other.custom);
        }

        if (this.opc == null) {
            this.opc = new OPCDeviceSettings(i_other.opc);
        } else {
            bOPC = this.opc.update(i_other.opc);
        }

        // Every field is non-null at this point, because each branch above either kept the
        // existing object or assigned a new one. Empty sections are dropped and cannot count as a
        // change.
        if (this.snmp.isEmpty()) {
            this.snmp = null;
            bSNMP = false;
        }

        if (this.telnet.isEmpty()) {
            this.telnet = null;
            bTelnet = false;
        }

        if (this.tl1.isEmpty()) {
            this.tl1 = null;
            bTL1 = false;
        }

        if (this.ftp.isEmpty()) {
            this.ftp = null;
            bFTP = false;
        }

        if (this.wmi.isEmpty()) {
            this.wmi = null;
            bWMI = false;
        }

        if (this.dbi.isEmpty()) {
            this.dbi = null;
            bDBI = false;
        }

        if (this.custom.isEmpty()) {
            this.custom = null;
            bCustom = false;
        }

        if (this.opc.isEmpty()) {
            this.opc = null;
            bOPC = false;
        }

        return (bSNMP || bTelnet || bTL1 || bFTP || bWMI || bDBI || bCustom || bOPC);
    }

    /**
     * For the Telnet, TL1 and Custom sections: when the local section lacks specific data but the
     * product line's matching section has it, login parameters are deleted starting from an index
     * derived from the product line's profile parameter count. Returns true if any section was
     * trimmed.
     */
    public boolean adjustToPLChange(AdvancedDeviceSettings i_pls) {
        boolean bRez = false;

        TelnetDeviceSettings plSets = i_pls.get_telnet();
        if (telnet != null && !telnet.is_specificData() && plSets != null
                && plSets.is_specificData()) {
            // Example: a profile parameter count of 3 gives deleteLoginParams(2).
            int paramNum = plSets.getProfileParamsNum();
            telnet.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        plSets = i_pls.get_tl1();
        if (tl1 != null && !tl1.is_specificData() && plSets != null
                && plSets.is_specificData()) {
            int paramNum = plSets.getProfileParamsNum();
            tl1.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        CustomDeviceSettings cuPlSets = i_pls.get_custom();
        if (custom != null && !custom.is_specificData() && cuPlSets != null
                && cuPlSets.is_specificData()) {
            int paramNum = cuPlSets.getProfileParamsNum();
            custom.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        return bRez;
    }

    /**
     * First phase drops protocols that the product line disables; second phase trims login
     * parameters. Unlike the overload above, the second phase does not require the product line's
     * section to have specific data, only that it exists.
     */
    public boolean adjustToPLChange(PLSettings i_pls) {
        boolean bRez = false;

        try {
            // Drops each section whose protocol the product line disables. A protocol that i_pls
            // leaves undefined is skipped; any other exception lands in the catch below.
            if (this.snmp != null && i_pls.get_snmp() != null && !i_pls.get_snmp().isEnabled()) {
                this.snmp = null;
                bRez = true;
            }
            if (this.telnet != null && i_pls.get_telnet() != null && !i_pls.get_telnet().isEnabled()) {
                this.telnet = null;
                bRez = true;
            }
            if (this.tl1 != null && i_pls.get_tl1() != null && !i_pls.get_tl1().isEnabled()) {
                this.tl1 = null;
                bRez = true;
            }
            if (this.ftp != null && i_pls.get_ftp() != null && !i_pls.get_ftp().isEnabled()) {
                this.ftp = null;
                bRez = true;
            }
            if (this.wmi != null && i_pls.get_wmi() != null && !i_pls.get_wmi().isEnabled()) {
                this.wmi = null;
                bRez = true;
            }
            if (this.dbi != null && i_pls.get_dbi() != null && !i_pls.get_dbi().isEnabled()) {
                this.dbi = null;
                bRez = true;
            }
            if (this.custom != null && i_pls.get_custom() != null && !i_pls.get_custom().isEnabled()) {
                this.custom = null;
                bRez = true;
            }
            if (this.opc != null && i_pls.get_opc() != null && !i_pls.get_opc().isEnabled()) {
                this.opc = null;
                bRez = true;
            }
        } catch (Exception ex) {
            Logger.ERROR("Failed to check supporting state of protocols.", ex);
        }

        // Runs outside the try block, so it still runs after a failure in the first phase, and
        // exceptions raised here propagate to the caller. A section dropped in the first phase is
        // null here and is skipped.
        TelnetDeviceSettings plSets = i_pls.get_telnet();
        if (telnet != null && !telnet.is_specificData() && plSets != null) {
            // The last index kept follows the product line's profile parameter count: with 4
            // parameters, deleteLoginParams(3) is called.
            int paramNum = plSets.getProfileParamsNum();
            telnet.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        plSets = i_pls.get_tl1();
        if (tl1 != null && !tl1.is_specificData() && plSets != null) {
            int paramNum = plSets.getProfileParamsNum();
            tl1.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        // Same trimming for the Custom section, using the product line's Custom parameter count.
        CustomDeviceSettings cusPlSets = i_pls.get_custom();
        if (custom != null && !custom.is_specificData() && cusPlSets != null) {
            int paramNum = cusPlSets.getProfileParamsNum();
            custom.deleteLoginParams(paramNum - 1);
            bRez = true;
        }

        return bRez;
    }
}
