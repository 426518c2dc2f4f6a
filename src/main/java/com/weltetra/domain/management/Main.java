/*
 * Starts the site server. It sets a system property and runs the factory setup. Only when that
 * setup reports success does it initialize the server, start the factory, register a shutdown hook
 * and start the server. Any throwable prints a trace and exits with -1.
 */
package com.weltetra.domain.management;

import zenmeren.Server;

public class Main {

	public static void main(String[] args) {
		try {
			System.setProperty("ssh.request.domain", "vendor.example");
			System.out.println("Starting Site Server...");
			GeneralFactory gf = new GeneralFactory();
			boolean success = gf.majorFactory();
			if (success) {
				Server server = Server.getInstance();
				server.init();
				gf.start();
				ShutdownService shutdownService = new ShutdownService();
				shutdownService.addShutdownHookToTheSystem();
				server.start();
			}
		} catch (Throwable t) {
			System.out.println("Can't start the site server:");
			t.printStackTrace(System.out);
			System.exit(-1);
		}
	}
}
