package com.weltetra.common.scheduler;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Intervals at which a job can repeat.
 */

public enum RepeatInterval
{
                /**
                 * Once.
                 */
                ONCE,
                /**
                 * Daily.
                 */
                DAILY,
                /**
                 * Weekly.
                 */
                WEEKLY,
                /**
                 * Month.
                 */
                MONTHLY,
                /**
                 * Yearly.
                 */
                YEARLY;

    /**
     * Name of the interval.
     *
     * @return interval as string.
     */
    public String getName()
    {
        // Same as name(), so the result is accepted by valueOf.
        return this.name();
    }

    /**
     * Return Repeat inverval list minus YEARLY.
     *
     * @return list of RepeatInterval enums.
     */
    public static List<RepeatInterval> getIntervalListFromOncetoMonth()
    {
        // EnumSet.range is inclusive and follows declaration order, giving ONCE, DAILY, WEEKLY and
        // MONTHLY. Reordering or inserting constants changes this list. Each call returns a new
        // list.
        List<RepeatInterval> list = new ArrayList<RepeatInterval>(
                EnumSet.range(ONCE, MONTHLY));
        return list;
    }
}
