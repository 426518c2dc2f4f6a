package com.weltetra.protocol.opc;

/**
 * A property of an object on the OPC UA(R) device, known by its id. Two properties with the same
 * id are equal whatever their names, so rows rebuilt from the database as new Property(id) find
 * the properties of a profile in sets and maps.
 */
public class Property {

	private int id;
	private String name;

	public Property(int id) {
		this(id, null);
	}

	public Property(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Property && ((Property) obj).id == id;
	}

	@Override
	public String toString() {
		return name == null ? "Property " + id : "Property " + id + " (" + name + ")";
	}
}
