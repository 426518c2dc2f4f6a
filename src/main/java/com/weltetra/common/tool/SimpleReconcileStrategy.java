/*
 * Implements ReconcileStrategy with an optional set of tag names whose elements keep the target
 * value.
 */
package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.JElement;

import java.util.Set;

/**
 * Takes the source value unless the element's tag is in the exclusion set.
 */
public class SimpleReconcileStrategy implements ReconcileStrategy
{
  private Set exclusionTagSet = null;

  public void setExclusionTagSet(Set exclusionTagSet)
  {
    this.exclusionTagSet = exclusionTagSet;
  }


  public String decide(JElement sourceElement, String targetValue)
  {
    String sourceValue = sourceElement.getElementValue();
    String tagName = sourceElement.getElementName();

    // With no set given, which is the default, every element takes its source value. Matching uses
    // contains on the element name string.
    if (exclusionTagSet != null)
    {
      if (exclusionTagSet.contains(tagName))
      {
        return targetValue;
      }
    }
    return sourceValue;
  }

}
