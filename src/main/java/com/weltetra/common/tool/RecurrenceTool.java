/*
 * Decides whether a moment falls inside a weekly recurring time window, and where that window
 * ends. The window is a set of Calendar day-of-week numbers plus start and end hour and minute
 * strings, which are parsed again on each use. An end at or before the start wraps past midnight
 * into the next day. isMatchRecurrencePolicy checks both the window begun on the given day and the
 * one begun the day before. getEndDateForGivenDate builds the end from the start time plus
 * getDurationInMinutes.
 */
package com.weltetra.common.tool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.SortedSet;

public class RecurrenceTool {

    /**
     * Holds Calendar.DAY_OF_WEEK values (SUNDAY=1 to SATURDAY=7). The constructor keeps the
     * caller's set itself, so later changes to it show up here.
     */
    private SortedSet<Integer> days;
    private String startHour;
    private String startMin;
    private String endHour;
    private String endMin;
    private final static int c_24_HOURS_IN_MINUTES = 24 * 60;
    /**
     * Holds all seven day constants, so areAllDaysSelected can test the set with containsAll.
     */
    private static final ArrayList<Integer> allDaysCollection = new ArrayList<Integer>();

    static {
        Collections.addAll(allDaysCollection, new Integer[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY});
    }

    public RecurrenceTool(SortedSet<Integer> days, String startHour, String startMin, String endHour, String endMin) {
        // Rejects only null and non-numeric strings, the latter through NumberFormatException from
        // parseInt. Values such as "25" or "-5" pass, and days is not checked.
        validateParameter(startHour);
        validateParameter(startMin);
        validateParameter(endHour);
        validateParameter(endMin);
        this.days = days;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }

    private void validateParameter(String number) {
        if (number == null)
            throw new NullPointerException("Hours and Minutes must not be null");
        Integer.parseInt(number);
    }

    /**
     * True when the date's time of day is earlier than the start time, with seconds ignored. For
     * example, a start of 22:00 and a date at 01:00 give 1320 > 60.
     */
    private boolean isTheGivenDateAfterMidnight(Calendar dateToCheck) {
        int dateHour = dateToCheck.get(Calendar.HOUR_OF_DAY);
        int dateMin = dateToCheck.get(Calendar.MINUTE);

        int startH = Integer.parseInt(startHour);
        int startM = Integer.parseInt(startMin);

        int startTimeInMinutes = startH * 60 + startM;
        int endTimeInMinutes = dateHour * 60 + dateMin;

        return (startTimeInMinutes > endTimeInMinutes);
    }

    /**
     * True only when end is strictly before start. Equal times give false here, although
     * getDurationInMinutes treats them as a full day.
     */
    private boolean isTimeRangeBetweenDays() {

        int startH = Integer.parseInt(startHour);
        int startM = Integer.parseInt(startMin);
        int endH = Integer.parseInt(endHour);
        int endM = Integer.parseInt(endMin);

        int startTimeInMinutes = startH * 60 + startM;
        int endTimeInMinutes = endH * 60 + endM;

        return (startTimeInMinutes > endTimeInMinutes);
    }

    private boolean isTimeRange24Hours() {
        return (getDurationInMinutes() == c_24_HOURS_IN_MINUTES);
    }

    private boolean areAllDaysSelected() {
        return days.containsAll(allDaysCollection);
    }
    
    /**
     * Utility method
     */
    static Calendar copyCalendar(Calendar originalCalendar) {
        // Carries over only the instant. The copy uses the default time zone and locale, not those
        // of the original.
        Calendar copiedCalendar = Calendar.getInstance();
        copiedCalendar.setTimeInMillis(originalCalendar.getTimeInMillis());
        return copiedCalendar;
    }

