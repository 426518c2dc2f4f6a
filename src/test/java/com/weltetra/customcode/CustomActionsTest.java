package com.weltetra.customcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.Encrypter;
import com.zerog.ia.api.pub.StandInHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer's custom actions, each loaded by class name and run through the stand-in host. */
class CustomActionsTest {
	@TempDir
	File dir;

	/** Runs the host with the given arguments; returns what it printed (status and variables). */
	static String host(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StandInHost().run(args, new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	@Test
	void companyNameValidator() throws Exception {
		String name = "com.weltetra.customcode.companynamevalidator.CompanyNameValidator";
		assertTrue(host(name, "COMPANY_NAME=Acme Ltd.").contains("IS_COMPANY_NAME_VALID=true\n"));
		String bad = host(name, "COMPANY_NAME=Acme <Ltd>");
		assertTrue(bad.contains("IS_COMPANY_NAME_VALID=false\nIS_COMPANY_NAME_VALID_MSG=The field contains illegal characters"),
		        bad);
	}

	@Test
	void portValidator() throws Exception {
		String name = "com.weltetra.customcode.portvalidator.PortValidator";
		try (ServerSocket busy = new ServerSocket(0)) {
			assertTrue(host(name, "SITEPORT=" + busy.getLocalPort()).contains("IS_PORT_VALID_MSG=The Port is busy"));
		}
		assertTrue(host(name, "SITEPORT=65536").contains("between 1 and 65535"));
	}

	@Test
	void licenseValidatorRefusesMalformedText() throws Exception {
		String out = host("com.weltetra.customcode.licensevalidator.LicenseValidator", "SITE_LICENSE=not a licence");
		assertTrue(out.contains("IS_LICENSE_VALID=false\nIS_LICENSE_VALID_MSG=Invalid VSE License"), out);
	}

	@Test
	void checkConnectivityToTheMasterServer() throws Exception {
		String name = "com.weltetra.customcode.checkconectivitytocs.CheckConectivityToCS";
		try (ServerSocket cs = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			File conf = new File(dir, "Install/Generic/4.6/Data/Configuration");
			conf.mkdirs();
			Encrypter.encryptFile(new File(conf, "RemoteSupportServers.nne").getPath(),
			        "<RemoteVendorServerList><RemoteVendorServer Master=\"false\"><CommunicationMethod HttpUrl=\"127.0.0.1:1\"/>"
			        + "</RemoteVendorServer><RemoteVendorServer Master=\"true\">"
			        + "<CommunicationMethod HttpUrl=\"\" DirectUrl=\"127.0.0.1:"
			        + cs.getLocalPort() + "\"/></RemoteVendorServer></RemoteVendorServerList>");
			String out = host(name, "EXTRACTOR_DIR=" + dir, "VSE_VERSION=4.6");
			assertTrue(out.contains("COMM_SERVER_CONNECTIVITY_RESULT=Connection to 127.0.0.1:" + cs.getLocalPort()
			        + " succeeded"), out);
		}
		assertTrue(host(name, "VSE_VERSION=4.6").contains("Nonfatal: Installer path not specified"));
	}

	@Test
	void hostInfo() throws Exception {
		String out = host("com.zerog.ia.customcode.actions.HostInfo");
		assertTrue(out.contains("Status: HostInfo\n") && out.contains("\nIP=") && out.contains("\nLOCAL_HOST="), out);
	}

	@Test
	void jvmMemoryIsCappedAndLeavesRoomOutsideTheHeap() throws Exception {
		String name = "com.weltetra.common.plugin.calcJvmMemoryParams.CalcJvmMemoryParams";
		assertTrue(host(name, "TOTAL_MEMORY_MB=4096").contains("JVM_INITIAL_MEMORY=717\nJVM_MAX_MEMORY=1433\n"));
		assertTrue(host(name, "TOTAL_MEMORY_MB=900").contains("JVM_INITIAL_MEMORY=300\nJVM_MAX_MEMORY=600\n"));
	}

	@Test
	void modifyString() throws Exception {
		String out = host("com.weltetra.common.plugin.modifyString.ModifyString", "MS_STRING_TO_CONVERT=/opt/Site/v4.6",
		        "MS_SEARCH_AND_REPLACE=first", "MS_SEARCH_STRING=[0-9]", "MS_REPLACE_STRING=X");
		assertTrue(out.contains("MS_NEW_SAR_STRING=/opt/Site/vX.6\nMS_PARENT_DIR=/opt/Site\n"), out);
		assertTrue(out.contains("MS_ROOT_DIR=" + File.separator + "\n") && out.contains("MS_STRING_UPPERCASE=/OPT/SITE/V4.6\n"));
	}

	@Test
	void readStringFromFile() throws Exception {
		File props = new File(dir, "site.properties");
		Files.write(props.toPath(), "name=x\nsite.port=8443\n".getBytes(StandardCharsets.UTF_8));
		String name = "com.weltetra.common.plugin.readstringfromfile.ReadStringFromFile";
		String out = host(name, "FILE_LOCATION=" + props, "SEARCH_STRING=site.port=([0-9]+)");
		assertTrue(out.contains("RS_IS_FILE_EXIST=true\nRS_MATCH_VALUE=8443\n"), out);
		out = host(name, "-u", "FILE_LOCATION=" + dir + "/none", "IS_PROPERTIES_FILE_OPTIONAL=true", "SEARCH_STRING=(x)");
		assertEquals(-1, out.indexOf("RS_MATCH_VALUE"));
		assertTrue(out.contains("RS_IS_FILE_EXIST=false\n"), out);
	}
}
