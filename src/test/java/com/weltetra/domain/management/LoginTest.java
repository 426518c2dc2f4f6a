package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.test.SiteClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Login flow behind the licence check: login page, Entry, Main screen, Logout, refused login. */
class LoginTest {

	private static SiteClient client;

	@BeforeAll
	static void start() {
		client = new SiteClient(TestLauncher.ensureStarted());
	}

	@Test
	void startUpCompletesBehindTheLicenceCheck() throws Exception {
		assertNull(TestLauncher.startUpFailure());
		SiteClient.Reply status = client.get("SiteRef_getInitialingStatus", null);
		assertTrue(status.body.contains("<span id=\"IsWaiting\">false</span>"), status.body);
	}

	@Test
	void loginOpensTheMainScreenUntilLogout() throws Exception {
		SiteClient.Reply page = client.get("/siteserver", null);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("name=\"LoginPassword\""), page.body);

		String cookie = client.login("admin", "admin");
		assertNotNull(cookie);
		SiteClient.Reply main = client.get("SiteRef_Main", cookie);
		assertEquals(200, main.status);
		assertTrue(main.body.contains("<span id=\"LoginName\">admin</span>"), main.body);

		SiteClient.Reply logout = client.get("SiteRef_Logout", cookie);
		assertTrue(logout.body.contains("name=\"LoginPassword\""), logout.body);
		SiteClient.Reply after = client.get("SiteRef_Main", cookie);
		assertEquals(403, after.status);
		assertTrue(after.body.contains("SiteRef_Login"), after.body);
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		SiteClient.Reply r = client.post("SiteRef_Entry", "LoginName=admin&LoginPassword=wrong", null);
		assertEquals(403, r.status);
		assertTrue(r.body.contains("Wrong+user+name+or+password"), r.body);
	}
}
