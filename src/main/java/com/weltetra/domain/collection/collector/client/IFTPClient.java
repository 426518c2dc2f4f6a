/*
 * Common file transfer contract implemented by the FTP adapter and the SFTP client, letting
 * callers switch protocol without changing their calls. Every method except setTimeout declares
 * FTPClientException, whose connection status describes the failure.
 */
package com.weltetra.domain.collection.collector.client;

import java.io.IOException;

public interface IFTPClient {

	/**
	 * Both implementations compare against this value only; any other value, including
	 * TRANSFER_TYPE_BINARY, selects binary.
	 */
	public static final short TRANSFER_TYPE_ASCII = 1;

	public static final short TRANSFER_TYPE_BINARY = 2;

	public abstract void quit() throws FTPClientException;

	public abstract void setTransferType(short transferType)
			throws FTPClientException;

	public abstract void setTimeout(int millis) throws IOException;

	public abstract void chdir(String dir) throws FTPClientException;

	public abstract void mkdir(String dir) throws FTPClientException;

	public abstract void rmdir(String dir) throws FTPClientException;

	public abstract void get(String localPath, String remoteFile)
			throws FTPClientException;

	public abstract void put(String localPath, String remoteFile)
			throws FTPClientException;

	public abstract void delete(String remoteFile) throws FTPClientException;

	public abstract void login(String user, String password)
			throws FTPClientException;

	public abstract String[] dir(String mask, boolean full)
			throws FTPClientException;

	public abstract String[] dir(String mask) throws FTPClientException;

	public abstract String pwd() throws FTPClientException;

	public abstract String system() throws FTPClientException;

}
