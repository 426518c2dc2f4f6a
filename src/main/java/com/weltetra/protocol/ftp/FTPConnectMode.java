/*
 * Two shared instances, ACTIVE and PASV, serve as mode tokens compared by reference, and the
 * private constructor blocks creating more.
 */
package com.weltetra.protocol.ftp;

public class FTPConnectMode {
    // Connection modes
    public static FTPConnectMode ACTIVE = new FTPConnectMode();
    public static FTPConnectMode PASV = new FTPConnectMode();

    private FTPConnectMode() {
    }
}
