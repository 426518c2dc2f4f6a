/*
 * Computes when a periodic task may next run inside a weekly window: weekdays given as digit
 * characters in Calendar.DAY_OF_WEEK numbering (1 Sunday to 7 Saturday), a daily start and end
 * time, and an interval in milliseconds. getStartTime returns either the next interval tick inside
 * the current window or the start of the next window, and records that window's end in _endTime.
 * getNextTime adds one interval and, when execType is 4, falls back to getStartTime once that end
 * has passed. A start later than the end means the window crosses midnight, which the constructor
 * prepares for by building a per-day array.
 */
package com.weltetra.domain.collection.collector.tool;

import com.weltetra.common.tool.DateParser;

import java.util.Calendar;
import java.util.Date;

public class ScheduleHandler
{
    /**
     * Must be non-empty and list its digits in ascending order; findFirstDayInList and the array
     * walk in getStartTime rely on that order, and an empty string makes getStartTime fail on
     * charAt(0) or on the empty array.
     */
    private String _days;
    private int _startHour;
    private int _startMin;
    private int _endHour;
    private int _endMin;
    /**
     * Reset to the current time at the start of each getStartTime call and read by the DayElement
     * checks, so those checks hold only during that call.
     */
    private Calendar _now;
    /**
     * Null until getStartTime first runs, and Date.after throws NullPointerException on null, so
     * getStartTime must be called before getNextTime with execType 4.
     */
    private Date _endTime;
    private long _timeInterval;
    private DayElement[] _arrayOfDays;

    public ScheduleHandler( String days , int startHour , int startMin , int endHour ,
            int endMin , long timeInterval )
    {
        _days = days;
        _startHour = startHour;
        _startMin = startMin;
        _endHour = endHour;
        _endMin = endMin;
        _timeInterval = timeInterval;
        // A start equal to the end counts as not crossing midnight; the array exists only for
        // crossing windows.
        if ( isStartAfterEnd() ) createArray();
    }

