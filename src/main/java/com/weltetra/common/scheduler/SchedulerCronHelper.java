/*
 * Builds Quartz cron expressions from a schedule description and turns an existing expression back
 * into readable text. generateCronExpression fills one string per cron field and joins them with
 * spaces. Seconds, minutes and hours come from the times of day; the day, month and weekday fields
 * come from the repeat interval. Weekday and month-day lists pass through
 * prepareListOfDaysOrMonths, which sorts them and, with appendGroopedElementsToResult, collapses
 * runs into ranges.
 */
package com.weltetra.common.scheduler;

import com.weltetra.common.util.CalendarUtils;
import com.weltetra.common.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.quartz.CronExpression;

public class SchedulerCronHelper {

	private static final int SECOND = 0;
	private static final int MINUTE = 1;
	private static final int HOUR = 2;
	private static final int DAY_OF_MONTH = 3;
	private static final int MONTH = 4;
	private static final int DAY_OF_WEEK = 5;
	private static final int YEAR = 6;
	
	/**
	 * Generates cron expression for CronTrigger
	 * 
	 * @param startDate
	 * @param daysOfWeek
	 * @param daysOfMonth
	 * @param isLastDayOfWeek
	 * @param isLastDayOfMonth
	 * @param repeatInterval
	 * @param occurEveryNumberOfTimes each number of weeks/months
	 * @param timesOfDay
	 * @return
	 */
	public static String generateCronExpression(Date startDate,
			String[] daysOfWeek, String[] daysOfMonth,
			boolean isLastDayOfWeek, boolean isLastDayOfMonth,
			RepeatInterval repeatInterval, int occurEveryNumberOfTimes,
			List<TimeOffset> timesOfDay) {
		
		Calendar calendar = Calendar.getInstance();		
		calendar.setTime(startDate);
		
		// Only a one-off schedule gets the seventh, year field, so it fires in the start date's
		// year alone; repeating schedules keep six fields.
		String[] cronExpressionArray = new String[repeatInterval==RepeatInterval.ONCE ? 7 : 6];
		// Every field starts empty so the appends below can build comma lists, and the default
		// case still joins without nulls.
		for(int i=0; i<cronExpressionArray.length; i++)
			cronExpressionArray[i] = "";
		
		cronExpressionArray[SECOND] = "0";
		
		// Minutes and hours form two separate comma lists in the order of timesOfDay; for 08:30
		// and 17:00 they become "30,0" and "8,17".
		for(TimeOffset time : timesOfDay) {
			cronExpressionArray[MINUTE] += cronExpressionArray[MINUTE]=="" ? "" : ",";
			cronExpressionArray[MINUTE] += time.getMinute();
			cronExpressionArray[HOUR] += cronExpressionArray[HOUR]=="" ? "" : ",";
			cronExpressionArray[HOUR] += time.getHour();
		}
		
		switch (repeatInterval) {
		case ONCE:
			cronExpressionArray[DAY_OF_MONTH] = String.valueOf(calendar
					.get(Calendar.DAY_OF_MONTH));
			// Calendar months are zero-based, cron months start at 1
			cronExpressionArray[MONTH] = String.valueOf(calendar
					.get(Calendar.MONTH) + 1);
			cronExpressionArray[DAY_OF_WEEK] = "?";
			cronExpressionArray[YEAR] = String.valueOf(calendar.get(Calendar.YEAR));
			break;
		case DAILY:
			// An interval of 1 gives "*"; otherwise "1/n" counts from day 1 of each month, e.g. 3
			// gives "1/3".
			cronExpressionArray[DAY_OF_MONTH] = 1 == occurEveryNumberOfTimes ? "*" : "1/"
					+ String.valueOf(occurEveryNumberOfTimes);
			cronExpressionArray[MONTH] = "*";
			cronExpressionArray[DAY_OF_WEEK] = "?";
			break;
		case WEEKLY:
			cronExpressionArray[DAY_OF_MONTH] = "?";
			cronExpressionArray[MONTH] = "*";
			List<Integer> listOfElements = new ArrayList<Integer>();
			for(String element : daysOfWeek) {
				listOfElements.add(CalendarUtils.DaysOfWeek.valueOf(element).getId());
			
			}
			cronExpressionArray[DAY_OF_WEEK] = prepareListOfDaysOrMonths(listOfElements);
			break;
		case MONTHLY:
			listOfElements = new ArrayList<Integer>();
			// Last day of month is checked before the weekday flag and requires an empty
			// daysOfMonth, otherwise IllegalArgumentException is thrown.
			if (isLastDayOfMonth) {
				for(String element : daysOfMonth) {
					listOfElements.add(Integer.valueOf(element));
				}
				if(listOfElements.size()>0)
					throw new IllegalArgumentException();
				cronExpressionArray[DAY_OF_WEEK] = "?";
                cronExpressionArray[DAY_OF_MONTH] = "L";
			} else if (isLastDayOfWeek) {
				for(String element : daysOfWeek) {
					listOfElements.add(CalendarUtils.DaysOfWeek.valueOf(element).getId());
				}
				// "nL" names the last such weekday of the month, so exactly one weekday is
				// accepted.
				if(listOfElements.size()!=1)
					throw new IllegalArgumentException();
				
				cronExpressionArray[DAY_OF_MONTH] = "?";
				cronExpressionArray[DAY_OF_WEEK] = prepareListOfDaysOrMonths(listOfElements)+"L";
			} else {
				for(String element : daysOfMonth) {
					listOfElements.add(Integer.valueOf(element));
				}

				// Days 1,2,3,15 give "1-3,15".
				cronExpressionArray[DAY_OF_MONTH] = prepareListOfDaysOrMonths(listOfElements);
				cronExpressionArray[DAY_OF_WEEK] = "?";
			}
			
            // An interval of 2 gives "1/2", every second month counted from January.
            cronExpressionArray[MONTH] = 1 == occurEveryNumberOfTimes ? "*" : "1/"
					+ String.valueOf(occurEveryNumberOfTimes);
            
			break;
		default:
			// Other intervals leave the day-of-month, month and day-of-week fields as empty
			// strings.
			break;
		}

		return StringUtils.arrayToDelimitedString(cronExpressionArray, " ");
	}
	


