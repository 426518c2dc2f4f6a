/*
 * Serializes calendars and millisecond times into a D element whose V attribute holds text from a
 * shared yyyyMMdd HH:mm:ss formatter and whose Z attribute holds the default zone's current offset
 * in hours. It parses such elements back, shifting the result by the difference between the stored
 * and current offsets. The same class sets the JVM default time zone, either from site properties
 * or from offsets reported by a perl interpreter run as a child process, and keeps the shared
 * formatter on that zone. initialize must run before handleDST, which re-checks daylight saving
 * through perl and rebuilds the zone when the flag flips.
 */
package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.XMLBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.xml.sax.SAXException;

/**
 * Converts dates to and from their XML form and manages the default time zone.
 */
public class DateParser {
    /*
     * class implemented as a Singleton
     */
    private static class Singleton
    {
        /**
         * Holder idiom: the instance is built when Singleton is first loaded, which happens on the
         * first getInstance call, and class initialization makes this thread-safe without explicit
         * locking.
         */
        public static DateParser instance = new DateParser();
    }
    
    // constants
    private final static String c_DATE = "D";
    private final static String c_TIME_ZONE = "Z";
    private final static String c_VALUE = "V";
    private final static String DATE_FORMAT_SYNTAX = "yyyyMMdd HH:mm:ss" ;
    private final static String SHORT_DATE_FORMAT_SYNTAX = "dd-MMM-yyyy";
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance locks on it, and
     * setTimeZoneAndFormat switches its zone whenever the default zone is replaced.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SYNTAX);
    private static String perlExec;
    /**
     * Set only at the end of the perl branch of initialize; handleDST refuses to run while it is
     * false.
     */
    private static boolean initialized = false;
    /**
     * Last daylight-saving state applied to the default zone; setDefaultTZ(boolean) compares its
     * argument against it to detect a change.
     */
    private static boolean isDST = false;
    /**
     * Captured during class initialization, before any method here can call TimeZone.setDefault,
     * so it keeps the JVM's starting zone as the base for DST switches.
     */
    private final static TimeZone defaultTimeZone = TimeZone.getDefault();
    
private DateParser() // constructor isn't accessible
{
}

    public static DateParser getInstance() {
        return Singleton.instance;
    }

/**
 * Z records the default zone's offset at the moment of serialization, not the calendar's own zone,
 * while V is formatted in the formatter's zone.
 */
private Hashtable makeHashTableFromDate(Calendar cal)
{
    Hashtable attr = new Hashtable();
    synchronized(formatter)
    {
        String value = formatter.format(cal.getTime());
        attr.put(c_VALUE,value);
    }
    int currentOffset = getCurrentOffset();
    attr.put(c_TIME_ZONE,String.valueOf(currentOffset));
    return attr;
}

/**
 * Parses a date element in XML form.
 * @return java.util.Calendar
 * @param XMLstr java.lang.String
 */
public Calendar toDate(String XMLstr) throws SAXException,ParseException
{
    JDocument doc = new JDocument() ;
    JElement elDate = doc.createElement(XMLstr);
    Hashtable param = elDate.getAttributes();
    return toDate(param);
}
    
/**
 * Parses a date element in XML form into milliseconds.
 * @return long
 * @param XMLstr java.lang.String
 */
public long tolong(String XMLstr) throws SAXException,ParseException
{
    JDocument doc = new JDocument() ;
    JElement elDate = doc.createElement(XMLstr);
    Hashtable param = elDate.getAttributes();
    // Same parsing as toDate(String), reduced to epoch milliseconds.
    return toDate(param).getTime().getTime();
}
    
/**
 * Builds a calendar from the value and time zone attributes, shifted to the current offset.
 * @return java.util.Calendar
 * @param dateParam java.util.Hashtable
 */
public Calendar toDate(Hashtable dateParam) throws ParseException
{
    String value = (String)dateParam.get(c_VALUE);
    Date d = null;
    synchronized(formatter)
    {
        d = formatter.parse(value);
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    // A missing or non-numeric Z attribute makes parseInt throw NumberFormatException.
    int rawOffset = Integer.parseInt((String)dateParam.get(c_TIME_ZONE));
    int currentOffset = getCurrentOffset();
    // Shifts by whole hours from the writer's offset to the reader's: written with Z=2 and read
    // where the current offset is 3, offset is 1 and one hour is added.
    int offset = currentOffset - rawOffset;
    cal.add(Calendar.HOUR_OF_DAY,offset);
    return cal;
}

public static String toString(Calendar cal) {
	// A new formatter per call needs no lock and uses the default zone in effect at call time.
	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_SYNTAX);
	return formatter.format(cal.getTime());
}

