/*
 * Runs as a task that hands the stored settings to the MailUtil instance to send the file as an
 * attachment. It then reports the outcome to the listener as an ActionEvent with command "Mail",
 * called on the thread that runs run.
 */
package com.weltetra.common.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.mail.MessagingException;

/**
 * Sends a mail with a file attachment and reports the result to a listener.
 */
public class SendMailThread implements Runnable
{
  private String _host;
  private String _protocol;
  private String _user;
  private String _password;
  private String _addressTo;
  private String _addressFrom;
  private String _subject;
  private File _message;
  private ActionListener _listener;

  public SendMailThread(String protocol, String host, String user, String password, String addressTo,
                        String addressFrom, String subject, File message,
                        ActionListener listener)
  {
    _protocol = protocol;
    _host = host;
    _user = user;
    _password = password;
    _addressFrom = addressFrom;
    _addressTo = addressTo;
    _subject = subject;
    _message = message;
    _listener = listener;
  }


  public void run()
  {
    MailUtil mailer = MailUtil.getInstance();
    ActionEvent e = null;
    try
    {
      mailer.sendMessageAsAttachment(_protocol, _host, _user, _password, _addressTo, _addressFrom, _subject,
                                     _message);
    } catch (MessagingException ex)
    {
      // On failure, the event source is the MessagingException, while on success it is a String,
      // so the listener can tell the two apart by the source's type. Other exceptions are not
      // caught and skip the listener.
      e = new ActionEvent(ex, ActionEvent.ACTION_PERFORMED, "Mail");
      _listener.actionPerformed(e);
      return;
    }
    e = new ActionEvent("message was sent successfully", ActionEvent.ACTION_PERFORMED, "Mail");
    _listener.actionPerformed(e);
  }
}
