/*
 * Serves the pages that show, change and restore local threshold values of analysis rules for a
 * product line or a device. The handlers read request values from reflectionInput._tableOfParam,
 * check the caller's right through the action manager, call the property facade, and write the
 * reply XML and stylesheet name into the inherited _dr reply. The list and details handlers build
 * a <data> document whose rule content is serialized by XStream after properties are grouped by
 * data unit. The update and restore handlers answer with a message page. The entity type strings
 * "Device" and "Product Line" decide which facade methods and which permissions apply.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ActionManagerFactory;
import com.weltetra.domain.management.IUserActionType;
import com.weltetra.domain.productline.ProductLinesDBFactory;
import com.weltetra.domain.propertiesknowledge.AnalysisRuleDisplay;
import com.weltetra.domain.propertiesknowledge.AnalysisRuleLocalValuesEntity;
import com.weltetra.domain.propertiesknowledge.DataUnitDisplay;
import com.weltetra.domain.propertiesknowledge.LocalPropKnowledge;
import com.weltetra.domain.propertiesknowledge.PropertyDisplay;
import com.weltetra.domain.propertiesknowledge.PropertyFacadeFactory;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisRulesLocalValuesRef extends BaseRef implements IMessageConstants {

	// /////////////////////
	// STATICS
	// /////////////////////

	private static final String c_XSL_AR_LOCAL_VALUES_PL = "AnalysisRuleLocalValues.xsl";

	private static final String c_XSL_AR__LOCAL_VALUES_DETAILS = "AnalysisRuleLocalValuesDetails.xsl";

	/**
	 * The entity type values are compared with equals, so a request value must match "Device" or
	 * "Product Line" exactly, including case and the space.
	 */
	private static final String c_ENTITY_TYPE_DEVICE = "Device";

	private static final String c_ENTITY_TYPE_PL = "Product Line";

	/**
	 * Header keys passed to the reply builders to label each kind of message page; each handler
	 * picks the one for its action.
	 */
	private static final String c_HEADER_ANALYSIS_RULE_OF_PL = "AnalysisRulesOfProductLine";

	private static final String c_HEADER_RESTORE_ANALYSIS_RULE_VALUES = "RestoreAnalysisRuleValues";

	private static final String c_HEADER_RESTORE_ANALYSIS_RULE_PL = "RestoreAnalysisRulePL";

	private static final String c_HEADER_RESTORE_ANALYSIS_RULE_DEVICE = "RestoreAnalysisRuleDevice";

	private static final String c_HEADER_VIEW_ANALYSIS_RULE_DETAILS = "ViewAnalysisRuleDetails";

	private static final String c_HEADER_VIEW_ANALYSIS_RULES_DEVICE = "ViewAnalysisRulesOfDevice";

	private static final String c_HEADER_VIEW_ANALYSIS_RULE_LIST = "ViewAnalysisRuleList";

	private static final String c_HEADER_UPDATE_ANALYSIS_RULE = "UpdateAnalysisRule";

	private static final String c_HEADER_UPDATE_ANALYSIS_RULE_PL = "UpdateAnalysisRuleOfPL";

	private static final String c_HEADER_UPDATE_ANALYSIS_RULE_DEVICE = "UpdateAnalysisRuleOfDevice";

	/**
	 * Static list shared by all instances and filled once by the block below; it is handed with
	 * the login name to the reflection XML builder for the details and device list replies.
	 */
	private static List<IUserActionType> analysisRuleDeviceListPermission = new ArrayList<IUserActionType>();
	static {
		analysisRuleDeviceListPermission.add(IUserActionType.VIEW_ANALYSIS_RULES);
		analysisRuleDeviceListPermission.add(IUserActionType.UPDATE_ANALYSIS_RULE);
		analysisRuleDeviceListPermission.add(IUserActionType.RESTORE_ANALYSIS_RULE);
	}
	/**
	 * Handed to the reflection XML builder only for the product line list reply, and holds just
	 * the product line restore action.
	 */
	private static List<IUserActionType> analysisRulePLListPermission = new ArrayList<IUserActionType>();
	static {
		analysisRulePLListPermission.add(IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
	}

	/**
	 * Constructor for AnalysisRulesLocalValuesRef.
	 * 
	 * @throws Exception
	 */
	public AnalysisRulesLocalValuesRef() throws Exception {
		super();
	}

	// TODO: this method should be transformed into a POJO to XML service
	/**
	 * This method get the property and returns the details.
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply viewAnalysisRulesDetails(ReflectionInput reflectionInput) {
		String loginName = (String) reflectionInput._tableOfParam
				.get("LoginName");
		String targetWindow = c_RMTARGET_CLOSE_OPENER;
		// permission check
		IUserActionType viewAction = c_ENTITY_TYPE_PL.equals(reflectionInput._tableOfParam.get("entityType"))
				? IUserActionType.VIEW_ANALYSIS_RULES_OF_PRODUCT_LINE
				: IUserActionType.VIEW_ANALYSIS_RULES;
		// The action checked here was chosen just above: "Product Line" needs the product line
		// view right, while any other entityType, including null or "Device", needs the device
		// view right.
		Message permissionMessage = ActionManagerFactory.getActionManager()
				.checkPermission(loginName, viewAction);
		if (!permissionMessage.is_success())
		{
			// A refused check produces a permission failure page rendered with ReturnMessage.xsl,
			// and the method returns before any lookup.
			_dr.xmlReply = returnPermissionFailureMessage(
					reflectionInput._path,
					permissionMessage, 
					"", 
					targetWindow,
					"", 
					c_HEADER_VIEW_ANALYSIS_RULE_DETAILS, 
					"false",
					loginName,
					viewAction);

			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		try {
			String entityId = (String) reflectionInput._tableOfParam.get("entityId");
			String entityType = (String) reflectionInput._tableOfParam.get("entityType");
			// arId is parsed with Integer.valueOf below, so a non-numeric or missing value throws
			// and ends in the details failure message from the catch.
			String arId = (String) reflectionInput._tableOfParam.get("arId");
			// These stay null when entityType is neither known value; the later getPropData call
			// then throws, and the catch turns that into the failure message.
			LocalPropKnowledge localPropKnowledge = null;
			PropertyDisplay propertyDisplay = null;
			if (c_ENTITY_TYPE_PL.equals(entityType)) {
				localPropKnowledge = PropertyFacadeFactory.getInstance()
						.getPropertyForProductLineByAnalysisRuleId(
								entityId, Integer.valueOf(arId));
				propertyDisplay = localPropKnowledge
						.toDisplay(LocalPropKnowledge.PropKnowledgeDisplayMode.PL);

			} else if (c_ENTITY_TYPE_DEVICE.equals(entityType)) {
				// For a device, entityId is its serial number; the device is loaded to get its
				// product line ID, which the device query needs as its first argument.
				Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN(entityId));
				localPropKnowledge = PropertyFacadeFactory.getInstance()
						.getPropertyForDeviceByAnalysisRuleId(
								device.getPLEntity().get_ID(),
								entityId,
								Integer.valueOf(arId));
				propertyDisplay = localPropKnowledge
						.toDisplay(LocalPropKnowledge.PropKnowledgeDisplayMode.DEVICE);
			}

			// A single property is wrapped in a one-element list, so the details page gets the
			// same DataUnitDisplay shape and XStream aliases as the list pages.
			List<PropertyDisplay> propList = new ArrayList<PropertyDisplay>();
			propList.add(propertyDisplay);

			DataUnitDisplay dataUnitDisplay = new DataUnitDisplay(String.valueOf(localPropKnowledge
					.getPropData().get_objId()), localPropKnowledge.getPropData().get_objName(), propList);

			// The reply is <data> with escaped entityId and entityType, followed by the XStream
			// XML of the data unit.
			SmartString smartString = new SmartString("<data>");
			smartString.append("<entityId>" + escapeXml(entityId) + "</entityId>");

			smartString.append("<entityType>" + escapeXml(entityType) + "</entityType>");

			smartString.append(this.toXstreamXml(dataUnitDisplay));
			smartString.append("</data>");
			// The device permission list is passed here whatever the entity type.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(smartString,
					loginName,
					analysisRuleDeviceListPermission);
		} catch (Exception e) {
			// On failure this returns without setting _dr.xslName in this method; the message is
			// built with the list stylesheet name and closes the opener window.
			Logger.ERROR("Failed to get Analysis Rule details.", e);
			Message message = new Message(true, c_AR_GET_DETAILS_FAILURE_MSG, null);

			_dr.xmlReply = emptyReturnMessageHtml(loginName,
					true,
					message,
					c_XSL_AR_LOCAL_VALUES_PL,
					targetWindow,
					"",
					c_HEADER_VIEW_ANALYSIS_RULE_DETAILS,
					"");
			return _dr;
		}

		// Only the success path selects the details stylesheet.
		_dr.xslName = c_XSL_AR__LOCAL_VALUES_DETAILS;
		return _dr;
	}

	/**
	 * This method returns list of the properties for a certain device
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply getAllPropertiesForDevice(ReflectionInput reflectionInput) {
		// targetWindow is used only for the permission failure reply; the error path below passes
		// the close-opener target.
		String xslName = c_XSL_AR_LOCAL_VALUES_PL;
		String targetWindow = c_RMTARGET_REFRESH; // TODO: need to be checked. Verify the target window
		// code
		String loginName = (String) reflectionInput._tableOfParam
				.get("LoginName");
		
		Message msg = ActionManagerFactory
		.getActionManager()
		.checkPermission(loginName,
				IUserActionType.VIEW_ANALYSIS_RULES);
		if (!msg.is_success()) {
			
			_dr.xmlReply = returnPermissionFailureMessage(
					reflectionInput._path,
					msg, 
					"", 
					targetWindow,
					"", 
					c_HEADER_VIEW_ANALYSIS_RULES_DEVICE, 
					"false",
					loginName,
					IUserActionType.VIEW_ANALYSIS_RULES);

			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		
		try {

			// "DeviceID" is resolved with getDeviceById, while the reply's entityId is the device
			// serial number, which is the key that viewAnalysisRulesDetails uses for devices.
			String entityId = (String) reflectionInput._tableOfParam.get("DeviceID");
			Device device = DeviceFacadeFactory.getDeviceFacade().getDeviceById(entityId);
			// The device's properties are fetched by its product line ID and serial number.
			List<LocalPropKnowledge> propertiesList = PropertyFacadeFactory
					.getInstance().getAllPropertiesForDevice(device.getPLEntity().get_ID(), device.getSN());
			// The grouped property XML comes first, then the entity elements; entityType needs no
			// escaping because it is a constant.
			SmartString smartString = new SmartString("<data>");
			smartString.append(this.propKnowledgeListToXml(propertiesList,
					LocalPropKnowledge.PropKnowledgeDisplayMode.DEVICE));
			smartString.append("<entityId>" + escapeXml(String.valueOf(device.getSN())) + "</entityId>");

			smartString.append("<entityName>" + escapeXml(device.getName()) + "</entityName>");

			smartString.append("<entityType>" + c_ENTITY_TYPE_DEVICE + "</entityType>");

			smartString.append("</data>");
			// This reads LoginName from the table again, which gives the same value as loginName.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(smartString,
					(String) reflectionInput._tableOfParam.get("LoginName"),
					analysisRuleDeviceListPermission);
		} catch (Exception e) {
			// Any failure in the lookup or the XML building, including an unknown device ID, ends
			// here with the list failure message.
			Logger.ERROR("Failed to get Analysis Rule list.", e);
			Message message = new Message(true, c_AR_GET_LIST_FAILURE_MSG,
					null);

			_dr.xmlReply = emptyReturnMessageHtml(loginName,
					true,
					message,
					c_XSL_AR_LOCAL_VALUES_PL,
					c_RMTARGET_CLOSE_OPENER,
					"",
					c_HEADER_VIEW_ANALYSIS_RULE_LIST,
					"");
			return _dr;
		}

		_dr.xslName = xslName;
		return _dr;
	}

	/**
	 * This method takes the list of the properties for a certain PL
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply getAllPropertiesForPL(ReflectionInput reflectionInput) {
		String xslName = c_XSL_AR_LOCAL_VALUES_PL;
		String targetWindow = c_RMTARGET_REFRESH;
		
		String loginName = (String) reflectionInput._tableOfParam
				.get("LoginName");
		// permission check
		Message checkPermissionMessage = ActionManagerFactory.getActionManager()
				.checkPermission(loginName, IUserActionType.VIEW_ANALYSIS_RULES_OF_PRODUCT_LINE);
		if (!checkPermissionMessage.is_success())
		{
			_dr.xmlReply = returnPermissionFailureMessage(
					reflectionInput._path,
					checkPermissionMessage, 
					"", 
					targetWindow,
					"", 
					c_HEADER_ANALYSIS_RULE_OF_PL, 
					"false",
					loginName,
					IUserActionType.VIEW_ANALYSIS_RULES_OF_PRODUCT_LINE);

			_dr.xslName = "ReturnMessage.xsl";
			return _dr;
		}
		// PLID is read before the try, so every lookup failure below is caught and reported as the
		// list failure message.
		String entityId = (String) reflectionInput._tableOfParam.get("PLID");
		try {
			List<LocalPropKnowledge> propertiesList = PropertyFacadeFactory
					.getInstance()
					.getAllPropertiesForProductLine(entityId);
			// The product line settings are fetched twice, once for the name and once for the
			// vendor, each through a newly created DB object.
			String plName = ProductLinesDBFactory.createProductLinesDB().getPLSettings(entityId).get_pl().get_name();
			String plVendor = ProductLinesDBFactory.createProductLinesDB().getPLSettings(entityId).get_pl().get_vendor();
			SmartString smartString = new SmartString("<data>");
			smartString.append(this.propKnowledgeListToXml(propertiesList,
					LocalPropKnowledge.PropKnowledgeDisplayMode.PL));

			smartString.append("<entityId>" + escapeXml(entityId) + "</entityId>");
			// entityName joins vendor and name with a comma; for example, vendor "V1" and name
			// "N1" give "V1, N1".
			smartString.append("<entityName>" + escapeXml(plVendor) + ", " + escapeXml(plName) + "</entityName>");
			smartString.append("<entityType>" + c_ENTITY_TYPE_PL + "</entityType>");

			smartString.append("</data>");
			// The product line list uses its own permission list, which holds only the product
			// line restore action.
			_dr.xmlReply = _oRefTrans.getReflectionXmlString(smartString,
					(String) reflectionInput._tableOfParam.get("LoginName"),
					analysisRulePLListPermission);

		} catch (Exception e) {
			Logger.ERROR("Failed to get Analysis Rule list", e);
			Message message = new Message(true, c_AR_GET_LIST_FAILURE_MSG,
					null);

			_dr.xmlReply = emptyReturnMessageHtml(loginName,
					true,
					message,
					c_XSL_AR_LOCAL_VALUES_PL,
					c_RMTARGET_CLOSE_OPENER,
					"",
					c_HEADER_ANALYSIS_RULE_OF_PL,
					"");
			return _dr;
		}

		_dr.xslName = xslName;
		return _dr;

	}

	/**
	 * This method adds new or updates existing local value.
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply addUpdateARLocalValuesForPL(ReflectionInput reflectionInput) {
		// Handles both product lines and devices; entityType chooses the facade calls and the
		// permission.
		String targetWindow = c_RMTARGET_CLOSE_OPENER;

		String entityId = (String) reflectionInput._tableOfParam.get("entityId");
		String entityType = (String) reflectionInput._tableOfParam.get("entityType");
		String arId = (String) reflectionInput._tableOfParam.get("arId");
		String arCondition = (String) reflectionInput._tableOfParam.get("arCondition");
		String arg1 = (String) reflectionInput._tableOfParam.get("newArg1");
		String arg2 = (String) reflectionInput._tableOfParam.get("newArg2");
		String loginName = (String) reflectionInput._tableOfParam.get("LoginName");
		Message message;
		Message permissionMessage;
		
		// permission check
		if (c_ENTITY_TYPE_PL.equals(entityType)) {
			// check permissions for product line
			permissionMessage = ActionManagerFactory.getActionManager()
					.checkPermission(loginName, IUserActionType.UPDATE_ANALYSIS_RULE_OF_PRODUCT_LINE);
			if (!permissionMessage.is_success())
			{
				_dr.xmlReply = returnPermissionFailureMessage(
						reflectionInput._path,
						permissionMessage, 
						"", 
						targetWindow,
						"", 
						c_HEADER_UPDATE_ANALYSIS_RULE_PL,
						"false",
						loginName,
						IUserActionType.UPDATE_ANALYSIS_RULE_OF_PRODUCT_LINE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
		} else {
			// check permissions for device
			permissionMessage = ActionManagerFactory.getActionManager()
					.checkPermission(loginName, IUserActionType.UPDATE_ANALYSIS_RULE);
			if (!permissionMessage.is_success())
			{
				_dr.xmlReply = returnPermissionFailureMessage(
						reflectionInput._path,
						permissionMessage, 
						"", 
						targetWindow,
						"", 
						c_HEADER_UPDATE_ANALYSIS_RULE_DEVICE,
						"false",
						loginName,
						IUserActionType.UPDATE_ANALYSIS_RULE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
		}

		// ACTION
		try {
			Integer result = null;
			// The new local value is made of the rule ID, its condition and the two new arguments
			// from the form.
			AnalysisRuleLocalValuesEntity analysisRuleLocalValuesEntity = new AnalysisRuleLocalValuesEntity(arId, arCondition,
					arg1, arg2);
			if (c_ENTITY_TYPE_PL.equals(entityType)) {
				// Update first, then insert: a result of 0 means nothing was updated, so the value
				// is added instead; for example, a first-time edit gets 0 from the update, then 1
				// from the add.
				result = PropertyFacadeFactory.getInstance()
						.updateThresholdValueOfProductLine(entityId, analysisRuleLocalValuesEntity);
				if (result.intValue() == 0) {
					result = PropertyFacadeFactory.getInstance()
							.addThresholdValueForProductLine(
									entityId,
									analysisRuleLocalValuesEntity);
				}
			} else if (c_ENTITY_TYPE_DEVICE.equals(entityType)) {
				result = PropertyFacadeFactory
						.getInstance()
						.updateThresholdValueOfDevice(entityId,
								analysisRuleLocalValuesEntity);
				if (result.intValue() == 0) {
					result = PropertyFacadeFactory.getInstance()
							.addThresholdValueForDevice(
									entityId,
									analysisRuleLocalValuesEntity);
				}
			}

			// Only a count of exactly 1 counts as success; an unknown entityType leaves result
			// null, and the exception that follows is caught as an update failure.
			if (result.intValue() == 1) {
				message = new Message(true, c_AR_UPDATE_SUCCESSFUL_MSG, null);
			} else
				message = new Message(true, c_AR_UPDATE_FAILURE_MSG, null);

		} catch (Exception e) {
			Logger.ERROR("Failed to add or update local values.", e);
			message = new Message(true, c_AR_UPDATE_FAILURE_MSG, null);
		}

		// Success and failure share the same message page; only the message constant differs.
		_dr.xmlReply = emptyReturnMessageHtml(loginName,
				true,
				message,
				c_XSL_AR_LOCAL_VALUES_PL,
				targetWindow,
				"",
				c_HEADER_UPDATE_ANALYSIS_RULE,
				"");

		return _dr;
	}

	/**
	 * This method restores single property value.
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply restoreSingleARLocalValues(ReflectionInput reflectionInput) {
		String targetWindow = c_RMTARGET_CLOSE_OPENER;

		String entityId = (String) reflectionInput._tableOfParam.get("entityId");
		String entityType = (String) reflectionInput._tableOfParam.get("entityType");
		String arId = (String) reflectionInput._tableOfParam.get("arId");
		// The single rule ID is wrapped in a list because the facade delete methods take a list.
		List<String> arList = new ArrayList<String>();
		arList.add(arId);
		// TODO should be array !!!
		String loginName = (String) reflectionInput._tableOfParam
				.get("LoginName");
		Message message;
		
		// permissions check
		if (c_ENTITY_TYPE_PL.equals(entityType)) {
			// check permissions for product line
			Message message1 = ActionManagerFactory.getActionManager()
					.checkPermission(loginName, IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
			if (!message1.is_success())
			{
				_dr.xmlReply = returnPermissionFailureMessage(
						reflectionInput._path,
						message1, 
						"", 
						targetWindow,
						null, 
						c_HEADER_RESTORE_ANALYSIS_RULE_PL,
						"false",
						loginName,
						IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
		} else {
			// check permissions for device
			message = ActionManagerFactory.getActionManager()
					.checkPermission(loginName, IUserActionType.RESTORE_ANALYSIS_RULE);
			if (!message.is_success())
			{
				_dr.xmlReply = returnPermissionFailureMessage(
						reflectionInput._path,
						message, 
						"", 
						targetWindow,
						null, 
						c_HEADER_RESTORE_ANALYSIS_RULE_DEVICE,
						"false",
						loginName,
						IUserActionType.RESTORE_ANALYSIS_RULE);
				_dr.xslName = "ReturnMessage.xsl";
				return _dr;
			}
		}

		// ACTION
		try {
			// result stays null for an unknown entityType, which leads to the failure message
			// below.
			int[] result = null;
			if (c_ENTITY_TYPE_PL.equals(entityType)) {
				result = PropertyFacadeFactory.getInstance()
						.deleteThresholdValuesOfProductLine(entityId, arList);
			} else if (c_ENTITY_TYPE_DEVICE.equals(entityType)) {
				result = PropertyFacadeFactory.getInstance()
						.deleteThresholdValuesOfDevice(entityId, arList);
			}

			// Success needs exactly one entry in the returned array, one for the one requested ID;
			// only the length is checked, not the values.
			if (result != null && result.length == 1) {
				message = new Message(true, c_AR_RESTORE_SINGLE_SUCCESSFUL_MSG,
						null);
			} else
				message = new Message(true, c_AR_RESTORE_SINGLE_FAILURE_MSG,
						null);

		} catch (Exception e) {
			Logger.ERROR("Failed to restore local values.", e);
			message = new Message(true, c_AR_RESTORE_SINGLE_FAILURE_MSG, null);
		}

		_dr.xmlReply = emptyReturnMessageHtml(loginName,
				true,
				message,
				c_XSL_AR_LOCAL_VALUES_PL,
				targetWindow,
				"",
				c_HEADER_RESTORE_ANALYSIS_RULE_VALUES,
				"");

		return _dr;
	}

	/**
	 * This method restores property list.
	 * 
	 * @param reflectionInput
	 * @return A valid dispatch reply.
	 */
	public DispatchReply restoreAnalysisRuleList(ReflectionInput reflectionInput) {
		String xslName = "ReturnMessage.xsl";
		Message message = null;
		// These handlers read the revert* parameters, not entityId, arId and entityType.
		String entityId = (String) reflectionInput._tableOfParam.get("revertId");
		String arIdListStr = (String) reflectionInput._tableOfParam.get("revertArList");
		String entityTypeStr = (String) reflectionInput._tableOfParam.get("revertType");
		// The ID string is split before the try block, so a missing revertArList throws out of
		// this method instead of producing a message page.
		List<String> arIdList = extractAnalysisRuleIdsFromString(arIdListStr);

		String loginName = (String) reflectionInput._tableOfParam
				.get("LoginName");

		// Product lines refresh the page, while the device branch switches the target to refresh
		// the frame list.
		String targetWindow = c_RMTARGET_REFRESH;

		try {
			// The permission is checked inside each type branch; an unknown revertType skips both,
			// leaving message and result null, which ends in the failure reply.
			int[] result = null;
			if (c_ENTITY_TYPE_PL.equals(entityTypeStr)) {
				// check permissions for product line
				message = ActionManagerFactory.getActionManager()
						.checkPermission(loginName, IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
				if (message.is_success()) {
					result = PropertyFacadeFactory.getInstance()
							.deleteThresholdValuesOfProductLine(entityId, arIdList);
					
				} else {
					// A refused check sets the reply and carries on; the condition after the
					// branches leaves that reply in place when the message ID is the no-permission
					// ID.
					_dr.xmlReply = returnPermissionFailureMessage(
							reflectionInput._path,
							message, 
							"", 
							targetWindow,
							null, 
							c_HEADER_RESTORE_ANALYSIS_RULE_PL,
							"false",
							loginName,
							IUserActionType.RESTORE_ANALYSIS_RULE_OF_PRODUCT_LINE);
				}
			} else if (c_ENTITY_TYPE_DEVICE.equals(entityTypeStr)) {
				// check permissions for device
				targetWindow = c_RMTARGET_REFRESH_FRAME_LIST;
				message = ActionManagerFactory.getActionManager()
						.checkPermission(loginName, IUserActionType.RESTORE_ANALYSIS_RULE);
				if (message.is_success()) {
					result = PropertyFacadeFactory.getInstance()
							.deleteThresholdValuesOfDevice(entityId, arIdList);
				} else {
					_dr.xmlReply = returnPermissionFailureMessage(
							reflectionInput._path,
							message, 
							"", 
							targetWindow,
							null, 
							c_HEADER_RESTORE_ANALYSIS_RULE_DEVICE,
							"false",
							loginName,
							IUserActionType.RESTORE_ANALYSIS_RULE);
				}

			}
			// build the result reply unless the permission check returned message 201
			if (message == null || !(c_MSG_ID_NO_PERMISSION.equals(message.get_messageID()))) {
				// Success needs one result entry per requested ID; for example, "12_34_56" gives 3
				// IDs, so a 3-element result is needed.
				if (result != null && result.length == arIdList.size()) {
					message = new Message(true, c_AR_RESTORE_MULTI_SUCCESSFUL_MSG,
							null);
				} else
					message = new Message(false, c_AR_RESTORE_MULTI_FAILED_MSG,
							null);
				// This handler uses returnMessage with the request path, unlike the single
				// restore, which uses emptyReturnMessageHtml.
				_dr.xmlReply = this.returnMessage(loginName,
						reflectionInput._path,
						message,
						"",
						targetWindow,
						null,
						c_HEADER_RESTORE_ANALYSIS_RULE_VALUES,
						"false");
			}

		} catch (Exception e) {
			// The failure reply uses whatever targetWindow the branch had set before the
			// exception.
			Logger.ERROR("Failed to restore local values.", e);
			message = new Message(true, c_AR_RESTORE_MULTI_FAILED_MSG,
					null);
			_dr.xmlReply = this.returnMessage(loginName,
					reflectionInput._path,
					message,
					"",
					targetWindow,
					null,
					c_HEADER_RESTORE_ANALYSIS_RULE_VALUES,
					"false");
		}

		// ReturnMessage.xsl is used on every path, including permission failure and success.
		_dr.xslName = xslName;
		return _dr;
	}

	// ///////
	// HELPERS
	// ///////

	/**
	 * DataUnitKey is a key which will be used in a map which grouped by data
	 * units
	 */
	private class DataUnitKey {
		/**
		 * Key used to group properties by data unit in generateMapGroupedByDataUnits; it holds the
		 * unit's id and display name.
		 */
		private int id;
		private String name;

		public DataUnitKey(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality compares only id and the exact runtime class.
			if (this == obj) {
				return true;
			}

			if (obj == null || obj.getClass() != this.getClass()) {
				return false;
			}

			DataUnitKey objKey = (DataUnitKey) obj;
			return this.id == objKey.id ? true : false;

		}

		@Override
		public int hashCode() {
			// The hash starts at 7 and mixes in id and then name with the factor 31, with a null
			// name adding 0; for id 5 and no name: 7*31+5 = 222, then 222*31 = 6882.
			int hash = 7;

			hash = 31 * hash + this.id;
			hash = 31 * hash + (null == this.name ? 0 : this.name.hashCode());

			return hash;
		}

	}

	/**
	 * This helper method converts propKnowledge list to xml.
	 * 
	 * @param propertiesList
	 * @return
	 */
	private SmartString propKnowledgeListToXml(
			List<LocalPropKnowledge> propertiesList,
			LocalPropKnowledge.PropKnowledgeDisplayMode displayMode) {
		// One DataUnitDisplay is built per distinct key; units come out in HashMap iteration
		// order, while properties keep their input order within a unit; an empty input serializes
		// an empty list.
		List<DataUnitDisplay> dataUnitDisplayList = new ArrayList<DataUnitDisplay>();

		Map<DataUnitKey, List<LocalPropKnowledge>> mapOfDataUnits = generateMapGroupedByDataUnits(propertiesList);

		for (DataUnitKey dataUnitKey : mapOfDataUnits.keySet()) {
			List<PropertyDisplay> propertyDisplayList = new ArrayList<PropertyDisplay>();
			List<LocalPropKnowledge> localPropKnowledgeList = mapOfDataUnits
					.get(dataUnitKey);
			for (LocalPropKnowledge localPropKnowledge : localPropKnowledgeList) {
				propertyDisplayList
						.add(localPropKnowledge.toDisplay(displayMode));
			}

			DataUnitDisplay dataUnitDisplay = new DataUnitDisplay(String
					.valueOf(dataUnitKey.getId()), dataUnitKey
					.getName(), propertyDisplayList);
			dataUnitDisplayList.add(dataUnitDisplay);
		}

		return this.toXstreamXml(dataUnitDisplayList);
	}

	/**
	 * This helper method uses XStream to convert any object to xml.
	 * 
	 * @param obj
	 * @return
	 */
	private SmartString toXstreamXml(Object obj) {
		// A new XStream is made on each call; the aliases, which must be set before toXML, give
		// these three classes short element names, while other classes keep XStream's default
		// names.
		XStream xstream = new XStream();
		xstream.alias("DataUnitDisplay", DataUnitDisplay.class);
		xstream.alias("PropertyDisplay", PropertyDisplay.class);
		xstream.alias("AnalysisRuleDisplay", AnalysisRuleDisplay.class);
		String result = xstream.toXML(obj);

		return new SmartString(result);
	}

	/**
	 * Generates map of propKnowledge list grouped by data units
	 * 
	 * @param propertiesList
	 * @return
	 */
	private Map<DataUnitKey, List<LocalPropKnowledge>> generateMapGroupedByDataUnits(
			List<LocalPropKnowledge> propertiesList) {
		Map<DataUnitKey, List<LocalPropKnowledge>> mapOfDataUnits = new HashMap<DataUnitKey, List<LocalPropKnowledge>>();
		for (LocalPropKnowledge localPropKnowledge : propertiesList) {
			// Each property's data object supplies the unit id and name that form its grouping
			// key.
			int dataUnitId = localPropKnowledge.getPropData().get_objId();
			String dataUnitName = localPropKnowledge.getPropData().get_objName();
			DataUnitKey dataUnitKey = new DataUnitKey(dataUnitId,
					dataUnitName);
			List<LocalPropKnowledge> list = mapOfDataUnits.get(dataUnitKey);

			// The first property of a unit creates and stores its list; later ones with an equal
			// key are appended to it.
			if (null == list) {
				list = new ArrayList<LocalPropKnowledge>();
				mapOfDataUnits.put(dataUnitKey, list);
			}
			list.add(localPropKnowledge);
		}

		return mapOfDataUnits;
	}

	/**
	 * Converts a format of 123456789_123_5 - to List<String>
	 * 
	 * @param arIdListStr
	 * @return
	 */
	private List<String> extractAnalysisRuleIdsFromString(String arIdListStr) {
		// Splits on underscores, so "123456789_123_5" gives ["123456789", "123", "5"];
		// String.split drops trailing empty pieces, so "12_34_" gives two IDs; Arrays.asList
		// returns a fixed-size list.
		String[] idsArr = arIdListStr.split("_");

		return Arrays.asList(idsArr);
	}

	/**
	 * Encodes a text value for use as XML element content.
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeXml(String value) {
		// A null value stays null, and the caller's string concatenation then writes the text
		// "null" into the element.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Each of the five XML special characters is replaced by its entity, and every other
		// character is copied; for example, a<b&c becomes a&lt;b&amp;c.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
