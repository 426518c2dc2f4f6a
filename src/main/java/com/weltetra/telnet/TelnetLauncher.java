package com.weltetra.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A small telnet server: each connection from an allowed address gets its own shell process
 * (from the shell resolver), with the connection as the shell's input and output. Telnet option
 * negotiation from the client is read and dropped; the server asks for nothing, so the client
 * keeps its local echo and line mode.
 */
public class TelnetLauncher {
	private static Log log = LogFactory.getLog(TelnetLauncher.class);
	private static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DONT = 254;

	private final int port;
	private List<String> allowedIps;
	private ShellResolverImpl shellResolver;
	private ServerSocket serverSocket;
	private final List<Process> shells = new ArrayList<Process>();

	public TelnetLauncher(int port) {
		this.port = port;
	}

	/** Addresses that may connect; null lets any connect. */
	public void setAllowedIps(List<String> allowedIps) {
		this.allowedIps = allowedIps;
	}

	public void setShellResolver(ShellResolverImpl shellResolver) {
		this.shellResolver = shellResolver;
	}

	/** Binds the port and serves connections on a thread of its own. */
	public void launch() throws IOException {
		serverSocket = new ServerSocket(port);
		log.info("Telnet server listening on port " + port);
		Thread acceptor = new Thread("TelnetD " + port) {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						serve(serverSocket.accept());
					} catch (IOException e) {
						if (!serverSocket.isClosed()) log.error("Telnet accept failed", e);
					}
				}
			}
		};
		acceptor.start();
	}

	private void serve(Socket socket) throws IOException {
		String ip = socket.getInetAddress().getHostAddress();
		if (allowedIps != null && !allowedIps.contains(ip)) {
			log.warn("Telnet connection from " + ip + " refused");
			socket.close();
			return;
		}
		log.info("Telnet connection from " + ip);
		Process shell = new ProcessBuilder(shellResolver.getShellCommand()).redirectErrorStream(true).start();
		synchronized (shells) {
			shells.add(shell);
		}
		pump("TelnetD in " + ip, socket, shell, true);
		pump("TelnetD out " + ip, socket, shell, false);
	}

	/** Copies client to shell (toShell) or shell to client, until either side ends; then ends both. */
	private void pump(String name, final Socket socket, final Process shell, final boolean toShell) {
		Thread t = new Thread(name) {
			public void run() {
				try {
					if (toShell) {
						fromClient(socket.getInputStream(), shell.getOutputStream());
					} else {
						toClient(shell.getInputStream(), socket.getOutputStream());
					}
				} catch (IOException e) {
					// the connection or the shell ended
				} finally {
					shell.destroy();
					try {
						socket.close();
					} catch (IOException e) {
						// closed already
					}
					synchronized (shells) {
						shells.remove(shell);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Drops telnet commands and turns the client's CR LF / CR NUL into LF. */
	private static void fromClient(InputStream in, OutputStream out) throws IOException {
		int b;
		boolean cr = false;
		while ((b = in.read()) >= 0) {
			if (b == IAC) {
				int cmd = in.read();
				if (cmd == SB) {
					while ((b = in.read()) >= 0 && !(b == IAC && in.read() == SE)) {
						// sub-negotiation dropped
					}
					continue;
				} else if (cmd >= WILL && cmd <= DONT) {
					in.read();
					continue;
				} else if (cmd != IAC) {
					continue;
				}
			}
			if (cr && (b == '\n' || b == 0)) {
				cr = false;
				continue;
			}
			cr = b == '\r';
			out.write(cr ? '\n' : b);
			if (cr || b == '\n') out.flush();
		}
	}

	/** Sends the shell's output with LF as CR LF. */
	private static void toClient(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			for (int i = 0; i < n; i++) {
				if (buf[i] == '\n') out.write('\r');
				out.write(buf[i]);
			}
			out.flush();
		}
	}

	/** Stops listening and ends every shell. */
	public void terminate() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
			log.warn("Failed to close the telnet port " + port, e);
		}
		synchronized (shells) {
			for (Process shell : shells) shell.destroy();
			shells.clear();
		}
	}
}
