package com.weltetra.remoteaccess.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * A test HTTP proxy on 127.0.0.1 that opens CONNECT tunnels after Basic (the given user:password)
 * or, when none is given, NTLM authentication (Type 1, challenge, Type 3; the last Type 3 is kept).
 */
public class ConnectProxy implements AutoCloseable {
	private final String basic;
	private final ServerSocket server;
	public volatile Type3Message type3;

	public ConnectProxy(String basicUserPassword) throws IOException {
		basic = basicUserPassword == null ? null
		        : "Basic " + Base64.getEncoder().encodeToString(basicUserPassword.getBytes(StandardCharsets.UTF_8));
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					daemon(() -> serve(s));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			while (true) {
				String target = null, auth = "";
				for (String line; !(line = readLine(in)).isEmpty();) {
					if (line.startsWith("CONNECT "))
						target = line.split(" ")[1];
					else if (line.startsWith("Proxy-Authorization: "))
						auth = line.substring(21).trim();
				}
				if (target == null)
					return;
				if (basic == null && auth.startsWith("NTLM ") && Base64.getDecoder().decode(auth.substring(5))[8] == 1) {
					Type2Message challenge = new Type2Message(new Type1Message(Base64.getDecoder().decode(auth.substring(5))),
					        new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "LAB");
					out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
					        + Base64.getEncoder().encodeToString(challenge.toByteArray())
					        + "\r\nContent-Length: 0\r\n\r\n").getBytes());
					out.flush();
					continue;
				}
				boolean ok = basic != null ? basic.equals(auth) : auth.startsWith("NTLM ");
				if (ok && basic == null)
					type3 = new Type3Message(Base64.getDecoder().decode(auth.substring(5)));
				if (!ok) {
					out.write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
					client.close();
					return;
				}
				Socket upstream = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1]));
				out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				out.flush();
				daemon(() -> pump(upstream, client));
				pump(client, upstream);
				return;
			}
		} catch (IOException e) {
			// connection ended
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n';) {
			if (b < 0)
				return "";
			if (b != '\r')
				line.write(b);
		}
		return line.toString("ISO-8859-1");
	}

	private static void pump(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// connection ended
		} finally {
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "ConnectProxy");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		server.close();
	}
}
