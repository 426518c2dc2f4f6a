package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Telnet PL Settings.
 */
public class TelnetPLSettings extends TelnetDeviceSettings {

    private char mode;
    private String waitUntil = null;
    private TimeoutParams timeouts = null;
    // 1 while parsing the login script, 2 while parsing the logout script
    private short state = 0;

    public TelnetPLSettings() {
        super();
    }

    public TelnetPLSettings(boolean bIsTL1) {
        super(bIsTL1);
    }

    @Override
    public boolean end(String i_name) {
        boolean bRes = true;
        if (i_name.equalsIgnoreCase("Timeouts") ||
            i_name.equalsIgnoreCase("Timeouts")) {
            bRes = timeouts.isValid();
        } else if (i_name.equalsIgnoreCase("LogInScript") && loginScr.isEmpty()) {
            loginScr = null;
        } else if (i_name.equalsIgnoreCase("LogOutScript") && logoutScr.isEmpty()) {
            logoutScr = null;
        } else if (i_name.equalsIgnoreCase("TelnetInformation")||
                   i_name.equalsIgnoreCase("TL1Information")) {
            if (loginType == 1)
                loginScr = null;
            if (logoutType == 1)
                logoutScr = null;
        } else {
            bRes = super.end(i_name);
        }
        return bRes;
    }

    public String get_waitUntil() {
        return waitUntil;
    }

    @Override
    public void set(String i_name, String i_value) throws SAXException {
        if (i_name.equalsIgnoreCase("Mode")) {
            try {
                set_mode((char) Integer.parseInt(i_value));
            } catch (Exception e) {
                set_mode('\u0001');
            }
        } else if (i_name.equalsIgnoreCase("WaitUntilPrompt")) {
            set_waitUntil(i_value);
        } else if (i_name.equalsIgnoreCase("LogInType")) {
            setLoginType(i_value);
        } else if (i_name.equalsIgnoreCase("LogOutType")) {
            setLogoutType(i_value);
        } else if (i_name.equalsIgnoreCase("V")) {
            if (state == 1)
            loginScr.set(i_name, i_value);
            else // inside the logout script
            logoutScr.set(i_name, i_value);
        }else if (i_name.equalsIgnoreCase("SingleCommandTimeout")){
            timeouts.set_SingleCommandTimeout(i_value);
        }else if (i_name.equalsIgnoreCase("ConnectionRetries")){
            timeouts.set_ConnectionRetries(i_value);            
        }else if (i_name.equalsIgnoreCase("RetryDelay")){
            timeouts.set_RetryDelay(i_value);
        }else {
            super.set(i_name, i_value);
        }
    }    

    /**
     * Appends to the wait-until prompt; a null value clears it.
     * @param new_waitUntil
     */
    private void set_waitUntil(String new_waitUntil) {
        if (new_waitUntil != null) {
            if (waitUntil == null) {
                waitUntil = new_waitUntil;
            } else {
                waitUntil = waitUntil + new_waitUntil;
            }
        } else {
            waitUntil = "";
        }
    }

    @Override
    public void start(String i_name) {
        if (i_name.equalsIgnoreCase("Timeouts") ||
            i_name.equalsIgnoreCase("Timeouts")) {
            timeouts = new TimeoutParams();
        } else if (i_name.equalsIgnoreCase("LogInScript")) {
            state = 1;
        } else if (i_name.equalsIgnoreCase("LogOutScript")) {
            state = 2;
        } else {
            super.start(i_name);
        }
    }

    @Override
    public String toString() {
        boolean DONT_CLOSE_ELEMENT = false;
        XMLBuilder builder = new XMLBuilder();
        builder.addElement("Enabled", (enabled ? "1" : "0"));
        builder.addNode(super.toString());

        builder.addElement("Mode", String.valueOf((int) mode));

        builder.addElement("WaitUntilPrompt", waitUntil);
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
        if (timeouts != null) {
        if (isTL1)
            builder.addElement("Timeouts", DONT_CLOSE_ELEMENT);
        else
            builder.addElement("Timeouts", DONT_CLOSE_ELEMENT);
        
        builder.addNode(timeouts.toString());
        builder.close();
        }
        return builder.toString();
    }

    public char get_mode() {
        return mode;
    }

    public int getConnectionsRetry(){
        if (timeouts == null)
            return -1;
        return timeouts.get_ConnectionRetries();
    }
    
    public int getRetryDelay(){
        if (timeouts == null)
            return -1;
        return timeouts.get_RetryDelay();
    }
    
    public int getSingleCommandTimeout(){
        if (timeouts == null)
            return -1;
        return timeouts.get_SingleCommandTimeout();
    }
    
    private void set_mode(char new_mode) {

        mode = new_mode;
    }

    protected boolean equalsWithoutParams(TelnetPLSettings tpls) {
        try {
            return (super.equalsWithoutParams(tpls) &&
                   (timeouts == null && tpls.timeouts == null || timeouts.equals(tpls.timeouts)) &&
                   (waitUntil == null && tpls.waitUntil == null || waitUntil.equals(tpls.waitUntil)) &&
                   (mode == tpls.mode));
        } catch (Exception ex) {
            return false;
        }
    }

    public void set(String name, Hashtable attrs) throws SAXException {
        if (name.equalsIgnoreCase("Scr")) {
            if (state == 1) {
                loginScr = new LoginScript(attrs, true);
            } else // inside the logout script
            {
                logoutScr = new LoginScript(attrs, false);
            }
        }
    }    

    @Override
    public Hashtable<String, String> toHashTable() {
        Hashtable<String, String> ht = new Hashtable<String, String>(11);
        if (!isTL1)
            ht.put("ConnectionType", String.valueOf(getConnectionType()));
        ht.put("AgentPort", String.valueOf(get_port()));
        ht.put("LogInType", String.valueOf(getLoginType()));
        ht.put("ConnectionRetries", String.valueOf(getConnectionsRetry()));
        ht.put("RetryDelay", String.valueOf(getRetryDelay()));
        ht.put("SingleCommandTimeout", String.valueOf(getSingleCommandTimeout()));
        ht.put("LogOutType", String.valueOf(getLogoutType()));
        ht.put("Mode", String.valueOf((int) get_mode()));
        String waitUntil = (get_waitUntil() != null) ? get_waitUntil() : "";
        ht.put("WaitUntilPrompt", waitUntil);
        Hashtable<String, LoginParam> tempHT = get_profileParams();
        if (tempHT != null) {
            int key = 0;
            LoginParam profileParam = tempHT.get(String.valueOf(key));
            while (profileParam != null) {
                ++key;
                ht.put("Prompt" + String.valueOf(key), profileParam.get_prompt());
                ht.put("Value" + String.valueOf(key), profileParam.get_value());
                profileParam = tempHT.get(String.valueOf(key));
            }
        }
        return ht;
    } // toHashTable    

}
