/*
 * Marker subclass of ProxyConnectionException adding nothing beyond a serialization id.
 */
package com.weltetra.remoteaccess.common;

public class BadProxySchemaException extends ProxyConnectionException{

	private static final long serialVersionUID = 3430180369475336148L;


}
