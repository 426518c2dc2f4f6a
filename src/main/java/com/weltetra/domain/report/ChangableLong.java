/*
 * Mutable holder for a single long, starting at zero.
 */
package com.weltetra.domain.report;

public class ChangableLong {

    private long l = 0;

    public long getL() {
        return l;
    }

    public void setL(long newL) {
        l = newL;
    }

}
