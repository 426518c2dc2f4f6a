/*
 * Reconciles one element during upgrade: numeric settings keep the source value unless it still
 * equals a fixed default, in which case the target wins. Outgoing and incoming directories move
 * from the old site path to the new one only when they still point at the old default location.
 * CollectorMaxThreadPoolSize takes the smaller value, and any other tag returns null.
 */
package com.weltetra.install;

import com.weltetra.common.tool.ReconcileStrategy;
import com.weltetra.common.tool.xml.JElement;

public class ReconcilStrategy4_3 implements ReconcileStrategy {

	/**
	 * Copied from PostInstallation when the strategy is constructed, so those static paths must be
	 * set first.
	 */
	private String oldSitePath = PostInstallation.oldSitePath;
	private String newSitePath = PostInstallation.newSitePath;
	
	public String decide(JElement sourceElement, String targetValue) {
		String tagName = sourceElement.getElementName();
		String sourceValue = sourceElement.getElementValue();

		if (tagName.equals("CollectorMaxThreadPoolSize")) {
			if (Integer.parseInt(sourceValue) < Integer.parseInt(targetValue)) {
				return (sourceValue);
			} else {
				return (targetValue); 
			}
		}
		if (tagName.equals("MaxFileSizeTransferInKb")) {
			// For example, source 102400 returns the target, while 51200 keeps "51200".
			if (Integer.parseInt(sourceValue) == 102400) {
				return (targetValue);
			} else {
				return (sourceValue); 
			}
		}
		if (tagName.equals("MaximumCapacity")) {
			if (Long.parseLong(sourceValue) != 102400000) {
				return (sourceValue);
			} else {
				return (targetValue); 
			}
		}
		if (tagName.equals("RegularSendModePeriodInMin")) {
			if (Long.parseLong(sourceValue) != 60L) {
				return (sourceValue);
			} else {
				return (targetValue); 
			}
		}
		if (tagName.equals("OutgoingDir")) {
			if (!sourceValue.equalsIgnoreCase(oldSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFEROUTGOING)) {
				return (sourceValue);
			} else {
				return (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFEROUTGOING);
			}
		}
		if (tagName.equals("IncomingDir")) {
			// Either of the two old incoming locations, compared without case, maps to the single
			// new incoming directory.
			if (!(sourceValue.equalsIgnoreCase(oldSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFERINCOMING) || 
				 sourceValue.equalsIgnoreCase(oldSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFERINCOMING43))) {
				return (sourceValue);
			} else {
				return (newSitePath + IConstant.DIR_DATA + IConstant.DIR_FILETRANSFERINCOMING);
			}
		}
		if (tagName.equals("MachineInfoTimeoutInSec")) {
			if (Long.parseLong(sourceValue) != 60) {
				return (sourceValue);
			} else {
				return (targetValue);
			}
		}
		return null;
	}
}
