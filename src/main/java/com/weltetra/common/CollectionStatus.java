/*
 * Tracks one collection state and counts how many collections are running, so the state leaves
 * collecting only after the last one stops. Only setCollectionStatus is synchronized.
 */
package com.weltetra.common;

public class CollectionStatus {

	public static final short c_COLLECTING = 1;
	public static final short c_PENDING = 2;
	public static final short c_WAITING = 3;
	public static final short c_FINISH = 4;
	
	private short _status;
	private short _numOfCollecting = 0;

	public CollectionStatus() {
		_status = c_WAITING;
		_numOfCollecting = 0;
	}

	/**
	 * The counter keeps its field default of 0 here.
	 */
	public CollectionStatus(short i_status) {
		_status = i_status;
	}

	public short getCollectionStatus() {
		return _status;
	}

	public synchronized void setCollectionStatus(short status) {

		if (status == CollectionStatus.c_WAITING) {
			_status = status;
			_numOfCollecting = 0;
		} else if (status == CollectionStatus.c_PENDING) {
			// PENDING lowers the counter, never below 0, and changes the state only when the
			// counter reaches 0. Two COLLECTING calls give a count of 2. The first PENDING leaves
			// the count at 1 and the state at COLLECTING. The second PENDING sets the state to
			// PENDING. Any value other than the four constants is ignored.
			_numOfCollecting = (_numOfCollecting == 0) ? 0 : --_numOfCollecting;
			if (_numOfCollecting == 0) {
				_status = status;
			}
		} else if (status == CollectionStatus.c_COLLECTING) {
			_numOfCollecting++;
			_status = status;
		} else if (status == CollectionStatus.c_FINISH) {
			_status = status;
			_numOfCollecting = 0;
		}
	}
	
	public String toString(){
		String status = "";
		switch (_status) {
			case CollectionStatus.c_COLLECTING:
				status = "collecting";
				break;
			case CollectionStatus.c_PENDING:
				status = "pending";
				break;
			case CollectionStatus.c_WAITING:
				status = "waiting";
				break;
			case CollectionStatus.c_FINISH:
				status = "finish";
				break;
			default:
				status = "unknown";
		}
		return status;
	}
	
}
