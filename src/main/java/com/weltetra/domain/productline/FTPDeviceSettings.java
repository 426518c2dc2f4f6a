package com.weltetra.domain.productline;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**

 * Class for storing settings(parameers) of FTP protocol.

 */

public class FTPDeviceSettings extends ProtocolSettings

{
    /** Device port number.*/

    private String  port  = null ;

    

    /** Device user Login.*/

    private String  login  = null ;

    

    /** Device password.*/

    private String  password  = null ;
    
    /**
     * Zero means no connection type is set, and toString() then leaves the element out. update()
     * stores 3 for a "true" flag and 1 for any other value.
     */
    private short connectionType = 0;

    /**

   * Constructor;

   *        * Doesn't define any parameters.

   **/

    public FTPDeviceSettings()

      {

      }

    /**
       * Copy constructor.

       * @param other source object.
       */

    public FTPDeviceSettings( FTPDeviceSettings other )

      {

      // A null source leaves every field at its default, the same as the no-argument constructor.
      if ( other != null )

         {

   port  = other.port;

   login = other.login;

   password   = other.password;
   
   connectionType = other.connectionType;
         setCharset( other.charset );

         }

      }

    
    
    

    /** Return Device user login.

     * @return  protologin

     */

    public  String     get_login()

      {

      return login;

      }

    

    /** Return Device user password.

     * @return  protopassword

     */

    public  String     get_password()

      {

      String str = password;

      // Returns the stored value after Encrypter.decryptString. Null and "" are returned unchanged
      // and never reach the Encrypter.
      if(str!=null && !str.equals("")) str = com.weltetra.common.tool.Encrypter.decryptString(str);

      return str;

      }

    

    /** Return Device port number.

     * @return  port number ( as string type).

     */

    public  String     get_port()

      {

      return port;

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

         // set() passes this flag as bEncrypt, so a password read here is stored exactly as given.
         // Only update() encrypts before storing.
         boolean ALREADY_ENCRYPTED = false;

         try

            {

            // Names match in any case. A name that is not an FTP field goes on to
            // ProtocolSettings.set.
            if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_PORT)) set_port(i_value);

