package com.weltetra.common;

import com.weltetra.logger.Logger;

import java.util.Vector;

/**
 * This calss will hanlde an error that might exist when collecting an event form some printers
 * Some of the printers are sending sometimes events with less data,
 * thos class will make the data from the "poduct" to be all the time the same
 * 
 */
public class HandleEventProperties extends Vector {

	private static final long serialVersionUID = -2422051912340474969L;

	private Vector _vecOfProperties;

	private boolean _isEvent;

	private Vector _positions;

	private boolean _needToUpdate;

	private int _lastSize;

	private String _currentIdx;

	// This as an indication that this is the first time so we won't
	// check the size of the last entry
	private final int c_FIRST = -100;

	protected HandleEventProperties(int type) {
		super();
		_isEvent = (type == Integer.parseInt(DataCollectionBodyResult.c_EVENT_TYPE)) ? true : false;
		_vecOfProperties = new Vector();
		_positions = new Vector();
		_lastSize = c_FIRST;
		_needToUpdate = false;
		_currentIdx = "No Index Yet";
	}

	public boolean add(Object obj) {
		if (_isEvent) {
			InnerProperty ip = (InnerProperty) obj;
			// Event lists accept only InnerProperty, or the cast throws. The entry key is the
			// value of the first index only.
			String currentIdx = ((IndexEntity) ip.getIndex().firstElement()).getValue();
			/* add the property template to our vector of prop */
			addPropToTemplate(ip);
			if (!isSameInstance(currentIdx)) {
				_currentIdx = currentIdx;
				super.add(obj);

				// keep the index position
				_positions.add(new Integer(this.size() - 1));
				// check the size
				calculateSize();
				return true;
			} else
				return super.add(obj);
		} else
			return super.add(obj);
	}

	/**
	 * This method should know the size of the entity
	 */
	private void calculateSize() {
		try {
			// The previous entry's size is the gap between the last two start positions, and any
			// change from the size before it sets _needToUpdate. Starts 0, 5, 9 give sizes 5 then
			// 4.
			int end = ((Integer) _positions.get(_positions.size() - 1)).intValue();
			int start = ((Integer) _positions.get(_positions.size() - 2)).intValue();
			int tempSize = end - start;
			if (tempSize != _lastSize && _lastSize != c_FIRST)
				_needToUpdate = true;
			_lastSize = tempSize;
		} catch (Exception e) {
			Logger.ERROR("Failed to clculate size of entry. Message: " + e.getMessage(), e);
		}
	}

	/**
	 * Check if the instance is the same as the one we saw before
	 * 
	 * @param currentidx :
	 *            the index that we want to check
	 * @return true if the inatance is the same as the previus
	 */
	private boolean isSameInstance(String currentidx) {
		return _currentIdx.equals(currentidx);
	}

	/**
	 * Save the property (per event) that might not appear.
	 */
	private void addPropToTemplate(InnerProperty ip) {
		// Relies on InnerProperty.equals; a new InnerProperty built from the argument is stored.
		if (!_vecOfProperties.contains(ip)) {
			_vecOfProperties.add(new InnerProperty(ip));
		}
	}

	/**
	 * This method will look for any othe inconsistency between the entity. If the size of an entity is not
	 * the same as the template of properties, the missing properties are added from the template.
	 * 
	 * @return the number of properties in the template.
	 */
	protected int check() {
		// Repairs when entry sizes varied or the last two entry sizes differ from the template count. This
		// branch needs at least two entries, so _positions.get(i - 1) is valid. Inserts shift
		// later starts, and offset carries the count so far. With starts 0, 3 and 4 template
		// properties, one property is added at index 3 and the last entry then starts at 4.
		int offset = 0;
		int end;
		int start;
		int entrySize;
		int i;

		int theSize = _vecOfProperties.size();

		// there is some inconsistency between the entity, so we will repair it
		if (_needToUpdate || (_lastSize != c_FIRST && (_lastSize != theSize
				|| this.size() - ((Integer) _positions.lastElement()).intValue() != theSize))) {

			// There is more the one Entry
			for (i = 1; i < _positions.size(); i++) {
				/**
				 * <pre>
				 * We offset the postion to the size that we have added to the vector
				 * since we calculate the end and start after saving the positions
				 * </pre>
				 */
				end = ((Integer) _positions.get(i)).intValue() + offset;
				start = ((Integer) _positions.get(i - 1)).intValue() + offset;
				entrySize = end - start;
				// There is difference between the entity
				if (entrySize != theSize)
					offset += addMissingProperties(start, end);
			}

			// we have the last entity
			start = ((Integer) _positions.get(i - 1)).intValue() + offset;
			end = this.size();
			entrySize = end - start;
			if (entrySize != theSize)
				addMissingProperties(start, end);
		}
		return theSize;
	}

	/**
	 * Missing template properties are inserted at the entry's end; the count returned lets the
	 * caller shift the later positions.
	 */
	private int addMissingProperties(int start, int end) {

		int offset = 0;
		for (int i = 0; i < _vecOfProperties.size(); i++) {
			InnerProperty ip = (InnerProperty) _vecOfProperties.get(i);
			if (!findMe(ip, start, end)) {
				super.add(end, new InnerProperty(ip));
				offset++;
			}
		}
		return offset;
	}

	/**
	 * Matches by id within [start, end). When there is no match, the template element itself is
	 * first updated from the entry's last property, so the inserted copy and later copies carry
	 * that update.
	 */
	private boolean findMe(InnerProperty ip, int start, int end) {
		try {
			InnerProperty temp = null;
			for (int i = start; i < end; i++) {
				temp = (InnerProperty) this.get(i);
				if (temp.getId() == ip.getId()) {
					return true;
				}
			}
			ip.update(temp);
		} catch (Exception e) {
			Logger.ERROR("Failure: ", e);
		}
		return false;
	}

}
