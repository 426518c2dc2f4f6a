/*
 * Contract for choosing the value to keep from a source element and a target value.
 */
package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JElement;

public interface ReconcileStrategy {
  
  public String decide(JElement sourceElement, String targetValue);
  
}
