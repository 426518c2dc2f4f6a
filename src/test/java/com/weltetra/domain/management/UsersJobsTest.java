package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.weltetra.test.SiteClient.Reply;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.naming.Context;

import org.junit.jupiter.api.Test;

import zenmeren.LocaleManager;

/** Users: add, list, load, update, my profile, remove, permissions and the LDAP login. */
class UsersJobsTest extends ManagementTestBase {

	@Test
	void userLifeCycle() throws Exception {
		Reply r = get("ManagementRef_loadAddNewUser", admin);
		assertTrue(r.body.contains("ManagementRef_addNewUser") && r.body.contains("<option value=\"Operator\">"), r.body);
		r = post("ManagementRef_addNewUser", userForm("ujUser", "pw1", "Operator", "u@example.com"), admin);
		assertTrue(r.body.contains("User ujUser was added."), r.body);
		assertTrue(usersFile().contains("Name=\"ujUser\""), "written to UsersList.nne");

		r = get("ManagementRef_getUsersList", admin);
		assertTrue(r.body.contains("ujUser") && r.body.contains("Operator"), r.body);

		r = get("ManagementRef_loadUpdateUser?UserName=ujUser", admin);
		assertTrue(r.body.contains("ManagementRef_updateUser") && r.body.contains("u@example.com"), r.body);

		r = post("ManagementRef_updateUser", userForm("ujUser", "pw2", "Operator", "new@example.com"), admin);
		assertTrue(r.body.contains("User ujUser was updated."), r.body);
		assertTrue(usersFile().contains("new@example.com"));
		assertNull(client.login("ujUser", "pw1"), "old password refused");
		String user = client.login("ujUser", "pw2");
		assertNotNull(user, "new password accepted");

		r = get("ManagementRef_loadMyProfile", admin);
		assertTrue(r.body.contains("name=\"IsMyProfile\" value=\"true\"") && r.body.contains("admin"), r.body);
		r = get("ManagementRef_loadOperatorSettings", admin);
		assertTrue(r.body.contains("ManagementRef_updateUser"), r.body);

		r = post("ManagementRef_removeUser", "UserName=ujUser", admin);
		assertTrue(r.body.contains("User ujUser was removed."), r.body);
		assertFalse(usersFile().contains("Name=\"ujUser\""), r.body);
		assertNull(client.login("ujUser", "pw2"), "removed user cannot log in");
	}

	@Test
	void userRulesAndPermissions() throws Exception {
		Reply r = post("ManagementRef_addNewUser", userForm("ujBad", "pw", "Operator", "not-an-email"), admin);
		assertTrue(r.body.contains("User Email format"), r.body);
		assertFalse(usersFile().contains("ujBad"));

		String operator = addAndLogin("ujOperator", "Operator");
		assertNotNull(operator);
		r = post("ManagementRef_addNewUser", userForm("ujOperator", "pw", "Operator", ""), admin);
		assertTrue(r.body.contains("User ujOperator already exists."), r.body);

		// an operator may not see or change users
		r = get("ManagementRef_getUsersList", operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		r = post("ManagementRef_addNewUser", userForm("ujByOperator", "pw", "Admin", ""), operator);
		assertTrue(r.body.contains("You may not do this action."), r.body);
		assertFalse(usersFile().contains("ujByOperator"));
		r = post("ManagementRef_removeUser", "UserName=admin", operator);
		assertTrue(usersFile().contains("Name=\"admin\""), r.body);

		// nobody removes himself; unknown users are reported
		r = post("ManagementRef_removeUser", "UserName=admin", admin);
		assertTrue(r.body.contains("You cannot remove yourself"), r.body);
		assertTrue(usersFile().contains("Name=\"admin\""), r.body);
		r = post("ManagementRef_removeUser", "UserName=ujNobody", admin);
		assertTrue(r.body.contains("User ujNobody does not exist."), r.body);
		post("ManagementRef_removeUser", "UserName=ujOperator", admin);
	}

	@Test
	void ldapLogin() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=ujLdap,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
		        "uid: ujLdap", "cn: Ldap User", "sn: User", "userPassword: ldap-secret");
		ldap.add("dn: uid=ujOnlyLdap,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
		        "uid: ujOnlyLdap", "cn: Only Ldap", "sn: Ldap", "userPassword: ldap-secret");
		ldap.startListening();
		post("ManagementRef_addNewUser", userForm("ujLdap", "site-password", "Operator", ""), admin);
		Method setValue = ConfigurationParameters.class.getDeclaredMethod("setValue", String.class, String.class);
		setValue.setAccessible(true);
		System.setProperty(Context.PROVIDER_URL, "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com");
		setValue.invoke(ConfigurationParameters.getInstance(), "UserAuthMode", "ldap");
		try {
			assertNotNull(client.login("ujLdap", "ldap-secret"), "directory password accepted");
			assertNull(client.login("ujLdap", "site-password"), "site password no longer counts");
			assertNull(client.login("ujLdap", "wrong"), "wrong directory password");
			assertNull(client.login("ujLdap", ""), "empty password");
			assertNull(client.login("ujOnlyLdap", "ldap-secret"), "not a site user");
		} finally {
			setValue.invoke(ConfigurationParameters.getInstance(), "UserAuthMode", "native");
			System.clearProperty(Context.PROVIDER_URL);
			ldap.shutDown(true);
			post("ManagementRef_removeUser", "UserName=ujLdap", admin);
		}
	}

	@Test
	void adminUpdatesItsOwnProfile() throws Exception {
		Reply r = post("ManagementRef_updateUser",
		        userForm("admin", "admin", "Admin", "me@example.com") + "&IsMyProfile=true", admin);
		assertTrue(r.body.contains("User admin was updated."), r.body);
		assertTrue(usersFile().contains("<Email>me@example.com</Email><PhoneNumber>123</PhoneNumber>"), usersFile());
	}

	@Test
	void languageListReloadsWhileOthersLookUpTheLocale() throws Exception {
		LocaleManager locales = LocaleManager.getInstance();
		Thread reloads = new Thread(() -> {
			for (int i = 0; i < 2000; i++)
				locales.getAllLocalesDisplayNames();
		});
		reloads.start();
		while (reloads.isAlive()) {
			assertNotNull(locales.getLocale("en_US"));
			assertTrue(locales.getAllLocalesDisplayNames().contains("English (United States)"));
		}
		reloads.join();
	}

	@Test
	void unknownLocaleOrMissingBundleGivesNoText() {
		assertEquals("<Localization></Localization>", LocaleManager.getInstance().getLabelsXml("xx_YY"));
		assertEquals("", LocaleManager.getInstance().getPropertyKeyValue("alarms", "en_US", "alarms.1.DT"));
	}

	@Test
	void labelWithXmlCharactersKeepsTheUserFormShown() throws Exception {
		Path labels = Paths.get(System.getProperty("user.dir"), "Data/Configuration/Locales/labels_en_US.properties");
		byte[] before = Files.readAllBytes(labels);
		Files.write(labels, "ujLabel=Tom & <Jerry>\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		try {
			Reply r = get("ManagementRef_loadAddNewUser", admin);
			assertTrue(r.body.contains("ManagementRef_addNewUser"), r.body);
			assertTrue(LocaleManager.getInstance().getLabelsXml("en_US").contains("<ujLabel>Tom &amp; &lt;Jerry&gt;</ujLabel>"));
		} finally {
			Files.write(labels, before);
		}
	}
}
