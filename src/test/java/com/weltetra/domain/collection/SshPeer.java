package com.weltetra.domain.collection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SSH/SFTP device on 127.0.0.1 for the tests (Apache SSHD): password user/pw, a shell that
 * talks like the TelnetPeer after its login, and SFTP on the given folder.
 */
public class SshPeer implements AutoCloseable {

	public final TelnetPeer shell;
	private final SshServer server;
	public final int port;

	public SshPeer(String prompt, Path sftpRoot) throws IOException {
		shell = new TelnetPeer(prompt);
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, pw, session) -> "user".equals(user) && "pw".equals(pw));
		server.setShellFactory(channel -> new Shell());
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
		server.start();
		port = server.getPort();
	}

	private class Shell implements Command, Runnable {
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			Thread t = new Thread(this, "SshPeerShell");
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				shell.dialog(in, out);
			} catch (IOException e) {
				// session ended
			}
			exit.onExit(0);
		}

		public void destroy(ChannelSession channel) {
		}
	}

	@Override
	public void close() throws IOException {
		server.stop(true);
		shell.close();
	}
}
