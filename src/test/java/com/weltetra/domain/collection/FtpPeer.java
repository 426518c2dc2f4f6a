package com.weltetra.domain.collection;

import com.weltetra.test.ChildJvm;

import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** An FTP device on 127.0.0.1 for the tests (Apache FtpServer): user/pw, home in the given folder. */
public class FtpPeer implements AutoCloseable {

	private final FtpServer server;
	public final int port;

	public FtpPeer(Path home) throws Exception {
		port = ChildJvm.freePort();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pw");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@Override
	public void close() {
		server.stop();
	}
}
