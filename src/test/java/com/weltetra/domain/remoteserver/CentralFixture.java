package com.weltetra.domain.remoteserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.comsrv.CentralServerStandIn;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.test.ChildJvm;
import com.weltetra.test.SiteClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The central server stand-in shared by the remote-server, task and remote-access tests of one test
 * JVM (HTTP and TCP on free 127.0.0.1 ports), the site put online, and the AutoTcp master "9000"
 * that delivers the stand-in's outbox at once.
 */
public final class CentralFixture {

	public static final String MASTER = "9000";

	private static CentralServerStandIn central;
	public static int httpPort, tcpPort;

	private CentralFixture() {
	}

	public static synchronized CentralServerStandIn central() throws IOException {
		if (central == null) {
			central = new CentralServerStandIn(new File(System.getProperty("user.dir"), "../central"), MASTER);
			httpPort = central.startHttp(0);
			tcpPort = central.startTcp(0);
		}
		return central;
	}

	public static String siteId() {
		return ConfigurationParameters.getInstance().getSiteID();
	}

	/** Puts the site online (the control panel toggles it). */
	public static void online(SiteClient client, String cookie) throws IOException {
		if (!ConfigurationParameters.getInstance().is_online())
			client.get("ManagementRef_changeOnlineOfflineMode", cookie);
	}

	/** The form of ManagementRef_addRemoteServer / updateRemoteServer. */
	public static String serverForm(String id, String method, String address, boolean master) {
		return "ID=" + id + "&FriendlyName=Central+" + id + "&Description=stand-in&Master=" + master
		        + "&isSubscriber=false&MethodType=" + method + "&HttpUrl=" + (method.startsWith("Auto") ? address : "")
		        + "&HttpInterval=1&SSLConnection=false&DirectUrl=" + (method.equals("Direct") ? address : "")
		        + "&EnableRemoteAccess=false&RemoteAccessServer=";
	}

	/** Makes the AutoTcp stand-in server "9000" the master (adding it the first time). */
	public static synchronized void master(SiteClient client, String cookie) throws IOException {
		central();
		online(client, cookie);
		RemoteServerFacade servers = RemoteServerFacadeFactory.getRemoteServers();
		if (MASTER.equals(servers.getMasterVendorID()))
			return;
		if (servers.getAllServiceCenters().stream().anyMatch(e -> e.getServerId().equals(MASTER)))
			client.post("ManagementRef_setMaster", "ID=" + MASTER, cookie);
		else
			client.post("ManagementRef_addRemoteServer", serverForm(MASTER, "AutoTcp", "127.0.0.1:" + tcpPort, true), cookie);
	}

	/** The problem reports (R messages) that reached the central server. */
	public static long reports() throws IOException {
		return central().received().stream().filter(f -> f.getName().startsWith("R")).count();
	}

	public static void awaitReports(long count) throws Exception {
		assertTrue(await(() -> reports() >= count), "report message at the central server");
	}

	/** The text of a message that reached the central server: the first entry of each of its zipped objects. */
	public static String messageText(File message) {
		StringBuilder b = new StringBuilder();
		try (ZipInputStream outer = new ZipInputStream(new FileInputStream(message))) {
			for (ZipEntry e; (e = outer.getNextEntry()) != null;)
				try (ZipInputStream inner = new ZipInputStream(new ByteArrayInputStream(outer.readAllBytes()))) {
					if (inner.getNextEntry() != null)
						b.append(new String(inner.readAllBytes(), StandardCharsets.UTF_8));
				}
		} catch (IOException e) {
			// a message still being written
		}
		return b.toString();
	}

	/** Waits up to 20 s for the condition (one that throws counts as not true yet). */
	public static boolean await(ChildJvm.Condition condition) throws InterruptedException {
		return ChildJvm.waitFor(condition, 20000);
	}
}
