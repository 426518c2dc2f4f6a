package com.weltetra.domain.collection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tiny telnet device on 127.0.0.1 for the tests: asks for the terminal type, logs in with
 * "login:"/"Password:" (user/pw), then answers each command line from a table, followed by
 * the prompt. Telnet negotiation from the client is skipped.
 */
public class TelnetPeer implements AutoCloseable {

	public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	public volatile String lastTerminalType;
	private final ServerSocket server;
	public final int port;
	private final String prompt;

	public TelnetPeer(String prompt) throws IOException {
		this.prompt = prompt;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		Thread t = new Thread(this::accept, "TelnetPeer");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "TelnetPeerSession");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// IAC DO TERMINAL-TYPE, IAC SB TERMINAL-TYPE SEND IAC SE
			out.write(new byte[] { (byte) 255, (byte) 253, 24, (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240 });
			write(out, "login: ");
			String user = readLine(in);
			write(out, "\r\nPassword: ");
			String pw = readLine(in);
			if (!"user".equals(user) || !"pw".equals(pw)) {
				write(out, "\r\nLogin incorrect\r\n");
				return;
			}
			dialog(in, out);
		} catch (IOException e) {
			// session ended
		}
	}

	/** The logged-in part: a prompt, then an answer and the prompt for each command line. */
	void dialog(InputStream in, OutputStream out) throws IOException {
		write(out, "\r\nwelcome\r\n" + prompt);
		String line;
		while ((line = readLine(in)) != null) {
			if (line.equals("exit"))
				return;
			if (line.equals("hang"))
				continue; // a command the device never answers
			String answer = answers.getOrDefault(line, "unknown command");
			write(out, "\r\n" + answer + "\r\n" + prompt);
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** A non-empty line (ended by CR or LF) without the telnet commands in it; null at the end. */
	private String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == 255) {
				int cmd = in.read();
				if (cmd >= 251 && cmd <= 254) {
					in.read();
				} else if (cmd == 250) {
					ByteArrayOutputStream sb = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1 && b != 240)
						sb.write(b);
					byte[] d = sb.toByteArray();
					if (d.length > 2 && d[0] == 24 && d[1] == 0)
						lastTerminalType = new String(d, 2, d.length - 3, StandardCharsets.ISO_8859_1);
				}
			} else if (c == '\n' || c == '\r') {
				if (line.size() > 0)
					break;
			} else if (c != 0) {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