public static String toString(Calendar cal, String pattern) {
	SimpleDateFormat formatter = new SimpleDateFormat(pattern);
	return formatter.format(cal.getTime());
}

public static Calendar getCalendar() {
	return new GregorianCalendar();
}

public static String getShortDate(Calendar cal) {
	// The month comes out as an abbreviated name in the default locale, as the MMM pattern yields.
	SimpleDateFormat formatter = new SimpleDateFormat(SHORT_DATE_FORMAT_SYNTAX);
	return formatter.format(cal.getTime());
}
    
/**
 * Wraps epoch milliseconds in a calendar so both toXml overloads share one serialization path.
 */
private Hashtable makeHashTableFromDate(long time){
    Date date = new Date(time);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return makeHashTableFromDate(cal);
}

public String toXml(long time) {
    XMLBuilder xb = new XMLBuilder();
    xb.addElement(c_DATE,makeHashTableFromDate(time),true);
    return xb.toString();
}

public String toXml(Calendar calendar){
    XMLBuilder xb = new XMLBuilder();
    xb.addElement(c_DATE,makeHashTableFromDate(calendar),true);
    return xb.toString();
}


/**
 * Returns the current system time in milliseconds.
 * @return long
 */
public static long getSysTimeInMilli()
{
    
    Date d = getCalendar().getTime();
    return d.getTime();
}

/*
 * current offset of the default time zone, in hours
 */
