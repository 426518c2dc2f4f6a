package com.weltetra.remoteaccessbackup;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles one termination request: closes the request's connection and terminates the backup.
 */
public class Terminator implements Runnable {
	private static Log log = LogFactory.getLog(Terminator.class);
	private final Terminatable terminatable;
	private final Socket socket;

	public Terminator(Terminatable terminatable, Socket socket) {
		this.terminatable = terminatable;
		this.socket = socket;
	}

	public void run() {
		log.info("Termination requested from " + socket.getInetAddress().getHostAddress());
		try {
			socket.close();
		} catch (IOException e) {
			// closed already
		}
		terminatable.terminate();
	}
}
