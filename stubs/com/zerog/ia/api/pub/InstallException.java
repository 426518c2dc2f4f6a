// Stand-in for the installer host's exception type (com.zerog.ia.api.pub, not served on any registry).
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
	private static final long serialVersionUID = 1L;

	public InstallException(String message) {
		super(message);
	}
}
