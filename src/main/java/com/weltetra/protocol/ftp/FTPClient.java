package com.weltetra.protocol.ftp;

import com.weltetra.domain.collection.collector.FtpCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client of the collectors (commons-net carries the protocol, passive mode). Every
 * command that the server refuses throws an FTPException with the server's reply.
 */
public class FTPClient {
    private static final int TIMEOUT = 60000;

    private org.apache.commons.net.ftp.FTPClient _ftp = new org.apache.commons.net.ftp.FTPClient();

    public FTPClient(String host, int port, FtpCollector collector) throws IOException, FTPException {
        this(host, port, collector.getCharset());
    }

    /**
     * Connects to the server.
     */
    public FTPClient(String host, int port, String charset) throws IOException, FTPException {
        if (charset != null && charset.length() > 0) {
            _ftp.setControlEncoding(charset);
        }
        FTPClientConfig config = new FTPClientConfig();
        config.setUnparseableEntries(true);
        _ftp.configure(config);
        _ftp.setConnectTimeout(TIMEOUT);
        _ftp.setDefaultTimeout(TIMEOUT);
        _ftp.connect(host, port);
        try {
            check();
        } catch (FTPException e) {
            _ftp.disconnect();
            throw e;
        }
        _ftp.setSoTimeout(TIMEOUT);
        _ftp.enterLocalPassiveMode();
    }

    private void check(boolean ok) throws FTPException {
        if (!ok) {
            throw new FTPException(_ftp.getReplyString().trim(), _ftp.getReplyCode());
        }
    }

    private void check() throws FTPException {
        check(FTPReply.isPositiveCompletion(_ftp.getReplyCode()));
    }

    public void login(String user, String password) throws IOException, FTPException {
        check(_ftp.login(user, password));
    }

    public void quit() throws IOException {
        try {
            _ftp.logout();
        } finally {
            _ftp.disconnect();
        }
    }

    public void setType(FTPTransferType type) throws IOException, FTPException {
        check(_ftp.setFileType(type.fileType));
    }

    public void setTimeout(int millis) throws IOException {
        _ftp.setSoTimeout(millis);
        _ftp.setDataTimeout(millis);
    }

    public void chdir(String dir) throws IOException, FTPException {
        check(_ftp.changeWorkingDirectory(dir));
    }

    public void mkdir(String dir) throws IOException, FTPException {
        check(_ftp.makeDirectory(dir));
    }

    public void rmdir(String dir) throws IOException, FTPException {
        check(_ftp.removeDirectory(dir));
    }

    public void delete(String remoteFile) throws IOException, FTPException {
        check(_ftp.deleteFile(remoteFile));
    }

    /**
     * Downloads remoteFile to the local file localPath.
     */
    public void get(String localPath, String remoteFile) throws IOException, FTPException {
        boolean ok;
        try (OutputStream out = new FileOutputStream(localPath)) {
            ok = _ftp.retrieveFile(remoteFile, out);
        }
        if (!ok) {
            new File(localPath).delete();
        }
        check(ok);
    }

    /**
     * Uploads the local file localPath as remoteFile.
     */
    public void put(String localPath, String remoteFile) throws IOException, FTPException {
        try (InputStream in = new FileInputStream(localPath)) {
            check(_ftp.storeFile(remoteFile, in));
        }
    }

    /**
     * @param full true for the full listing lines, false for the names only
     * @return the listing; empty when the server says there are no files
     */
    public String[] dir(String mask, boolean full) throws IOException, FTPException {
        if (!full) {
            return dir(mask);
        }
        FTPFile[] files = _ftp.listFiles(mask);
        if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
            return noFiles();
        }
        String[] lines = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            lines[i] = files[i].getRawListing();
        }
        return lines;
    }

    public String[] dir(String mask) throws IOException, FTPException {
        String[] names = _ftp.listNames(mask);
        return names != null ? names : noFiles();
    }

    private String[] noFiles() throws FTPException {
        int code = _ftp.getReplyCode();
        check(code == FTPReply.FILE_ACTION_NOT_TAKEN || code == FTPReply.FILE_UNAVAILABLE);
        return new String[0];
    }

    public String pwd() throws IOException, FTPException {
        String dir = _ftp.printWorkingDirectory();
        check(dir != null);
        return dir;
    }

    public String system() throws IOException {
        return _ftp.getSystemType();
    }
}
