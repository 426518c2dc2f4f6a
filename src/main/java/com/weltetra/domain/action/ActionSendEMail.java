/*
 * Emails each alarm held by this action to the site users on a separate thread. For every alarm,
 * each user gets a subject and body that are translated into the user's locale when the locale is
 * not en_US and the alarm has a message ID. The mail is sent over SMTP only when the user's
 * settings accept the alarm's category and severity. A failed send is logged and the next user is
 * tried; any other error stops the remaining alarms.
 */
package com.weltetra.domain.action;

import com.weltetra.common.tool.MailUtil;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * this class responsible for sending e-mail for action.
 */

public class ActionSendEMail extends AbsAction
{
    /**
     * c'tor
     * @param actionTime (time of execution)
     * @param alarm  (alarm entity )
     */
    public ActionSendEMail(Date actionTime, AbsAlarmEntity alarm)
    {
        // The immediate flag keeps its default of false here.
        super("E-Mail Notification", actionTime, alarm);
    }

    protected AbsAction execute()
    {
        // execute returns at once, and run does the sending on the new thread using this
        // instance's alarm list.
        Thread t = new Thread(this);
        t.start();
        return null;

    }

    public void run()
    {
        try
        {
            MailUtil mailMan = MailUtil.getInstance();
            ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
            String host = configurationParameters.getMailServerHost();
            // If no mail host is configured, no mail is sent and nothing is logged.
            if (host == null || host.isEmpty()) return;
            for (int i = 0; i < _vecOfActionsEnt.size(); i++)
            {
                AbsAlarmEntity alarm = (AbsAlarmEntity)_vecOfActionsEnt.get(i);
                short alarmSeverity = alarm.getSeverity();
                String category   = alarm.getCategory();
                String subject    = alarm.getDescForEmailSubj();
                String body       = alarm.getDescForEmailBody();
                // The user list is fetched again for every alarm because the loop below uses up
                // the enumeration.
                Enumeration users = UsersManagerFactory.getUsersManager().getAllUsers();

                String msgID = String.valueOf(alarm.getMsgId());
                HashMap<String, String> hashMapParams = alarm.getHashMapMsgParams();

                while( users.hasMoreElements() )
                {
                    SiteUser user = (SiteUser) users.nextElement();
                    String localeId = user.getLocaleId();
                    // The defaults are copied for each user, so one user's translated text does
                    // not carry over to the next user.
                    String userSubject = subject;
                    String userBody    = body;
                    // A message ID of -1 means there is no translation. For ID 26, the hex form
                    // "1A" gives the keys "alarms.1A.EBDT" and "alarms.1A.ESDT". The translation
                    // is done before the user's send preference is checked.
                    if (!localeId.equals("en_US") && ! msgID.equals("-1"))
                    {
                        String messageEBKey = new String ("alarms." + Integer.toHexString(Integer.valueOf(msgID)).toUpperCase() + "." + "EBDT");
                        String messageESKey = new String ("alarms." + Integer.toHexString(Integer.valueOf(msgID)).toUpperCase() + "." + "ESDT");

                        userBody = alarm.generateLocaleEmailMessage(msgID, localeId, body, messageEBKey, hashMapParams);
                        userSubject = alarm.generateLocaleEmailMessage(msgID, localeId, subject, messageESKey, hashMapParams);
                    }

                    // The user's settings decide by alarm category and severity whether this user
                    // receives the mail.
                    if (user.isSendMail(category, alarmSeverity))
                    {
                        try
                        {
                            mailMan.sendMessageInBody(  "smtp",
                                                        host,
                                                        configurationParameters.getMailUser(),
                                                        configurationParameters.getMailPassword(),
                                                        user.getEmailAddress(),
                                                        configurationParameters.getSiteEmailFrom(),
                                                        userSubject,
                                                        userBody,
                                                        false);
                        }
                        catch(Exception e)
                        {
                            // A failure for one recipient is logged by name, and the loop goes on
                            // to the next user.
                            Logger.ERROR("Error sending email notification to " + user.getFirstName() + " " + user.getLastName(), e);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // This is reached when reading the configuration, the users or the translated text
            // fails, and the remaining alarms are skipped.
            Logger.ERROR("General failure sending email notification", e);
        }

    }

}
