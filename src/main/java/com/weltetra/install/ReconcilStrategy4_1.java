/*
 * Reconciles CollectorMaxThreadPoolSize by keeping the numerically smaller of the source and
 * target values, and returns null for every other tag.
 */
package com.weltetra.install;

import com.weltetra.common.tool.ReconcileStrategy;
import com.weltetra.common.tool.xml.JElement;

public class ReconcilStrategy4_1 implements ReconcileStrategy {

	public String decide(JElement sourceElement, String targetValue) {
		String tagName = sourceElement.getElementName();
		String sourceValue = sourceElement.getElementValue();

		if (tagName.equals("CollectorMaxThreadPoolSize")) {
			// Equal values return the target; e.g. 8 and 10 give "8".
			if (Integer.parseInt(sourceValue) < Integer.parseInt(targetValue)) {
				return (sourceValue);
			} else {
				return (targetValue); 
			}
		}
		
		return null;
	}
}
