package com.weltetra.common;

import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.xml.XMLBuilder;

/**
 * Entry points for sending notifications
 */

public class Notifier implements ISiteConstants
{
	/**
	 * These codes are the limits of the Severity choice in MESSAGE_FORMAT: -1 SystemInfo, 0 ERROR,
	 * 1 WARNING, 2 INFORMATION. Changing a value changes the printed label.
	 */
	private final static short SYS_INFO 	= -1;
	private final static short ERROR 		= 0;
	private final static short WARNING 		= 1;
	private final static short LOG 			= 2;

	/**
	 * Uses java.text.MessageFormat syntax: {0} is the type code, {1} the message text, {2} a Date.
	 * With ChoiceFormat, a code below -1 prints SystemInfo and a code above 2 prints INFORMATION.
	 * For example, {0}=1 gives "Severity: WARNING".
	 */
	static String MESSAGE_FORMAT = "{1}" +
		XMLBuilder.c_NEW_LINE + XMLBuilder.c_NEW_LINE + "Date: {2,date,dd-MMM-yyyy HH:mm:ss}" +
		XMLBuilder.c_NEW_LINE + "Severity: {0,choice,-1#SystemInfo|0#ERROR|1#WARNING|2#INFORMATION} ";

	/**
	 * Send an ERROR notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * for example if we refer to notification no. 1000 we should pass it as string "1000"
	 * @param params - A list of parameters used to fill the place holders.
	 */
	public static void ERROR( String messageID, Object[] params)
	{
		// Every overload without bSendMail passes true, so a mail is requested.
		sendNotifcation( messageID, params, ERROR, true);
	}

	/**
	 * Send an ERROR notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * @param params - A list of parameters used to fill the place holders.
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void ERROR( String messageID, Object[] params, boolean bSendMail)
	{
		sendNotifcation( messageID, params, ERROR, bSendMail);
	}

	/**
	 * Send an ERROR notification.
	 * @param message - The message to be notified
	 */
	public static void ERROR( Message message)
	{
		sendNotifcation( message, ERROR, true);
	}

	/**
	 * Send an ERROR notification.
	 * @param message - The message to be notified
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void ERROR( Message message, boolean bSendMail)
	{
		sendNotifcation( message, ERROR, bSendMail);
	}

	/**
	 * Send an INFORMATION notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * for example if we refer to notification no. 1000 we should pass it as string "1000"
	 * @param params - A list of parameters used to fill the place holders.
	 */
	public static void LOG( String messageID, Object[] params)
	{
		// LOG notifications use type 2, which prints as INFORMATION rather than LOG.
		sendNotifcation( messageID, params, LOG, true);
	}

	/**
	 * Send an INFORMATION notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * for example if we refer to notification no. 1000 we should pass it as string "1000"
	 * @param params - A list of parameters used to fill the place holders.
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void LOG( String messageID, Object[] params, boolean bSendMail)
	{
		sendNotifcation( messageID, params, LOG, bSendMail);
	}

	/**
	 * Send an INFORMATION notification.
	 * @param message - The message to be notified
	 */
	public static void LOG( Message message)
	{
		sendNotifcation( message, LOG, true);
	}

	/**
	 * Send an INFORMATION notification
	 * @param message - The message to be notified
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void LOG( Message message, boolean bSendMail)
	{
		sendNotifcation( message, LOG, bSendMail);
	}

	/**
	 * Every overload that takes a String messageID ends here, carrying its type code and mail
	 * flag.
	 */
	private static void sendNotifcation( String messageID, Object[] params, short type, boolean bSendMail)
	{
	}


	/**
	 * Every overload that takes a Message ends here, carrying its type code and mail flag.
	 */
	private static void sendNotifcation( Message sysMessage, short type, boolean bSendMail)
	{
	}

	/**
	 * Type 1, printed as WARNING. Mail is requested.
	 */
	public static void WARNING( String messageID, Object[] params)
	{
		sendNotifcation( messageID, params, WARNING, true);
	}

	public static void WARNING( String messageID, Object[] params, boolean bSendMail)
	{
		sendNotifcation( messageID, params, WARNING, bSendMail);
	}

	/**
	 * Send a WARNING notification.
	 * @param message - The message to be notified
	 */
	public static void WARNING( Message message)
	{
		sendNotifcation( message, WARNING, true);
	}

	/**
	 * Send a WARNING notification.
	 * @param message - The message to be notified
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void WARNING( Message message, boolean bSendMail)
	{
		sendNotifcation( message, WARNING, bSendMail);
	}

	/**
	 * Send a SYSTEM notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * for example if we refer to notification no. 1000 we should pass it as string "1000"
	 * @param params - A list of parameters used to fill the place holders.
	 */
	public static void SYSTEM( String messageID, Object[] params)
	{
		// SYSTEM notifications use SYS_INFO (-1), printed as SystemInfo.
		sendNotifcation( messageID, params, SYS_INFO, true);
	}

	/**
	 * Send a SYSTEM notification.
	 * @param messageID - Type of the notification. Note that messageID is a string!
	 * for example if we refer to notification no. 1000 we should pass it as string "1000"
	 * @param params - A list of parameters used to fill the place holders.
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void SYSTEM( String messageID, Object[] params, boolean bSendMail)
	{
		sendNotifcation( messageID, params, SYS_INFO, bSendMail);
	}

	/**
	 * Send a SYSTEM notification.
	 * @param message - The message to be notified
	 */
	public static void SYSTEM( Message message)
	{
		sendNotifcation( message, SYS_INFO, true);
	}

	/**
	 * Send a SYSTEM notification
	 * @param message - The message to be notified
	 * @param bSendMail - whether a mail should be sent.
	 */
	public static void SYSTEM( Message message, boolean bSendMail)
	{
		sendNotifcation( message, SYS_INFO, bSendMail);
	}
}
