/*
 * Holds one access-policy rule: an action with a permission value, an optional validity window, an
 * optional weekly recurrence, a last-update stamp and a list of field patterns. A rule is filled
 * either from a form parameter map through the HashMap constructor or step by step from XML parse
 * events through start, set and end, and toXml writes it back out in the shape those events read.
 * While an element is being parsed, the field current points at the child tag that receives the
 * forwarded calls. isSuitableToFields decides whether the rule applies to an action, and
 * getPermission returns its result.
 */
package com.weltetra.domain.management.policy;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.RecurrenceTool;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class Rule implements IPolicyConstant, IPolicyTags
{
    private short       order;
    /**
     * Child tag that receives forwarded parse events; null between top-level elements.
     */
    private IPolicyTags current;
    private TagDate     tagFromDate;
    private TagDate     tagToDate;
    private TagLastUpdate tagLastUpdate;
    /**
     * Most recently started FieldMatching element, appended to vecOfFieldMatching when that
     * element ends.
     */
    private FieldMatching fieldMatching;
    /**
     * Null when the rule has no recurrence; callers test for null instead of keeping a flag.
     */
    private RuleRecurrence ruleRecurrence=null;
    private Action        action;
    private Vector<FieldMatching> vecOfFieldMatching;
    
    /**
     * Leaves the date, update and action tags null until parse events create them, and toXml needs
     * all of them.
     */
    protected Rule()
    {
      vecOfFieldMatching=new Vector<FieldMatching>(5);
    }
    
    protected Rule(HashMap params)
    {
      // The date tags must exist before setFromDate and setToDate run, since those only store a
      // date into them.
      tagFromDate = new TagDate("FD");
      tagToDate   = new TagDate("TD");
      vecOfFieldMatching=new Vector<FieldMatching>(5);
      order=0;
      setAction(params);
      setLastUpdate((String)params.get("LoginName"));
      setFromDate(params);
      setToDate(params);
      setRuleRecurrence(params);
      setFieldMatching(params);
    }

    private void setRuleRecurrence(HashMap params) {
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing or null key
        // means no recurrence.
        if (Boolean.valueOf((String)params.get("IsRecurrence")))
        ruleRecurrence=new RuleRecurrence(params);
    }

    /**
     * These three getters need a recurrence; ruleRecurrence is null unless IsRecurrence was true
     * or a Recurrence element was parsed.
     */
    public SortedSet<Integer> getRecurrenceDaysSet()
    {
        return ruleRecurrence.daysToSet();
    }
    
    public String getRecurrenceStartTime()
    {
        return ruleRecurrence.getStartTime();
    }
    
    public String getRecurrenceEndTime()
    {
        return ruleRecurrence.getEndTime();
    }    
    
    public void set( String name, String value )
    {
      if ( current != null )
           current.set( name, value );
    }

    public void set( String name, Hashtable attrs )
    {
       // Attributes seen outside a child tag are read only for the Rule element; Short.parseShort
       // throws if its order attribute is missing or not a number.
       if ( current != null )
            current.set( name, attrs );      
       else
           if (name.equals("Rule"))
               order=Short.parseShort((String)attrs.get("order"));
    }

    public void start( String name )
    {
        // A new child is created only when none is active, so a nested element with one of these
        // names is forwarded to the active child instead. Names not listed here are ignored while
        // nothing is active.
        if ( current == null )
        {
            if ( name.equals("FD") )
            {
                tagFromDate = new TagDate("FD");
                current = tagFromDate;
            }
            else if ( name.equals("TD") )
            {
                tagToDate = new TagDate("TD");
                current = tagToDate;
            }
            else if ( name.equals("Recurrence") )
            {
                ruleRecurrence=new RuleRecurrence();
                current=ruleRecurrence;
            }            
            else if ( name.equals("LastUpdate") )
            {
                tagLastUpdate = new TagLastUpdate();
                current = tagLastUpdate;
            }
            else if ( name.equals("Action") )
            {
                action=new Action();
                current=action;
            }
            else if ( name.equals("FieldMatching") )
            {
                fieldMatching=new FieldMatching();
                current=fieldMatching;
            }
        }

        // The new child also receives its own opening tag, since current was just set.
        if ( current != null )
             current.start( name );
    }  

    public void end( String name, boolean bFinished )
    {
        // Each top-level closing tag clears current before the forwarding step below, so a child
        // never receives its own end tag, only the ends of the elements nested inside it.
        if ( name.equals("FD") )
               current = null;
        else if (name.equals("TD") )
                current = null;
        else if (name.equals("Recurrence") )
                current = null;        
        else if (name.equals("LastUpdate") )
                current = null;
        else if (name.equals("Action") )
                current = null;
        else if (name.equals("FieldMatching"))
        {
            // The element is added only when it closes, so an unclosed FieldMatching element never
            // reaches the list.
            vecOfFieldMatching.add(fieldMatching);
            current=null;
        }
              
        if ( current != null )
             current.end( name, bFinished );
    }    

    public String toXml()
    {
        XMLBuilder xb = new XMLBuilder();
        
        Hashtable ht=new Hashtable(1);
        ht.put("order",String.valueOf(order));
        // Element order is Rule(order), FD, TD, optional Recurrence, LastUpdate, Action, then
        // FieldMatchingList.
        xb.addElement("Rule",ht,false);
        xb.addNode( tagFromDate.toXml() );
        xb.addNode( tagToDate.toXml() );
        
        if (ruleRecurrence!=null)
          xb.addNode( ruleRecurrence.toXml() );
        
        xb.addNode( tagLastUpdate.toXml() );
        xb.addNode( action.toXml() );
        
        xb.addElement("FieldMatchingList",false);
        for (int i=0;i<vecOfFieldMatching.size();i++)
        {
           xb.addNode(vecOfFieldMatching.get(i).toXml());
        }
        xb.close(); // close FieldMatchingList
        xb.close(); // close Rule
        return xb.toString();
    }    
    
    private void setAction(HashMap params)
    {
       // Integer.parseInt and Short.parseShort throw on a missing or non-numeric value, and this
       // exception leaves the constructor.
       int id=Integer.parseInt((String)params.get("ActionID"));
       short permission=Short.parseShort((String)params.get("PermissionValue"));
       action=new Action(id,permission);
    }
    
    private void setLastUpdate(String user)
    {
      tagLastUpdate=new TagLastUpdate(new Date(),user);
    }
    
    private void setFromDate(HashMap params)
    {
      try
      {
        int day=Integer.parseInt((String)params.get("FromDateDay"));
        int month=Integer.parseInt((String)params.get("FromDateMonth"));
        int year=Integer.parseInt((String)params.get("FromDateYear"));
        Calendar cal=Calendar.getInstance();
        // The month goes straight to Calendar.set, which counts January as 0. Milliseconds are not
        // cleared and keep the value of the current instant.
        cal.set(year,month,day,0,0,0);
        tagFromDate.setDate(cal.getTime());        
      }
      catch (Exception ex)
      {
        // A missing or bad part leaves the date null, which isRuleInDateFrame treats as no lower
        // bound.
        Logger.WARNING("Failed to set date",ex);
      }
    }
    
    private void setToDate(HashMap params)
    {
      try
      {
        int day=Integer.parseInt((String)params.get("ToDateDay"));
        int month=Integer.parseInt((String)params.get("ToDateMonth"));
        int year=Integer.parseInt((String)params.get("ToDateYear"));
        Calendar cal=Calendar.getInstance();
        // The end of the day, 23:59:59, keeps the whole last day inside the window.
        cal.set(year,month,day,23,59,59);
        tagToDate.setDate(cal.getTime());        
      }
      catch (Exception ex)
      {
        Logger.WARNING("Failed to set date",ex);
      }
    }
    
    // "Params" holds alternating field ids and values separated by "_N9_"
    private void setFieldMatching(HashMap params)
    {
        String str = (String )params.get("Params");
        try
        {
          int pos = 0;
          int idx = 0;
          int delimiterLen= "_N9_".length();
          String value=null;
          // Example "3_N9_abc_N9_7_N9_x*": id 3 is read up to index 1, pos becomes 5, value "abc"
          // ends at 8, pos becomes 12; then id 7, pos becomes 17, no further delimiter, so value
          // is "x*". A string with no delimiter adds nothing.
          idx = str.indexOf("_N9_",pos);
          while(idx >= 0)
          {
                int id = Integer.parseInt( str.substring(pos,idx) );

                // This is the same as pos = idx + delimiterLen, skipping past the delimiter.
                pos += idx - pos + delimiterLen;
                idx = str.indexOf("_N9_",pos);
                if (idx>=0) 
                {
                    value=str.substring(pos,idx);
                    pos+= idx - pos + delimiterLen;
                    idx = str.indexOf("_N9_",pos);
                }
                else
                    value=str.substring(pos);

                vecOfFieldMatching.add(new FieldMatching(id,value));
          }
        }
        catch (IndexOutOfBoundsException ie)
        {
           Logger.ERROR("ERROR parsing, the following string from UI. the string list:"+str);
        }
        catch (NumberFormatException nfe)
        {
          Logger.ERROR("ERROR parsing, the following string from UI. the string list:"+str);
        }
        catch(Exception te)
        {
          // A null Params value ends up here through the NullPointerException from indexOf.
          // Entries added before any failure stay in the list.
          Logger.ERROR("Message: "+te.getMessage());
        }
    }
    
    protected short getOrder()
    {
        return order;
    }

    protected void setOrder(short order)
    {
        this.order=order;
    }
    
    protected boolean isSuitableToFields(FieldsOfAction fieldsOfAction)
    {
        boolean isSuitable= false;
        // An action ID of 0 in the rule matches any action.
        if ((action.getID()==fieldsOfAction.getActionID()||action.getID()==0)&&isRuleInDateFrame())
        {
            if (ruleRecurrence==null||ruleRecurrence.isMatchRecurrencePolicy())
            {
                int i=0;
                while (i<vecOfFieldMatching.size())
                {
                    FieldMatching fm=vecOfFieldMatching.get(i);
                    // A field that the action does not supply, or supplies empty, is skipped and
                    // counts as a match.
                    String value=fieldsOfAction.getFieldMatch(fm.getID());
                    if (value!=null&&value.length()>0)
                    {
                        String regExp=getSuitableExpression(fm.getValue());
                        try
                        {
                          // With MATCH_MULTILINE, ^ and $ also match at line breaks, so a
                          // multi-line value fits if one of its lines matches the pattern.
                          RE re=new RE(regExp,RE.MATCH_MULTILINE);
                          if (!re.match(value))
                              break;
                        }
                        catch (RESyntaxException reE)
                        {
                            // A pattern that fails to compile counts as a mismatch, so the rule
                            // does not fit.
                            Logger.SYSTEM("Failed to create suitable expression");
                            break;
                        }
                    }
                    i++;
                } 
                // i reaches the size only when no break occurred, so every pattern passed. An
                // empty pattern list makes the rule suitable.
                if (i==vecOfFieldMatching.size())
                    isSuitable=true;
            }
        }
        return isSuitable;
    }
    
    protected short getPermission()
    {
      return action.getPermission();
    }
    
    public Date getFinalEndDate()
    {
      // Without a recurrence, the TD date is returned as it is, possibly null.
      if (ruleRecurrence==null)
        return tagToDate._date;
      Calendar calFinalEndDate=ruleRecurrence.getFinalEndDate();
      if (calFinalEndDate==null)
        return tagToDate._date;
      Date endDate=calFinalEndDate.getTime();
      // Returns the earlier of the recurrence end and the TD date. endDate is a fresh Date from
      // getTime, so changing it does not touch the recurrence.
      if (tagToDate._date!=null&&endDate.after(tagToDate._date))
            endDate.setTime(tagToDate._date.getTime());
      return endDate;
    }
    
    private boolean isRuleInDateFrame()
    {
      Date now=new Date();
      // A missing bound counts as passed. Both comparisons are strict, so an instant equal to a
      // bound is outside.
      boolean isBeforeFD=true,isAfterTD=true;
      if (tagFromDate._date!=null)
        isBeforeFD=tagFromDate._date.before(now);
      if (tagToDate._date!=null)
        isAfterTD=tagToDate._date.after(now);
      return isBeforeFD&&isAfterTD;
    }
    
    protected boolean isRuleLifeTimeFramePass(int daysToKeepRule)
    {
      if (tagToDate._date!=null)
      {
        // The 24L factors keep the sum in long: 30 days is 2,592,000,000 ms, more than an int can
        // hold. Rules without a TD date never expire here.
        long removeTime=tagToDate._date.getTime()+daysToKeepRule*24L*60L*60L*1000L;
        return removeTime<System.currentTimeMillis();
      }
      return false;          
    }
    
    // Turns a wildcard pattern ('?' and '*') into an anchored regular expression
    private String getSuitableExpression(String expression)
    {
        // Example "ab?.*" becomes "^ab.\..*$". Characters other than the ones listed, such as [ or
        // +, go through as regex syntax.
        StringBuffer expr=new StringBuffer("^");
        char[] arr=expression.toCharArray();
        for (int i=0;i<arr.length;i++)
        {
            if (arr[i]=='\\')
                expr.append("\\\\");
            else if (arr[i]=='.')
                expr.append("\\.");
            else if (arr[i]=='(')
                expr.append("\\(");
            else if (arr[i]==')')
                expr.append("\\)");
            else if (arr[i]=='$')
                expr.append("\\$");
            else if (arr[i]=='?')
                expr.append(".");
            else if (arr[i]=='*')
                expr.append(".*");
            else
                expr.append(arr[i]);
        }
        expr.append("$");
        return expr.toString();
    }
    
    private class TagDate implements IPolicyTags
    {
       private Date _date = null;
       private String tagName;

       TagDate( String tagName )
       {
       this.tagName = tagName;
       }

       public void set( String name, Hashtable attrs )
       {
        try{
            DateParser dp = DateParser.getInstance();
            // On a ParseException the earlier date is kept and only a warning is logged.
            Calendar cal = dp.toDate( attrs );
            this._date = cal.getTime();
           }catch(ParseException pe)
        { Logger.WARNING( pe.getMessage(), pe );}
       }

       /**
        * A date comes only from attributes, so text content and nested tags are ignored.
        */
       public void set( String name, String value )
       {
       }

       public void start( String name )
       {
       }

       public void end( String name, boolean bFinished )
       {
       }

       public String toXml()
       {
        XMLBuilder xb = new XMLBuilder();
        xb.addElement( tagName,false );
        if ( _date != null )
        {
          DateParser dp = DateParser.getInstance();
          xb.addNode( dp.toXml( _date.getTime() ) );
        }      
        xb.close();
        return xb.toString();
       }

       private void setDate(Date date)
       {
           this._date=date;
       }
    }
    
private class TagLastUpdate implements IPolicyTags
{
    private String _userName;
    private Date _date; 

    protected TagLastUpdate()
    {
      
    }

    protected TagLastUpdate( Date date, String userName )
    {
     this._date = date;
     this._userName = userName;
    }

    public void set( String name, String value )
    {
      // The date comes only from attributes; text is used only for the UserName element.
      if ( name.equals("UserName") )
           this._userName = value;
    }

    public void set( String name, Hashtable attrs )
    {
     try{
       DateParser dp = DateParser.getInstance();
       this._date = dp.toDate( attrs ).getTime();

         }catch(ParseException pe){Logger.LOG( pe.getMessage() );}
    }

    public void start( String name )
    {}

    public void end( String name, boolean bFinished )
    {}

    public String toXml()
    {
     XMLBuilder xb = new XMLBuilder();
        xb.addElement( "LastUpdate" ,false);
        DateParser dp = DateParser.getInstance();
        // Needs a date, so a parsed LastUpdate element must have carried date attributes.
        xb.addNode( dp.toXml( this._date.getTime() ) );
        xb.addElement( "UserName", _userName );
        xb.close();
        return xb.toString();
    }

     private void setDate(Date date)
     {
         this._date=date;
     }
  }    
    
 private class RuleRecurrence implements IPolicyTags
 {
     /**
      * Comma-separated day numbers, such as "1,3,5".
      */
     private String days;
     private String startHour,startMin,endHour,endMin;
     
     RuleRecurrence()
     {
         
     }
     
     RuleRecurrence(HashMap params)
     {
         days=(String)params.get("Days");
         setStartTime((String)params.get("StartTime"));
         setEndTime((String)params.get("EndTime"));
     }
     
     private String getStartTime()
     {
         StringBuffer time=new StringBuffer();
         time.append(startHour);time.append(':');time.append(startMin);
         return time.toString();
     }
     private String getEndTime()
     {
         StringBuffer time=new StringBuffer();
         time.append(endHour);time.append(':');time.append(endMin);
         return time.toString();
     }

     private void setStartTime(String startTime)
     {
         // Expects "HH:MM". Without a colon, the second nextToken throws NoSuchElementException.
         // Hour and minute stay strings and are passed to RecurrenceTool as they are.
         StringTokenizer time=new StringTokenizer(startTime,":");
         startHour=time.nextToken();
         startMin=time.nextToken();
     }
     private void setEndTime(String endTime)
     {
         StringTokenizer time=new StringTokenizer(endTime,":");
         endHour=time.nextToken();
         endMin=time.nextToken();
     }

     private SortedSet<Integer> daysToSet()
     {
         // Example "5,1,5" gives {1, 5}: the TreeSet sorts the numbers and merges duplicates. A
         // non-numeric token makes Integer.valueOf throw.
         StringTokenizer selectedDays=new StringTokenizer(days,",");
         SortedSet<Integer> daysSet=new TreeSet<Integer>();
         while (selectedDays.hasMoreTokens())
         {
             String day=selectedDays.nextToken();
             daysSet.add(Integer.valueOf(day));
         }
         return daysSet;
     }

     public boolean isMatchRecurrencePolicy()
     {
        SortedSet<Integer> daysSet=daysToSet();
        // Reparses the days on each call and checks the current moment against the weekly window.
        return (new RecurrenceTool(daysSet,startHour,startMin,endHour,endMin).isMatchRecurrencePolicy(Calendar.getInstance()));
     }

     public Calendar getFinalEndDate()
     {
        SortedSet<Integer> daysSet=daysToSet();
        Calendar now=Calendar.getInstance();
        // RecurrenceTool computes the end date from the present moment.
        return (new RecurrenceTool(daysSet,startHour,startMin,endHour,endMin).getEndDateForGivenDate(now));
     }
     
     public void set(String name, String value)
     {

      // Unknown names are ignored, and later values overwrite earlier ones.
      if ( name.equals("Days") )
           days = value;
      else if (name.equals("StartTime") )
           setStartTime(value);
      else if ( name.equals("EndTime") )
           setEndTime(value);
     }

     public void set(String name, Hashtable attrs) {};

     public void start(String name){};

     public void end(String name, boolean bFinished) {};
     
     public String toXml()
     {
        XMLBuilder xb = new XMLBuilder();
        xb.addElement( "Recurrence",false);
        xb.addElement("Days", days);
        // Times are rebuilt from the stored parts, so a recurrence without times writes
        // "null:null".
        xb.addElement("StartTime", getStartTime());
        xb.addElement("EndTime", getEndTime());
        xb.close();
        return xb.toString();
     }

 }    
    

}
