/*
 * Declares two operations: guard(), which has no result, and info(), which returns a String.
 */
package com.weltetra.domain.management;

public interface ModuleGuardian {
    void guard();
    String info();
}
