/*
 * Marks a tunnel request as local or remote, tested by TunnelRequest.isLocal.
 */
package com.weltetra.domain.remoteaccess;

public enum RequestType {
		LOCAL, REMOTE;
}
