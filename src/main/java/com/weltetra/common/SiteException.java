/*
 * Carries an error text together with a Message object that holds a success flag, a message ID and
 * parameters; the accessors all read or change that shared Message. Constructors that take a
 * message ID keep it only if Integer.parseInt accepts it: "12" is kept, while "abc" or null is
 * logged and replaced by null. getSiteMessage falls back to a general message when the stored ID
 * is null or empty.
 */
package com.weltetra.common;

import com.weltetra.common.tool.Message;
import com.weltetra.logger.Logger;

/**
 * Exception for all problems.
 */

public class SiteException extends Exception
{
	
	private static final long serialVersionUID = -5503256146332886623L;

	private Message message = null;

	public SiteException ()
	{
		super ();
		// An empty ID is stored, which getSiteMessage treats as having no ID.
		message = new Message (false, "" , new Object[] {});

	}

	public SiteException (String err, Message message)
	{
		super (err);
		this.message = message;

	}

	public SiteException (String err)
	{

		super (err);
		message = new Message (false, "" , new Object[] {});
	}

	public SiteException (Throwable throwable)
	{
		super (throwable);
		message = new Message (false, "" , new Object[] {});
	}

	public SiteException (String s, String errMsgID)
	{
		super (s);

		try {

			// The parsed value is discarded; parsing only tests whether the ID is numeric.
			Integer.parseInt(errMsgID); // instead of boolean function
		}
		catch (Exception ex)
		{
			Logger.WARNING("Failed in parsing" , ex);
			errMsgID = null;
		}

		message = new Message (false ,errMsgID , new Object[] {});
	}

	public SiteException(boolean success , String err, String errMsgID ,
			Object messageParams [] ){
		super (err);

		try {

			Integer.parseInt(errMsgID); // instead of boolean function
		}
		catch (Exception ex)
		{
			Logger.WARNING("Failed in parsing", ex);
			errMsgID = null;
		}

		message = new Message (success , errMsgID , messageParams);
	}

	public SiteException(String err, String errMsgID ,
			Object messageParams [] ){
		super (err);

		try {

			Integer.parseInt(errMsgID); //instead of boolean function
		}
		catch (Exception ex)
		{
			Logger.WARNING("Failed in parsing", ex);
			errMsgID = null;
		}

		message = new Message (false ,errMsgID , messageParams);
	}

	public String get_errorMsgID ()
	{
		return message.get_messageID();

	}

	public boolean is_success ()
	{
		return message.is_success();
	}

	public void set_success (boolean _success)
	{
		message.set_success(_success);
	}

	public Object[]  get_msgParams ()
	{
		return message.getParams();
	}

	public void set_msgParams (Object[] _msgParams)
	{
		message.setParams(_msgParams);
	}

	public void appendMessage (Message mess)
	{
		message.appendMessage(mess);
	}


	public void appendMessage (boolean success , String messageID ,
			Object[] params)
	{
		message.appendMessage(success,messageID,params);
	}

	public void appendMessageToStart (Message mess)
	{
		message.appendMessageToStart(mess);
	}

	public Message getSiteMessage ()
	{

		String msgID = message.get_messageID();

		// For example, an exception built with ID "abc" ends up with a null ID, so this returns a
		// new general message with null parameters instead of the stored one.
		if (msgID != null && !("".equalsIgnoreCase(msgID)) )
		{
			return message;

		}else {
			return new Message (false, IMessageConstants.c_MSG_GENERAL , null);
		}

	}

	public void setMessage (boolean success ,
			String messageID ,
			Object[] params)
	{
		message.setMessage (success,messageID, params);
	}

}
