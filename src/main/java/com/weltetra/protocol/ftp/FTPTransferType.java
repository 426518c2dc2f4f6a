package com.weltetra.protocol.ftp;

public class FTPTransferType {
    // Transfer types
    public static final FTPTransferType ASCII = new FTPTransferType(org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE);
    public static final FTPTransferType BINARY = new FTPTransferType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);

    final int fileType;

    /**
     * Private constructor keeps ASCII and BINARY the only instances.
     */
    private FTPTransferType(int fileType) {
        this.fileType = fileType;
    }
}
