/*
 * Holds IndexProperty entries in a TreeSet, kept in IndexProperty's natural order, that together
 * form one index. Equality and hash code depend only on that set, so two Index objects with equal
 * entries are equal.
 */
package com.weltetra.protocol.opc;

import java.util.TreeSet;

public class Index {

	TreeSet<IndexProperty> indexPropertySet;

	public Index() {
		indexPropertySet = new TreeSet<>();
	}

	public TreeSet<IndexProperty> getIndexPropertySet() {
		return indexPropertySet;
	}

	public void setIndexPropertyList(TreeSet<IndexProperty> indexPropertySet) {
		this.indexPropertySet = indexPropertySet;
	}

	public void add(IndexProperty indexProperty) {
		this.indexPropertySet.add(indexProperty);
	}

	/**
	 * Builds an entry with a null name. If the set already holds an entry that compares equal,
	 * TreeSet keeps the existing one and this add has no effect.
	 */
	public void add(int indexPropertyId, String indexValue) {
		IndexProperty indexProperty = new IndexProperty(indexPropertyId, null, indexValue);
		this.add(indexProperty);
	}

	public boolean isEmpty() {
		return indexPropertySet.isEmpty();
	}

	public int size() {
		return this.indexPropertySet.size();
	}

	/**
	 * Linear scan in set order returning the first value whose id matches, or null when none does.
	 */
	public String getValue(int indexPropertyId) {
		for (IndexProperty indexProperty : this.indexPropertySet) {
			if (indexProperty.getId() == indexPropertyId) {
				return indexProperty.getValue();
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((indexPropertySet == null) ? 0 : indexPropertySet.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Index))
			return false;
		Index other = (Index) obj;
		if (indexPropertySet == null) {
			if (other.indexPropertySet != null)
				return false;
		} else if (!indexPropertySet.equals(other.indexPropertySet))
			return false;
		return true;
	}
}
