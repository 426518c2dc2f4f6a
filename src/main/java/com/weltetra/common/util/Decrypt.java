/*
 * Empty package-private class with only a no-argument constructor and no state.
 */
package com.weltetra.common.util;

class Decrypt {
    public Decrypt() {
    }
}
