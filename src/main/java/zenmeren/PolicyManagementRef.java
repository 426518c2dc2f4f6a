/*
 * Serves the security-policy screens: each public method reads its request parameters from a
 * ReflectionInput, checks the caller's permission through the action manager, applies any change
 * through one PolicyManagement instance, and fills the inherited _dr reply with XML and the name
 * of the XSL that renders it. A failed permission check stops the method early with a
 * ReturnMessage.xsl reply labelled with the matching client object name. After a save,
 * updatePolicyManagementList and updateRule call getPolicyManagementList, which overwrites _dr
 * with the refreshed list. Rule list XML gets localized recurrence text from
 * RecurrenceDescription.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.domain.management.policy.Rule;
import com.weltetra.domain.productline.ProductLinesDB;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public class PolicyManagementRef extends BaseRef implements IZenmerenConstants 
{

	/**
	 * Name of XSL file for policy management.
	 */
	private static final String c_XSL_FOR_POLICY_MANAGEMENT = "PolicyManagement.xsl";

	/**
	 * Name of XSL file for rule updating.
	 */
	private static final String c_XSL_FOR_UPDATE_RULE = "UpdateRule.xsl";

	/**
	 * Name of XSL file for selection dialog.
	 */
	private static final String c_XSL_FOR_SELECTION_DIALOG = "SelectionDialog.xsl";

    /**
     * A reference for policy management
     */
    private PolicyManagement _policyManagement = new PolicyManagement();

    
    /**
    * A list of permissions that are needed to handle entire policy management 
    * functionality.
    */
    private static List<IUserActionType> policyTypeList = new ArrayList<IUserActionType>();
    
	/**
	 * Fills the shared list with the four security-policy permissions. The list, rule and
	 * selection-dialog replies pass this same list, with the login name, to
	 * getReflectionXmlString.
	 */
	static 
	{
		policyTypeList.add(IUserActionType.VIEW_SECURITY_POLICIES);
		policyTypeList.add(IUserActionType.CREATE_SECURITY_POLICY);
		policyTypeList.add(IUserActionType.UPDATE_SECURITY_POLICY);
		policyTypeList.add(IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);		
	}
	
	/**
	 * Corresponding object name sent from client for view security policy permission failure.
	 */
	private static final String c_VIEW_SECURITY_POLICY = "ViewSecurityPolicy";

	/**
	 * Corresponding object name sent from client for add rule permission failure.
	 */
	private static final String c_ADD_RULE = "AddRule";

	/**
	 * Corresponding object name sent from client for update rule permission failure.
	 */
	private static final String c_UPDATE_RULE = "UpdateRule";
	
	/**
	 * Corresponding object name sent from client for update security policy permission failure.
	 */
	private static final String c_UPDATE_SECURITY_POLICY = "UpdateSecurityPolicy";
	
	/**
	 * Corresponding object name sent from client for create new security policy permission failure.
	 */
	private static final String c_CREATE_NEW_SECURITY_POLICY = "CreateNewSecurityPolicy";
	
	/**
	 * Corresponding object name sent from client for update or delete security policy permission failure.
	 */
	private static final String c_UPDATE_OR_DELETE_SECURITY_POLICY = "UpdateOrDeleteSecurityPolicy";

	
    /**
     * Constructor.
     *
     */
    public PolicyManagementRef() throws Exception {
        super();
    }

    /**
     * Get policy management list.
     *
     * @param ri A reflection input aggregation.
     * @return A value indicating success or failure.
     */
    public DispatchReply getPolicyManagementList(ReflectionInput ri) {
        // The login name drives the permission check, the user's locale and the user type written
        // into the reply.
        String loginName = (String) ri._tableOfParam.get("LoginName");

        // Viewing the list needs VIEW_SECURITY_POLICIES. Without it the method returns the failure
        // message and builds no list.
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_SECURITY_POLICIES );
        if ( !checkPermissionMessage.is_success() ) 
        {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_VIEW_SECURITY_POLICY, "false", loginName, IUserActionType.VIEW_SECURITY_POLICIES);
            _dr.xslName = "ReturnMessage.xsl";
            
            return _dr;
        }

        // The Wrapper root gathers the actions XML, the rule list and the user type into one
        // document for PolicyManagement.xsl.
        SmartString xml = new SmartString("<Wrapper>");
        UsersManager usersManager = UsersManagerFactory.getUsersManager();
        // The locale is passed on so that each rule's recurrence description comes out in the
        // user's language.
        String localeId = usersManager.getUserLocale(loginName);
        
        xml.append(_policyManagement.getActionsXML());

        xml.append( buildPolicyManagementListAsXML( _policyManagement.getPolicyManagementList(), localeId) );

        xml.append("<UserType>" + usersManager.getUserType(loginName) + "</UserType>");

        xml.append("</Wrapper>");

        // The raw wrapper XML goes to the reflection translator with the login name and the
        // permission list, and its output becomes the reply body.
        _dr.xmlReply = _oRefTrans.getReflectionXmlString(xml, loginName, policyTypeList);
        _dr.xslName = c_XSL_FOR_POLICY_MANAGEMENT;

        return _dr;
    }

    /**
     * Build an XML string representing the vector of Rules.
     * 
     * @param vecOfRules Vector of Rule objects to represent.
     */
    private SmartString buildPolicyManagementListAsXML(Vector<Rule> vecOfRules, String localeId) {
        
    	// Builds one PolicyManagementList element with one node per rule, in vector order. An
    	// empty vector yields the element with no children.
    	XMLBuilder xb = new XMLBuilder();
        xb.addElement( "PolicyManagementList", false );

        for (int i = 0; i < vecOfRules.size(); i++) {
            
        	Rule rule = vecOfRules.get(i);
        	
            // Each rule is serialized and then reparsed as a JDocument, so that a child element
            // can be added before the rule is appended.
            String ruleXML = rule.toXml();
            
            JDocument ruleDoc = new JDocument(ruleXML);
            try 
            {
            	// Only rules whose XML holds a Recurrence element get a Desc child. The
            	// description goes into CDATA, so characters such as & or < in the localized text
            	// do not break the markup.
            	JElement recurrenceRoot = ruleDoc.getNodeByName("Recurrence");
            	if (recurrenceRoot != null) 
            	{
            		JElement rec = recurrenceRoot.addChild("Desc", "");
            		rec.addCDataElement(RecurrenceDescription.getDescription(rule.getRecurrenceDaysSet(),
            																 rule.getRecurrenceStartTime(), 
            																 rule.getRecurrenceEndTime(),
            																 localeId));
            	}
            }
            catch( SAXException e) 
            {
            	// On SAXException only the description is lost. The rule itself is still appended
            	// on the next line.
            	Logger.ERROR("Failed to add rule recurrence description.", e); 
            }
            xb.addNode( ruleDoc.toString() );
        }
        
        // The list element is closed before the builder is turned into a string.
        xb.close();

        return xb.toSmartString();
    }

    /**
     * Update of policy management list.
     *
     * @param ri A reflection input aggregation.
     * @return A value indicating success or failure.
     */
    public DispatchReply updatePolicyManagementList(ReflectionInput ri) {

        String loginName = (String) ri._tableOfParam.get("LoginName");
        
        // Saving a new order needs the reorder/delete permission, not the plain update one.
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);

        if ( !checkPermissionMessage.is_success() ) 
        {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_UPDATE_OR_DELETE_SECURITY_POLICY, "false", loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);
            _dr.xslName = "ReturnMessage.xsl";
            
            return _dr;
        }

        // A HashMap copy of the parameter table is what PolicyManagement receives.
        HashMap map = new HashMap(ri._tableOfParam);
        // Boolean.valueOf yields false for a missing or non-"true" value, so only an explicit
        // "true" (any case) triggers a save.
        boolean needToSave = Boolean.valueOf((String) map.get("NeedToSave")).booleanValue();

        if (needToSave) {
            _policyManagement.updateRuleOrder(map, _dr.requestSource);
        }

        // Whether or not anything was saved, the reply is the refreshed list. That call checks
        // view permission again and overwrites _dr.
        return getPolicyManagementList(ri);
    }

    /**
     * Get rule.
     *
     * @param ri A reflection input aggregation.
     * @return A value indicating success or failure.
     */
    public DispatchReply getRule(ReflectionInput ri) {

        HashMap map = new HashMap(ri._tableOfParam);

        // Short.parseShort throws NumberFormatException if either parameter is missing,
        // non-numeric or outside -32768..32767.
        short selectedRule = Short.parseShort((String) map.get("SelectedRule"));
        short newOrderRule = Short.parseShort((String) map.get("NewOrderRule"));

        // The rule XML is read here, before any reorder below is applied.
        SmartString ruleXML = _policyManagement.getRuleXML(selectedRule, newOrderRule);
        boolean needToSave = Boolean.valueOf((String) map.get("NeedToSave")).booleanValue();
        // A permission check happens only when a save is requested. Just opening a rule performs
        // no check in this method.
        if (needToSave) {
            String loginName = (String) ri._tableOfParam.get("LoginName");
            Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);
            if ( !checkPermissionMessage.is_success() ) 
            {
            	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_UPDATE_OR_DELETE_SECURITY_POLICY, "false", loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);
                _dr.xslName = "ReturnMessage.xsl";
                
                return _dr;
            }
            // The pending order is saved only after the reorder/delete permission passed.
            _policyManagement.updateRuleOrder(map, _dr.requestSource);
        }

        SmartString xml = new SmartString("<Wrapper>");
        xml.append(_policyManagement.getActionsXML());
        xml.append(ruleXML);
        xml.append("</Wrapper>");
        // The rule editor reply wraps the actions XML and the single rule's XML for
        // UpdateRule.xsl.
        _dr.xmlReply = _oRefTrans.getReflectionXmlString(xml, (String) ri._tableOfParam.get("LoginName"), policyTypeList);
        _dr.xslName = c_XSL_FOR_UPDATE_RULE;

        return _dr;
    }

    /**
     * Update rule.
     *
     * @param ri A reflection input aggregation.
     * @return A value indicating success or failure.
     */
    public DispatchReply updateRule(ReflectionInput ri) {

        HashMap map = new HashMap(ri._tableOfParam);

        // Order picks the branch. A negative value creates a rule and needs
        // CREATE_SECURITY_POLICY; zero or more updates the rule at that order and needs
        // UPDATE_SECURITY_POLICY. For example, "-1" goes to newRule, while "2" goes to
        // updateRule(2, ...).
        short order = Short.parseShort((String) ri._tableOfParam.get("Order"));

        if (order < 0) 
        {
        	String loginName = (String) ri._tableOfParam.get("LoginName");
            
            Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.CREATE_SECURITY_POLICY);
            
            if ( !checkPermissionMessage.is_success() ) 
            {
            	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_CREATE_NEW_SECURITY_POLICY, "false", loginName, IUserActionType.CREATE_SECURITY_POLICY);
                _dr.xslName = "ReturnMessage.xsl";
                
                return _dr;
            }
            // new rule
            if (_policyManagement.newRule(map, _dr.requestSource)) 
            {
                // if successful then send back the list
                getPolicyManagementList(ri);
            } 
            else 
            {
                // When the add fails, the message reply targets the list page in the opener's
                // parent window.
                _dr.xmlReply = returnMessage((String) ri._tableOfParam.get("LoginName"), ri._path, new Message(true, IMessageConstants.c_MSG_SECURITY_POLICY_FAILED_ADD_RULE, null), "PolicyManagementRef_getPolicyManagementList?", c_RMTARGET_OPEN_IN_OPENER_PARENT, "", c_ADD_RULE, "false");
                _dr.xslName = "ReturnMessage.xsl";
            }
        } 
        else 
        {
        	String loginName = (String) ri._tableOfParam.get("LoginName");
        	
            // Editing an existing rule is gated separately from creating one.
            Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_SECURITY_POLICY);
            
            if ( !checkPermissionMessage.is_success() ) 
            {
            	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_UPDATE_SECURITY_POLICY, "false", loginName, IUserActionType.UPDATE_SECURITY_POLICY);
                _dr.xslName = "ReturnMessage.xsl";
                
                return _dr;
            }
        	
            // existing rule
            if (_policyManagement.updateRule(order, map, _dr.requestSource)) 
            {
                // if successful then send back the list
                getPolicyManagementList(ri);
            } 
            else 
            {
                // When the update fails, the reply mirrors the add failure but carries the update
                // message and the UpdateRule object name.
                _dr.xmlReply = returnMessage((String) ri._tableOfParam.get("LoginName"), ri._path, new Message(true, IMessageConstants.c_MSG_SECURITY_POLICY_FAILED_UPDATE_RULE, null), "PolicyManagementRef_getPolicyManagementList?", c_RMTARGET_OPEN_IN_OPENER_PARENT, "", c_UPDATE_RULE, "false");
                _dr.xslName = "ReturnMessage.xsl";
            }
        }
        // On success _dr already holds whatever getPolicyManagementList wrote: the list, or its
        // own permission failure.
        return _dr;
    }

    /**
     * Return policys configuration data to administrator.
     * 
     * @param ri Reflection input.
     * @return Reply carrying the exported configuration file.
     */
    public DispatchReply exportPolicyManagementSiteDest(ReflectionInput ri) {

        String loginName = (String) ri._tableOfParam.get("LoginName");
        HashMap map = new HashMap(ri._tableOfParam);

        // Export needs view permission first. If a pending order is also being saved, the
        // reorder/delete permission is checked as well, and either failure ends the method.
        Message checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.VIEW_SECURITY_POLICIES );
        if ( !checkPermissionMessage.is_success() ) 
        {
        	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_VIEW_SECURITY_POLICY, "false", loginName, IUserActionType.VIEW_SECURITY_POLICIES);
            _dr.xslName = "ReturnMessage.xsl";
            
            return _dr;
        }

        boolean needToSave = Boolean.valueOf((String) map.get("NeedToSave")).booleanValue();
        if (needToSave) {
            checkPermissionMessage = ActionManagerFactory.getActionManager().checkPermission(loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);
            if ( !checkPermissionMessage.is_success() ) 
            {
            	_dr.xmlReply = returnPermissionFailureMessage(ri._path, checkPermissionMessage, "", c_RMTARGET_REFRESH, "", c_UPDATE_OR_DELETE_SECURITY_POLICY, "false", loginName, IUserActionType.UPDATE_ORDER_AND_DELETE_SECURITY_POLICY);
                _dr.xslName = "ReturnMessage.xsl";
                
                return _dr;
            }
            _policyManagement.updateRuleOrder(map, _dr.requestSource);
        }

        // The result's runtime type decides the reply. A String is sent as message XML; a File is
        // sent as a download. Any other type leaves _dr unchanged.
        Object msg = _policyManagement.exportPolicyManagementSiteDest();

        if (msg instanceof String) {
            String xmlString = (String) msg;
            _dr.xmlReply = new SmartString(xmlString);
            _dr.xslName = "ReturnMessage.xsl";
        } else if (msg instanceof File) {
            // A File result is sent with an export header as the zipped attachment instead of an
            // XML body.
            _dr.responseHeader.setExportHeader(null);
            _dr.set_zippedFile((File) msg);
        }

        return _dr;
    }

    /**
     * Open the selection dialog for policy type.
     * 
     * @param ri Reflection input.
     * @return List of devices or product lines.
     */
    public DispatchReply openSelectionDialog(ReflectionInput ri) {

        String loginName = (String) ri._tableOfParam.get("LoginName");
        UsersManager userMgr = UsersManagerFactory.getUsersManager();
        
        // The locale is used for product line names in the "pl" branch.
        String localeId = userMgr.getUserLocale(loginName);

        SmartString xml = new SmartString("<Wrapper>");
        // SelectionType must be present; a null value throws at the equalsIgnoreCase comparison
        // below.
        String selectionType = (String) ri._tableOfParam.get("SelectionType");
        // The client-supplied value is escaped before it is echoed into the XML.
        xml.append("<SelectionType>" + escapeXml(selectionType) + "</SelectionType>");

        // get the list of devices
        if (selectionType.equalsIgnoreCase("device"))
        {
            try 
            {
                // If loading devices throws SiteException, the error is logged and the dialog is
                // built without devices.
                List<Device> devices = DeviceFacadeFactory.getDeviceFacade().getAllDevices();
                String devicesXml = ZenmerenTools.devicesToXml(devices, false);
                xml.append(devicesXml);
            }
            catch (SiteException e) 
            {
                Logger.ERROR("error getting device list", e);
            }
        }
        // get the list of products
        else if (selectionType.equalsIgnoreCase("pl"))
        {
	    	// The "pl" branch lists product lines. Any other SelectionType yields a Wrapper with
	    	// only the SelectionType element.
	    	ProductLinesDB plDB = ProductLinesDBFactory.createProductLinesDB();
	    	xml.append(plDB.getPLList(localeId));
	    }
	    xml.append("</Wrapper>");
        
	    // The dialog reply goes through the same reflection translation and permission list as the
	    // list page.
	    _dr.xmlReply = _oRefTrans.getReflectionXmlString(xml, loginName, policyTypeList);
        _dr.xslName = c_XSL_FOR_SELECTION_DIALOG;

        return _dr;
    }

    /**
     * Escape XML special characters in a client supplied value.
     */
    private static String escapeXml(String value) {
        // Null is passed through unchanged.
        if (value == null) {
            return null;
        }
        // The & is replaced first, so the ampersands of the entities added afterwards are not
        // escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