	/**
	 * Transforms a cron expression into a user friendly format
	 * 
	 * @param cronExpressionString
	 *            Needs to be an existing cron expression
	 * @return string with user friendly cron definition
	 * @throws ParseException
	 *             when cron expression has illegal format
	 */
	public static String cronExpressionToVerbalFormat(
			String cronExpressionString) throws ParseException {
		CronExpression cronExpression = new CronExpression(
				cronExpressionString);
		String result = cronExpression.getExpressionSummary();
		// The summary spans several lines; joining them with " | " keeps the result on one line.
		result = result.replaceAll("\n", " | ");
		return result;
	}
	
	/**
	 * Returns the part after the first "/", e.g. "3" for "1/3", or an empty string when there is
	 * no step.
	 */
	private String checkIncrement(String value) {
		String result = "";
		if(value.contains("/")) {
			result = value.split("/")[1];
		}
		return result;
	}
	
	
	/**
	 * Get weeks day or day of month of integer point and add values to cron expression.
	 * @return days of week or month by integer id.
	 */
	private static String prepareListOfDaysOrMonths(List<Integer> listOfElements) {
		// Sorts the caller's list in place; the list must hold at least one element, since get(0)
		// below fails on an empty list.
		Collections.sort(listOfElements);

		StringBuilder result = new StringBuilder();

		List<Integer> tempBuffer = new ArrayList<Integer>();
		tempBuffer.add(listOfElements.get(0));

		// Consecutive values collect in tempBuffer and a gap flushes it: 1,2,3,5,7,8 gives
		// "1-3,5,7,8". A duplicate such as 2,2 is not consecutive, so it is written twice.
		for (int index = 1; index < listOfElements.size(); index++) {
			if ((listOfElements.get(index) - 1) == listOfElements.get(index - 1)) {
				tempBuffer.add(listOfElements.get(index));
			} else {
				appendGroopedElementsToResult(result, tempBuffer);

				tempBuffer.clear();
				tempBuffer.add(listOfElements.get(index));
			}

		}

		// Flushes the last run, which the loop never writes.
		appendGroopedElementsToResult(result, tempBuffer);
		return result.length() > 0 ? result.toString() : "?";
	}

	
	/**
	 * Writes one run, prefixed by a comma when the result already has content: one or two values
	 * as a comma list, longer runs as first-last, e.g. [4,5] gives "4,5" and [4,5,6] gives "4-6".
	 */
	private static void appendGroopedElementsToResult(StringBuilder result,
			List<Integer> tempBuffer) {

		// if there were 2 or less consecutive numbers than return separated by
		// coma
		if (tempBuffer.size() <= 2) {
			if (result.length() > 0)
				result.append(",");

			for (Iterator<Integer> iterator = tempBuffer.iterator(); iterator
					.hasNext();) {
				result.append(iterator.next()).append(iterator.hasNext() ? "," : "");
			}
		} else {
			// if there were more than 2 consecutive numbers than return first -
			// last
			if (result.length() > 0)
				result.append(",");
			result.append(tempBuffer.get(0)).append("-")
					.append(tempBuffer.get(tempBuffer.size() - 1));
		}
	}
}
