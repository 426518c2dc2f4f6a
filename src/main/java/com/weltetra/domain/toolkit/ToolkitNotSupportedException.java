/*
 * Checked exception with a message, signalling that a toolkit operation is not supported.
 */
package com.weltetra.domain.toolkit;

public class ToolkitNotSupportedException
  extends Exception {

  private static final long serialVersionUID = 7869330869586719157L;

  public ToolkitNotSupportedException( String message ) {
    super( message );
  }
}
