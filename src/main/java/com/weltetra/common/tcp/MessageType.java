/*
 * Kinds of message; the request factories in this package pick TOOLKIT.
 */
package com.weltetra.common.tcp;

public enum MessageType {
	NNZ,
	TOOLKIT,
	CERTIFICATE;
}
