package com.weltetra.protocol.opc;

/**
 * One component of an Index: the value of an index property of an object instance. Ordered by id,
 * then by value; this order is the column order of the index pairs in OPC_DEVICE_PROPERTY_T. The
 * name is not kept.
 */
public class IndexProperty implements Comparable<IndexProperty> {

	private int id;
	private String value;

	public IndexProperty(int id, String name, String value) {
		this.id = id;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int compareTo(IndexProperty other) {
		int result = Integer.compare(id, other.id);
		return result != 0 ? result : value.compareTo(other.value);
	}

	@Override
	public int hashCode() {
		return 31 * id + value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IndexProperty && compareTo((IndexProperty) obj) == 0;
	}
}
