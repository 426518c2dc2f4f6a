package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.SiteClient.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Site settings: registration info, advanced settings with the mail server check, proxy, control panel. */
class SiteSettingsJobsTest extends ManagementTestBase {

	private static String parameters() throws Exception {
		return siteFile("Data/Configuration/SystemParameters.xml");
	}

	@Test
	void registrationInfo() throws Exception {
		Reply r = get("ManagementRef_loadSiteServer", admin);
		assertTrue(r.body.contains("ManagementRef_updateSiteServer"), r.body);

		String form = "ContactFirstName=Ann&ContactMiddleName=&ContactLastName=Lee&ContactPhone=1&ContactCompany=Acme"
		        + "&FriendlyName=SsjSite&Location=Lab&ContactEmail=";
		r = post("ManagementRef_updateSiteServer", form + "bad", admin);
		assertTrue(r.body.contains("User Email format"), r.body);
		assertFalse(parameters().contains("SsjSite"));
		r = post("ManagementRef_updateSiteServer", form + "ann%40example.com", admin);
		assertTrue(r.body.contains("The Site Server settings were saved."), r.body);
		assertTrue(parameters().contains("SsjSite") && parameters().contains("ann@example.com"));
		assertTrue(get("ManagementRef_loadSiteServer", admin).body.contains("SsjSite"));

		String operator = addAndLogin("ssjOperator", "Operator");
		r = post("ManagementRef_updateSiteServer", form.replace("SsjSite", "SsjOther") + "a%40b.c", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		assertFalse(parameters().contains("SsjOther"));
		post("ManagementRef_removeUser", "UserName=ssjOperator", admin);
	}

	@Test
	void advancedSettingsAndMailServerCheck() throws Exception {
		Reply r = get("ManagementRef_loadAdvancedSiteServer", admin);
		assertTrue(r.body.contains("ManagementRef_updateAdvancedSiteServer"), r.body);

		r = post("ManagementRef_updateAdvancedSiteServer", advancedSettings("", "81") + "&User=&Password=", admin);
		assertTrue(r.body.contains("The Site Server settings were saved."), r.body);
		assertTrue(parameters().contains("<Notify>81</Notify>"), "saved to SystemParameters.xml");

		// nothing answers SMTP there: the settings are saved, the mail server is not
		r = post("ManagementRef_updateAdvancedSiteServer", advancedSettings("localhost", "82") + "&User=&Password=", admin);
		assertTrue(r.body.contains("the mail settings are not valid"), r.body);
		assertTrue(parameters().contains("<Notify>82</Notify>"));
		assertFalse(parameters().contains("<ServerHost>localhost</ServerHost>"));

		// the check connects to the SMTP port the code uses (25)
		GreenMail smtp = smtpOnPort25();
		smtp.setUser("mailer", "mail-pw");
		smtp.start();
		try {
			r = post("ManagementRef_updateAdvancedSiteServer",
			        advancedSettings("127.0.0.1", "83") + "&User=mailer&Password=wrong", admin);
			assertTrue(r.body.contains("the mail settings are not valid"), r.body);
			r = post("ManagementRef_updateAdvancedSiteServer",
			        advancedSettings("127.0.0.1", "83") + "&User=mailer&Password=mail-pw", admin);
			assertTrue(r.body.contains("The Site Server settings were saved."), r.body);
			assertTrue(parameters().contains("<ServerHost>127.0.0.1</ServerHost>") && parameters().contains("mailer"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void proxySettings() throws Exception {
		try {
			Reply r = post("ManagementRef_updateAutoProxySetting",
			        "IsPolicyProblem=false&ProxyHost=127.0.0.1&ProxyPort=3128&EnableHTTP=on"
			        + "&ProxyHTTPHost=127.0.0.1&ProxyHTTPPort=3128",
			        null);
			assertEquals("127.0.0.1", System.getProperty("http.proxyHost"), r.body);
			r = post("ManagementRef_updateAutoProxySetting", "IsPolicyProblem=false&ProxyHost=&ProxyPort=", null);
			assertTrue(r.body.contains("Proxy settings not found"), r.body);

			r = post("SiteRef_autoDetectProxy", "ProxyAuthUser=u&ProxyAuthPass=p", null);
			assertTrue(r.body.contains("Basic dTpw"), r.body);
			assertTrue(siteFile("Data/Configuration/proxy.properties").contains("siteServer.ProxyAuthUser"));
		} finally {
			for (String p : new String[] {"http.proxyHost", "http.proxyPort", "proxySet", "https.proxySet",
			        "siteServer.ProxyAuthUser", "siteServer.ProxyAuthPass", "Proxy-Authorization"})
				System.clearProperty(p);
		}
	}

	@Test
	void controlPanelAndOnlineMode() throws Exception {
		boolean online = ConfigurationParameters.getInstance().is_online();
		Reply r = get("ManagementRef_getControlPanel", admin);
		assertTrue(r.body.contains("Online: " + online) && r.body.contains("ManagementRef_changeOnlineOfflineMode"), r.body);
		assertTrue(get("ManagementRef_getHiddenUpdateControlPanel", admin).body.contains("Online: " + online));

		r = post("ManagementRef_changeOnlineOfflineMode", "", admin);
		try {
			assertTrue(r.body.contains("Online: " + !online), r.body);
			assertTrue(parameters().contains("<IsOnline>" + !online + "</IsOnline>"));
			assertTrue(get("SiteRef_getStatus", admin).body.contains(">" + !online + "<"));
		} finally {
			r = post("ManagementRef_changeOnlineOfflineMode", "", admin);
		}
		assertTrue(r.body.contains("Online: " + online), r.body);

		String operator = addAndLogin("ssjPanel", "Operator");
		r = post("ManagementRef_changeOnlineOfflineMode", "", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		assertTrue(parameters().contains("<IsOnline>" + online + "</IsOnline>"));
		r = post("ManagementRef_resetVSE", "", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		post("ManagementRef_removeUser", "UserName=ssjPanel", admin);
		// (resetVSE itself deletes every device, report and log of the shared test server: tried by hand)
	}

	@Test
	void scriptFileUpload() throws Exception {
		assertTrue(get("ManagementRef_getUploadScriptFileDialog", admin).body.contains("ManagementRef_uploadScriptFile"));
		byte[] script = "print 1;\n".getBytes(StandardCharsets.UTF_8);
		Reply r = client.upload("ManagementRef_uploadScriptFile", new String[][] {{"name", "ssj.pl"}}, "file", "ssj.pl",
		        script, admin);
		assertTrue(r.body.contains("DONE"), r.body);
		assertEquals("print 1;\n", siteFile("Data/script_files/ssj.pl"));

		r = client.upload("ManagementRef_uploadScriptFile", new String[][] {{"name", "../ssj-out.pl"}}, "file",
		        "ssj-out.pl", script, admin);
		assertFalse(r.body.contains("DONE"), r.body);
		assertFalse(new File(System.getProperty("user.dir"), "Data/ssj-out.pl").exists());
	}

	@Test
	void registrationExport() throws Exception {
		// (sendToSupport to the central server stand-in: RemoteServersJobsTest)
		CentralFixture.master(client, admin);
		Reply r = get("ManagementRef_loadExportRegistrationSettings", admin);
		assertTrue(r.body.contains("<option value=\"" + CentralFixture.MASTER + "\">"), r.body);
		r = post("ManagementRef_exportRegistrationSettings", "RemoteVendorServer1=" + CentralFixture.MASTER, admin);
		assertTrue(r.head.contains(".nnz") && r.bytes.length > 4 && r.bytes[0] == 'P' && r.bytes[1] == 'K', r.head);
	}
}
