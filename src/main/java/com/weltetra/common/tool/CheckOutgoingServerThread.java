/*
 * Checks an outgoing mail server in the background. run() hands the stored protocol, host, user
 * and password to the shared MailUtil instance, then calls the listener once with an ActionEvent
 * whose command is "Failed" or "success".
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.mail.MessagingException;

public class CheckOutgoingServerThread extends Thread {
    private String _host;
    private String _user;
    private String _password;
    private String _protocol;
    private ActionListener _listener;

    public CheckOutgoingServerThread(String protocol, String host,
                                     String user, String password, ActionListener listener) {
        super("checkOutgoingServerThread");
        _protocol = protocol;
        _host = host;
        _user = user;
        _password = password;
        _listener = listener;

    }

    public void run() {
        MailUtil mailer = MailUtil.getInstance();
        ActionEvent e = null;

        try {
            // Only a MessagingException leads to a "Failed" event; any other exception ends the
            // thread without calling the listener.
            mailer.checkOutGoingServer(_protocol, _host, _user, _password);
        } catch (MessagingException me) {
            Logger.ERROR("problem connecting to outGoingServer", me);
            e = new ActionEvent(me, ActionEvent.ACTION_PERFORMED, "Failed");
            _listener.actionPerformed(e);
            return;

        }

        // On success the event source is the string "TRUE", not an exception.
        e = new ActionEvent("TRUE",
                        ActionEvent.ACTION_PERFORMED,
                        "success");

        _listener.actionPerformed(e);

    }


}