    public Date getStartTime()
    {
        _now = DateParser.getCalendar();
        Calendar tmp = DateParser.getCalendar();
        int today = _now.get( Calendar.DAY_OF_WEEK );
        int diff = 0;
        if ( isStartAfterEnd() )
        {
            boolean found = false;
            // When Saturday is listed its after-midnight element (day 1) comes last; visit it first.
            int first = ( _arrayOfDays[_arrayOfDays.length - 1]._day == 1 ) ? _arrayOfDays.length - 1 : 0;
            for ( int k = 0; k < _arrayOfDays.length; k++ )
            {
                // Walking from first with wrap-around visits the elements in ascending day order,
                // e.g. days "27" build days 2,3,7,1 and are visited as 1,2,3,7.
                int i = ( first + k ) % _arrayOfDays.length;
                DayElement de = _arrayOfDays[i];
                if ( today == de._day )
                {
                    diff = 0;
                    if ( de.isEndsAfterNow() )
                    {
                        if ( de.isStartsBeforeNow() )
                        {
                            // Inside a window: a first-day element ends at midnight, so the
                            // window's end is tomorrow (diff 1); a second-day element began
                            // yesterday, so the start reference moves back one day.
                            if ( de.isFirstDay() ) diff = 1;
                            else tmp.add( Calendar.DAY_OF_YEAR , -1 );
                            tmp.set( Calendar.HOUR_OF_DAY , _startHour );
                            tmp.set( Calendar.MINUTE , _startMin );
                            tmp.set( Calendar.SECOND , 0 );
                            long lstartTime = tmp.getTime().getTime();
                            long lcurTime = _now.getTime().getTime();
                            // Next tick = start + interval x (completed intervals + 1), relying on
                            // a lenient calendar to roll extra minutes into hours and days.
                            // Example: start 22:00 Monday, interval 30 min, now 01:10 Tuesday
                            // gives 190 / 30 = 6, so 22:00 + 7 x 30 min = 01:30 Tuesday, which is
                            // kept because it is before the 02:00 end.
                            tmp.set( Calendar.MINUTE , _startMin
                                    + (int) ( ( _timeInterval / 60000 )
                                            * ( ( ( lcurTime - lstartTime ) / _timeInterval ) + 1 ) ) );
                            calculateEndTime( diff );
                            if ( tmp.getTime().after( _endTime ) )
                            {
                                // The tick falls past this window: j is the next first-day element
                                // (even index), i+2 from a first-day element or i+1 from a
                                // second-day one; past the array end it wraps to element 0 in the
                                // following week.
                                int j = ( ( i % 2 == 0 ) ? i + 2 : i + 1 );
                                if ( j < _arrayOfDays.length )
                                {
                                    de = _arrayOfDays[j];
                                    diff = de._day - today;
                                }
                                else
                                {
                                    de = _arrayOfDays[0];
                                    diff = ( i % 2 == 0 ) ? 7 - today + de._day
                                            : ( 7 - today + de._day ) % 7;
                                }
                                found = true;
                                // The window that starts diff days ahead crosses midnight, so its
                                // end lies one day later.
                                calculateEndTime( diff + 1 );
                                break;
                            }
                            else return tmp.getTime();
                        }
                        else
                        {
                            // Today's window has not begun yet, so it starts today at the start
                            // time and ends tomorrow.
                            found = true;
                            calculateEndTime( diff + 1 );
                            break;
                        }
                    }
                }
                else
                    if ( today < de._day )
                    {
                        found = true;
                        diff = de._day - today;
                        calculateEndTime( diff + 1 );
                        break;
                    }
            }
            // No element today or later this week: wrap to the first listed day, e.g. days "24" on
            // Friday (6) gives 7 - 6 + 2 = 3 days.
            if ( !found )
            {
                int index = findFirstDayInList( today );
                int dayInList = _days.charAt( index ) - 48;
                if ( dayInList < today ) diff = 7 - today + dayInList;
                else diff = dayInList - today;
                calculateEndTime( diff + 1 );
            }
        }
        else
        {
            // First listed day at or after today, else the list's first day next week; e.g. days
            // "246" on Thursday (5) gives Friday, 1 day ahead, and on Saturday (7) gives 7 - 7 + 2
            // = 2 days ahead.
            int index = findFirstDayInList( today );
            int dayInList = _days.charAt( index ) - 48;
            if ( dayInList < today ) diff = 7 - today + dayInList;
            else diff = dayInList - today;
            calculateEndTime( diff );
            // Today is listed: before the start it falls through to today's start, after the end
            // it moves to the next listed day, and inside the window it tries the next tick.
            if ( diff == 0 )
            {
                if ( !isStartTimeAfterNow() )
                {
                    if ( isEndTimeBeforeNow() )
                    {
                        diff = findNextDayInList( index , today );
                        calculateEndTime( diff );
                    }
                    else
                    {
                        // Same tick formula as above; e.g. start 08:00, interval 15 min, now 08:37
                        // gives 37 / 15 = 2, so 08:00 + 3 x 15 min = 08:45.
                        tmp.set( Calendar.HOUR_OF_DAY , _startHour );
                        tmp.set( Calendar.MINUTE , _startMin );
                        tmp.set( Calendar.SECOND , 0 );
                        long lstartTime = tmp.getTime().getTime();
                        long lcurTime = _now.getTime().getTime();
                        tmp.set( Calendar.MINUTE , _startMin
                                + (int) ( ( _timeInterval / 60000 )
                                        * ( ( ( lcurTime - lstartTime ) / _timeInterval ) + 1 ) ) );
                        // after() is strict, so a tick landing exactly on the end is rejected and
                        // the next listed day is used.
                        if ( _endTime.after( tmp.getTime() ) ) return tmp.getTime();
                        diff = findNextDayInList( index , today );
                        calculateEndTime( diff );
                    }
                }
            }
        }
        // Every path that has not returned a tick ends here: diff days ahead at the start time
        // with seconds cleared.
        _now.add( Calendar.DAY_OF_YEAR , diff );
        _now.set( Calendar.HOUR_OF_DAY , _startHour );
        _now.set( Calendar.MINUTE , _startMin );
        _now.set( Calendar.SECOND , 0 );
        return _now.getTime();
    }

    private boolean isStartAfterEnd()
    {
        if ( _startHour * 60 + _startMin > _endHour * 60 + _endMin ) return true;
        return false;
    }

    /**
     * Index of the first listed day not earlier than day, or 0 when every listed day is earlier,
     * which means a wrap into the next week.
     */
    private int findFirstDayInList( int day )
    {
        int i = 0;
        boolean found = false;
        for ( ; i < _days.length(); i++ )
        {
            if ( _days.charAt( i ) - 48 >= day )
            {
                found = true;
                break;
            }
        }
        if ( !found ) i = 0;
        return i;
    }

