/*
 * Adds login and logout script handling to the WMI settings while parsing XML. start marks whether
 * a LogInScript or LogOutScript element is open, set with Scr attributes then creates the matching
 * LoginScript, and each V value is forwarded to the script chosen by that mark. end drops scripts
 * that stay empty, and at the close of WMIInformation it drops either script whose type is 1.
 * toString adds the enabled flag, both types and any scripts to the parent's XML.
 */
package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

import org.xml.sax.SAXException;

public class WMIPLSettings extends WMIDeviceSettings {
    
    // 1 while parsing the login script, 2 while parsing the logout script
    private short state = 0;
    
    
    /**
     * Constructor
     */
    public WMIPLSettings() {
        super();
    }
    
    /**
     * End parsing
     * @param i_name
     * @return
     */  
    @Override
    public boolean end(String i_name) {
       // Always returns true and does not call the parent's end.
       boolean bRes = true;
       if (i_name.equalsIgnoreCase("LogInScript") && loginScr.isEmpty()) {
            loginScr = null;
        }else if (i_name.equalsIgnoreCase("LogOutScript") && logoutScr.isEmpty()) {
            logoutScr = null;
        } else if (i_name.equalsIgnoreCase("WMIInformation")) {
            if (loginType == 1){
                loginScr = null;
            }
            if (logoutType == 1){
                logoutScr = null;
            }
        }
       return bRes;
    } 
    
    /**
     * Set the value of a tag
     * @param i_name
     */
    @Override
    public void set(String i_name, String i_value) throws SAXException {
        if (i_name.equalsIgnoreCase("LogInType")) {
            setLoginType(i_value);
        } else if (i_name.equalsIgnoreCase("LogOutType")) {
            setLogoutType(i_value);
        } else if (i_name.equalsIgnoreCase("V")) {
            // The mark is not cleared when a script element ends, and any state other than 1,
            // including 0 before any script, routes the value to logoutScr.
            if (state == 1)
            loginScr.set(i_name, i_value);
            else // inside the logout script
            logoutScr.set(i_name, i_value);
        } else {
            super.set(i_name, i_value);
        }
    }
    
    public void set(String name, Hashtable attrs) throws SAXException {
        if (name.equalsIgnoreCase("Scr")) {
            // A Scr element must arrive after its script element opens, since the mark decides
            // which script it replaces; a later Scr for the same script replaces the earlier one.
            if (state == 1){
                loginScr = new LoginScript(attrs, true);
            } else // inside the logout script
            {
                logoutScr = new LoginScript(attrs, false);
            }
        }
    }
    
    /**
     * Start parsing
     * @param i_name
     */
    @Override
    public void start(String i_name) {
        if (i_name.equalsIgnoreCase("LogInScript")) {
            state = 1;
        } else if (i_name.equalsIgnoreCase("LogOutScript")) {
            state = 2;
        } else {
            super.start(i_name);
        }
    }
    
    /**
     * Converts WMIPLSettings to a XML string.
     * @return XML String
     */
    @Override
    public String toString() {
        XMLBuilder builder = new XMLBuilder();
        builder.addElement("Enabled", (enabled ? "1" : "0"));
        builder.addNode(super.toString());
        // LOGIN_TYPE
        builder.addElement("LogInType", String.valueOf(loginType));
        if (loginScr != null) {
            loginScr.addToXMLBuilder(builder);
        }
        //  LOGOUT_TYPE
        builder.addElement("LogOutType", String.valueOf(logoutType));
        if (logoutScr != null) {
            logoutScr.addToXMLBuilder(builder);
        }
        return builder.toString();
    }
    
    @Override
    public Hashtable<String, String> toHashTable(){
        Hashtable<String, String> ht = new Hashtable<String, String>(20);
        
        // Hashtable rejects null values, so domain, user name and password must all be set before
        // this is called; the password placed here is the decrypted one.
        ht.put("Domain", get_domain());
        ht.put("Username", get_login());
        ht.put("Password", get_password());
        ht.put("LogInType", String.valueOf(this.getLoginType()));
        ht.put("LogOutType", String.valueOf(this.getLogoutType()));
        
        return ht;
    }
    
    
    protected boolean equalsWithoutParams(WMIPLSettings spls) {
        // Adds no comparison of its own, so the script types and scripts do not take part.
        return super.equalsWithoutParams(spls);
    }

}
