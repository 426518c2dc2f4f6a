/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.transport.security;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

/** Security policy and message security mode of a connection. */
public final class SecurityMode {

	public static final SecurityMode NONE = new SecurityMode(SecurityPolicy.None, MessageSecurityMode.None);
	public static final SecurityMode BASIC128RSA15_SIGN_ENCRYPT = new SecurityMode(SecurityPolicy.Basic128Rsa15, MessageSecurityMode.SignAndEncrypt);
	public static final SecurityMode BASIC128RSA15_SIGN = new SecurityMode(SecurityPolicy.Basic128Rsa15, MessageSecurityMode.Sign);
	public static final SecurityMode BASIC256_SIGN_ENCRYPT = new SecurityMode(SecurityPolicy.Basic256, MessageSecurityMode.SignAndEncrypt);
	public static final SecurityMode BASIC256_SIGN = new SecurityMode(SecurityPolicy.Basic256, MessageSecurityMode.Sign);

	private final SecurityPolicy policy;
	private final MessageSecurityMode mode;

	private SecurityMode(SecurityPolicy policy, MessageSecurityMode mode) {
		this.policy = policy;
		this.mode = mode;
	}

	public SecurityPolicy getSecurityPolicy() {
		return policy;
	}

	public MessageSecurityMode getMessageSecurityMode() {
		return mode;
	}

	@Override
	public String toString() {
		return policy + "/" + mode;
	}
}
