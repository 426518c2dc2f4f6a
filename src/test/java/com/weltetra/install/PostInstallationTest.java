package com.weltetra.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.test.ChildJvm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The post-install action through the stand-in installer host (own JVM: it sets up the logger), on
 * a made installer package, watchdog folder and, for the upgrade, an old site.
 */
class PostInstallationTest {
	@TempDir
	File dir;
	// the template as shipped (the working copy is rewritten by the running site)
	private final File conf = System.getProperty("basedir") != null
	        ? new File(System.getProperty("basedir"), "site/Data/Configuration") : new File("Data/Configuration");

	private void write(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@BeforeEach
	void layout() throws IOException {
		// the package: defaults file (with the tags the action fills), users list, service and post-install scripts
		write("ext/Install/Generic/SystemParameters.xml", read(new File(conf, "SystemParameters.xml")));
		new File(dir, "ext/Install/Generic/Data/Configuration").mkdirs();
		Files.copy(new File(conf, "UsersList.nne").toPath(),
		        new File(dir, "ext/Install/Generic/Data/Configuration/UsersList.nne").toPath());
		write("ext/Install/Generic/set_active.sh", "echo \"$1\" > \"$(dirname \"$0\")/set_active.out\"\n");
		write("ext/Install/Generic/CustomActions/PostInstall.pl",
		        "read line; echo \"$3 $4 $line\" > \"$2/PostInstall.out\"; echo \"got $line\"\n");
		// the task file the site left for the new site
		write("watchdog/In/SiteServer/Data/Tasks/t1.xml", "<Task/>");
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void run(String previousVersion) throws Exception {
		write("vars.properties", "SITE_LICENSE=S7D\nPRODUCT_VERSION_NUMBER=4.6.0.12\nSITENAME=Lab-1\nSITEPORT=18446\n"
		        + "COMPANY_NAME=Acme\nVSE_PERL_PATH=sh\nNSA_VSE_PREVIOUS_VERSION=" + previousVersion + "\nEXTRACTOR_DIR=" + dir
		        + "/ext\nUSER_INSTALL_DIR=" + dir + "/SiteServer\nVSE_INSTALL_DIR=" + dir
		        + "/SiteServer\nVSE_PREVIOUS_PATH=" + dir
		        + "/old\nWATCHDOG_DIR=" + dir + "/watchdog\n");
		Process p = ChildJvm.start(dir, "com.zerog.ia.api.pub.StandInHost", PostInstallation.class.getName(),
		        "-p", "vars.properties");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(read("watchdog/PostInstall.log").contains("Post install actions finished successfully."),
		        read("watchdog/PostInstall.log"));
	}

	@Test
	void install() throws Exception {
		run("0");
		String parameters = read("SiteServer/Data/Configuration/SystemParameters.xml");
		assertTrue(parameters.contains("<FriendlyName>Lab-1</FriendlyName>") && parameters.contains("Port=\"18446\"")
		        && parameters.contains("ID=\"7\""), parameters);
		assertTrue(new File(dir, "SiteServer/Data/Tasks/t1.xml").exists());
		assertEquals("1", read("SiteServer/set_active.out").trim());
		assertTrue(read("SiteServer/CustomActions/PostInstall.out").startsWith("Install 18446 start"));
		// the script's output, collected by ProcessEngine
		assertTrue(read("watchdog/PostInstall.log").contains("Result is: got start"), read("watchdog/PostInstall.log"));
		assertFalse(new File(dir, "watchdog/Out/result.xml").exists());
	}

	@Test
	void upgradeKeepsTheOldSettingsAndData() throws Exception {
		write("old/Data/Configuration/SystemParameters.xml", read(new File(conf, "SystemParameters.xml"))
		        .replaceAll("<FriendlyName>[^<]*", "<FriendlyName>OldName")
		        .replace("<OutgoingDir></OutgoingDir>", "<OutgoingDir>" + dir
		        + "/old/Data/TransferFileOutgoingDir/</OutgoingDir>")
		        .replace("<IncomingDir></IncomingDir>", "<IncomingDir>/srv/in/</IncomingDir>"));
		Files.copy(new File(conf, "UsersList.nne").toPath(), new File(dir, "old/Data/Configuration/UsersList.nne").toPath(),
		        StandardCopyOption.REPLACE_EXISTING);
		write("old/log/alarms/a.log", "alarm");
		run("4.5.0");
		String parameters = read("SiteServer/Data/Configuration/SystemParameters.xml");
		assertTrue(parameters.contains("<FriendlyName>OldName</FriendlyName>")
		        && parameters.contains("<IncomingDir>/srv/in/</IncomingDir>")
		        && parameters.contains("<OutgoingDir>" + dir + "/SiteServer/Data/TransferFileOutgoingDir/</OutgoingDir>"),
		        parameters);
		assertEquals("alarm", read("SiteServer/log/alarms/a.log"));
		assertTrue(Encrypter.decryptFile(dir + "/SiteServer/Data/Configuration/UsersList.nne").contains("Name=\"System\""));
		assertFalse(Encrypter.decryptFile(dir + "/SiteServer/Data/Configuration/UsersList.nne").contains("Password=\"System\""));
		assertTrue(read("watchdog/Out/result.xml").contains("EC=\"0\""));
		assertTrue(read("SiteServer/CustomActions/PostInstall.out").startsWith("Upgrade 18446 "));
	}

	@Test
	void proxyFileKeepsTheProxyPasswordEncrypted() throws Exception {
		write("m.xml", "<SiteServer><ProxyAuthUser>u</ProxyAuthUser><ProxyAuthPass>p</ProxyAuthPass><Authentication/>"
		        + "<ProxyHTTP/><ProxySecured/></SiteServer>");
		new ManagementHandler(dir + "/m.xml").createPropFile(dir + "/proxy.properties");
		// "dTpw" is the Base64 of "u:p"
		assertFalse(read("proxy.properties").contains("dTpw"), read("proxy.properties"));
	}
}
