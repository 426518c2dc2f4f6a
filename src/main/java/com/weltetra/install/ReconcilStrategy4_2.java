/*
 * Returns the target value for a Direct or Http element whose parent is HBInitailTimeout, and null
 * for every other element.
 */
package com.weltetra.install;

import com.weltetra.common.tool.ReconcileStrategy;
import com.weltetra.common.tool.xml.JElement;

public class ReconcilStrategy4_2 implements ReconcileStrategy {

	public String decide(JElement sourceElement, String targetValue) {
		String tagName = sourceElement.getElementName();
		sourceElement.getElementValue();

		if (tagName.equals("Direct") || tagName.equals("Http")) {
			String parentName = sourceElement.getParent().getElementName();
			if (parentName.equals("HBInitailTimeout")) return(targetValue);
		}
		
		return null;
	}
}
