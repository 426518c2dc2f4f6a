package com.weltetra.domain.productline;

import java.util.Hashtable;

import org.xml.sax.SAXException;



  /**

   * Class for storing settings(parameers) of FTP protocol.
   */

public class FTPPLSettings extends FTPDeviceSettings
 {

 /** Timeouts params if Timeouts exists.*/
 private TimeoutParams timeouts = null;


 /**
    * state==1 then login script
    * state==2 log out script
    */
 private short state = 0;

 /**
  * Called when an element closes. It returns false only for a closing Timeouts element whose
  * timeouts are invalid. A script that closed empty is set to null. At the end of FTPInformation,
  * a script whose type is LP_DEFAULT_SCRIPT is also dropped, so toString() writes no script for
  * it.
  */
 public boolean end(String i_name)
    {
    boolean bRes = true;
    if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_TIMEOUTS))
      {
      bRes = timeouts.isValid();
      }
    else if(i_name.equalsIgnoreCase("LogInScript") && loginScr.isEmpty())
      {
      loginScr = null;
      }
    else if(i_name.equalsIgnoreCase("LogOutScript") && logoutScr.isEmpty())
      {
      logoutScr = null;
      }
    else if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_INFO))
      {
      if(loginType==IPLConstants.LP_DEFAULT_SCRIPT) loginScr=null;
      if(logoutType==IPLConstants.LP_DEFAULT_SCRIPT) logoutScr=null;
      }
    return bRes;
    }


 /**
    * This method can be useful for setting parameter by his name
    * (name variety is limited by xml format.)
    * @param i_name name of parameter
    * @param i_value (parameter value)
    * @exception SAXException throwed when the value can't be set.
    **/
 public void set(String i_name, String i_value) throws SAXException
    {
      if(i_name.equalsIgnoreCase( IPLConstants.PLS_TP_COMAND_TIMEOUT)) {
         // timeouts exists only after start() has seen an opening Timeouts element.
         timeouts.set_SingleCommandTimeout(i_value);
      } else if(i_name.equalsIgnoreCase( IPLConstants.PLS_TP_CON_RETRIES)){
            timeouts.set_ConnectionRetries(i_value);
      } else if(i_name.equalsIgnoreCase(IPLConstants.PLS_TP_RETRY_DELAY)) {
            timeouts.set_RetryDelay(i_value);
      } else if(i_name.equalsIgnoreCase(IPLConstants.PLS_LP_LOGIN_TYPE)) {
            setLoginType(i_value);
      } else if(i_name.equalsIgnoreCase(IPLConstants.PLS_LP_LOGOUT_TYPE)) {
         setLogoutType(i_value);
      } else if(i_name.equalsIgnoreCase("V")) { // for scripts.
         // A "V" value goes to the login script when state is 1, and to the logout script in any
         // other state, including 0.
         if( state == 1 )
            loginScr.set(i_name, i_value);
         else
            logoutScr.set(i_name, i_value);
      } else {
            super.set( i_name, i_value );
      }
    }


 /**
  * This method used in parsing process.
  * For every new parameter set we should create object
  * @param i_name- parameter name
  */
 public void start(String i_name)
    {
    // A new Timeouts element replaces any earlier timeouts object. The script elements only switch
    // state and never reach super.start().
    if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_TIMEOUTS))
      {
      timeouts = new TimeoutParams();
      }
    else if(i_name.equalsIgnoreCase("LogInScript"))
      {
      state =1;
      }
    
    else if(i_name.equalsIgnoreCase("LogOutScript"))
       {
       state =2;
       }
    
    else
      {
      super.start(i_name);
      }
    }

 /**
  * @return XML-formated string which describe coNFIGURATION params.
  */
 public String toString()
    {
     boolean DONT_CLOSE_ELEMENT = false;
     com.weltetra.common.tool.xml.XMLBuilder builder = new com.weltetra.common.tool.xml.XMLBuilder();
     // Enabled comes first, then the FTP fields, then each script type followed by its script if
     // one exists. Timeouts is written as an open element that is closed after its content.
     // Timeouts is written only when timeouts exist.
     builder.addElement(IPLConstants.PLS_G_ENABLED, (enabled ? "1" : "0"));
     builder.addNode(super.toString());
     
     builder.addElement(IPLConstants.PLS_LP_LOGIN_TYPE, String.valueOf(loginType));
     
     if(loginScr != null)
        loginScr.addToXMLBuilder(builder);
     
     builder.addElement(IPLConstants.PLS_LP_LOGOUT_TYPE, String.valueOf(logoutType));
     
     if(logoutScr != null)
        logoutScr.addToXMLBuilder(builder);
     
     
     if(timeouts != null)
        {
        builder.addElement(IPLConstants.PLS_FTP_TIMEOUTS, DONT_CLOSE_ELEMENT);
        builder.addNode(timeouts.toString());
        builder.close();
        }

     return builder.toString();
    }
    
    /***
     * 
     * @return Hashtable of parameter names to their string values
     */
    public Hashtable<String, String> toHashTable(){
       // The password goes in decrypted. A Hashtable rejects null values, so a null port, login or
       // password makes put throw NullPointerException.
       Hashtable<String,String> ht = new Hashtable<String,String>(20);
       ht.put(IPLConstants.PLS_FTP_PORT, get_port());
       ht.put(IPLConstants.PLS_LP_LOGIN_TYPE, String.valueOf(getLoginType()));
       ht.put(IPLConstants.PLS_FTP_LOGIN, get_login());
       ht.put(IPLConstants.PLS_FTP_PASSWORD, get_password());
       ht.put(IPLConstants.PLS_TP_CON_RETRIES, String.valueOf(getConnectionsRetry()));
       ht.put(IPLConstants.PLS_TP_RETRY_DELAY, String.valueOf(getRetryDelay()));
       ht.put(IPLConstants.PLS_TP_COMAND_TIMEOUT, String.valueOf(getSingleCommandTimeout()));
       ht.put(IPLConstants.PLS_LP_LOGOUT_TYPE, String.valueOf(getLogoutType()));
       ht.put(IPLConstants.PLS_FTP_CONNECTION_TYPE, String.valueOf(getConnectionType()));
       
       return ht;
    }

    public int getConnectionsRetry(){
       // -1 means no timeouts are defined. This and the two getters below share that rule.
       if( timeouts == null ) return -1;
       return timeouts.get_ConnectionRetries();
    }
    
    public int getRetryDelay()
       {
       if(timeouts==null) return -1;
       return timeouts.get_RetryDelay();
       }
    
    public int getSingleCommandTimeout()
       {
         if(timeouts==null) return -1;
         return timeouts.get_SingleCommandTimeout();
       }
    

  protected boolean equalsWithoutParams( FTPPLSettings fpls )
     {
     // Timeouts match when both are null or both are equal.
     if( timeouts == null ? fpls.timeouts != null : !timeouts.equals( fpls.timeouts ) )
        return false;

     if( super.equalsWithoutParams( fpls ) == false )
        return false;

     return true;
     }
  
  public void set( String name, Hashtable attrs ) throws SAXException
  {
     // A Scr element builds the script for the current state. State 1 builds the login script, and
     // any other state builds the logout one. Other names are ignored.
     if( name.equalsIgnoreCase( "Scr" ) )
     {
        if( state == 1 )
           loginScr = new LoginScript( attrs, true );
        else
           logoutScr = new LoginScript( attrs, false );
     }
  }       
  
   protected boolean update(ProtocolSettings i_other)throws InvalidPLSettingsException
   {
      // The parent's result is ignored. This returns true unless the parent throws.
      super.update(i_other);
      return true;
   }

 }
