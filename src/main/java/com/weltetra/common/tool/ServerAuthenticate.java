package com.weltetra.common.tool;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives the mail session the user name and password of the mail server.
 */
public class ServerAuthenticate extends Authenticator {
	private String _user;
	private String _password;

	public ServerAuthenticate(String user, String password) {
		_user = user;
		_password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(_user, _password);
	}
}
