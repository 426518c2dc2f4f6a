/*
 * Checked exception with a message, signalling that a toolkit could not be created.
 */
package com.weltetra.domain.toolkit;

public class ToolkitCreationException
  extends Exception {

  private static final long serialVersionUID = -6538156898063472419L;

  public ToolkitCreationException( String message ) {
    super( message );
  }
}
