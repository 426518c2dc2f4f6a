package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 *
 * Product line configuration of field for DBI settings.
 */
public class DBIPLSettings extends DBIDeviceSettings {

	// Which script is being parsed: 1 - login script, 2 - logout script.
	private short state = 0;

	// Does the connection is in AutoCommit mode
	private String autoCommit = "1";

	/**
	 * Handles the end of an XML element.
	 * @param i_name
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
		} else if (i_name.equalsIgnoreCase("DBIInformation")) {
			// Loses the references to LoginScript objects.
			if (loginType == 1) {
				loginScr = null;
			}
			if (logoutType == 1) {
				logoutScr = null;
			}
		}

		return bRes;
	}

	/**
	 * @inheritDoc
	 */
	public void set(String i_name, String i_value) throws SAXException {
		if (i_name.equalsIgnoreCase("IsAutoCommit"))
			set_autoCommit(i_value);
		else if (i_name.equalsIgnoreCase("LogInType"))
			setLoginType(i_value);
		else if (i_name.equalsIgnoreCase("LogOutType"))
			setLogoutType(i_value);
		else if (i_name.equalsIgnoreCase("V")) {
			// Any state other than 1, including 0 before any script element, goes to the logout
			// script.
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
	 * Creates the login or logout script from the element attributes.
	 * 
	 * @param name
	 *            The name of the login script element to be processed.
	 * @param attrs
	 *            Contains information for the login comand.
	 */
	public void set(String name, Hashtable attrs) throws SAXException {
		if (name.equalsIgnoreCase("Scr")) {
			// Any state other than 1 builds the logout script.
			if (state == 1) {
				loginScr = new LoginScript(attrs, true);
			} else {
				logoutScr = new LoginScript(attrs, false);
			}
		}
	}

	/**
	 * Handles the start of an XML element.
	 * 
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
		XMLBuilder builder = new XMLBuilder();

		// Output order: Enabled, the database fields, IsAutoCommit, then login and logout types
		// with their scripts.
		builder.addElement("Enabled", this.enabled ? "1" : "0");

		builder.addNode(super.toString());

		// autoCommit defaults to "1" when no IsAutoCommit element is parsed. It is written
		// verbatim with no check.
		builder.addElement("IsAutoCommit", this.autoCommit);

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
	 * @return the settings as a Hashtable.
	 */
	public Hashtable<String, String> toHashTable() {
		Hashtable<String, String> ht = new Hashtable<String, String>(20);

		// Hashtable rejects null values, so data source, user name and password must all be set.
		// The password is put in decrypted form.
		ht.put("DataSource", this.get_dataSource());
		ht.put("Username", this.get_userName());
		ht.put("Password", this.get_password());
		ht.put("IsAutoCommit", this.autoCommit);

		ht.put("LogInType", String.valueOf(this.getLoginType()));
		ht.put("LogOutType", String.valueOf(this.getLogoutType()));

		return ht;
	}

	/**
	 * @return autoCommit
	 */
	public String get_autoCommit() {
		return autoCommit;
	}

	/**
	 * Does not ckecks the parameters of objects.
	 * @param tpls
	 * @return equality
	 */
	protected boolean equalsWithoutParams(DBIPLSettings tpls) {
		// autoCommit is compared first, then the database fields and base settings.
		return (this.autoCommit == null ? tpls.autoCommit == null : this.autoCommit
				.equals(tpls.autoCommit))
				&& super.equalsWithoutParams(tpls);
	}

	/**
	 * @param value
	 *            The autoCommit to set.
	 */
	private void set_autoCommit(String value) {
		this.autoCommit = value;
	}

}
