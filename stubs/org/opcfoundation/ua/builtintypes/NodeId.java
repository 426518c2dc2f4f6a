/*
 * Stand-in for the OPC Foundation UA Java stack (org.opcfoundation.ua, not served by any registry):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package org.opcfoundation.ua.builtintypes;

/**
 * Node id; toString gives the parseable text form ("ns=2;s=Name", "i=2258") that parseNodeId and
 * decode read back.
 */
public final class NodeId {

	final org.eclipse.milo.opcua.stack.core.types.builtin.NodeId milo;

	public NodeId(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId milo) {
		this.milo = milo;
	}

	/** @throws RuntimeException when the text is no node id */
	public static NodeId parseNodeId(String text) {
		return new NodeId(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId.parse(text.trim()));
	}

	/** @throws RuntimeException when the text is no node id */
	public static NodeId decode(String text) {
		return parseNodeId(text);
	}

	public org.eclipse.milo.opcua.stack.core.types.builtin.NodeId toMilo() {
		return milo;
	}

	@Override
	public String toString() {
		return milo.toParseableString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NodeId && milo.equals(((NodeId) obj).milo);
	}

	@Override
	public int hashCode() {
		return milo.hashCode();
	}
}
