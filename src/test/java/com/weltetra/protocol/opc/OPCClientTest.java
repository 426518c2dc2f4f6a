package com.weltetra.protocol.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.PkiFileBasedCertificateValidator.CertificateCheck;
import com.prosysopc.ua.PkiFileBasedCertificateValidator.ValidationResult;
import com.weltetra.domain.management.TestLauncher;
import com.weltetra.test.ChildJvm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import standin.OpcUaDevice;

/**
 * The OPC UA client jobs against a local device stand-in, inside the started Site Server (its
 * ClientFactory.init ran with the site's settings): read, connection and login failures,
 * certificate trust and renewal, the connection maintenance job and the disconnection of all clients.
 */
class OPCClientTest {

	private static OpcUaDevice device;
	private static String uri;

	@BeforeAll
	static void start(@TempDir Path pki) throws Exception {
		TestLauncher.ensureStarted();
		int port = ChildJvm.freePort();
		device = new OpcUaDevice(port, "operator", "secret", pki.toFile());
		device.start();
		uri = "opc.tcp://127.0.0.1:" + port;
	}

	@AfterAll
	static void stop() throws Exception {
		device.stop();
	}

	static ProtocolSettings settings(String deviceUri, SecurityModeType security, String user, String password,
	        int inactivityMinutes) {
		return new ProtocolSettings("Site", "SiteServerOPC", "urn:site-server:test", "urn:site-server", deviceUri, (short) 5000,
		        (short) inactivityMinutes, security, UserIdentityType.CREDENTIALS, user, password);
	}

	@Test
	void tellsReadConnectionAndLoginFailuresApart() throws Exception {
		OPCClient client = ClientFactory.getOPCClient("opc-read", settings(uri, SecurityModeType.NONE, "operator", "secret", 5));
		assertThrows(GeneralReadException.class, () -> client.read(NodeId.parseNodeId("ns=2;s=NoSuchNode")));

		OPCClient badUser = ClientFactory.getOPCClient("opc-bad-user",
		        settings(uri, SecurityModeType.NONE, "operator", "wrong", 5));
		assertThrows(GeneralAuthenticationException.class, badUser::connect);
		// a free port that nothing listens on
		String down = "opc.tcp://127.0.0.1:" + ChildJvm.freePort();
		OPCClient noServer = ClientFactory.getOPCClient("opc-down", settings(down, SecurityModeType.NONE, null, null, 5));
		assertThrows(GeneralConnectionException.class, noServer::connect);
		client.disconnect();
	}

	@Test
	void untrustedServerCertificateIsRejectedAndKeptUntilTrusted() throws Exception {
		ServerAuthenticationCriteria site = (ServerAuthenticationCriteria) swap("serverAuthenticationCriteria",
		        new ServerAuthenticationCriteria(false, true, false, false, false));
		try {
			OPCClient client = ClientFactory.getOPCClient("opc-secure",
			        settings(uri, SecurityModeType.BASIC256_SIGN_ENCRYPT, "operator", "secret", 5));
			assertThrows(GeneralConnectionException.class, client::connect);
			File archive = new File(OPCClient.pkiRelativePath, OPCClient.PKI_CERTS_RELATIVE_PATH);
			File rejected = null;
			for (File file : new File(archive, "rejected").listFiles()) {
				if (Arrays.equals(Files.readAllBytes(file.toPath()), device.getCertificate().getEncoded()))
					rejected = file;
			}
			assertNotNull(rejected, "the server certificate is kept among the rejected");

			Files.move(rejected.toPath(), new File(archive, "trusted/" + rejected.getName()).toPath());
			assertEquals(0, client.read(NodeId.parseNodeId("ns=2;s=Counter")).getValue().getValue());
			client.disconnect();
		} finally {
			swap("serverAuthenticationCriteria", site);
		}
	}

	@Test
	void expiredApplicationCertificateIsRenewedOnlyWhenRenewalIsOn() throws Exception {
		File keystore = new File(OPCClient.pkiRelativePath, OPCClient.PKI_KEYSTORE_RELATIVE_PATH);
		ClientFactory.getOPCClient("opc-identity", settings(uri, SecurityModeType.NONE, null, null, 5));
		File certificate = new File(keystore, OPCClient.SITE_SERVER_OPC_DER);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		long day = TimeUnit.DAYS.toMillis(1);
		X509Certificate expired = ApplicationIdentity.createCertificate(generator.generateKeyPair(), "SiteServerOPC", "Site",
		        "urn:site-server:test", new Date(System.currentTimeMillis() - 3 * day),
		        new Date(System.currentTimeMillis() - day));
		Files.write(certificate.toPath(), expired.getEncoded());

		assertThrows(GeneralConfigurationException.class,
		        () -> ClientFactory.getOPCClient("opc-renewal-off", settings(uri, SecurityModeType.NONE, null, null, 5)));
		Object renewal = swap("enableCertificateRenewal", true);
		try {
			ClientFactory.getOPCClient("opc-renewal-on", settings(uri, SecurityModeType.NONE, null, null, 5));
		} finally {
			swap("enableCertificateRenewal", renewal);
		}
		X509Certificate renewed = (X509Certificate) CertificateFactory.getInstance("X.509")
		        .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certificate.toPath())));
		renewed.checkValidity();
	}

	@Test
	void maintenanceJobDropsIdleConnectionsAndDisconnectAllClosesTheRest() throws Exception {
		OPCClient idle = ClientFactory.getOPCClient("opc-idle", settings(uri, SecurityModeType.NONE, null, null, 0));
		OPCClient recent = ClientFactory.getOPCClient("opc-recent", settings(uri, SecurityModeType.NONE, null, null, 5));
		idle.read(NodeId.parseNodeId("ns=2;s=Temperature"));
		recent.read(NodeId.parseNodeId("ns=2;s=Temperature"));

		// run the scheduled job now, through Quartz
		Scheduler scheduler = (Scheduler) new StdSchedulerFactory().getAllSchedulers().iterator().next();
		scheduler.triggerJob(ClientFactory.ConnectionMaintenanceJob.CONNECTION_MAINTENANCE_JOB_NAME,
		        ClientFactory.ConnectionMaintenanceJob.CONNECTION_MAINTENANCE_JOB_GROUP_NAME);
		assertTrue(ChildJvm.waitFor(() -> !idle.isConnected(), 10000), "the idle connection is dropped");
		assertTrue(recent.isConnected());

		int sessions = device.getSessionCount();
		ClientFactory.disconnectAllClients();
		assertFalse(recent.isConnected());
		assertTrue(device.getSessionCount() < sessions);
	}

	@Test
	void missingSignatureIsJudgedByItsOwnAllowance() {
		Cert certificate = new Cert(device.getCertificate());
		EnumSet<CertificateCheck> noSignature = EnumSet.complementOf(EnumSet.of(CertificateCheck.Signature));
		assertEquals(ValidationResult.Reject,
		        new CertificateValidationListenerImpl(new ServerAuthenticationCriteria(true, true, true, true, false))
		        .onValidate(certificate, new ApplicationDescription(), noSignature));
		assertEquals(ValidationResult.AcceptOnce,
		        new CertificateValidationListenerImpl(new ServerAuthenticationCriteria(false, true, true, true, true))
		        .onValidate(certificate, new ApplicationDescription(), noSignature));
	}

	/** Sets a static setting of OPCClient (made once by ClientFactory.init); returns the old value. */
	private static Object swap(String field, Object value) throws Exception {
		Field f = OPCClient.class.getDeclaredField(field);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}
}
