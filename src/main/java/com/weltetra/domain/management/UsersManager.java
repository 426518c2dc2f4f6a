package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.LockTable;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import zenmeren.LocaleManager;

import org.xml.sax.SAXException;

/**
 *This class implements all operations required to maintain the users of the Site.
 *
 *<p> To load and save changes the manager uses an encrypted XML file located
 *under the site data configuration directory.</p>
 */
public class UsersManager {

	/* Roles constants */
    public static final String c_ADMIN_ROLE = "Admin";
    public static final String c_SYSTEM_ROLE = "System";
    public static final String c_ANONYMOUS = "Anonymous";
    public static final String c_USER = "User";
    
    /* The tags and attributes names used in the repository and in communication
     * with the application UI */
    private static final String	c_NAME                = "Name";
    private static final String	c_USER_NAME           = "UserName";
	private static final String c_PASSWORD            = "Password";
	private static final String c_USER_PASSWORD       = "UserPassword";
    private static final String	c_TYPE                = "Type";
    private static final String	c_USER_TYPE           = "UserType";
    private static final String	c_LOCALE_DISPLAY_NAME = "DisplayName";
    private static final String	c_LOCALE_NAME         = "LocaleName";
    private static final String	c_LOCALES             = "Locales";
    private static final String	c_LOCALE              = "Locale";    
    private static final String c_FIRST_NAME          = "FirstName";
	private static final String c_USER_FIRST_NAME     = "UserFirstName";
    private static final String c_MIDDLE_NAME         = "MiddleName";
	private static final String c_USER_MIDDLE_NAME    = "UserMiddleName";
    private static final String c_LAST_NAME           = "LastName";
	private static final String c_USER_LAST_NAME      = "UserLastName";
	private static final String c_EMAIL               = "Email";
	private static final String c_USER_EMAIL          = "UserEmail";
    private static final String c_PHONE_NUMBER        = "PhoneNumber";
	private static final String c_USER_PHONE_NUMBER   = "UserPhoneNumber";
    private static final String c_LAST_LOGIN_TIME     = "LastLoginTime";
    private static final String c_NOTIFICATION_POLICY = "NotificationPolicy";
    private static final String c_CATEGORY_SYSTEM     = "System";
    private static final String c_CATEGORY_KNOWLEDGE  = "Knowledge";
    protected static final String c_SEVERITY          = "Severity";
	private static final String c_SYSTEM_SEVERITY     = "SystemSeverity";
	private static final String c_KNOWLEDGE_SEVERITY  = "KnowledgeSeverity";
	protected static final String c_ACTIVE            = "Active";
    private static final String c_SYSTEM_ACTIVE       = "SystemActive";
    private static final String c_KNOWLEDGE_ACTIVE    = "KnowledgeActive";
    
    /* XML tags that are used in constructing the XML strings during building a 
     * response to the UI */
    private static final String c_XML_FIRST_NAME_CLOSE = "]]></FirstName>";
    private static final String c_XML_FIRST_NAME_OPEN = 
                                                      "<FirstName><![CDATA[";
    private static final String c_XML_LAST_NAME_CLOSE = "]]></LastName>";
    private static final String c_XML_LAST_NAME_OPEN = 
                                                     "<LastName><![CDATA[";
    
    /* Operations requested by the UI */
    private static final String	c_ADD_USER            = "Add User";
    private static final String	c_REMOVE_USER         = "Remove User";
    private static final String	c_UPDATE_USER         = "Update User";
    private static final String	c_USERS_LIST_FILE     = "UsersList.nne";
    private static final String c_USERS_TYPES_FILE    = "UserTypeList.xml";
    
    private static final String c_XML_CLOSE           = "\">";
    private static final String c_XML_LAST_LOGIN_TIME_CLOSE = "</LastLoginTime>";
    private static final String c_XML_LAST_LOGIN_TIME_OPEN  = "<LastLoginTime>";
    private static final String c_XML_TYPE            = "\" Type=\"";
    private static final String c_XML_USER_CLOSE      = "</User>";
    private static final String c_XML_USER_NAME       = "<User Name=\"";
    private static final String c_XML_USERS_LIST_CLOSE = "</UsersList>";
    private static final String c_XML_USERS_LIST_OPEN = "<UsersList>";
    
    /** 
     * Key of the Boolean parameter telling not to save the notification policy. */
    public static final String c_NOT_SAVE_NOTIFICATION_PARAMETERS =
                                                                  "NotSaveNotificationParameters";
    
	/** 
	 * The reference to the file with the user information
	 */
    private String usersListFilePath = "";
    
    /** 
     * The reference to the file with the user types information
     */
    private String userTypesFilePath = "";
    
    public String getDisplayName() {
    	return c_LOCALE_DISPLAY_NAME;
    }
    
    
    /** 
	 * The Site users hashtable, containing information about all users of the
	 * site. The key is the user name and the value is the SiteUser class.
	 * This hashtable keeps a copy of all the user information, and is kept
	 * up to date with the actual user information on the users XML file.
	 */
     private Hashtable _siteUsersHashtable = new Hashtable();

     /**
      * The XML element of the user currently being handled - used by the 
      * methods.
      */
     private JElement _usersManagerElement = null;

     /**
 	 * The lock-table class provides the mechanism of synchronization.
 	 * For each user an operation is requested for, a lock is 
 	 * created in the lockTable under the user name key and deleted when the
 	 * operation is finished.
 	 */
     private LockTable _usersManagerlockTable = new LockTable();
    
     SiteManager siteManager = null;
    
