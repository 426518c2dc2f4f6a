package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 *
 * Product line configuration for Custom device.
 */
public class CustomPLSettings extends CustomDeviceSettings {

	// Which script is being parsed: 1 - login script, 2 - logout script.
	private short state = 0;

	/**
	 * Handles the end of an XML element.
	 */
	public boolean end(String i_name) {
		boolean bRes = true;

		// Requires that a Scr element inside the script created loginScr. An empty script is
		// dropped.
		if (i_name.equalsIgnoreCase("LogInScript") && loginScr.isEmpty()) {
			loginScr = null;
		} else if (i_name.equalsIgnoreCase("LogOutScript")
				&& logoutScr.isEmpty()) {
			logoutScr = null;
		} else if (i_name.equalsIgnoreCase("CustomInformation")) {
			// Loses the references to LoginScript objects.
			if (loginType == 1) {
				loginScr = null;
			}
			if (logoutType == 1) {
				logoutScr = null;
			}
		} else {
			bRes = super.end(i_name);
		}

		return bRes;
	}

	/**
	 * Sets the value of an XML element.
	 */
	public void set(String i_name, String i_value) throws SAXException {
		if (i_name.equalsIgnoreCase("LogInType"))
			setLoginType(i_value);
		else if (i_name.equalsIgnoreCase("LogOutType"))
			setLogoutType(i_value);
		else if (i_name.equalsIgnoreCase("V")) {
			// Any state other than 1, including 0 before any script element, is routed to the
			// logout script.
			if (state == 1) {
				loginScr.set(i_name, i_value);
			} else {
				logoutScr.set(i_name, i_value);
			}
		} else {
			super.set(i_name, i_value);
		}
	}

	/**
	 * Handles the start of an XML element.
	 * @param i_name
	 */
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
	 * @inheritDoc
	 */
	public String toString() {
		// Output order: Enabled, the login parameter list, login type and script, then logout type
		// and script.
		XMLBuilder builder = new XMLBuilder();

		builder.addElement("Enabled", this.enabled ? "1" : "0");

		builder.addNode(super.toString());

		builder.addElement("LogInType", String.valueOf(this.loginType));
		if (loginScr != null) {
			loginScr.addToXMLBuilder(builder);
		}

		builder.addElement("LogOutType", String.valueOf(this.logoutType));
		if (logoutScr != null) {
			logoutScr.addToXMLBuilder(builder);
		}

		return builder.toString();
	}	

	/**
	 * Compares the settings without the login parameters.
	 * 
	 * @param tpls
	 * @return equality
	 */
	protected boolean equalsWithoutParams(CustomPLSettings tpls) {
		return super.equalsWithoutParams(tpls);
	}

	/**
	 * Creates the login or logout script from the element attributes.
	 * 
	 * @param name
	 *            The name of the login script element to be processed.
	 * @param attrs
	 *            Contains information for the login comand.
	 */
	public void set(String name, Hashtable attrs) throws SAXException {
		if (name.equalsIgnoreCase("Scr")) {
			// As in set(String, String), any state other than 1 builds the logout script.
			if (state == 1) {
				loginScr = new LoginScript(attrs, true);
			} else {
				logoutScr = new LoginScript(attrs, false);
			}
		}
	}

	/**
	 * @return the settings as a Hashtable.
	 */
	public Hashtable<String, String> toHashTable() {
		Hashtable<String, String> ht = new Hashtable<String, String>(10);
		LoginParam profileParam = null;
		int key = 0;

		ht.put("LogInType", String.valueOf(this.getLoginType()));
		ht.put("LogOutType", String.valueOf(this.getLogoutType()));

		// Retrieve the login parameters
		Hashtable<String, LoginParam> tempHT = this.get_profileParams();
		if (tempHT != null) {
			// Walks parameters from key "0" until the first missing key. Output keys are
			// one-based, so parameter "0" becomes Prompt1/Value1. A gap ends the walk.
			profileParam = tempHT.get(String.valueOf(key));
			while (profileParam != null) {
				key++;
				ht.put("Prompt" + String.valueOf(key), profileParam.get_prompt());
				ht.put("Value" + String.valueOf(key), profileParam.get_value());
				profileParam = tempHT.get(String.valueOf(key));
			}
		}

		return ht;
	}

}
