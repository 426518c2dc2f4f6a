// Stand-in for the installer host's non-fatal exception (com.zerog.ia.api.pub, not served on any
// registry): the host logs it and the install goes on.
package com.zerog.ia.api.pub;

public class NonfatalInstallException extends InstallException {
	private static final long serialVersionUID = 1L;

	public NonfatalInstallException(String message) {
		super(message);
	}
}