    /**
     * Days until the list entry after index, wrapping to the list's first entry next week; e.g.
     * days "246", index 2 on Friday (6) gives 7 - 6 + 2 = 3, a Monday.
     */
    private int findNextDayInList( int index , int today )
    {
        int diff;
        if ( _days.length() > index + 1 )
        {
            diff = ( _days.charAt( index + 1 ) - 48 ) - today;
        }
        else
        {
            diff = ( 7 - today ) + ( _days.charAt( 0 ) - 48 );
        }
        return diff;
    }

    private boolean isStartTimeAfterNow()
    {
        int hour = _now.get( Calendar.HOUR_OF_DAY );
        int min = _now.get( Calendar.MINUTE );
        // Strictly before the start minute; at the start minute itself the window counts as begun.
        return ( hour * 60 + min < _startHour * 60 + _startMin );
    }

    private boolean isEndTimeBeforeNow()
    {
        int hour = _now.get( Calendar.HOUR_OF_DAY );
        int min = _now.get( Calendar.MINUTE );
        // Compares whole minutes, so the end minute itself still counts as inside the window.
        return ( hour * 60 + min > _endHour * 60 + _endMin );
    }

    /**
     * One day's part of a midnight-crossing window, either start to 24:00 on the listed day or
     * 00:00 to the end on the next day.
     */
    private class DayElement
    {
        private int _day;
        private int _startH;
        private int _startM;
        private int _endH;
        private int _endM;
        boolean _isFirstDay = true;

        private DayElement( int day , int startHour , int startMinute , int endHour ,
                int endminute )
        {
            _day = day;
            _startH = startHour;
            _startM = startMinute;
            _endH = endHour;
            _endM = endminute;
        }

        private void markAsSecondDay()
        {
            _isFirstDay = false;
        }

        private boolean isEndsAfterNow()
        {
            int hour = _now.get( Calendar.HOUR_OF_DAY );
            int min = _now.get( Calendar.MINUTE );
            // End is exclusive; for a first-day element the end is 24:00, 1440 minutes, so this is
            // true all day.
            return ( hour * 60 + min < _endH * 60 + _endM );
        }

        private boolean isStartsBeforeNow()
        {
            int hour = _now.get( Calendar.HOUR_OF_DAY );
            int min = _now.get( Calendar.MINUTE );
            return ( hour * 60 + min >= _startH * 60 + _startM );
        }

        private boolean isFirstDay()
        {
            return _isFirstDay;
        }

        public String toString()
        {
            return "day:" + _day + ".  " + _startH + ":" + _startM + "-" + _endH + ":" +
                   _endM;
        }
    }

    // a window crossing midnight is split into two elements per day:
    // start..24:00 on the day itself and 00:00..end on the following day
    private void createArray()
    {
        _arrayOfDays = new DayElement[_days.length() * 2];
        for ( int i = 0; i < _days.length(); i++ )
        {
            int day = _days.charAt( i ) - 48;
            DayElement de = new DayElement( day , _startHour , _startMin , 24 , 0 );
            _arrayOfDays[2 * i] = de;
            // Saturday's after-midnight part falls on Sunday (1), which puts a day-1 element last
            // in the array; getStartTime handles this by starting its walk there.
            day = ( day == 7 ) ? 1 : day + 1;
            de = new DayElement( day , 0 , 0 , _endHour , _endMin );
            de.markAsSecondDay();
            _arrayOfDays[2 * i + 1] = de;
        }
    }

    private void calculateEndTime( int diff )
    {
        Calendar end = DateParser.getCalendar();
        // diff counts days from the current date; the time of day comes from the configured end.
        end.add( Calendar.DAY_OF_YEAR , diff );
        end.set( Calendar.HOUR_OF_DAY , _endHour );
        end.set( Calendar.MINUTE , _endMin );
        end.set( Calendar.SECOND , 0 );
        _endTime = end.getTime();
    }

    public Date getNextTime( long currentTime , short execType )
    {
        // One interval after currentTime; _endTime is the end recorded by the last getStartTime
        // call and is not recomputed here.
        Date now = new Date( currentTime + _timeInterval );
        if ( execType == 4 && now.after( _endTime ) )
            return getStartTime();
        return now;
    }
}
