package com.weltetra.remoteaccess.util;

/**
 * A range of ports, from and to included. The no-arg range is empty.
 */
public class Range {
	private final int from;
	private final int to;

	public Range() {
		from = 1;
		to = 0;
	}

	public boolean contains(int port) {
		return port >= from && port <= to;
	}
}
