/*
 * Runs one mail fetch through MailUtil with the stored connection settings and reports the outcome
 * to the listener as an ActionEvent whose source is either the fetched messages or the exception.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.mail.MessagingException;

/**
 * Fetches mail messages and reports the result to a listener.
 */
public class GetMailThread implements Runnable {


	/**
	 * Constructor
	 * 
	 */
	public GetMailThread(String protocol, String host, String user, String password, String folderName, ActionListener listener) {
		_protocol = protocol;
		_host = host;
		_user = user;
		_password = password;
		_folder = folderName;
		_listener = listener;
	}
	private ActionListener _listener;
	private String _host;
	private String _protocol;
	private String _user;
	private String _password;
	private String _folder;
	
	
	public void run() {
		MailUtil mailer = MailUtil.getInstance();
		Vector messages = null;
		ActionEvent e =null;
		try {
			messages = mailer.getMessages(_protocol, _host, _user, _password, _folder);
		} catch (MessagingException me) {
			// On failure the event source is the MessagingException and the command is "Failed",
			// so the listener tells the two outcomes apart by the command string.
			Logger.ERROR("problem connecting to InCommingServer", me);
			e = new ActionEvent(me, ActionEvent.ACTION_PERFORMED, "Failed");
			_listener.actionPerformed(e);
			return;
		}
		// The listener is called on whatever thread executes run().
		e = new ActionEvent(messages, ActionEvent.ACTION_PERFORMED, "getMessages");
		_listener.actionPerformed(e);
	}
	
	
}
