package com.weltetra.protocol.ftp;

/**
 * A negative reply of the FTP server.
 */
public class FTPException extends Exception {
    private static final long serialVersionUID = 1L;

    private int _replyCode;

    public FTPException(String message, int replyCode) {
        super(message);
        _replyCode = replyCode;
    }

    /**
     * @return the reply code of the server
     */
    public int getReplyCode() {
        return _replyCode;
    }
}
