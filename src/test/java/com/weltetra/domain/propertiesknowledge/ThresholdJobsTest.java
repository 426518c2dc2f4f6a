package com.weltetra.domain.propertiesknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.collection.CollectionFixture;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.productline.TestProductLine;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Local values (thresholds) of analysis rules, for a product line and for a device, kept in ThresholdDB. */
class ThresholdJobsTest extends ManagementTestBase {

	@BeforeAll
	static void start() throws Exception {
		TestProductLine.writeAndImport(client, admin, "H3PLTHR");
		TestProductLine.addDevice(client, admin, "H3PLTHR", "H3PLTHRName", "H3T1", "h3thr1", "127.0.0.1", "");
	}

	/** VALUE_1 of the row, or null without a row. */
	private static String value(String table, String owner, String id) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(SiteManager.getPathForConfiguration() + "db_connection.properties")) {
			p.load(in);
		}
		try (Connection c = DriverManager.getConnection(ConfigurationParameters.getInstance().getThresholdDbURL(), p);
		        PreparedStatement ps = c.prepareStatement("SELECT VALUE_1 FROM " + table + " WHERE " + owner
		        + " = ? AND ANALYSIS_RULE_ID = '1'")) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void productLineValuesAreSavedShownAndRestored() throws Exception {
		SiteClient.Reply r = client.get("AnalysisRulesLocalValuesRef_getAllPropertiesForPL?PLID=H3PLTHR", admin);
		assertTrue(r.body.contains("High CPU") && r.body.contains("90"), r.body);
		String form = "entityId=H3PLTHR&entityType=Product+Line&arId=1&arCondition=8&newArg2=&newArg1=";
		assertTrue(client.post("AnalysisRulesLocalValuesRef_addUpdateARLocalValuesForPL", form + "95", admin).body
		        .contains("local+values+were+saved"));
		assertEquals("95", value("PRODUCT_LINE_THRESHOLD_T", "PRODUCT_LINE_ID", "H3PLTHR"));
		client.post("AnalysisRulesLocalValuesRef_addUpdateARLocalValuesForPL", form + "97", admin);
		assertEquals("97", value("PRODUCT_LINE_THRESHOLD_T", "PRODUCT_LINE_ID", "H3PLTHR"));
		r = client.get("AnalysisRulesLocalValuesRef_viewAnalysisRulesDetails?entityId=H3PLTHR&entityType=Product+Line"
		        + "&arId=1", admin);
		assertTrue(r.body.contains("value=\"97\""), r.body);

		r = client.post("AnalysisRulesLocalValuesRef_restoreSingleARLocalValues",
		        "entityId=H3PLTHR&entityType=Product+Line&arId=1", admin);
		assertTrue(r.body.contains("default+values+were+restored"), r.body);
		assertEquals(null, value("PRODUCT_LINE_THRESHOLD_T", "PRODUCT_LINE_ID", "H3PLTHR"));
	}

	@Test
	void deviceValuesAreSavedAndRestoredByList() throws Exception {
		Device device = DeviceFacadeFactory.getDeviceFacade().getDevice(new DeviceSN("H3T1   H3PLTHR"));
		SiteClient.Reply r = client.get("AnalysisRulesLocalValuesRef_getAllPropertiesForDevice?DeviceID=" + device.get_id(),
		        admin);
		assertTrue(r.body.contains("h3thr1") && r.body.contains("High CPU"), r.body);
		r = client.post("AnalysisRulesLocalValuesRef_addUpdateARLocalValuesForPL",
		        "entityId=H3T1+++H3PLTHR&entityType=Device&arId=1&arCondition=8&newArg1=80&newArg2=", admin);
		assertTrue(r.body.contains("local+values+were+saved"), r.body);
		assertEquals("80", value("DEVICE_THRESHOLD_T", "DEVICE_ID", "H3T1   H3PLTHR"));

		r = client.post("AnalysisRulesLocalValuesRef_restoreAnalysisRuleList",
		        "revertId=H3T1+++H3PLTHR&revertType=Device&revertArList=1", admin);
		assertTrue(r.body.contains("default values were restored"), r.body);
		assertEquals(null, value("DEVICE_THRESHOLD_T", "DEVICE_ID", "H3T1   H3PLTHR"));
	}

	/** The details of a rule need the right to view the rules, as the lists do. */
	@Test
	void ruleDetailsAreRefusedWithoutTheViewRight() throws Exception {
		String operator = addAndLogin("h3thrOperator", "Operator");
		SiteClient.Reply r = client.get("AnalysisRulesLocalValuesRef_viewAnalysisRulesDetails?entityId=H3PLTHR"
		        + "&entityType=Product+Line&arId=1", operator);
		assertTrue(r.body.contains("You may not do this action.") && !r.body.contains("High CPU"), r.body);
	}

	/** A rule whose second argument comes before the first in the rules file is read with its values. */
	@Test
	void ruleWithTheSecondArgumentFirstIsShown() throws Exception {
		String rules = "<P PID=\"1\" PDT=\"2\" ObID=\"1\" Ct=\"1\" ON=\"1\"><PrN>CPU</PrN><PrD>CPU load</PrD>"
		        + "<Ob SeqNo=\"1\" Pro=\"1\"><N>System</N></Ob><ARL><AR ID=\"1\" SE=\"2\"><N>High CPU</N><O>1</O><C>8</C>"
		        + "<A2 T=\"0\"><V>\"\"</V></A2><A1 T=\"0\"><V>\"90\"</V></A1><Dsc>CPU above limit</Dsc><Am T=\"1\"/>"
		        + "<SA><PI>1</PI><C>9</C><A1/><V>\"1\"</V><DT>CPU above limit</DT></SA><AL/></AR></ARL></P>";
		Calendar now = Calendar.getInstance();
		File file = TestProductLine.write(File.createTempFile("h3pl", ".nnz"), "Site", "H3PLTHS", "H3PLTHSName", now,
		        CollectionFixture.protocols("<GetCommunityName>public</GetCommunityName>", null, null, null, null, false,
		        false), rules, "<CPBody><Model MID=\"1\"/></CPBody>", "CollectionProfileIndex",
		        TestProductLine.profile("H3PLTHS", "H3PLTHSName", now, 1, "Basic", false, 1, CollectionFixture.ONCE));
		assertTrue(TestProductLine.importFile(client, admin, file, false).body.contains("was+imported"));
		SiteClient.Reply r = client.get("AnalysisRulesLocalValuesRef_getAllPropertiesForPL?PLID=H3PLTHS", admin);
		assertTrue(r.body.contains("High CPU") && r.body.contains("90"), r.body);
	}
}
