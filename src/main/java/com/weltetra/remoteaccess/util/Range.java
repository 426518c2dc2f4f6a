package com.weltetra.remoteaccess.util;

/**
 * A range of ports, from and to included. The no-arg range is empty.
 */
public class Range {
	private final int from;
	private final int to;

	public Range() {
		this(1, 0);
	}

	public Range(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public boolean contains(int port) {
		return port >= from && port <= to;
	}
}
