package com.weltetra.domain.management.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.test.SiteClient.Reply;

import org.junit.jupiter.api.Test;

/** Security policy rules through PolicyManagementRef, and the check that tasks and transfers ask. */
class PolicyManagementJobsTest extends ManagementTestBase {

	private static final String c_FILE = "Data/PolicyManagement/policyManagement.xml";

	private static short permission(int actionId, String userGroup) throws Exception {
		return new PolicyManagement().checkPermission(new FieldsOfAction(actionId, userGroup)).getPermission();
	}

	@Test
	void rulesAndTheirCheck() throws Exception {
		Reply r = get("PolicyManagementRef_getPolicyManagementList", admin);
		assertTrue(r.body.contains("<td>Any</td>") && r.body.contains("6=Remote"), r.body);
		int rules = new PolicyManagement().getPolicyManagementList().size();
		short remote = permission(4, "Remote"), local = permission(4, "Local"), sendFile = permission(5, "Remote");

		// a new rule goes first: remote access from remote users is forbidden
		r = get("PolicyManagementRef_getRule?SelectedRule=-1&NewOrderRule=-1&NeedToSave=false", admin);
		assertTrue(r.body.contains("name=\"Order\" value=\"-1\""), r.body);
		r = post("PolicyManagementRef_updateRule", "Order=-1&ActionID=4&PermissionValue=0&Params=6_N9_Remote", admin);
		assertTrue(r.body.contains("forbidden"), r.body);
		assertTrue(siteFile(c_FILE).contains("ID=\"4\"") && siteFile(c_FILE).contains("permission=\"0\""), siteFile(c_FILE));
		assertEquals(IPolicyConstant.c_PERMISSION_FORBIDDEN, permission(4, "Remote"));
		assertEquals(sendFile, permission(5, "Remote"), "other actions keep their rule");
		assertEquals(local, permission(4, "Local"), "other user groups keep their rule");

		r = get("PolicyManagementRef_getRule?SelectedRule=0&NewOrderRule=0&NeedToSave=false", admin);
		assertTrue(r.body.contains("name=\"Order\" value=\"0\"") && r.body.contains("6_N9_Remote"), r.body);
		r = post("PolicyManagementRef_updateRule", "Order=0&ActionID=4&PermissionValue=2&Params=6_N9_Remote", admin);
		assertEquals(IPolicyConstant.c_PERMISSION_REQUIRES_APPROVAL, permission(4, "Remote"), r.body);

		// rule 0 is dropped, the others keep their order
		StringBuilder order = new StringBuilder("0_-1");
		for (int i = 1; i <= rules; i++)
			order.append('_').append(i).append('_').append(i);
		r = post("PolicyManagementRef_updatePolicyManagementList", "NeedToSave=true&Params=" + order, admin);
		assertEquals(rules, new PolicyManagement().getPolicyManagementList().size(), r.body);
		assertFalse(siteFile(c_FILE).contains("ID=\"4\""));
		assertEquals(remote, permission(4, "Remote"));
	}

	/** A field pattern that is no regular expression ("Lab[1") fits no value, so the rule changes no permission. */
	@Test
	void ruleWithABrokenPatternFitsNoUserGroup() throws Exception {
		int rules = new PolicyManagement().getPolicyManagementList().size();
		short local = permission(4, "Local");
		post("PolicyManagementRef_updateRule", "Order=-1&ActionID=4&PermissionValue=0&Params=6_N9_Lab%5B1", admin);
		StringBuilder order = new StringBuilder("0_-1");
		for (int i = 1; i <= rules; i++)
			order.append('_').append(i).append('_').append(i);
		try {
			assertEquals(rules + 1, new PolicyManagement().getPolicyManagementList().size());
			assertEquals(local, permission(4, "Local"));
		} finally {
			post("PolicyManagementRef_updatePolicyManagementList", "NeedToSave=true&Params=" + order, admin);
		}
	}

	@Test
	void ruleErrorsAndPermissions() throws Exception {
		String before = siteFile(c_FILE);
		Reply r = post("PolicyManagementRef_updateRule", "Order=99&ActionID=4&PermissionValue=0&Params=", admin);
		assertTrue(r.body.contains("The rule was not updated."), r.body);
		r = post("PolicyManagementRef_updateRule", "Order=-1&ActionID=x&PermissionValue=0&Params=", admin);
		assertTrue(r.body.contains("The rule was not added."), r.body);
		assertEquals(before, siteFile(c_FILE));

		String operator = addAndLogin("pmjOperator", "Operator");
		r = get("PolicyManagementRef_getPolicyManagementList", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		r = post("PolicyManagementRef_updateRule", "Order=-1&ActionID=4&PermissionValue=0&Params=", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		r = get("PolicyManagementRef_getRule?SelectedRule=0&NewOrderRule=0&NeedToSave=true&Params=0_-1", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		r = get("PolicyManagementRef_exportPolicyManagementSiteDest", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		assertEquals(before, siteFile(c_FILE));
		post("ManagementRef_removeUser", "UserName=pmjOperator", admin);
	}

	@Test
	void exportForAnotherSite() throws Exception {
		Reply r = get("PolicyManagementRef_exportPolicyManagementSiteDest", admin);
		assertTrue(r.head.contains(".nnz") && r.bytes.length > 4 && r.bytes[0] == 'P' && r.bytes[1] == 'K', r.head);
	}

	@Test
	void selectionDialog() throws Exception {
		Reply r = get("PolicyManagementRef_openSelectionDialog?SelectionType=device", admin);
		assertTrue(r.body.contains("<h3>device</h3>"), r.body);
	}

	@Test
	void recurringRuleIsListed() throws Exception {
		int rules = new PolicyManagement().getPolicyManagementList().size();
		post("PolicyManagementRef_updateRule", "Order=-1&ActionID=4&PermissionValue=1&Params=6_N9_Remote&IsRecurrence=true"
		        + "&Days=1,2,3&StartTime=08:00&EndTime=17:00", admin);
		StringBuilder order = new StringBuilder("0_-1");
		for (int i = 1; i <= rules; i++)
			order.append('_').append(i).append('_').append(i);
		try {
			Reply r = get("PolicyManagementRef_getPolicyManagementList", admin);
			assertTrue(r.body.contains("Sunday, Monday, Tuesday, 08:00 to 17:00"), r.body);
		} finally {
			post("PolicyManagementRef_updatePolicyManagementList", "NeedToSave=true&Params=" + order, admin);
		}
	}
}