            else if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_LOGIN)) set_login(i_value);

            else if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_PASSWORD)) set_password(i_value,ALREADY_ENCRYPTED);
            
            else if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_CONNECTION_TYPE)) setConnectionType(i_value);
            
            else super.set(i_name, i_value);

            }

         catch(Exception ex)

            {

            // The password value is replaced by "***" so it never reaches the log or the exception
            // text.
            String errMsg = "name=" + i_name + " value="
                  + (i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_PASSWORD) ? "***" : i_value) + ".";

            com.weltetra.logger.Logger.ERROR(errMsg, ex);

            throw new SAXException(errMsg, ex);

            }

         }

      public void start(String i_name)

         {

         // Called when an element opens. An opening Password element resets the stored password to
         // "" before its value is set.
         if(i_name.equalsIgnoreCase(IPLConstants.PLS_FTP_PASSWORD)) password  = "";

         }

      /**

       * Set Login. A non-null value is appended to the current login;

       * null clears it.

       * @param new_login login.

       */

      private void set_login(String new_login)

         {



         // Text is appended, so setting a login on an object that already has one joins the two
         // strings. Pass null first to replace it.
         if(new_login==null) login=null;

         else if( login != null )

            login +=  new_login;

         else

            login = new_login;

         }

      

      /**

       * Set Password. When bEncrypt is true the password is

       * encrypted (by Encrypter) before setting.

       * @param new_password password.

       * @param bEncrypt need or not string encription.

       */

      private void set_password(String new_password, boolean bEncrypt)

         {

         if( password == null || password.equals("")) password  = new_password;

         // With bEncrypt set, the stored value is the Encrypter output, and get_password()
         // reverses it.
         if(bEncrypt == true)

            password = com.weltetra.common.tool.Encrypter.encryptString(new_password);

         else

            password = new_password;

         }

      

      /**

       * Set  Port. Port should be number, and >=0;

       * an empty value sets Port to "0", a negative one is ignored.

       * @param new_port port number.

       */

      private void set_port(String new_port)

         {

         // An absent or blank port is stored as "0", so toString() then writes a port of 0.
         if(new_port==null || new_port.trim().equals("") )

            {

            port = "0";

            }

         else

            {

            // parseInt does not trim, so "21 " throws NumberFormatException, which set() turns
            // into a SAXException. The text is stored as given, so "021" stays "021".
            int num = Integer.parseInt(new_port);

         if(num>=0)

         port= new_port;

            }



         }

      

      public String toString()

         {

         com.weltetra.common.tool.xml.XMLBuilder builder = new  com.weltetra.common.tool.xml.XMLBuilder();

         // Charset is always written. The other fields are written only when set.
         builder.addElement(IPLConstants.PLS_G_CHARSET  ,charset);

         if(port!=null)

            builder.addElement(IPLConstants.PLS_FTP_PORT  , port);

         if(login!=null)

            builder.addElement(IPLConstants.PLS_FTP_LOGIN ,login);

         // The password is written in its stored form, not decrypted.
         if(password != null)

            builder.addElement(IPLConstants.PLS_FTP_PASSWORD ,password);
         
         if(connectionType != 0)
            builder.addElement(IPLConstants.PLS_FTP_CONNECTION_TYPE , String.valueOf(connectionType));

         return builder.toString();

         }

      
      /**
       * Reads values from a parameter table keyed by the *_UP names. A null or empty table changes
       * nothing and returns false. Otherwise the method returns true, or throws
       * InvalidPLSettingsException on the first failing field.
       */
      public boolean update(Hashtable members)throws InvalidPLSettingsException{
         boolean ENCRYPT = true;
         String elName = null;
         Object obj=null;
         String text = null;
         if(members==null)
            return false;
         if(members.isEmpty())
            return false;
         try {
         // setCharset receives null when there is no FTPCharset entry.
         setCharset((String)members.get(IPLConstants.PLS_FTP_CHARSET));
         elName = IPLConstants.PLS_FTP_LOGIN_UP;
         obj = members.get(elName);
         if(obj!=null && !obj.equals(""))
         {
            text = obj.toString();
            // The first and last characters are dropped, so "\"abc\"" stores abc. A one-character
            // value makes substring throw, and that is reported below.
            set_login(null);
            set_login(text.substring(1, text.length()-1));
         }
         elName = IPLConstants.PLS_FTP_PASSWORD_UP;
         obj = members.get(elName);
         if(obj!=null && !obj.equals(""))
         {
            text = obj.toString();
            // Unlike set(), a password from the table is encrypted before it is stored.
            set_password(text.substring(1, text.length()-1),ENCRYPT);
         }
         elName = IPLConstants.PLS_FTP_PORT_UP;
         obj = members.get(elName);
         if(obj!=null && !obj.equals(""))
            set_port(obj.toString());
         elName = IPLConstants.PLS_FTP_CONNECTION_TYPE_UP;
         obj = members.get(elName);
         if(obj!=null && !obj.equals(""))
         {
            // "true" in any case maps to type 3. Any other non-empty value maps to 1.
            if(obj.toString().equalsIgnoreCase("true"))
               setConnectionType("3");
            else
               setConnectionType("1");
         }
            }catch(Exception ex)
         {
            // elName still holds the last key tried, so the message names the failing field. The
            // password value is masked.
            String err = "Failed to update member: "+ elName +" in class: " 
            + getClass().getName() + ". The value is: "
            + (IPLConstants.PLS_FTP_PASSWORD_UP.equals(elName) ? "***" : obj) + ".";
            com.weltetra.logger.Logger.ERROR(err+" Ex: "+ex.getMessage());
            throw new InvalidPLSettingsException(err);
         }
         return true;
      }
      /**
       * The function checks if there are no any real data defined.
       * 
       * @return false
       */
      protected boolean isEmpty(){
         return false;
      }
      
      public void deleteProfileParams(){
         // Only the credentials are cleared. Port, connection type and charset stay.
         login = null;
         password = null;
      }
      
      protected boolean equalsWithoutParams( FTPDeviceSettings fds )
      {
         // Passwords are compared as stored, so one encrypted copy and one plain copy of the same
         // password differ. fds must not be null.
         return (login == null ? fds.login == null : login.equals( fds.login )) &&
                (password == null ? fds.password == null : password.equals( fds.password)) &&
                 (port == null ? fds.port == null : port.equals( fds.port)) &&
                 connectionType == fds.connectionType &&
                 super.equals( fds);
      }
      
      public short getConnectionType(){
         return connectionType;
      }
      
      private void setConnectionType(String newConnectionType){
         // Null or blank resets the type to 0, meaning unset. Any other text must parse as a
         // short, or NumberFormatException is thrown.
         if(newConnectionType==null || newConnectionType.trim().equals("") )
         {
            connectionType = 0;
         }
         else
         {
            connectionType= Short.parseShort(newConnectionType);
         }
      }
   }
