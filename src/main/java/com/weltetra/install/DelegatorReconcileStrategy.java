/*
 * Asks each wrapped reconcile strategy in list order for a decision on an element's attribute and
 * returns the first non-null answer. It falls back to SimpleReconcileStrategy's own decision when
 * every strategy returns null or the list is empty.
 */
package com.weltetra.install;

import com.weltetra.common.tool.ReconcileStrategy;
import com.weltetra.common.tool.SimpleReconcileStrategy;
import com.weltetra.common.tool.xml.JElement;

import java.util.ArrayList;
import java.util.List;

public class DelegatorReconcileStrategy extends SimpleReconcileStrategy {

	private List<ReconcileStrategy> reconcilers = new ArrayList<ReconcileStrategy>();
	
	public DelegatorReconcileStrategy( List<ReconcileStrategy> reconcilers ) {
		this.reconcilers = reconcilers;
	}
	
	@Override
	public String decide( JElement element, String attribute ) {
		String result;
		for ( ReconcileStrategy reconciler : reconcilers ) {
			result = reconciler.decide( element, attribute );
			if ( result != null ) {
				return result;
			}
		}
		return super.decide(element, attribute);
	}
}
