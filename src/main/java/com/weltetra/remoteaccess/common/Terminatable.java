/*
 * Implemented by components that ShutdownService stops during JVM shutdown.
 */
package com.weltetra.remoteaccess.common;

public interface Terminatable {

  void terminate();
}
