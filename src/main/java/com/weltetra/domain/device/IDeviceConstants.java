package com.weltetra.domain.device;

/**
 * This is an interface that keep device constants.
 *
 *
 */
public interface IDeviceConstants {
	// success, fail values for the device operations e.g. ctrl.addDevice();
	public static final boolean c_FAILURE = false; // fail value
	/**
	 * Also serves as RET_NO_UPDATE, so 0 means both success and no change.
	 */
	public static final int c_SUCCESS_CODE = 0; // success value

	// values for device save and deletion
	public static final boolean c_SAVE = true;
	
	// indicates device list need to be send to the DM
	public static final boolean c_SEND_LIST = true;
	
	// indicates device list shouldn't be send to the DM
	public static final boolean c_DONT_SEND_LIST = false;

	// values for device additions via msg
	public static final Integer c_MSG_CHOICE_NONE = new Integer(0);
	/**
	 * Several choice values share numbers (RESTORE, ON, SN and FAIL_DEL are all 1, IP is 2); they
	 * only have meaning within their own message field.
	 */
	public static final Integer c_MSG_CHOICE_RESTORE = new Integer(1);
	public static final Integer c_MSG_CHOICE_ON = new Integer(1);
	public static final int c_MSG_CHOICE_ADD = 1;
	public static final int c_MSG_CHOICE_UPDATE = 2;
	public static final Integer c_MSG_CHOICE_IP = new Integer(2);
	public static final Integer c_MSG_CHOICE_SN = new Integer(1);
	public static final Integer c_MSG_CHOICE_FAIL_DEL = new Integer(1);
	/**
	 * Indexed by a mask: 1 Syslog, 2 SNMP Traps, 3 = 1|2 both; 0 is empty.
	 */
	public static final String c_GATEWAY_NAMES[] = {"","Syslog","SNMP Traps","Syslog and SNMP Traps"};
	
	// values for add device operation
	public static final String c_IPSTAT_ADD = "1"; // add device and its SN linked to IP
	/**
	 * These IP states are compared as strings, not numbers.
	 */
	public static final String c_IPSTAT_REPLACE = "2"; // replace SN linked to IP
	// add IP only if neither IP nor SN exist
	public static final String c_IPSTAT_ADD_IF_NOT_EXISTS = "3";

	//Show or hide hostname in SNMP notification
	public static final int c_MSG_SHOW_HOSTNAME_SNMP_NOTIFICATION = 1;
	public static final int c_MSG_NOT_SHOW_HOSTNAME_SNMP_NOTIFICATION = 0;
	
	// DEVICE related fields from the INI file
	public static final String c_DEV_ID = "ID"; // device ID
	public static final String c_DEVICE_ID = "DeviceID"; // device DeviceID
	public static final String c_DEV_SN = "SN"; // device SN (UID)
	public static final String c_DEV_IP = "IP"; // device IP address
	public static final String c_DEV_LIST = "DeviceList"; // all devices list
	public static final String c_DEV = "Device"; // device definition
	public static final String c_DEV_NAME = "DN"; // device name
	public static final String c_DEV_DESC = "Dsc"; // device desctription
	public static final String c_DEV_INVALID = "In"; // device need to be invalid, until it will be validated
	public static final String c_DEV_SETTINGS = "DeviceSettings"; // rest devices settings
	public static final String c_LOGIC_DELETE = "Del"; // device is logic deleted
	public static final String c_SOURCE = "Src"; // keeps number indicating the reason and the source for device addition
	public static final String c_AUTO_MASK = "AutoMask"; // automatic SN mask
	public static final String c_ERR_COUNTER = "ErrCount"; // the connection error counter
	public static final String c_NOT_SEND_DEVICE_LIST = "NotSendDeviceList"; // number from 1 to 3 indication why we shouls'nt send device list
	public static final String c_IP_STATE = "IPStat"; // state of the device IP according to last operation at the ipaddress.ini
	public static final String c_DEV_SN_RADIO = "SNRadio"; // defines the type of registration (SN or auto SN)
	public static final String c_DEV_AUTO_SN = "AutoSN"; // the auto mask that actually appears in IP file but not in the name

	// value keeps bits (on/off) and indicates devices was changed
	// in the saveAndSendByMsg()
	public static final int RET_NO_UPDATE  = c_SUCCESS_CODE;
	/**
	 * Each flag is a distinct power of two so results are combined with | and tested with &; 0
	 * means nothing changed.
	 */
	public static final int RET_REG_UPDATE = 1;
	public static final int RET_IP_CHANGED = 2;
	public static final int RET_ADVANCED_CHANGED = 4;
	public static final int RET_MDL_VER_CHANGED = 8;
	public static final int RET_RE_VALID = 16;
	public static final int RET_SAVED = 32;
	public static final int RET_RESTORED = 64;
	public static final int RET_SN_SITE_AUTO_FAIL = 128;
	public static final int RET_SN_AUTO_FAIL = 256;
	public static final int RET_SN_AUTO_N_SITE_DIF = 512;
	public static final int RET_NAME_CHANGED = 1024;
	/**
	 * This negative value has many bits set (for example the 4 bit), so compare it for equality
	 * before testing any flag.
	 */
	public static final int RET_ERR_GENERAL = -700;
	
	/**
	 * 14 = 2 | 4 | 8: IP, advanced and model/version changes.
	 */
	public static final int RET_ANY_CHANGE = 14; // composed of IP,adv, mdl changes
	
} // interface IDeviceConstants
