package com.weltetra.domain.productline;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 *
 * Device specific configuration of field for DBI settings.
 */
public class DBIDeviceSettings extends ProtocolSettings {

	// The data source of the database
	private String dataSource = null;

	// The name of user, which is used for Login in the database.
	private String userName = null;

	// The password of user, which is used for Login in the database.
	private String password = null;

	/**
	 * Creates empty settings.
	 */
	public DBIDeviceSettings() {
		super();
	}

	/**
	 * Copy constructor.
	 * 
	 * @param other
	 */
	public DBIDeviceSettings(DBIDeviceSettings other) {
		if (other != null) {
			this.dataSource = other.dataSource;
			this.userName = other.userName;
			this.password = other.password;
		}
	}

	/**
	 * Handles the start of an XML element.
	 * @param i_name
	 */
	public void start(String i_name) {
		// An empty element with no text still leaves "" rather than null. isEmpty and toString
		// count "" as present.
		if (i_name.equalsIgnoreCase("Username"))
			userName = "";
		else if (i_name.equalsIgnoreCase("Password"))
			password = "";
	}

	/**
	 * Sets the value of an XML element.
	 * 
	 * @param i_name
	 * @param i_value
	 * @exception SAXException
	 */
	public void set(String i_name, String i_value) throws SAXException {
		// Parsed passwords are stored exactly as read, without encryption.
		final boolean ALREADY_ENCRYPTED = false;

		try {
			if (i_name.equalsIgnoreCase("DataSource"))
				dataSource = i_value;
			else if (i_name.equalsIgnoreCase("Username"))
				userName = i_value;
			else if (i_name.equalsIgnoreCase("Password")) {
				// The password is not encrypted.
				set_password(i_value, ALREADY_ENCRYPTED);
			} else {
				super.set(i_name, i_value);
			}
		} catch (Exception ex) {
			// Keep the password out of the log.
			String shownValue = i_name.equalsIgnoreCase("Password") ? "***" : i_value;
			String errMsg = "name=" + i_name + " value=" + shownValue + ".";
			Logger.ERROR(errMsg, ex);
			// Every failure is logged and rethrown as SAXException, with a password value masked.
			throw new SAXException(errMsg, ex);
		}
	}

	/**
	 * @inheritDoc
	 */
	public String toString() {
		XMLBuilder builder = new XMLBuilder();
		// Null fields are omitted. "" fields are written as empty elements.
		if (this.dataSource != null) {
			builder.addElement("DataSource", dataSource);
		}
		if (this.userName != null) {
			builder.addElement("Username", userName);
		}
		if (this.password != null) {
			builder.addElement("Password", password);
		}

		return builder.toString();
	}

	// Set / Get
	/**
	 * Sets the password, encrypting it if bEncrypt is set.
	 * 
	 * @param new_password
	 *            The password to set.
	 * @param bEncrypt
	 *            Whether to encrypt the password.
	 */
	private void set_password(String new_password, boolean bEncrypt) {
		// Set the password only if it was not already set. 
		// This means, that there is new password.
		if (password == null || password.equals("")) {
			password = new_password;
		}
		// Encrypt the new password
		if (bEncrypt)
			password = Encrypter.encryptString(new_password);
		else
			password = new_password;

	}

	/**
	 * Updates the DBI settings.
	 * 
	 * @param members
	 *            Contains the new values.
	 * @return true, if any value is updated.
	 * @exception InvalidPLSettingsException
	 */
	protected boolean update(Hashtable members) throws InvalidPLSettingsException {
		final String c_DBI_PREFIX = "DBI";
		boolean bUpdate = false;
		// The password should be encrypted.
		boolean ENCRYPT = true;

		Object obj = null;
		String str = null;
		String elName = null;

		// Null or empty members leaves every field unchanged.
		if (members == null) {
			return false;
		}

		if (members.isEmpty()) {
			return false;
		}

		try {
			elName = "DBIDataSource";
			obj = members.get(elName);
			// An empty string means "leave unchanged".
			if (obj != null && !obj.equals("")) {
				str = obj.toString();

				// Strips the first and last character, so "[db1]" gives "db1" and a two-character
				// value gives "". A one-character value throws, which becomes
				// InvalidPLSettingsException.
				dataSource = str.substring(1, str.length() - 1);
				bUpdate = true;
			}

			elName = "DBIUsername";
			obj = members.get(elName);
			if (obj != null && !obj.equals("")) {
				str = obj.toString();
				userName = str.substring(1, str.length() - 1);
				bUpdate = true;
			}

			elName = "DBIPassword";
			obj = members.get(elName);
			if (obj != null && !obj.equals("")) {
				str = obj.toString();
				// Unlike a parsed password, an updated one is encrypted before it is stored.
				set_password(str.substring(1, str.length() - 1), ENCRYPT);
				bUpdate = true;
			}

		} catch (Exception ex) {
			// Keep the password out of the log.
			Object shownValue = "DBIPassword".equals(elName) ? "***" : obj;
			String err = "Failed to update member: " + elName + " in class: "
					+ this.getClass().getName() + ". The value is: " + shownValue + ".";
			Logger.ERROR(err + " Ex: " + ex.getMessage());

			throw new InvalidPLSettingsException(err);
		}

		return bUpdate;
	}

	/**
	 * @return dataSource
	 */
	public String get_dataSource() {
		return dataSource;
	}

	/**
	 * @return password
	 */
	public String get_password() {
		if (password != null && !password.equals("")) {
			// Stored passwords are decrypted on read. Null and "" are returned unchanged.
			return Encrypter.decryptString(password);
		}
		return password;
	}

	/**
	 * @return userName
	 */
	public String get_userName() {
		return userName;
	}

	/**
	 * Compares the current values to the corresponding vales in sds.
	 * Does not ckecks the parameters of objects.
	 * @param sds
	 * @return equality
	 */
	protected boolean equalsWithoutParams(DBIDeviceSettings sds) {
		// Passwords are compared in stored form, not decrypted.
		return

		(this.dataSource == null ? sds.dataSource == null : this.dataSource
				.equals(sds.dataSource))
				&& (this.userName == null ? sds.userName == null : this.userName
						.equals(sds.userName))
				&& (this.password == null ? sds.password == null : this.password
						.equals(sds.password))
				&& super.equals(sds);
	}

	/**
	 * @return is it empty
	 */
	protected boolean isEmpty() {
		// A field holding "" counts as set.
		return (dataSource == null && password == null && userName == null);
	}

}