    public UsersManager() {
 		
 		JDocument usersManagerDocument = null;
 		
 		siteManager = SiteManagerFactory.getSiteManager();
 		usersListFilePath = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_CONFIGURATION +
 		                    c_USERS_LIST_FILE;
 		
 		userTypesFilePath = SiteManager.getPathForSiteData() + ISiteConstants.c_PTH_CONFIGURATION +
		                    c_USERS_TYPES_FILE;
 		
 		usersManagerDocument = this.buildDocument();
 		createSiteUserHT(usersManagerDocument);
         
     }
     
	/** 
	 * Constructs and returns the XML string with locales data to be
	 * transmitted in the response to the client.
	 *
	 * @return A <code>String</code> XML representing available locales.
	 */
	public String getLocalesXml(){
				
		Collection<String> displayNameCollection = 
		                                 LocaleManager.getInstance().getAllLocalesDisplayNames();
		
		XMLBuilder xml = new XMLBuilder();
		xml.addElement(c_LOCALES, null, false);
		for(String displayName: displayNameCollection){
			xml.addElement(c_LOCALE, null, false);
			xml.addElement(c_LOCALE_DISPLAY_NAME, displayName);
			xml.close();
		}
		xml.close();
		return xml.toString();		
	}
	
	/**
	 * Loops through available users and returns <code>true</code> if there is at least one user
	 * with the role <code>Admin</code>
	 * @return <code>true</code> if at least one user has administrator role, <code>false</code> 
	 * otherwise
	 */
	public boolean atLeastOneAdmin() {
		return otherAdminExists(null);
	}
	
	/**
	 * Returns <code>true</code> if a user other than the given one (none when null) has the role
	 * <code>Admin</code>
	 */
	private boolean otherAdminExists(String userName) {
		Enumeration enumeration = _siteUsersHashtable.elements();
		while (enumeration.hasMoreElements()) {
			SiteUser siteUser = (SiteUser) enumeration.nextElement();
			if (siteUser.getType().equals(c_ADMIN_ROLE) && !siteUser.getName().equals(userName))
			   return true;
		}
		return false;
	}
	
	/**
	 * Builds the XML object from data contained in the users file.
	 *
	 * @return <code>JDocument</code> representing users information.
	 */
	private JDocument buildDocument(){
				
		JDocument usersManagerDocument = null;
		
		try{
 			String s = Encrypter.decryptFile(usersListFilePath);
			usersManagerDocument = 
					(new JDocument(s));
		} catch (java.lang.Exception e){
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_BUILD_DOCUMENT_FROM_FILE, new Object[]{usersListFilePath}, e);
		}
		
