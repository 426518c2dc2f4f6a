/*
 * Holds the domain, user name and password for a WMI connection and moves them between XML
 * parsing, a member table and XML output. During parsing, start resets the field of an opened
 * element to an empty string, and set then replaces it with the element text while passing other
 * tags to the parent. update fills the same fields from a table keyed with a WMI prefix and
 * encrypts the password, while get_password decrypts whatever is stored. toString emits the
 * charset plus each field that is not null.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Handles WMI device settings from an xml file.
 *
 */
public class WMIDeviceSettings extends ProtocolSettings {    
    private String domain = null;
    private String userName = null;
    private String password = null;    
    
    /**
     * Constructor
     */
    public WMIDeviceSettings(){
    }    
    
    /**
     * Copy constructor.
     * @param other
     */
    public WMIDeviceSettings(WMIDeviceSettings other){
        // A null source yields an object with all three fields left null.
        if (other != null){
            domain = other.domain;
            userName = other.userName;
            password = other.password;
            setCharset( other.charset );
        }
    }
    
    /**
     * Start parsing XML document.
     * @param i_name
     */
    @Override
    public void start(String i_name) {
        // An element with no text therefore ends up as an empty string rather than null, so
        // toString still writes it out.
        if (i_name.equalsIgnoreCase("Username")) {
            userName = "";
        } else if (i_name.equalsIgnoreCase("Password")) {
            password = "";
        } else if (i_name.equalsIgnoreCase("Domain")) {
            domain = "";
        }
    }

    /**
     * Set the value of a WMI tag
     * @param i_name
     * @param i_value
     * @throws SAXException
     */
    @Override
    public void set(String i_name, String i_value) throws SAXException{
        // The password text from XML is stored as given, without passing through Encrypter.
        final boolean ALREADY_ENCRYPTED = false;
        try {
            if (i_name.equalsIgnoreCase("Domain")) {
                domain = i_value;
            } else if (i_name.equalsIgnoreCase("Username")) {
                userName = i_value;
            } else if (i_name.equalsIgnoreCase("Password")) {
                set_password(i_value, ALREADY_ENCRYPTED);
            } else {
                super.set(i_name, i_value);
            }
        } catch (Exception ex){
            // Any failure, including one from the parent's set, is logged and rethrown as a
            // SAXException so the parser sees it.
            String errMsg = "name=" + i_name + " value=" + i_value + '.';
            Logger.ERROR(errMsg, ex);
            throw new SAXException(errMsg, ex);
        }
    }
    
    /**
     * Create an XML String from a WMI object.
     * @return
     */
    @Override    
    public String toString() {
        XMLBuilder builder = new XMLBuilder();        
        builder.addElement("Charset", charset);

        if (domain != null) {
            builder.addElement("Domain", domain);
        }
        if (userName != null) {
            builder.addElement("Username", userName);
        }
        if (password != null) {
            builder.addElement("Password", password);
        }
        return builder.toString();
    }
    
    /**
     * Set the value of the WMI password, encrypting it if bEncrypt is set.
     * @param new_password
     */
    private void set_password(String new_password, boolean bEncrypt) {
        if (password == null || password.equals("")) {
            password = new_password;
        }
        // With bEncrypt true the stored value is the Encrypter output, which get_password later
        // reverses.
        if (bEncrypt){
            password = Encrypter.encryptString(new_password);
        } else {
            password = new_password;
        }
    }
    
    /**
     * Update the settings from a table of members; values are stripped of
     * their first and last character.
     * @param members 
     * @return boolean
     */
    @Override
    protected boolean update(Hashtable members) throws InvalidPLSettingsException {
        final String c_WMI_PREFIX = "WMI";
        final boolean ENCRYPT = true;

        Object obj = null;
        String str = null;
        String elName = null;
        if (members == null) {
            return false;
        }
        // An empty table is reported as no update rather than clearing the fields.
        if (members.isEmpty()) {
            return false;
        }
        try {
            // Common attributes
            setCharset((String) members.get(c_WMI_PREFIX + "Charset"));

            //  Domain
            elName = c_WMI_PREFIX + "Domain";
            obj = members.get(elName);
            // Absent or empty entries leave the current field untouched.
            if (obj != null && !obj.equals("")) {
                str = obj.toString();
                // Table values carry one wrapping character at each end, so a value such as 'corp'
                // becomes corp. A one-character value makes substring throw, which surfaces as
                // InvalidPLSettingsException.
                domain = str.substring(1, str.length() - 1);
            }
            // Username
            elName = c_WMI_PREFIX + "Username";
            obj = members.get(elName);
            if (obj != null && !obj.equals("")) {
                str = obj.toString();
                userName = str.substring(1, str.length() - 1);
            }
            // Password
            elName = c_WMI_PREFIX + "Password";
            obj = members.get(elName);
            if (obj != null && !obj.equals("")) {
                str = obj.toString();
                set_password(str.substring(1, str.length() - 1), ENCRYPT);
            }
            return true;
        } catch (Exception ex) {
            String err =
                "Failed to update member: " + elName +
                " in class: " + this.getClass().getName() +
                ". The value is: " + obj + '.';
            Logger.ERROR(err + " Ex: " + ex.getMessage());
            // The message names the element being read when the failure happened, for example
            // WMIPassword.
            throw new InvalidPLSettingsException(err);
        }
    }
    
    public String get_domain() {
        return domain;
    }

    /**
     * Returns the decrypted password.
     * @return
     */
    public String get_password() {
        // Null and empty passwords are returned unchanged, since there is nothing to decrypt.
        if (password == null || password.equals("")){
            return password;
        }else{
            return Encrypter.decryptString(password);
        }
    }

    public String get_login() {
        return userName;
    }
    
    /**
     * Compares the stored fields, so passwords match only if both are in the same stored form, and
     * then also requires the parent's equals to hold.
     */
    protected boolean equalsWithoutParams(WMIDeviceSettings sds) {

        return 
       (domain == null ? sds.domain == null : domain.equals(sds.domain)) &&
       (userName == null ? sds.userName == null : userName.equals(sds.userName)) &&
       (password == null ? sds.password == null : password.equals(sds.password)) &&
           super.equals(sds);
    }

    @Override
    protected boolean isEmpty(){
        // Reports these settings as never empty, whatever the fields hold.
        return false;
    }

    /**
     * Update other device settings (for typed class).
     * @param i_other
     * @return
     */
    @Override
    protected boolean update(ProtocolSettings i_other) throws InvalidPLSettingsException {
        // This class copies none of its own three fields here; the parent's result is discarded
        // and true is returned.
        super.update(i_other);
        return true;
    } // update
    
    
    
}
