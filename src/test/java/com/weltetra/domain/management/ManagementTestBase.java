package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

import zenmeren.LocaleManager;

/**
 * Shared start for the management job tests: the server behind the licence check, a client and the
 * administrator's session. Users made here carry the prefix of their test class.
 */
public abstract class ManagementTestBase {

	protected static SiteClient client;
	protected static String admin;

	@BeforeAll
	static void startServer() throws IOException {
		client = new SiteClient(TestLauncher.ensureStarted());
		admin = client.login("admin", "admin");
		assertNotNull(admin, "admin login");
	}

	protected static SiteClient.Reply post(String requestType, String body, String cookie) throws IOException {
		return client.post(requestType, body, cookie);
	}

	protected static SiteClient.Reply get(String requestTypeWithQuery, String cookie) throws IOException {
		return client.get(requestTypeWithQuery, cookie);
	}

	/** A file of the run's site folder (the working directory) as text. */
	protected static String siteFile(String relativePath) throws IOException {
		return new String(Files.readAllBytes(new File(System.getProperty("user.dir"), relativePath).toPath()),
		        StandardCharsets.UTF_8);
	}

	protected static String usersFile() throws Exception {
		return Encrypter.decryptFile(new File(System.getProperty("user.dir"), "Data/Configuration/UsersList.nne").getPath());
	}

	/** The form of ManagementRef_addNewUser / updateUser for a user of the given type. */
	protected static String userForm(String name, String password, String type, String email) {
		return "UserName=" + SiteClient.enc(name) + "&UserPassword=" + SiteClient.enc(password) + "&UserType=" + type
		        + "&DisplayName=" + SiteClient.enc(LocaleManager.getInstance().getDisplayName("en_US"))
		        + "&UserFirstName=First&UserMiddleName=&UserLastName=Last&UserEmail=" + SiteClient.enc(email)
		        + "&UserPhoneNumber=123&SystemActive=on&SystemSeverity=2&KnowledgeSeverity=2";
	}

	/** Adds a user through the administrator's session and logs it in. */
	protected static String addAndLogin(String name, String type) throws IOException {
		post("ManagementRef_addNewUser", userForm(name, "pw-" + name, type, ""), admin);
		return client.login(name, "pw-" + name);
	}
}
