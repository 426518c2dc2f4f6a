package com.weltetra.remoteaccess.common;

/**
 * Exception thrown when proxy authorization required.
 */
public class ProxyAuthorizationRequiredException extends ProxyConnectionException{

    /**
     * Keeps the serialized form stable. Changing it breaks deserialization of instances written
     * before.
     */
    private static final long serialVersionUID = -8681308826537552582L;
}
