package com.weltetra.domain.management.policy;

import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * This class contains the commands of the policy.
 *
 * It uses PolicyManagementDB to accomplish these commands.
 *
 * Beside the rule commands, the class contains
 * an extra command - checkPermission.<br> The command discovers what
 * permission applies to an action.
 *
 */
public class PolicyManagement {
	private PolicyManagementDB _pmDB;
	private ActionDB _actionDB;

	/**
	 * Both DBs are process-wide singletons, so every instance shares the same rules and actions. A
	 * load failure throws SAXException here.
	 */
	public PolicyManagement() throws SAXException {
		_pmDB = PolicyManagementDB.getInstance();
		_actionDB = ActionDB.getInstance();
	}

	/**
	 * @return the list of rules in the database
	 */
	public Vector<Rule> getPolicyManagementList() {
		return _pmDB.getAllRules();
	}

	/**
	 * Receive a rule by its order and with an order that doesn't
	 * necessarily reflect its place in the DB. Find the rule in
	 * the DB and update its order with that received order.
	 *
	 * @param order the order of the rule in the DB
	 * @param updatedOrder the order that will be set on the rule
	 * @return the xml representation of the rule when it exists,
	 * otherwise an empty rule tag.
	 */
	public SmartString getRuleXML(int order, short updatedOrder) {

		SmartString xml = null;
		Rule rule = _pmDB.getRule(order);
		if (rule != null) {

			// The new order is set before toXml, so the returned XML carries updatedOrder.
			rule.setOrder(updatedOrder);
			xml = new SmartString(rule.toXml());
		}
		else {
			// An unknown order yields an empty Rule element rather than null.
			xml = new SmartString("<Rule/>");
		}
		return xml;
	}


	/**
	 *
	 * @return xml representation of all the actions of the DB
	 */
	public SmartString getActionsXML() {
		return new SmartString(_actionDB.toXml());
	}

	/**
	 * Add a new rule built from the given parameters.
	 * @return true on success, false otherwise
	 */
	public boolean newRule(HashMap params, int requestSource) {
		// Any failure is logged and reported as false, including one in the alarm or the profile
		// refresh. In that case the rule may already have been added.
		try {
			Rule rule = new Rule(params);
			_pmDB.addRule(rule);
			createAlarm(params, requestSource);

			// Every change path ends by notifying collection execution of the policy change.
			CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
			ce.handlePolicyProfileChange();
			
		} catch (Exception ex) {
			Logger.ERROR("failed to add rule", ex);
			return false;
		}
		return true;
	}

	/**
	 * Replace the rule at the given order with one built from the parameters.
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean updateRule(short order, HashMap params, int requestSource) {
		try {
			Rule rule = new Rule(params);
			_pmDB.setRule(order, rule);

			createAlarm(params, requestSource);

			CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
			ce.handlePolicyProfileChange();
			
		} catch (Exception ex) {
			Logger.ERROR("failed to set rule", ex);
			return false;
		}
		return true;
	}


	/**
	 * Update the order of the rules in the DB
	 */
	public void updateRuleOrder(HashMap params, int requestSource) {
		// Unlike newRule and updateRule, this path has no try block, so failures propagate to the
		// caller. The new order is read from the Params key.
		_pmDB.updateRuleOrder((String)params.get(IPolicyConstant.c_UI_KEY_PARAM_LIST));
		// save order changes
		_pmDB.save();

		createAlarm(params, requestSource);
		
		CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		ce.handlePolicyProfileChange();

	}

	/**
	 * Packs the policy DB into a message file for another site (read back by its import).
	 * @return the message file, or null on failure
	 */
	public Object exportPolicyManagementSiteDest() {
		SSPObjectWrapper policy = getSSPObjectWrapper();
		if (policy == null) {
			return null;
		}
		SSPMessageWrapper message = RemoteServerFacadeFactory.getRemoteServers().createExportSSPMessage("", "Site", policy);
		return new SSPMessage(message).createMessage(new HashMap<String, File>());
	}

