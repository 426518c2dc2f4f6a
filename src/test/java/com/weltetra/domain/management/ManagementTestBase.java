package com.weltetra.domain.management;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.weltetra.common.tool.Encrypter;
import com.weltetra.test.SiteClient;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;

import zenmeren.LocaleManager;

/**
 * Shared start for the job tests: the server behind the licence check, a client and the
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

	/** The form of ManagementRef_updateAdvancedSiteServer, the other settings as the site template has them (capacity in KB). */
	protected static String advancedSettings(String serverHost, String notify) {
		return "ShouldPingHTTP=false&ShouldPingSecured=false&ServerHost=" + serverHost + "&DebugLevel=3"
		        + "&DBMaxSizeMb=100&RASessionsDBMaxSizeMb=100&MaximumReports=100&MaxNumberOfDataCollectionFilesPerDevice=10"
		        + "&MaximumCapacity=1048576&Notify=" + notify + "&SyslogPort=0&SyslogDBCapacity=1000&SnmpEventPort=0"
		        + "&SnmpEventDBCapacity=1000&CommAckTimeoutHttp=60&CommAckTimeoutTcp=60&CommAckTimeoutDirect=60"
		        + "&SNMPSeverity=1&SNMPPort=162";
	}

	/** The advanced settings form (server host 127.0.0.1) with this report quota. */
	public static String quota(int maximumReports, int notify) {
		return advancedSettings("127.0.0.1", String.valueOf(notify)).replace("&MaximumReports=100&",
		        "&MaximumReports=" + maximumReports + "&");
	}

	/** The text of log/<kind>/<kind>_log ("alarms", "audit", "operational"); "" before it is written. */
	public static String log(String kind) {
		File f = new File(System.getProperty("user.dir"), "log/" + kind + "/" + kind + "_log");
		try {
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An SMTP server (not started) on 127.0.0.1:25, the port the code uses; the test is skipped when that port
	 * can not be bound here.
	 */
	protected static GreenMail smtpOnPort25() {
		boolean free;
		try (ServerSocket s = new ServerSocket(25, 1, InetAddress.getLoopbackAddress())) {
			free = true;
		} catch (Exception e) {
			free = false;
		}
		Assumptions.assumeTrue(free, "127.0.0.1:25 can not be bound here");
		return new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	}
}
