package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.Hashtable;

/**
 * Reference-counted table mapping a key to a wrapper whose counter starts at 1; all access goes
 * through the synchronized methods.
 */
public class LockTable extends Hashtable {
	private static final long serialVersionUID = 645812799897736191L;
	/**
	 * Shared scratch field, valid only inside one synchronized call.
	 */
	LockWrapper _lw;

	public class LockWrapper {
		private int _counter = 1;
		private Object _obj = null;

		LockWrapper(Object i_value) {
			_obj = i_value;
		}

		private synchronized void increaseCounter() {
			_counter++;
		}

		private synchronized void decreaseCounter() {
			_counter--;
		}
	}

	/**
	 * Add or Set value to key if not exuists 
	 * if key exist : increase counter 
	 * @param i_key
	 * @param i_value
	 * @return object by key
	 */
	public synchronized Object getElement(Object i_key, Object i_value) {
		try {
			// A null key or a non-wrapper value throws inside the try, and the method returns
			// null.
			_lw = (LockWrapper) this.get(i_key);

			if (_lw == null) {
				put(i_key, new LockWrapper(i_value));
			}
			else {
				_lw.increaseCounter();
			}

			// The value from the first call wins; later values for the same key are ignored.
			return ((LockWrapper) this.get(i_key))._obj;

		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * decrease counter if > then 0
	 * @param i_key
	 */
	public synchronized void stopElementLock(Object i_key) {
		try {
			_lw = (LockWrapper) this.get(i_key);
			if (_lw != null) {
				// The entry is never removed here, so it can stay at 0 and a later getIfExits
				// raises it to 1 again.
				if (_lw._counter > 0) {
					_lw.decreaseCounter();
				}
			}
		}
		catch (Exception e) {
			Logger.WARNING("failed to stopElementLock " + e.getMessage());
		}

	}

	/**
	 * decrease counter and remove the key when the counter reaches 0
	 * @param i_key
	 */
	public synchronized void deleteAndCancelLock(Object i_key) {
		try {
			_lw = (LockWrapper) this.get(i_key);
			if (_lw != null) {
				if (_lw._counter > 0) {
					_lw.decreaseCounter();
					if (_lw._counter <= 0) {

						// After removal, the next getElement stores a fresh wrapper with the new
						// value.
						this.remove(i_key);
					}
				}
			}

		}
		catch (Exception e) {
			Logger.WARNING("failed to delete And Cancel Locke " + e.getMessage());
		}

	}

	/**
	 * return element or null 
	 * @param i_key
	 * @return object by key
	 */
	 public synchronized Object getIfExits(Object i_key) {
		try {

			_lw = (LockWrapper) this.get(i_key);
			if (_lw == null) {
				return null;
			}
			else {
				_lw.increaseCounter();
				return _lw._obj;
			}
		}
		catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage(), e);
			return null;
		}
	}

	 /**
	  * decrease counter of the record if found
	  * @param i_key
	  * @return true if the counter reached 0
	  */
	 public synchronized boolean isNeedToDelete(Object i_key) {
		try {

			_lw = (LockWrapper) this.get(i_key);
			if (_lw != null) {
				if (_lw._counter > 0) {
					// Only decrements; the caller must remove the key itself. A count of 1 becomes
					// 0 and returns true.
					_lw.decreaseCounter();
					if (_lw._counter <= 0) {
						return true;
					}
				}
			}
			return false;

		}
		catch (Exception e) {
			Logger.ERROR("Message: " + e.getMessage(), e);
			return false;
		}
	}

}