		return usersManagerDocument;
	}
	
   /**
	* Checks if the provided userName exists in the list of registered users
	* with the provided password.
	* @param userName The name of the user to be checked
	* @param userPassword the user provided password
	*
	* @return true in case the pair is found in the list, false otherwize.
	*/
   public boolean checkUser(String userName, String userPassword) {
 					
 		boolean userExists = false;
 		SiteUser siteUser;
	
 		if(userName != null &&
 		   _siteUsersHashtable.containsKey(userName)){
 			siteUser = (SiteUser)_siteUsersHashtable.get(userName);
 			if(siteUser.getPassword().equals(userPassword)){
 				//user and password are valid we will update the user
 				//last login time and return true
 				
 				updateUserLoginTime(userName);
 				userExists = true;
 			}
 		}
 		 
 		return userExists; 			
   }
   
    /**
      * This method fills all elements of the _siteUsersHashtable. It gets the
      * information about users from the input document and creates an instance of
      * SiteUser for every user. The anonymous user is added as well.
      *
      * @param usersManagerDocument The XML document with the users information
      */
     private void createSiteUserHT (JDocument usersManagerDocument){
 		
 		JElement siteUserElement = null;
 		String lastLoginTime = null;
 		JElementList usersManagerElementList = null;
 		SiteUser siteUser;
 		
 		try{ 
 
 			long userCount = 
 								 usersManagerDocument.getRoot().countChildren();
 			usersManagerElementList = 
 				usersManagerDocument.getNodesByName(c_USER);
 
 			for(int i=0; i < userCount; i++) {
 				siteUserElement    =  usersManagerElementList.getNextElement();
 				siteUser = new SiteUser();
 				siteUser.setName(siteUserElement.getAttribute(c_NAME));
 				siteUser.setPassword(siteUserElement.getAttribute(c_PASSWORD));
 				siteUser.setType(siteUserElement.getAttribute(c_TYPE));
 				siteUser.setFirstName(siteUserElement.getChildren().
 											   findByName(c_FIRST_NAME).getElementValue());
 				siteUser.setLastName(siteUserElement.getChildren().
 											  findByName(c_LAST_NAME).getElementValue());
 				siteUser.setEmailAddress(siteUserElement.getChildren().
 												  findByName(c_EMAIL).getElementValue());	
 				
 				siteUser.setNotificationPolicy(
						           siteUserElement.getChildren().findByName(c_NOTIFICATION_POLICY));
 				
 				JElement localeTag = siteUserElement.getChildren().findByName(
 						c_LOCALE_NAME);
 				String local = "en_US";
 				if (localeTag != null) {
 					local = localeTag.getElementValue();
 				}
 				siteUser.setLocaleId(local);
 				
 				lastLoginTime = siteUserElement.getChildren().findByName(c_LAST_LOGIN_TIME).getElementValue();
 				if(lastLoginTime == null) {
 					lastLoginTime = "";
 				}
 				siteUser.setLoginTime(lastLoginTime);
 				 
 				//Set the SiteUser in the _siteUsersHashtable
 				try{
 					_siteUsersHashtable.put(siteUserElement.getAttribute(c_NAME),
 																 siteUser);
 				}
 				catch(Exception e){
 					Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_ADD_USER_TO_HASHTABLE, new Object[]{usersListFilePath}, e);
 				}
 			}
 			
 			/*
 			 * add anonymous user in the site users hashtable
 			 */
 			siteUser = new SiteUser();
 			siteUser.setName(c_ANONYMOUS);
 			siteUser.setPassword(c_ANONYMOUS);
 			siteUser.setType(c_ANONYMOUS);
 			siteUser.setLoginTime("");
 			siteUser.setFirstName(c_ANONYMOUS);
 			siteUser.setLastName(c_ANONYMOUS);
 			siteUser.setEmailAddress("");
 			siteUser.setNotificationPolicy(null); 				
 			siteUser.setLocaleId("en_US");
 			_siteUsersHashtable.put(c_ANONYMOUS,siteUser);

 		}
 		catch(SAXException saxException){
 			Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_USERSHASHTABLE, null, saxException);
 		}
     }
     
    /**
 	 *This method returns the current time and date in the format to be 
 	 *stored in the XMl file.
 	 *
 	 *@return the current time and date to be stored in the XMl file 
 	 */
 	public static String getCurrentTime() {
			
		String DATE_FORMAT = "dd-MMM-yyyy HH:mm";
		// the date is printed according to the following format: 
		// dd-MMM-yyyy HH:mm
 		Calendar cal = Calendar.getInstance();
 		Calendar clndr = DateParser.getCalendar();
 		cal.setTime(clndr.getTime());
 		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
 		String currentTime = simpleDateFormat.format(cal.getTime());
 		
 		return currentTime;
 	}
     
 	public String getCustomerInformation(String userName){
		
		JDocument usersManagerDocument = null;
		try{
 			String s = Encrypter.decryptFile(usersListFilePath);
			usersManagerDocument = 
					(new JDocument(s));
		} catch (java.lang.Exception e){
			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_BUILD_DOCUMENT_FROM_FILE, new Object[]{usersListFilePath}, e);
		}
		if (usersManagerDocument == null) {
			return null;
		}
		try{
		JElement user = usersManagerDocument.getNodeByAttribute(
		               c_USER,c_NAME,userName);
		return (user == null) ? null : user.toString();
		}
		catch(org.xml.sax.SAXException saxe){
			Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_CUSTOMER_INFORMATION, new Object[]{userName}, saxe);
			return null;
		}	
	}	
 	   
 	public String getUsersList() {
	
		String usersList = c_XML_USERS_LIST_OPEN;
		
		Enumeration enumeration = _siteUsersHashtable.elements();
		
		while (enumeration.hasMoreElements()) {
			 SiteUser siteUser = (SiteUser)enumeration.nextElement();
			
			if (!siteUser.getType().equals(c_SYSTEM_ROLE)
					&& !siteUser.getType().equals(c_ANONYMOUS)) {
				 usersList += c_XML_USER_NAME + siteUser.getName()
							+ c_XML_TYPE + siteUser.getType() 
							+ c_XML_CLOSE 
							+ c_XML_FIRST_NAME_OPEN
							+ siteUser.getFirstName()
							+ c_XML_FIRST_NAME_CLOSE 
							+ c_XML_LAST_NAME_OPEN
							+ siteUser.getLastName()
							+ c_XML_LAST_NAME_CLOSE 
							+ c_XML_LAST_LOGIN_TIME_OPEN
							+ siteUser.getLoginTime()
							+ c_XML_LAST_LOGIN_TIME_CLOSE 
							+ c_XML_USER_CLOSE;
			}
		}
		usersList += c_XML_USERS_LIST_CLOSE;
		
		return usersList;
	}
	
   /**
 	 * Returns all users without the system user
 	 * @return the users that are not of the System type
 	 */
 	public Enumeration getAllUsers() {
 		Hashtable nonSystemUsers = new Hashtable();
 		Enumeration enumeration = _siteUsersHashtable.elements();
 		 while (enumeration.hasMoreElements()) {
 			SiteUser siteUser = (SiteUser) enumeration.nextElement();
 			if (!siteUser.getType().equals(c_SYSTEM_ROLE))
 					nonSystemUsers.put(siteUser.getName(), siteUser);
 		}

 		return nonSystemUsers.elements();
 	}
   /**
 	 * Returns the type string stored for this user.
 	 *
 	 * @param userName
 	 *            The user name that this type is requested for.
 	 *
 	 * @return null in case the user does not exist, otherwise the type of 
 	 * this user.
 	 */
 	public String getUserType(String userName) {
 		try {
 			SiteUser siteUser = 
 				(SiteUser)_siteUsersHashtable.get(userName);
 			if(siteUser==null) return null;
 			return siteUser.getType();
 		} catch (Exception e) {
 			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_GET_USER_TYPE, new Object[]{userName}, e);
 			return null;
 		}
 	}
 	
	public String getUserLocale(String userName){
		if (userName != null) {
			SiteUser siteUser = 
				(SiteUser) _siteUsersHashtable.get(userName);
			if (siteUser != null) {
				return siteUser.getLocaleId();
			}
		}
		return "en_US";
	}
 	
   /**
  	 * The method returns the true if the user exists in the _siteUsersHashtable.
  	 * @param userName The user to be searched for.
  	 *
  	 * @return true if the user is found, false otherwize
  	 */
  	public boolean isUserExist(String userName) {
  		return userName != null && getUser(userName) != null;

  	}
  	
    /**
 	 *The method returns the SiteUser with a passed name.
 	 *@param userName The user to be searched for
 	 *
 	 *@return SiteUser if found, null otherwize
 	 */
 	public SiteUser getUser(String userName) {
 		
 		SiteUser siteUser;
 		try {
 			siteUser = 
 				(SiteUser)_siteUsersHashtable.get(userName);
 			return siteUser;
 		} catch (Exception e) {
 			
 			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_GET_USER_TYPE, new Object[]{userName}, e);
 			return null;
 		}
 	}

    /**
 	 * The method returns the SiteUser stored under the System key.
 	 * 
 	 * @return SiteUser if found, null otherwize
 	 */
 	public SiteUser getSystemUser() {

 		try {
 			return (SiteUser) _siteUsersHashtable.get(c_SYSTEM_ROLE);
 		} catch (Exception e) {

 			Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_GET_USER_TYPE, new Object[] { c_SYSTEM_ROLE }, e);
 			return null;
 		}
 	}
   
   /**
   	* Takes the XML document, encrypts it and saves it in the users list file.
   	*
   	*@param usersManagerDocument The XML document to be saved in the file
   	*/
    private void save(JDocument usersManagerDocument) {

 		try {
 			Encrypter.encryptFile(usersListFilePath, usersManagerDocument.toString());
 		} 
 		catch (java.lang.Exception e) {
 			Logger.ERROR(IMessageConstants.c_MSG_ADM_FAILED_TO_SAVE_FILE, new Object[]{usersListFilePath}, e);
 		}
 	}

   /**
     * Adds new user to the site users list file: adds new XML element to the document, saves
     * the document in the file. The operation is synchronous.
     *
     * On exit the method returns the message with the status code of the 
     * performed operation. Also the status is logged for the Logger.
     *
     * @param paramsFromHeader The <code>Hashtable</code> containing parameters 
     * 							 requested by UI 
     *
     *@return Message with the information about the result of the operation
     */   
     public synchronized Message addUser (Hashtable paramsFromHeader){

 		JDocument usersManagerDocument = null;
 		JElement usersManagerElement = null;
 		JElement emailElement = null;
 		JElement displayNameElement = null;
 		JElement firstNameElement = null;
 		JElement middleNameElement = null;
 		JElement lastNameElement = null;
 		Message message = null;
 		
 		Lock lock = null;
 		// check that the user with the provided name was
 		// not already created.

 		if (!_siteUsersHashtable.containsKey(paramsFromHeader.get(c_USER_NAME))){
 			if(HandleFiles.isWritable(usersListFilePath)) {
 				try {
 					//synchronize with the users manager 
 			 		
 					lock = (Lock)_usersManagerlockTable.getElement(
 					       paramsFromHeader.get(c_USER_NAME).toString(), new Lock());
 					lock.lock();
 					try{
 			 			String s = Encrypter.decryptFile(usersListFilePath);
 						usersManagerDocument = 
 								(new JDocument(s));
 					} catch (java.lang.Exception e){
 						Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_USERSMANAGERELEMENTLIST, new Object[]{c_USER}, e);
 					}
 					//create users information to be added
 					usersManagerElement =  usersManagerDocument.addElement(c_USER,"");
 					usersManagerElement.addAttribute(c_NAME,
 							paramsFromHeader.get(c_USER_NAME).toString());
 					usersManagerElement.addAttribute(c_PASSWORD,
 								paramsFromHeader.get(c_USER_PASSWORD).toString());
 					usersManagerElement.addAttribute(c_TYPE,
 							paramsFromHeader.get(c_USER_TYPE).toString());
 					displayNameElement = usersManagerElement.addChild(c_LOCALE_NAME,"");
 					String displayName = paramsFromHeader.get(c_LOCALE_DISPLAY_NAME).toString();
 					displayNameElement.addCDataElement(LocaleManager.getInstance().getLocaleId(displayName));
 					firstNameElement = usersManagerElement.addChild(c_FIRST_NAME,"");
 					firstNameElement.addCDataElement(
 							paramsFromHeader.get(c_USER_FIRST_NAME).toString());
 					middleNameElement = usersManagerElement.addChild(c_MIDDLE_NAME,"");
 					middleNameElement.addCDataElement(
 							paramsFromHeader.get(c_USER_MIDDLE_NAME).toString());
 					lastNameElement = usersManagerElement.addChild(c_LAST_NAME,"");
 					lastNameElement.addCDataElement(
 							paramsFromHeader.get(c_USER_LAST_NAME).toString());
 					emailElement = usersManagerElement.addChild(c_EMAIL,"");
 					emailElement.addCDataElement(
 							paramsFromHeader.get(c_USER_EMAIL).toString());
 					usersManagerElement.addChild(c_PHONE_NUMBER,
 					    		paramsFromHeader.get(c_USER_PHONE_NUMBER).toString());
 					//leave LastLoginTime empty at the start
 					usersManagerElement.addChild(c_LAST_LOGIN_TIME,"");
 					
 					JElement policy = usersManagerElement.addChild(c_NOTIFICATION_POLICY);
 					
 					Hashtable attr = new Hashtable(3);
 					String active = (String) paramsFromHeader.get(c_SYSTEM_ACTIVE);
 					String Severity = (String) paramsFromHeader.get(c_SYSTEM_SEVERITY);
 					attr.put(c_ACTIVE, (active != null) ? String.valueOf(true) : String.valueOf(false));
 					attr.put(c_SEVERITY, (Severity != null) ? Severity : String.valueOf(2));
 					policy.addChild(c_CATEGORY_SYSTEM, attr);
 					attr.clear();
 					active = (String) paramsFromHeader.get(c_KNOWLEDGE_ACTIVE);
 					Severity = (String) paramsFromHeader.get(c_KNOWLEDGE_SEVERITY);
 					attr.put(c_ACTIVE, (active != null) ? String.valueOf(true) : String.valueOf(false));
 					attr.put(c_SEVERITY, (Severity != null) ? Severity : String.valueOf(2));					
 					policy.addChild(c_CATEGORY_KNOWLEDGE, attr);
 					attr.clear();
 					
 					save(usersManagerDocument);
 				
 					//get new nodes list
 					try{
 					usersManagerDocument.getNodesByName(c_USER);
 					} 
 					catch(SAXException saxException){
 						Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_USERSMANAGERELEMENTLIST, new Object[]{c_USER}, saxException);
 					}
 					
 					SiteUser siteUser = new SiteUser();
 					siteUser.setName(paramsFromHeader.get(c_USER_NAME).toString());
 					siteUser.setPassword(
 							paramsFromHeader.get(c_USER_PASSWORD).toString());
 					siteUser.setType(paramsFromHeader.get(c_USER_TYPE).toString());
 					siteUser.setLoginTime("");
 					siteUser.setFirstName(
 							paramsFromHeader.get(c_USER_FIRST_NAME).toString());
 					siteUser.setLastName(
 							paramsFromHeader.get(c_USER_LAST_NAME).toString());
 					siteUser.setEmailAddress(
 								 paramsFromHeader.get(c_USER_EMAIL).toString());
 					siteUser.setNotificationPolicy(policy);
 					siteUser.setLocaleId(LocaleManager.getInstance().getLocaleId(
 							paramsFromHeader.get(c_LOCALE_DISPLAY_NAME).toString()));
 	                _siteUsersHashtable.put(
 							paramsFromHeader.get(c_USER_NAME).toString(),siteUser);
 	                
 				} catch(Exception e) {
 			        // the failure is logged and reported to the caller
 		        	System.out.println("Failed to create a new user: "+e);
 			    	Logger.ERROR("Failed to create a new user: ", e);
 			    	message = new Message(false, IMessageConstants.c_MSG_ADM_ACTION_FAILED, new Object[]{c_ADD_USER});
 			    	return message;
 			    } finally { 
 					lock.unlock();
 					_usersManagerlockTable.deleteAndCancelLock(
 					  paramsFromHeader.get(c_USER_NAME).toString());
 				}
 				
 	            message = new Message(
 					true,IMessageConstants.c_MSG_ADM_ADD_USER_SUCCESS,new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
 				Logger.LOG(IMessageConstants.c_MSG_ADM_ADD_USER_SUCCESS, 
 					new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
 				// raise a system alarm about the change in configuration
 				HashMap alarmParams = new HashMap<String, String>(4);
 		        alarmParams.put("$originator_user", paramsFromHeader.get("LoginName"));
 		        alarmParams.put("$originator_type", "Local");
 		        alarmParams.put("$user_name", 
 		        		        paramsFromHeader.get(c_USER_NAME));
 		        CorrelationHandler.getInstance().handleSystemAlarm(2359327, true, alarmParams);
 		        
 			} else {
 				 message = new Message(
 			     false,IMessageConstants.c_MSG_SAVING_FAILURE,new Object[]{"User Information",""});
 		     	 Logger.ERROR(IMessageConstants.c_MSG_GNRL_NOT_WRITABLE_FILE, new Object[]{usersListFilePath});
 			}
 		} else {
 			 message = new Message(
 			     false,IMessageConstants.c_MSG_ADM_ADD_EXISTING_USER,new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
 			 Logger.ERROR(IMessageConstants.c_MSG_ADM_ADD_EXISTING_USER, 
 							new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
 		}
 		return message;
 	}
 	
   /**
     * Deletes the user from the users list file. The operation is synchronous. 
     *
     * On exit the method returns the message with the status code of the 
     * performed action. Also the message code is logged for the Logger. 
     *
     *@param paramsFromHeader The <code>Hashtable</code> containing parameters 
     * 							 requested by UI 
     *
     *@return Message with the information about the result of the operation
     *
     */   
    public synchronized Message removeUser (Hashtable paramsFromHeader){
 	
 		JDocument usersManagerDocument = null;
 		Message message;
 		Lock lock = null;
 		boolean foundUser = _siteUsersHashtable.containsKey(paramsFromHeader.get(c_USER_NAME));
 		// check that there is at least one administrator left; removing oneself is answered below
 		if (foundUser) {
			if (!otherAdminExists(paramsFromHeader.get(c_USER_NAME).toString())
					&& !paramsFromHeader.get(c_USER_NAME).toString().equals(paramsFromHeader.get("LoginName"))) {
				message = new Message(
					false, IMessageConstants.c_MSG_ADM_DELETE_LAST_ADMIN, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
				Logger.LOG(IMessageConstants.c_MSG_ADM_DELETE_LAST_ADMIN, new Object[] {
					paramsFromHeader.get(c_USER_NAME).toString() });
			} else {
 		
				//if user is self then return warning
				if (paramsFromHeader.get(c_USER_NAME).toString().equals(
					paramsFromHeader.get("LoginName").toString())) {
					message = new Message(
						false, IMessageConstants.c_MSG_ADM_DELETE_USER_YOURSELF, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
					Logger.ERROR(IMessageConstants.c_MSG_ADM_DELETE_USER_YOURSELF, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
				} else {
	 				if(HandleFiles.isWritable(usersListFilePath)) {
				 		try {
					 		//synchronize with the users manager 
					 		
					 		lock = (Lock)_usersManagerlockTable.getElement(
					 		paramsFromHeader.get(c_USER_NAME).toString(), new Lock());
					 		lock.lock();
					 		try{
					 			String s = Encrypter.decryptFile(usersListFilePath);
					 			usersManagerDocument = (new JDocument(s));
					 			//get the node of this user
					 			_usersManagerElement = 
					 			usersManagerDocument.getNodeByAttribute(
					 				c_USER, c_NAME, 
									paramsFromHeader.get(c_USER_NAME).toString());
					 			//find the node and remove it
					 			usersManagerDocument.removeElement(_usersManagerElement);
					 		} catch (Exception e){
					 			Logger.WARNING("Failure during Remove User", e);
					 			message = new Message(false, IMessageConstants.c_MSG_ADM_ACTION_FAILED, new Object[]{c_REMOVE_USER});
					 			return message;
					 		}
					 		save(usersManagerDocument);
			
					 		//remove this user from the _siteUsersHashtable
					 		_siteUsersHashtable.remove(paramsFromHeader.get(c_USER_NAME).toString());
					 			
				 		} finally { 
						 	lock.unlock();
						 	_usersManagerlockTable.deleteAndCancelLock(
						 		paramsFromHeader.get(c_USER_NAME).toString());
				 		}
				 		message = new Message(
			 			true,IMessageConstants.c_MSG_ADM_DELETE_USER_SUCCESS,new Object[]{paramsFromHeader.get(c_USER_NAME)});
				 		Logger.LOG(IMessageConstants.c_MSG_ADM_DELETE_USER_SUCCESS, new Object[]{paramsFromHeader.get(c_USER_NAME)});
				 		
				 		// raise a system alarm about the change in configuration
				 		HashMap alarmParams = new HashMap<String, String>(4);
					    alarmParams.put("$originator_user", paramsFromHeader.get("LoginName"));
					    alarmParams.put("$originator_type", "Local");
   		        		alarmParams.put("$user_name", 
   		        				paramsFromHeader.get(c_USER_NAME));
				 		CorrelationHandler.getInstance().handleSystemAlarm(2359329, true, alarmParams);
	 				} else {
			 			 message = new Message(
			 		     false,IMessageConstants.c_MSG_SAVING_FAILURE,new Object[]{"Users Information",""});
				     	 Logger.ERROR(IMessageConstants.c_MSG_GNRL_NOT_WRITABLE_FILE, new Object[]{usersListFilePath});
					}
	 			}
			}
 		} else {
 			message = new Message(false, IMessageConstants.c_MSG_ADM_USER_DOES_NOT_EXIST, new Object[] { paramsFromHeader.get(c_USER_NAME).toString() });
 			Logger.LOG(message.getText());
 		}
 		
 		return message;
 	}

   /**
     * The method reads the users information file, updates the element of  
     * this user with the parameters requested by the UI and saves the file. 
     * The cached SiteUser is updated as well.
     * The operation is synchronous - a lock is taken under the user name.
     *
     * @param paramsFromHeader The <code>Hashtable</code> containing parameters 
     * 							 requested by UI 
     *
     *@return Message with the information about the result of the operation 
    */  	
   public synchronized Message updateUser (Hashtable paramsFromHeader){
 			
 		JElementList usersManagerElementList = null;
 		JDocument usersManagerDocument = null;
 		boolean modifyUserType = true;
 		Message message = null;
		 try {
			// check that there is at least one administrator left
			if (atLeastOneAdmin()) {
	
				Lock lock = null;
				if (HandleFiles.isWritable(usersListFilePath)) {
			 		try {
				 		//synchronize with the users manager 
				 		
				 		lock = (Lock)_usersManagerlockTable.getElement(
				 		paramsFromHeader.get(c_USER_NAME).toString(), new Lock());
				 		lock.lock();
				 		
			 			String s = Encrypter.decryptFile(usersListFilePath);
						usersManagerDocument = (new JDocument(s));
						try{
							//get the node of this user
							_usersManagerElement = 
							usersManagerDocument.getNodeByAttribute(
								c_USER, c_NAME, paramsFromHeader.get(c_USER_NAME).toString());
					
							if (_usersManagerElement != null)
								usersManagerElementList = _usersManagerElement.getChildren();
							else {
								message = new Message(false, IMessageConstants.c_MSG_ADM_USER_DOES_NOT_EXIST, new Object[]{paramsFromHeader.get(c_USER_NAME).toString() });
								Logger.LOG(IMessageConstants.c_MSG_ADM_USER_DOES_NOT_EXIST, new Object[]{paramsFromHeader.get(c_USER_NAME).toString() });
								return message;
							}
							// check that user is not self
							if (paramsFromHeader.get("LoginName").toString().equals(
					 				paramsFromHeader.get(c_USER_NAME).toString())) {
								if (!paramsFromHeader.get(c_USER_TYPE).toString().equals(
										_usersManagerElement.getAttribute(c_TYPE))) {
									Logger.LOG(IMessageConstants.c_MSG_ADM_UPDATE_USER_SUCCESS_EXCEPT_TYPE, new Object[]{paramsFromHeader.get(c_USER_NAME).toString() });
									modifyUserType = false;
								} else {
									_usersManagerElement.addAttribute(
										c_TYPE, paramsFromHeader.get(c_USER_TYPE).toString());
								}
							} else {
								_usersManagerElement.addAttribute(
									c_TYPE,paramsFromHeader.get(c_USER_TYPE).toString());
							}
							_usersManagerElement.addAttribute(
								c_PASSWORD,paramsFromHeader.get(c_USER_PASSWORD).toString());
							
							if (usersManagerElementList.findByName(c_LOCALE_NAME) == null) {
								_usersManagerElement.addChild(c_LOCALE_NAME, LocaleManager.getInstance().getLocaleId((String)paramsFromHeader.get(c_LOCALE_DISPLAY_NAME)));
							} else{
								usersManagerElementList.findByName(c_LOCALE_NAME).setElementValue(LocaleManager.getInstance().getLocaleId((String)paramsFromHeader.get(c_LOCALE_DISPLAY_NAME)));
							}
							usersManagerElementList.findByName(c_FIRST_NAME).setElementValue(
					                paramsFromHeader.get(c_USER_FIRST_NAME).toString());
							usersManagerElementList.findByName(c_MIDDLE_NAME).setElementValue(
					                paramsFromHeader.get(c_USER_MIDDLE_NAME).toString());
							usersManagerElementList.findByName(c_LAST_NAME).setElementValue(
					                paramsFromHeader.get(c_USER_LAST_NAME).toString());
							usersManagerElementList.findByName(c_EMAIL).setElementValue(
					                paramsFromHeader.get(c_USER_EMAIL).toString());
							usersManagerElementList.findByName(c_PHONE_NUMBER).setElementValue(
					                paramsFromHeader.get(c_USER_PHONE_NUMBER).toString());
					
							SiteUser siteUser = (SiteUser)_siteUsersHashtable.get(
									_usersManagerElement.getAttribute(c_NAME));
								siteUser.setName(_usersManagerElement.getAttribute(c_NAME));
								siteUser.setPassword(_usersManagerElement.getAttribute(
										c_PASSWORD));
								siteUser.setType(_usersManagerElement.getAttribute(c_TYPE));
								siteUser.setLocaleId(LocaleManager.getInstance().getLocaleId(
										paramsFromHeader.get(c_LOCALE_DISPLAY_NAME).toString())); 
								siteUser.setFirstName(
								    paramsFromHeader.get(c_USER_FIRST_NAME).toString());
							siteUser.setLastName(
									paramsFromHeader.get(c_USER_LAST_NAME).toString());
							    siteUser.setEmailAddress(
							        paramsFromHeader.get(c_USER_EMAIL).toString());
							    Boolean notSaveNotificationParameters = 
							    	(Boolean)paramsFromHeader.get(c_NOT_SAVE_NOTIFICATION_PARAMETERS);
							    if (notSaveNotificationParameters == null || !notSaveNotificationParameters) {
							    	JElement policy = 
							    		usersManagerElementList.findByName(c_NOTIFICATION_POLICY);
							    	if (policy == null) {
							    		policy = 
							    			_usersManagerElement.addChild(c_NOTIFICATION_POLICY);
							    	} else {
									policy.removeChild(c_CATEGORY_SYSTEM);
									policy.removeChild(c_CATEGORY_KNOWLEDGE);
							    	}
									Hashtable attr = new Hashtable(3);
									String active = (String) paramsFromHeader.get(c_SYSTEM_ACTIVE);
									String Severity = (String) paramsFromHeader.get(c_SYSTEM_SEVERITY);
									attr.put(c_ACTIVE, (active != null) ? String.valueOf(true) : String.valueOf(false));
									attr.put(c_SEVERITY, (Severity != null) ? Severity : String.valueOf(2));
									policy.addChild(c_CATEGORY_SYSTEM, attr);
									attr.clear();
									active = (String) paramsFromHeader.get(c_KNOWLEDGE_ACTIVE);
									Severity = (String) paramsFromHeader.get(c_KNOWLEDGE_SEVERITY);
									attr.put(c_ACTIVE, (active != null) ? String.valueOf(true) : String.valueOf(false));
									attr.put(c_SEVERITY, (Severity != null) ? Severity : String.valueOf(2));					
									policy.addChild(c_CATEGORY_KNOWLEDGE, attr);
									attr.clear();	
									siteUser.setNotificationPolicy(policy);
							    }
			    
						    save(usersManagerDocument);

						    //replace the user in the _siteUsersHashtable
							_siteUsersHashtable.put(_usersManagerElement.getAttribute(c_NAME),siteUser);
						}
						catch(SAXException saxException){
							message = new Message(false, IMessageConstants.c_MSG_ADM_ACTION_FAILED, new Object[]{c_UPDATE_USER});
							Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_UPDATE_USER, new Object[]{paramsFromHeader.get(c_USER_NAME).toString()}, saxException);
							return message;
						}
					} finally { 
					 	lock.unlock();
					 	_usersManagerlockTable.deleteAndCancelLock(
					 		paramsFromHeader.get(c_USER_NAME).toString());
					}
					if (modifyUserType) {
					 	message = new Message(
					 			true,IMessageConstants.c_MSG_ADM_UPDATE_USER_SUCCESS,new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
					 	Logger.LOG(IMessageConstants.c_MSG_ADM_UPDATE_USER_SUCCESS, new Object[]{paramsFromHeader.get(c_USER_NAME).toString()});
					} else {
						message = new Message(
						false, IMessageConstants.c_MSG_ADM_UPDATE_USER_SUCCESS_EXCEPT_TYPE, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
					}
					// raise a system alarm about the change in configuration
			 		HashMap alarmParams = new HashMap<String, String>(4);
			        alarmParams.put("$originator_user", paramsFromHeader.get("LoginName"));
			        alarmParams.put("$originator_type", "Local");
			        alarmParams.put("$user_name", 
			        		        paramsFromHeader.get(c_USER_NAME));
			        CorrelationHandler.getInstance().handleSystemAlarm(2359328, true, alarmParams);
			        
			 	} else {
			 		message = new Message(false, IMessageConstants.c_MSG_SAVING_FAILURE,
			 				new Object[] { "User Information", "" });
			 		Logger.ERROR(IMessageConstants.c_MSG_GNRL_NOT_WRITABLE_FILE, new Object[] { usersListFilePath });
			 	}
			} else {
 				message = new Message(false, IMessageConstants.c_MSG_ADM_DELETE_LAST_ADMIN, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
 				Logger.ERROR(IMessageConstants.c_MSG_ADM_DELETE_LAST_ADMIN, new Object[] {paramsFromHeader.get(c_USER_NAME).toString() });
 			}
 	 		
		}catch (Exception e) {
			message = new Message(false, IMessageConstants.c_MSG_ADM_ACTION_FAILED, new Object[]{c_UPDATE_USER});
			Logger.ERROR(IMessageConstants.c_MSG_ADM_FAILED_TO_UPDATE_USER, new Object[]{paramsFromHeader.get(c_USER_NAME).toString()}, e);
		}
 		return message;
 	}
 	
	/**Updates the Last Login Time field for this user in the user information file.
 			It happens after user successfully logged in the Site.
 			
 			@param userName The user name of the user whos Last Login Time is to be updated	 
 	**/
	private synchronized void updateUserLoginTime(String userName) {

		JElementList usersManagerElementList = null;
		JDocument usersManagerDocument = null;
		Lock lock = null;
 		
 		try {

	 		lock = (Lock)_usersManagerlockTable.getElement(
					userName, new Lock());
			lock.lock();
			
	 		try {
	 			//read user information file and update Last Login Time
				String s = Encrypter.decryptFile(usersListFilePath);
	 			usersManagerDocument = (new JDocument(s));
	
	 			//get the node of this user and to the updates
	 			_usersManagerElement = usersManagerDocument
						.getNodeByAttribute(c_USER, c_NAME, userName);
				
				usersManagerElementList = _usersManagerElement.getChildren();
				
				usersManagerElementList.findByName(c_LAST_LOGIN_TIME)
						.setElementValue(getCurrentTime());

	 		} catch (Exception e){
				Logger.WARNING("Failure during updateUserLoginTime", e);
	 		}
			//save the updates
	 		save(usersManagerDocument);

	 		SiteUser siteUser = (SiteUser)_siteUsersHashtable.get(userName);
	 		siteUser.setLoginTime(getCurrentTime());
			
		} finally {
		 	lock.unlock();
		 	_usersManagerlockTable.deleteAndCancelLock(userName);
		}
 	}	
 	
    public String getUserMessage(String userName) throws SiteException {
		
		JDocument usersManagerDocument = null;
		usersManagerDocument = this.buildDocument();
		JElement user = null;
		try{
			user = usersManagerDocument.getNodeByAttribute( c_USER,c_NAME,userName);
			if(user==null){
				throw new SiteException(false, "", IMessageConstants.c_MSG_ADM_USER_DOES_NOT_EXIST, new Object[]{userName});
			}
			LocaleManager localeManager = LocaleManager.getInstance();
			String localeName = getUser(userName).getLocaleId();
			String displayName = localeManager.getDisplayName(localeName);
			user.addAttribute(c_LOCALE_DISPLAY_NAME, displayName);
		}
		catch(org.xml.sax.SAXException saxe){
			Logger.ERROR(IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_GET_USER, new Object[]{userName}, saxe);
			throw new SiteException(false, "", IMessageConstants.c_MSG_ADM_SAX_EXCEPTION_GET_USER, new Object[]{userName});
		}
		return user.toString();
	}
    
	/**
	 * Returns the SiteUser with the role <code>Admin</code>
	 * @return <code>null</code> if there are no users with <code>admin</code>
	 * role
	 */
	public SiteUser getAdminUser() {
		Enumeration enumeration = _siteUsersHashtable.elements();
		
		while (enumeration.hasMoreElements()) {
			SiteUser siteUser = (SiteUser) enumeration.nextElement();
			if (siteUser.getType().equals(c_ADMIN_ROLE)) {
				return siteUser;
			}
		}
		return null;
	}

	
	 /**
     * Returns String containing XML document with the users' types available
     * for the given user
     * @param userId The user the types are requested for
     * @return XML string with the user types
     */
    public String getUserTypesXMLAvailableForUser(String userId){
    	UserTypes userTypes = getAllUserTypes();
    	String userTypeId = getUserType(userId);
    	
    	/*
    	 * users that are not of the type "Admin" can't create users with the "Admin" role.
    	 * Delete this one from the list of possible users types.
    	 * */
    	if(!userTypeId.equals(c_ADMIN_ROLE)){
	    	Iterator iterator  = userTypes.userTypes.iterator();
	        while(iterator.hasNext()){
	        	UserType currentType = (UserType)iterator.next();
	        	if(currentType.getId().equals(c_ADMIN_ROLE)){
	        		userTypes.userTypes.remove(currentType);
	        		break;
	        	}
	        }
    	}
    	return userTypes.toXml();
    }
    
    /**
     * private class to wrapper all users's types  
     */
    private static class UserTypes{
    	@XStreamAlias("List")
    	private List<UserType> userTypes = new ArrayList<UserType>();
		public String toXml(){
			return xstream.toXML(this);
		}
    }
    
    private static XStream xstream = new XStream();

    static {
    	 xstream.autodetectAnnotations(true);
         xstream.alias(UserTypes.class.getSimpleName(), UserTypes.class);
         xstream.alias(UserType.class.getSimpleName(), UserType.class);
         xstream.allowTypes(new Class[] { UserTypes.class, UserType.class });
    }
        
	private UserTypes getAllUserTypes() {
		UserTypes userTypes = null;
		
		try (FileInputStream userTypesStream = new FileInputStream(userTypesFilePath)) {
			userTypes = (UserTypes) xstream.fromXML(userTypesStream);
		} catch (FileNotFoundException e) {
			Logger.ERROR("Cannot find user types definition file", e);
			userTypes = new UserTypes();
		} catch (IOException e) {
			Logger.ERROR("Cannot close user types definition file", e);
		}
    	
        return (userTypes == null)?null:userTypes;
    }
	
}
