package com.weltetra.domain.remoteaccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Stand-in for the remote access bridge (a server of the central side that can't be had): an
 * SSH-2 server (Apache SSHD) reached over TLS on 127.0.0.1. It accepts the given user and password
 * (a null password accepts any) and allows every forwarding the client asks for: remote
 * forwardings (tcpip-forward, bound on 127.0.0.1 of this host) and local ones (direct-tcpip).
 *
 * Try: java -cp <test classpath> com.weltetra.domain.remoteaccess.BridgeStandIn <dir> <user> [password] [tlsPort]
 * (dir keeps the self-signed certificate standin.cer that the client must trust).
 */
public class BridgeStandIn implements AutoCloseable {

	private final SshServer sshd;
	private final SSLContext tls;
	private ServerSocket tlsServer;
	private final List<Socket> sockets = new ArrayList<Socket>();
	private volatile int sessions;

	public BridgeStandIn(String user, String password, SSLContext tls) {
		this((u, p, session) -> u.equals(user) && (password == null || password.equals(p)), tls);
	}

	/** As above, with the given check of the login. */
	public BridgeStandIn(PasswordAuthenticator login, SSLContext tls) {
		this.tls = tls;
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator(login);
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.addSessionListener(new SessionListener() {
			public void sessionCreated(Session session) {
				sessions++;
			}
		});
	}

	/** How many SSH sessions clients have opened so far. */
	public int sessions() {
		return sessions;
	}

	/** How many SSH sessions are open now. */
	public int openSessions() {
		return sshd.getActiveSessions().size();
	}

	/** Starts the SSH server and its TLS entrance on the given port (0 = a free one); returns the TLS port. */
	public int start(int port) throws IOException {
		sshd.start();
		tlsServer = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!tlsServer.isClosed()) {
				try {
					Socket outer = tlsServer.accept();
					Socket inner = new Socket(InetAddress.getLoopbackAddress(), sshd.getPort());
					synchronized (sockets) {
						sockets.add(outer);
						sockets.add(inner);
					}
					pump(outer, inner);
					pump(inner, outer);
				} catch (IOException e) {
					// closed
				}
			}
		}, "BridgeStandIn-TLS");
		acceptor.setDaemon(true);
		acceptor.start();
		return tlsServer.getLocalPort();
	}

	private static void pump(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
				byte[] buf = new byte[16384];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// connection ended
			} finally {
				try {
					to.close();
					from.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}, "BridgeStandIn-pump");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		if (tlsServer != null)
			tlsServer.close();
		synchronized (sockets) {
			for (Socket s : sockets)
				s.close();
		}
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		SelfSignedTls tls = new SelfSignedTls(new File(args[0]));
		BridgeStandIn bridge = new BridgeStandIn(args[1], args.length > 2 ? args[2] : null, tls.serverContext);
		int port = bridge.start(args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("Remote access bridge (SSH-2 over TLS) on 127.0.0.1:" + port + ", certificate "
		        + tls.certificate.getAbsolutePath());
		Thread.currentThread().join();
	}
}
