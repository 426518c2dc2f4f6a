package com.maverick.ssh.custom;

import com.sshtools.ssh.SshTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSH transport to the remote access bridge: the SSH stream runs inside a TLS connection made by
 * the given factory (which may tunnel through a proxy), or by the default TLS factory without one.
 */
public class CustomSocketTransport implements SshTransport
{
	private final SSLSocketFactory factory;
	private final String host;
	private final int port;
	private final Socket socket;

	public CustomSocketTransport(String host, int port) throws IOException
	{
		this(null, host, port);
	}

	public CustomSocketTransport(SSLSocketFactory factory, String host, int port) throws IOException
	{
		this.factory = factory;
		this.host = host;
		this.port = port;
		if (factory == null)
		{
			socket = SSLSocketFactory.getDefault().createSocket(host, port);
		}
		else
		{
			socket = factory.createSocket(host, port);
			if (socket instanceof SSLSocket)
				((SSLSocket)socket).startHandshake();
		}
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public SshTransport duplicate() throws IOException
	{
		return new CustomSocketTransport(factory, host, port);
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
