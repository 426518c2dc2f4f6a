package com.weltetra.remoteaccess.common;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.domain.remoteaccess.BridgeStandIn;
import com.weltetra.domain.remoteaccess.SelfSignedTls;
import com.weltetra.test.ChildJvm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The peers of the stand-alone remote access programs in tests: the bridge stand-in taking the
 * clients' login (any user n with the password the clients derive from "S" + n + "D" + n), the
 * truststore the clients read, and a line echo server.
 *
 * Try: java -cp <test classpath> com.weltetra.remoteaccess.common.BridgeKit <dir> starts the bridge,
 * a Basic proxy (bob:secret) and an echo server, and writes into dir the truststore,
 * sshclient.properties (local 127.0.0.1:&lt;L&gt; to the echo server, remote 127.0.0.1:&lt;R&gt; on the
 * bridge to 127.0.0.1:&lt;T&gt;), proxy.properties (client form) and siteproxy.properties (the site's form).
 */
public final class BridgeKit {
	private BridgeKit() {
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		int bridge = bridge(tls(dir)).start(0), local = ChildJvm.freePort(), remote = ChildJvm.freePort();
		int telnet = ChildJvm.freePort();
		ServerSocket echo = echo();
		ConnectProxy proxy = new ConnectProxy("bob:secret");
		writeClientProperties(dir, bridge, "server.connection-retry-interval-ms=1000\nproxy.properties=proxy.properties"
		        + "\nclient.forwarding.0=local 127.0.0.1:" + local + " 127.0.0.1:" + echo.getLocalPort()
		        + "\nclient.forwarding.1=remote 127.0.0.1:" + remote + " 127.0.0.1:" + telnet + "\n");
		writeClientProxy(new File(dir, "proxy.properties"), proxy.port());
		writeSiteProxy(new File(dir, "siteproxy.properties"), proxy.port());
		System.out.println("Bridge (SSH-2 over TLS) on 127.0.0.1:" + bridge + ", proxy on 127.0.0.1:" + proxy.port()
		        + ". Local forwarding 127.0.0.1:" + local + " -> echo server; remote forwarding 127.0.0.1:" + remote
		        + " -> 127.0.0.1:" + telnet + " (the backup's telnet port).");
		Thread.currentThread().join();
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes dir/sshclient.properties: the bridge's address, the truststore's password and the given lines. */
	public static void writeClientProperties(File dir, int bridgePort, String lines) throws IOException {
		write(new File(dir, "sshclient.properties"), "server.address=127.0.0.1:" + bridgePort + "\nts.authenticator="
		        + Encrypter.encryptString("changeit") + "\n" + lines);
	}

	/** Writes the settings of a Basic proxy (bob:secret) in the clients' form. */
	public static void writeClientProxy(File file, int proxyPort) throws IOException {
		write(file, "proxy.host=127.0.0.1\nproxy.port=" + proxyPort
		        + "\nproxy.authorization.schema=Basic\nproxy.username=bob\nproxy.password=secret\n");
	}

	/** Writes the same proxy settings in the site's form, user and password as the site stores them. */
	public static void writeSiteProxy(File file, int proxyPort) throws IOException {
		write(file, "https.proxySet=true\nhttps.proxyHost=127.0.0.1\nhttps.proxyPort=" + proxyPort
		        + "\nsiteServer.ProxyAuthScheme=Basic\nsiteServer.ProxyAuthUser=" + Encrypter.encryptString("bob")
		        + "\nsiteServer.ProxyAuthPass=" + Encrypter.encryptString("secret") + "\nsiteServer.ProxyAuthDomain=\n");
	}

	/** A self-signed certificate in dir and the truststore dir/truststore that trusts it. */
	public static SelfSignedTls tls(File dir) throws Exception {
		SelfSignedTls tls = new SelfSignedTls(dir);
		writeTruststore(new File(dir, "truststore"), tls);
		return tls;
	}

	public static BridgeStandIn bridge(SelfSignedTls tls) {
		return new BridgeStandIn((u, p, session) -> p.equals(Encrypter.encryptStringForLicense("S" + u + "D" + u)),
		        tls.serverContext);
	}

	/** Writes a keystore of the default type, password "changeit", trusting the bridge's certificate. */
	public static void writeTruststore(File file, SelfSignedTls tls) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		try (FileInputStream in = new FileInputStream(tls.certificate)) {
			ks.setCertificateEntry("bridge", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, "changeit".toCharArray());
		}
	}

	public static SSLSocketFactory trusting(File truststore) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(truststore)) {
			ks.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	/** A server on 127.0.0.1 that sends each line back. */
	public static ServerSocket echo() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> {
						try (Socket x = s) {
							x.getInputStream().transferTo(x.getOutputStream());
						} catch (IOException e) {
							// ended
						}
					});
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** Sends a line to 127.0.0.1:port and returns the first line back, or null when that fails. */
	public static String talk(int port, String line) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(5000);
			OutputStream out = s.getOutputStream();
			out.write((line + "\n").getBytes());
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
