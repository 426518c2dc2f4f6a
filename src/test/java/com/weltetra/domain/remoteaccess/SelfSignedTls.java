package com.weltetra.domain.remoteaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A self-signed certificate for 127.0.0.1 made with the JDK's keytool, for the TLS stand-ins
 * (central server, remote access bridge): the server context and the certificate file a site
 * imports for the server.
 */
public class SelfSignedTls {

	public final SSLContext serverContext;
	/** The certificate (DER), as the site imports it for the remote server. */
	public final File certificate;

	public SelfSignedTls(File dir) throws Exception {
		dir.mkdirs();
		File store = new File(dir, "standin.p12");
		certificate = new File(dir, "standin.cer");
		if (!store.exists()) {
			keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
			        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
			        store.getPath(), "-storepass", "changeit", "-keypass", "changeit");
			keytool("-exportcert", "-alias", "standin", "-keystore", store.getPath(), "-storepass", "changeit",
			        "-file", certificate.getPath());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
	}

	public byte[] certificateBytes() throws IOException {
		return Files.readAllBytes(certificate.toPath());
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + new String(out));
	}
}