public int getCurrentOffset()
{
      Calendar gc = getCalendar();
      // getOffset, given the era, date, weekday and milliseconds-of-day of the current local time,
      // returns the total offset including daylight saving in ms; integer division by 3600000
      // turns 7200000 into 2.
      int currentOffset = TimeZone.getDefault().getOffset(gc.get(Calendar.ERA),
                                        gc.get(Calendar.YEAR),
					gc.get(Calendar.MONTH),
					gc.get(Calendar.DAY_OF_MONTH),
					gc.get(Calendar.DAY_OF_WEEK),
					((gc.get(Calendar.HOUR_OF_DAY) * 60 + gc.get(Calendar.MINUTE)) * 60 + gc.get(Calendar.SECOND)) * 1000 + gc.get(Calendar.MILLISECOND)) / (60 * 60 * 1000);
      return currentOffset;
}
    /*
     * initialize object
     * input: you can provide the property object
     * in case you don't, you have to set perl executable
     */
    public static synchronized void initialize(String perlExecute, Properties timeZoneProperties){
        // Later calls are ignored once the perl branch has completed.
        if ( initialized == true ){
            return;
        }
        // A usable property set configures the zone and returns at once, skipping perl, the DST
        // check and UpdateDSTTask.
        if ( timeZoneProperties != null ){
            if ( setDefaultTZ(timeZoneProperties) ){
                return;
            }
        }
        // Only reached when properties are absent or rejected; the perl path is then required.
        if (perlExecute == null){
            throw new java.lang.IllegalArgumentException("perl execution path can't be null!!");
        }
        // Order matters: perlExec must be stored before isDSTByPerl runs it, and the zone is
        // applied before UpdateDSTTask.create.
        perlExec = perlExecute;
        isDST = isDSTByPerl();
        setDefaultTZ(isDST);
        UpdateDSTTask.create();
        initialized = true;
    }
    public static synchronized void handleDST() throws java.lang.Exception{
        if ( initialized == false ){
            throw new java.lang.Exception("You must initialize the default time zone before.");
        }
        // When perl's answer differs from the stored flag, passing !isDST makes setDefaultTZ take
        // its change branch, rebuilding from the starting zone and storing the new flag.
        if ( isDSTByPerl() != isDST ){
            setDefaultTZ(!isDST);
        }
    }
    
    private static synchronized boolean setDefaultTZ(java.util.Properties props){
        boolean rc = false;
        // All nine properties are required: an empty zone ID returns false, and a missing numeric
        // one makes parseInt throw, which is caught and reported as false.
        String userTimezone = props.getProperty("siteServer.tz.user.timezone");
        if ( userTimezone == null || userTimezone.equals("") ){
            return false;
        }
        try{
            int startMonth = Integer.parseInt(props.getProperty("siteServer.tz.startMonth"));
            int startDay = Integer.parseInt(props.getProperty("siteServer.tz.startDay"));
            int startDayOfWeek = Integer.parseInt(props.getProperty("siteServer.tz.startDayOfWeek"));
            int startTime = Integer.parseInt(props.getProperty("siteServer.tz.startTime"));
            int endMonth = Integer.parseInt(props.getProperty("siteServer.tz.endMonth"));
            int endDay = Integer.parseInt(props.getProperty("siteServer.tz.endDay"));
            int endDayOfWeek = Integer.parseInt(props.getProperty("siteServer.tz.endDayOfWeek"));
            int endTime = Integer.parseInt(props.getProperty("siteServer.tz.endTime"));
            
            // The system property is set before the zone is built, so it stays changed even if
            // SimpleTimeZone rejects the rule values.
            System.setProperty("user.timezone",userTimezone);
            
            // Uses the raw offset of the named zone; TimeZone.getTimeZone falls back to GMT for an
            // unknown ID.
            if ( setTimeZoneAndFormat(
                    TimeZone.getTimeZone(userTimezone).getRawOffset(),
                    userTimezone,
                    startMonth,
                    startDay,
                    startDayOfWeek,
                    startTime,
                    endMonth,
                    endDay,
                    endDayOfWeek,
                    endTime) ){
                rc = true;
            }
        }
        catch (Exception e){
            rc = false;
        }
        return rc;
    }
    private static synchronized void setDefaultTZ(boolean isDST){
        TimeZone defaultTimeZone;
        // A changed flag rebuilds from the starting zone captured at class load and records the
        // flag; an unchanged one rebuilds from the current default.
        if ( isDST != DateParser.isDST ){
            defaultTimeZone = DateParser.defaultTimeZone;
            DateParser.isDST = isDST;
        }
        else{
            defaultTimeZone = TimeZone.getDefault();
        }
        int rawOffset = defaultTimeZone.getRawOffset();
        String id = defaultTimeZone.getID();
        // A zero raw offset triggers the perl lookup: a perl result of 2 becomes 7200000 ms and
        // the ID becomes the first available one with that offset, while a perl result of 0 leaves
        // offset and ID as they were.
        if ( rawOffset == 0 ){
            int rez = getTZByPerl();
            if ( rez != 0 ){
                rawOffset = rez*60*60*1000;
                String[] tz = TimeZone.getAvailableIDs(rawOffset);
                if ( tz.length > 0 ){
                    id = tz[0];
                }
            }
        }
        // Daylight saving is folded into the raw offset, so 7200000 becomes 10800000, and the ID
        // is replaced by the first zone with that raw offset, if one exists.
        if ( isDST ){
            rawOffset += ( 60 * 60 * 1000 );
            String[] tz = TimeZone.getAvailableIDs(rawOffset);
            if ( tz.length > 0 ){
                id = tz[0];
            }
        }
        // With startDay and endDay zero, SimpleTimeZone has no daylight rule, so the zone is a
        // fixed offset and DST changes only through handleDST.
        setTimeZoneAndFormat(rawOffset,id,0,0,0,0,0,0,0,0);
    }
    
    private static boolean setTimeZoneAndFormat(
                        int rawOffset,
                        String id,
                        int startMonth,
                        int startDay,
                        int startDayOfWeek,
                        int startTime,
                        int endMonth,
                        int endDay,
                        int endDayOfWeek,
                        int endTime
    ){
        // Returns false instead of throwing when SimpleTimeZone rejects the rule values; the
        // default zone and formatter are then left unchanged.
        boolean rc = true;
        try{
            SimpleTimeZone timeZone = new SimpleTimeZone(
                                                    rawOffset,
                                                    id,
                                                    startMonth,
                                                    startDay,
                                                    startDayOfWeek,
                                                    startTime,
                                                    endMonth,
                                                    endDay,
                                                    endDayOfWeek,
                                                    endTime);
            // Both the JVM default and the shared formatter are switched, so later
            // Calendar.getInstance calls and toDate/toXml agree on the zone.
            TimeZone.setDefault(timeZone);
            synchronized(formatter)
            {
                formatter.setTimeZone(timeZone);
            }
        }
        catch (Exception e){
            rc = false;
        }
        return rc;
    }

    /*
     * this method calls the perl script to find the current time zone offset
     */
    private static int getTZByPerl(){
        // perl prints the local hour at epoch zero, which equals the UTC offset for whole-hour
        // zones east of UTC; for zones west of it the hour wraps, so 19 maps to 19 - 24 = -5.
        int rez = getTimeOffsetByPerl("TZ");
        if ( rez > 12 ){
            rez -= 24;
        }
        // Anything outside -12..12 is treated as unknown and returns 0, which setDefaultTZ reads
        // as no answer; 0 is also what a failed perl run yields.
        if ( rez < -12 || rez > 12 ){
            rez = 0;
        }
        return rez;
    }
    
    /*
     * this method calls the perl script to find out if the time is DST
     */
    private static boolean isDSTByPerl(){
        // Any result other than 1, including 0 from a failed run, counts as standard time.
        if ( getTimeOffsetByPerl("DST") == 1 ){
            return true;
        }
        else{
            return false;
        }
    
    }
    
    /*
     * Common method to talk to perl to get TZ and DST.
     */
    private static int getTimeOffsetByPerl(String offsetType){
        int rez = 0;
        String script = "use Time::Local;";
        script += "my $rez;";
        // DST mode prints the isdst field of localtime for now; otherwise it prints the hour of
        // localtime(0) for getTZByPerl.
        if ( offsetType.equalsIgnoreCase("DST") ){
            script += "my ($sec,$min,$hour,$mday,$mon,$year,$wday,$yday,$isdst) = localtime();";
            script += "print STDOUT $isdst;";
        }
        else{
            script += "my ($sec,$min,$hour,$mday,$mon,$year,$wday,$yday,$isdst) = localtime(0);";
            script += "print STDOUT $hour;";
        }
        String[] params = {perlExec,"-e",script};
        try{
            
            String tmp = runCommand(params);
            // The output must be a bare integer: any other text, including empty output, raises
            // NumberFormatException, which is printed and leaves 0.
            rez = Integer.parseInt(tmp);
        }
        catch (IOException ioe){
            System.out.println("failed to execute perl script to find time zone, ERROR:"+ioe.getMessage());
        }
        catch (java.lang.NumberFormatException nfe){
            System.out.println("failed to execute perl script to find time zone, ERROR:"+nfe.getMessage());
        }
        return rez;
    }
    
    private static final String runCommand(String[] commands) throws IOException
    {
        // exec with an array passes the script as one argument, so no shell quoting is involved.
        Process p = Runtime.getRuntime().exec(commands);
        
        // read stdout
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
        StringBuffer buffer = new StringBuffer();
        // read stderr
        InputStream stderrStream = new BufferedInputStream(p.getErrorStream());
        StringBuffer errorBuffer = new StringBuffer();
        
        // Stdout is read to end of stream before stderr is read; each byte is appended as a char.
        for (;;) {
            int c = stdoutStream.read();
            if (c == -1)
                break;
            buffer.append((char)c);
        }
        
        for (;;) {
            int c = stderrStream.read();
            if (c == -1)
                break;
            errorBuffer.append((char)c);
        }
        // Stderr text is only printed; it does not change the returned stdout.
        if (errorBuffer.length()>0) {
            System.out.println("\r\nTrying to execute command:" + Arrays.toString(commands));
            System.out.println("\r\nThe STDERR is:" + errorBuffer);
        }
        String outputText = buffer.toString();
        
        stdoutStream.close();
        stderrStream.close();
        
        return outputText;
    }

    /*
     * Method to get back to perl to ask for the current date.
     * We do not do it through getCalendar() since that second one uses the default date.
     */
    public static Date getCurrentDateByPerl(){
        Calendar currentDate = Calendar.getInstance();
        try{
            String flag = "-e";
            String params = "use Time::Local;";
            params += "($sec,$min,$hour,$mday,$mon,$year) = localtime(time());";
            params += "print STDOUT $sec.' '.$min.' '.$hour.' '.$mday.' '.$mon.' '.$year;";
            String perlExecute;
            // Falls back to perl on the PATH when initialize has not stored a path.
            if ( perlExec == null ){
                perlExecute = "perl";
            }
            else{
                perlExecute = perlExec;
            }


            String[] p = new String[3];
            p[0] = perlExecute;
            p[1] = flag;
            p[2] = params;
            String tmp = runCommand(p);
            // Expects six space-separated integers; missing tokens throw NoSuchElementException,
            // caught by the general handler.
            StringTokenizer dateTokens = new StringTokenizer(tmp," ");
            int sec = Integer.parseInt(dateTokens.nextToken());
            int min = Integer.parseInt(dateTokens.nextToken());
            int hour = Integer.parseInt(dateTokens.nextToken());
            int mday = Integer.parseInt(dateTokens.nextToken());
            // perl months are 0-based and years count from 1900; the +1 is undone by mon-1 below,
            // so token 0 sets January and year token y sets y + 1900.
            int mon = Integer.parseInt(dateTokens.nextToken())+1;
            int year = Integer.parseInt(dateTokens.nextToken())+1900;
            // set leaves the milliseconds taken from Calendar.getInstance unchanged.
            currentDate.set(year,mon-1,mday,hour,min,sec);
        }
        catch (IOException ioe){
            System.out.println("failed to execute perl script to find time zone, ERROR:"+ioe.getMessage());
        }
        catch (java.lang.NumberFormatException nfe){
            System.out.println("failed to execute perl script to find time zone, ERROR:"+nfe.getMessage());
        }
        catch (java.lang.Exception e){
            System.out.println("failed to execute perl script to find time zone, ERROR:"+e.getMessage());
        }
        // On any failure above currentDate is untouched, so the JVM's own current time is returned
        // instead of perl's.
        return currentDate.getTime();
    }
}
