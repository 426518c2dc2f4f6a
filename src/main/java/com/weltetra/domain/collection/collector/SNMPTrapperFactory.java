/*
 * Lazily builds one shared SNMPTrapper with double-checked locking; if construction throws, it
 * logs the error and returns null.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.logger.Logger;

public class SNMPTrapperFactory {
	private static volatile SNMPTrapper _snmpTrapper = null;
	public static SNMPTrapper createSNMPTrapper() {
		try {
			if (_snmpTrapper==null){
				synchronized (SNMPTrapper.class) {
					if (_snmpTrapper==null){
						_snmpTrapper = new SNMPTrapper();
					}
				}
			}
			return _snmpTrapper;
		} catch (Exception e) {
			Logger.ERROR("fail create SNMPTrapper",e);
			// The field stays null after a failure, so the next call tries construction again.
			return null;
		}
	}

}
