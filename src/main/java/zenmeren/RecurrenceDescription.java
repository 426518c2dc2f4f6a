/*
 * Turns a rule's recurrence days and time window into localized text, by naming each day from the
 * labels properties and filling the recurrence message template.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Message;

import java.util.SortedSet;

public class RecurrenceDescription 
{
	
	/**
	 * Each day number n is looked up as key Days.n in the labels bundle for the locale, and the
	 * names are joined with ", ". The length check leaves an empty set as an empty string.
	 */
	private static String getDaysAsString(SortedSet<Integer> days, String localeId) 
	{
        StringBuffer daysString = new StringBuffer();
        String value;
        String c_DAYS_DOT = "Days." ;
        for(Integer day : days)
        {
        	value = LocaleManager.getInstance().getPropertyKeyValue("labels", localeId, c_DAYS_DOT + String.valueOf(day) );  
            daysString.append(value).append(", ");
        }
        
        int len = daysString.length();
        // drop the trailing separator
        if (len >= 2)
        {
            daysString.delete(len-2, len);
        }
        return daysString.toString();
	}

	public static String getDescription(SortedSet<Integer> days, String startTime, String endTime, String localeId) 
	{
        String daysString = getDaysAsString(days, localeId); 
        
        int choice = 0;
        // A set of all seven days selects template variant 1, otherwise 0. For example, {1,3}
        // gives 0.
        if (days.size() == 7) 
        {
            choice = 1;
        }
        
        Message msg = new Message(true, IMessageConstants.c_MSG_ID_RULE_RECURRENCE_DESCRIPTION, new Object[] {
                Integer.valueOf(choice),
                daysString,
                startTime,
                endTime
        });

        return msg.getText(localeId);
	}

}
