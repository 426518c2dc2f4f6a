/*
 * Decides whether a user may perform an action by mapping each action to the user types allowed to
 * run it. The constructor fills the map from an encrypted XML file in the configuration directory,
 * then from a file of the same name in the custom directory, whose entries replace those for the
 * same action. checkPermission and isActionSupported both go through isUserInRole, which asks the
 * users manager for the user's type. checkPermission also logs a denial and raises a system alarm.
 */
package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.Hashtable;

public class ActionManager implements ISiteConstants
{
  /**
   * Keys are IUserActionType instances made from each action ID and values are ActionElement lists
   * of allowed user types; a later parse overwrites earlier entries.
   */
  private Hashtable actions = new Hashtable();
  private UsersManager userManager;

  private final static String USER_ACTION_SECURITY_FILE_NAME = "UserActionSecurity.nne";

  public ActionManager() {
    userManager = UsersManagerFactory.getUsersManager() ;
    String originalUserActionFile = SiteManager.getPathForConfiguration() + USER_ACTION_SECURITY_FILE_NAME;
    parse(originalUserActionFile) ;
    // a custom file, when present, overrides the original definitions
    String customUserActionFile = SiteManager.getPathForCustom() + USER_ACTION_SECURITY_FILE_NAME;
    if(HandleFiles.isExists(customUserActionFile)) {
        parse(customUserActionFile) ;
    }
  }

  // ===== Perform an action =====
	
    public Message checkPermission(String userName, IUserActionType action) {
    	boolean authorized = false;
    	Message returnMessage = null;
    	
    	try {
    		authorized = isUserInRole(userName, action);
    	} catch (Exception te) {
    		Logger.ERROR("Failed to check user in role:", te);
    	}

    	if (!authorized) {
    		returnMessage = new Message(false, IMessageConstants.c_MSG_ID_NO_PERMISSION, new Object[1]); 
    		Logger.ERROR("User: '" + userName + "' " + " try to perform forbidden action: '" + action.getReadableName() + "'");
    		HashMap<String, String> alarmParams = new HashMap<String, String>(4);
            alarmParams.put("$originator_user", userName);
            alarmParams.put("$originator_type", "Local");
            alarmParams.put("$user_name", userName);
            alarmParams.put("$additional_msg", action.getReadableName());
            CorrelationHandler.getInstance().handleSystemAlarm(2228310, true, alarmParams);
    	} else {
    		returnMessage = new Message(true, IMessageConstants.c_MSG_PERMISSION_GRANTED, null);
    	}
    	
    	return returnMessage;
    }
    
    /**
     * Runs the same check with no alarm or log on denial; errors also yield false.
     */
    public boolean isActionSupported(String userName, IUserActionType action) {
    	boolean authorized = false;

    	try {
    		authorized = isUserInRole(userName, action);
    	} catch (Exception te) {
    		Logger.ERROR("Failed to check user in role:", te);
    	}

    	return authorized;
    }

    
    /**
     * A user whose type is unknown gets false, and type System passes every action without a
     * lookup. Any other type must be listed for the action; an action missing from the map throws,
     * which both callers turn into a denial.
     */
    private boolean isUserInRole(String userID, IUserActionType actionID) throws Exception {
    	String userType = userManager.getUserType(userID) ;
    	if (userType == null) return false ;
    	if (userType.equals("System")) return true ;
    	Object action = actions.get(actionID) ;
    	if (action == null) throw new Exception("The Action: " + actionID + " is not declared in the ActionDB");
    	return ((ActionElement) action).isUserTypeInRole(userType) ;
    }

    /**
     * Decrypts the file, then reads each root child as an action with an ID attribute and a
     * UserTypesInRole child whose children's values are the allowed types. Example: ID 5 listing
     * Admin and Operator maps action 5 to those two types. Any failure, including a non-numeric
     * ID, is rethrown as RuntimeException, so the constructor fails.
     */
    private void parse(String XMLFile) {
      try {
          String s = Encrypter.decryptFile(XMLFile);
          JDocument doc = new JDocument(s) ;

          JElementList inputActions = doc.getRoot().getChildren() ;

          JElement action = inputActions.getNextElement() ;

          while (action != null) {
              String actionID = action.getAttribute("ID") ;
              JElementList userTypesList = action.getChildren().findByName("UserTypesInRole").getChildren() ;

              // The array is sized from the list, so each child fills one slot in order.
              String[] types = new String[(int) userTypesList.size()] ;

              int i = 0 ;
              JElement type = userTypesList.getNextElement() ;

              while (type != null){
                  types[i] = type.getElementValue() ;
                  i++ ;
                  type = userTypesList.getNextElement() ;
                }

              actions.put(IUserActionType.getInstance(Integer.parseInt(actionID)), new ActionElement(types)) ;
              action = inputActions.getNextElement() ;
            }
        } catch (Exception e){
          throw new RuntimeException(e) ;
        }
    }

    private class ActionElement {
      private String[] _userTypesInRole;

      ActionElement( String[] userTypesInRole) { _userTypesInRole = userTypesInRole; }

      /**
       * Looks for an exact, case-sensitive match against the listed types; an empty list allows no
       * one.
       */
      public boolean isUserTypeInRole(String userType) {
        boolean res = false;

        for (int i = 0; i < _userTypesInRole.length; i++) {
          if (userType.equals(_userTypesInRole[i])) {
            res = true;
            break;
          }
        }
        return res;
      }
    }
}
