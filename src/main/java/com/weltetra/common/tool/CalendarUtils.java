package com.weltetra.common.tool;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class CalendarUtils {

    /**
     * Returns the <em>Date</em> of the next occurrence of the given
     * "hour:minute" time; tomorrow if that time has already passed today.
     */
    public static Date createDateByHourTime(String hourTime) {
        // hourTime must be "hour:minute" on a 24-hour clock. A missing part throws
        // NoSuchElementException and a non-numeric part throws NumberFormatException.
        StringTokenizer stringTokenizer = new StringTokenizer(hourTime, ":");
        int hour = Integer.parseInt(stringTokenizer.nextToken());
        int minute = Integer.parseInt(stringTokenizer.nextToken());

        Calendar now = Calendar.getInstance();

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // Seconds are zeroed, so "14:30" asked for at 15:00 gives 14:30 tomorrow, and asked for at
        // 14:00 gives 14:30 today.
        if (start.before(now)) {
            start.add(Calendar.DATE, 1);
        }

        return start.getTime();
    }


}
