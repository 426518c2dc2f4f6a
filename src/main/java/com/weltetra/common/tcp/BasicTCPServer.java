/*
 * Wraps a Mina NIO socket acceptor as a TCP server. The constructors fix the host and port, and
 * optionally the I/O processor count. The setters configure idle time, the session handler and the
 * filter chain, all on the one acceptor field, and start then binds the address. Handler and
 * filters are set before start so that sessions accepted after binding use them; stop unbinds.
 */
package com.weltetra.common.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class BasicTCPServer {
	private Log log = LogFactory.getLog( getClass());
	private IoAcceptor acceptor;
	private String host;
	private int port;
	
	public BasicTCPServer(int port) {
		this(null, port);
	}
	
	public BasicTCPServer(String host, int port) {
		this.host = host;
		this.port = port;
		acceptor = new NioSocketAcceptor();
	}
	
	public BasicTCPServer(String host, int port, int processorCount) {
		this.host = host;
		this.port = port;
		// processorCount sets how many NIO processors Mina uses to serve session I/O.
		acceptor = new NioSocketAcceptor(processorCount);
	}

	/**
	 * Idle time is in seconds and counts reads and writes together (BOTH_IDLE).
	 */
	public void setIdelTime(int idleTime) {
		log.info( "Set session idle time (sec) " + idleTime);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
		
	}
	
	public void setSessionHandler(IoHandler sessionHandler) {
		acceptor.setHandler(sessionHandler);
	}
	
	public void setDebbugSessionOn() {
		log.info("Set logging filter on. All the traffic will be logged, are you sure?");
		acceptor.getFilterChain().addFirst("logger", new LoggingFilter());
	}
	
	public void setCloseOnDeactivation(boolean closeOnDeactivation) {
		acceptor.setCloseOnDeactivation(closeOnDeactivation);
	}
	
	public void addIOFilter(String filterName, IoFilter ioFilter) {
		acceptor.getFilterChain().addLast(filterName, ioFilter);
	}
	
	/**
	 * Both this filter and the logging filter go to the head of the chain, so whichever is added
	 * later sits first.
	 */
	public void addSSLFilter(SslFilter sslFilter) {
		acceptor.getFilterChain().addFirst("sslFilter", sslFilter);
	}
	
	public void replaceIOFilter(String filterName, IoFilter ioFilter) {
		acceptor.getFilterChain().replace(filterName, ioFilter);
	}

	public void start() throws IOException {
		// Bind
		if(host != null) {
			acceptor.bind(new InetSocketAddress(host, port));
			log.info("Binding TCP protocol on host " + host + " on port " + port);
		} else {
			acceptor.bind(new InetSocketAddress(port));
			log.info("Binding TCP protocol on local host on port " + port);
		}
		log.info("The TCP Server is up and running and looking forward for incoming requests :-)"); 
	}
	
	public void stop() {
		acceptor.unbind();
	}
}