	/**
	 * Create an SSPObjectWrapper holding the xml representation
	 * of the policy DB.
	 *
	 * @return the wrapper, or null on failure
	 */
	private SSPObjectWrapper getSSPObjectWrapper() {
		// The same Calendar is used for both the creation and the last-update dates.
		SSPObjectWrapper objSSPObjectWrapper=null;
		try {
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			Calendar cal = Calendar.getInstance();
			cal.setTime(DateParser.getCalendar().getTime());

			objSSPObjectWrapper = new SSPObjectWrapper();

			objSSPObjectWrapper.set_bodyXML(_pmDB.toSmartStringXml());
			objSSPObjectWrapper.set_creationDate(cal);
			objSSPObjectWrapper.set_lastUpdateDate(cal);
			objSSPObjectWrapper.set_objectType(IPolicyConstant.c_SSP_POLICY_MANAGEMENT);
			objSSPObjectWrapper.setCompany(configurationParameters.getCompany());
			objSSPObjectWrapper.setEmail(configurationParameters.getContactEmail());
			objSSPObjectWrapper.setFirstName(configurationParameters.getFirstName());
			objSSPObjectWrapper.setLastName(configurationParameters.getLastName());
			objSSPObjectWrapper.setWorkPhone(configurationParameters.getPhone());

		}

		catch(Exception e) {
			Logger.ERROR("IMessageConstants.c_MSG_ADM_UNABLE_TO_CREATE_SSPOBJECTWRAPPER",   null, e);
			return null;
		}
		return objSSPObjectWrapper;
	}

	/**
	 * Update the DB with the imported policy file.
	 *
	 * @param sspObject the file to import
	 * @return true if the import succeeded
	 */
	public boolean importPolicyManagement(TempFile sspObject) {
		// Collection execution is notified only when the import succeeded.
		boolean success = _pmDB.importPolicyManagement(sspObject);
		if (success) {
			CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
			ce.handlePolicyProfileChange();
		}
		return success;
	}

	/**
	 * Check if an action can be executed based on the user's
	 * details (fieldsOfAction).
	 * @param fieldsOfAction
	 * @return the permission of the first suitable rule, or
	 * requires-approval when no rule is suitable
	 */
	public PermissionState checkPermission(FieldsOfAction fieldsOfAction) {
		// When no rule is suitable, the result is requires-approval with no end date.
		Rule rule = getSuitableRule(fieldsOfAction);
		short permission = IPolicyConstant.c_PERMISSION_REQUIRES_APPROVAL;
		Date endDate = null;
		if (rule !=null) {
			permission = rule.getPermission();
			endDate = rule.getFinalEndDate();
		}
		return new PermissionState(permission, endDate);
	}

	public boolean isActionSuitable(FieldsOfAction fieldsOfAction) {
		return getSuitableRule(fieldsOfAction) !=null;
	}
	
	/**
	 * Rules are scanned by index from 0, so the first suitable rule wins and rule order decides
	 * precedence. Returns null when no rule fits or the DB is empty.
	 */
	private Rule getSuitableRule(FieldsOfAction fieldsOfAction) {
		Rule[] rules = _pmDB.getAllRules().toArray(new Rule[0]);
		for (int i = 0; i < rules.length; ++i) {
			Rule rule = rules[i];
			if (rule != null && rule.isSuitableToFields(fieldsOfAction)) {
				return rule;
			}
		}
		return null;
	}


	/**
	 * Raises the policy-changed system alarm. Any nonzero request source counts as remote, and a
	 * missing LoginName is stored as null.
	 */
	private void createAlarm(HashMap params, int requestSource)
	{
		HashMap alarmParams = new HashMap(3);
		alarmParams.put("$originator_user", params.get("LoginName"));
		
		// request source 0 is a local request
		if (requestSource == 0)
			alarmParams.put("$originator_type", IPolicyConstant.c_USER_GROUP_LOCAL);
		else
			alarmParams.put("$originator_type", IPolicyConstant.c_USER_GROUP_REMOTE);

		// create policy management changed alarm
		CorrelationHandler.getInstance().handleSystemAlarm(2359316,
														   true, alarmParams);
	}
}