    /**
     * For 22:00 to 02:00: 120 - 1320 = -1200, plus 1440 gives 240. Zero or negative durations
     * wrap, so the result is always 1..1440, and equal start and end give 1440.
     */
    private int getDurationInMinutes() {
        Integer startTimeInMinutes = Integer.valueOf(startHour) * 60 + Integer.valueOf(startMin);
        Integer endTimeInMinutes = Integer.valueOf(endHour) * 60 + Integer.valueOf(endMin);
        Integer duration = endTimeInMinutes - startTimeInMinutes;
        if (duration <= 0)
            duration += c_24_HOURS_IN_MINUTES;
        return duration;
    }

    /**
     * Starts the window at the start time on dateToCheck's day, or on the day before if
     * isYesterday. Seconds are zeroed, but milliseconds come from dateToCheck. The window ends
     * duration minutes later, and both ends count as inside.
     */
    private boolean isInTimeFrame(Calendar dateToCheck, boolean isYesterday) {
        Calendar startTime = copyCalendar(dateToCheck);
        if (isYesterday) {
            startTime.add(Calendar.DAY_OF_MONTH, -1);
        }
        startTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startHour));
        startTime.set(Calendar.MINUTE, Integer.valueOf(startMin));
        startTime.set(Calendar.SECOND, 0);

        Calendar endTime = copyCalendar(startTime);
        endTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startHour));
        endTime.set(Calendar.MINUTE, Integer.valueOf(startMin));
        endTime.set(Calendar.SECOND, 0);
        endTime.add(Calendar.MINUTE, getDurationInMinutes());

        return startTime.compareTo(dateToCheck) <= 0 && endTime.compareTo(dateToCheck) >= 0;
    }

    public boolean isMatchRecurrencePolicy(Calendar dateToCheck) {
        int todayNumber = dateToCheck.get(Calendar.DAY_OF_WEEK);
        Calendar yesterday = copyCalendar(dateToCheck);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int yesterdayNumber = yesterday.get(Calendar.DAY_OF_WEEK);

        // Checks yesterday's window first, so a window that spills past midnight still matches
        // when today is not selected. Example: days {MONDAY}, 22:00 to 02:00, Tuesday 01:00. The
        // window runs Monday 22:00 to Tuesday 02:00, so the result is true.
        if (days.contains(yesterdayNumber) && isInTimeFrame(dateToCheck, true)) {
            return true;
        }
        if (days.contains(todayNumber)) {
            return isInTimeFrame(dateToCheck, false);
        }

        return false;
    }

    /**
     * Returns the end of the recurrence window for the given date,
     * or null if the window never ends (all days, 24 hours).
     */
    public Calendar getEndDateForGivenDate(Calendar date) {
        boolean is24HoursRange = isTimeRange24Hours();
        int todayNumber = date.get(Calendar.DAY_OF_WEEK);
        // This early return also keeps the loop below finite, since with every day selected it
        // would never reach an unselected day.
        if (areAllDaysSelected() && is24HoursRange)
            return null;

        Calendar endDate = copyCalendar(date);
        endDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startHour));
        endDate.set(Calendar.MINUTE, Integer.valueOf(startMin));
        endDate.set(Calendar.SECOND, 0);
        endDate.add(Calendar.MINUTE, getDurationInMinutes());

        if (is24HoursRange) {
            int nextDay;
            // Example: days {MONDAY, TUESDAY}, 08:00 to 08:00, date Monday. The end starts at
            // Tuesday 08:00, which is selected, so it moves to Wednesday 08:00. Wednesday is not
            // selected, so the loop stops there.
            for (nextDay = endDate.get(Calendar.DAY_OF_WEEK); days.contains(nextDay);)// Lets look for more
            {
                endDate.add(Calendar.DAY_OF_MONTH, 1);
                nextDay = endDate.get(Calendar.DAY_OF_WEEK);
            }
            return endDate;
        }

        // Example: 22:00 to 02:00, date Tuesday 01:00. endDate is Wednesday 02:00, and because
        // 01:00 is before the start it becomes Tuesday 02:00, the end of the window already
        // running.
        if (isTimeRangeBetweenDays() && isTheGivenDateAfterMidnight(date)) {
            endDate.add(Calendar.DAY_OF_MONTH, -1);
        }
        return endDate;
    }
}
