package com.weltetra.domain.action;

import com.weltetra.common.tool.DateParser;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.logger.Logger;

import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * this action class responsible for writing action to the
 * alarm, oper & audit log like the are
 */


public abstract class AbsActionWriteToLog extends AbsAction
{
    private Log _log;
    protected String _msg = null;      //used by the derived classes 

/**
     * c'tor
     * @param actionName (name of the action)
     * @param alarm (alarm entity)
     * @param log (requested logger)
     */
    public AbsActionWriteToLog(String actionName, AbsAlarmEntity alarm, Log log)
    {
        // Log actions take the current time and are always flagged immediate.
        super(actionName, new Date(), alarm);
        setIsImmediate(true);
        _log = log;
    }

    protected final AbsAction execute()
    {
        try
        {
            // One try covers the whole loop, so an exception on one entity skips every entity
            // after it.
            boolean msgPreset = _msg != null && _msg.length() > 0;
            for(int i = 0; i < _vecOfActionsEnt.size(); i++)
            {
                AbsAlarmEntity alarm = (AbsAlarmEntity)_vecOfActionsEnt.get(i);
                short severity = alarm.getSeverity();

                // Each alarm's description fills the message, unless a subclass set a message
                // beforehand, in which case that text is reused.
                if (!msgPreset)  //create the message only if it has not been created yet
                    _msg = alarm.getDescription();

                // log level is chosen by the alarm severity code
                switch (severity)
                {
                    // Severities -10 and 1 log as info, 2 as warn, 3 as error, 4 as fatal; any
                    // other value writes only an error naming the action.
                    case -10:
                        _log.info ( _msg);
                        break;
                    case 1:
                        _log.info ( _msg);
                        break;
                    case 2:
                        _log.warn ( _msg);
                        break;
                    case 3:
                        _log.error ( _msg);
                        break;
                    case 4:
                        _log.fatal ( _msg);
                        break;
                    default:
                        Logger.ERROR("No suitable severity to write message for action " + getActionName());
                }

            }
        }
        catch(Exception e)
        {
            Logger.ERROR("Failed write to log for action " + getActionName(), e);
        }
        return null;
    }

    protected void setMessage(String msg)
    {
        _msg = msg;
    }

    /**
     * create a 'standart' string to be written to log file
     * @param alarm
     * @param msgToAppend
     */
    protected void appendCommonTags(AbsAlarmEntity alarm, StringBuffer msgToAppend)
    {
        // The SD element with the raw timestamp sits inside TimeGenerated, after the XML-formatted
        // date.
        msgToAppend.append("<MsgID>");
        msgToAppend.append(alarm.getMsgId());
        msgToAppend.append("</MsgID>");
        msgToAppend.append("<MsgParams>");
        msgToAppend.append(alarm.getMsgParams());
        msgToAppend.append("</MsgParams>");
        msgToAppend.append("<Msg><![CDATA[");
        msgToAppend.append(alarm.getDescription());
        msgToAppend.append("]]></Msg>");
        msgToAppend.append("<SE>");
        msgToAppend.append(alarm.getSeverity());
        msgToAppend.append("</SE>");
        msgToAppend.append("<TimeGenerated>");
        msgToAppend.append(DateParser.getInstance().toXml(alarm.getTimeStamp()));
        msgToAppend.append("<SD>");
        msgToAppend.append(alarm.getTimeStamp());
        msgToAppend.append("</SD>");
        msgToAppend.append("</TimeGenerated>");

    }

}
