/*
 * Adapts the FTP protocol client to the IFTPClient interface so callers can drive FTP with the
 * same calls used for SFTP. Each operation forwards to the wrapped client in _ftp and turns any
 * exception it raises into an FTPClientException, so callers catch a single type. The connection
 * status on that exception separates construction and login failures, which set their own status,
 * from ordinary operation failures, which get the exception's default status.
 */
package com.weltetra.domain.collection.collector.client;

import com.weltetra.domain.collection.collector.FtpCollector;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.protocol.ftp.FTPClient;
import com.weltetra.protocol.ftp.FTPException;
import com.weltetra.protocol.ftp.FTPTransferType;

import java.io.IOException;

public class FTPClientAdapter implements IFTPClient {
	
	/**
	 * Wrapped protocol client, set once in a public constructor and used by every method, so no
	 * adapter exists whose construction threw.
	 */
	private FTPClient _ftp;

	/**
	 * Builds the client bound to a collector; any failure is rethrown with connection status 19,
	 * unlike the default status that later operation failures carry.
	 */
	public FTPClientAdapter(String remoteHost, int controlPort, FtpCollector ftp) throws FTPClientException {
		try {
			_ftp = new FTPClient(remoteHost, controlPort, ftp);
		} catch (Exception e) {
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 19);
			throw new FTPClientException(e, connectionStatus);
		}
	}
	
	/**
	 * Same as the collector form but passes a character set name to the client; construction
	 * failures get the same status 19.
	 */
	public FTPClientAdapter(String remoteHost, int controlPort,
			String charset) throws FTPClientException {
		try {
			_ftp = new FTPClient(remoteHost, controlPort, charset);
		} catch (Exception e) {
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 19);
			throw new FTPClientException(e, connectionStatus);
		}
	}

	/**
	 * Kept private so an adapter cannot be made without a wrapped client.
	 */
	@SuppressWarnings("unused")
	private FTPClientAdapter() {
		// Does not allow empty constructor.
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#quit()
	 */
	@Override
	public void quit() throws FTPClientException {
		try {
			_ftp.quit();
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#setTransferType(short)
	 */
	@Override
	public void setTransferType(short transferType) throws FTPClientException {
		try {
			// Only the ASCII constant selects ASCII; TRANSFER_TYPE_BINARY and any other value, for
			// example 0, fall through to binary.
			if (transferType == TRANSFER_TYPE_ASCII) {
				_ftp.setType(FTPTransferType.ASCII);
			} else {
				_ftp.setType(FTPTransferType.BINARY);
			}
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#setTimeout(int)
	 */
	@Override
	public void setTimeout(int millis) throws IOException {
		// Not wrapped: an IOException from the client reaches the caller as is, matching the
		// interface signature.
		_ftp.setTimeout(millis);
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#chdir(java.lang.String)
	 */
	@Override
	public void chdir(String dir) throws FTPClientException {
		try {
			_ftp.chdir(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#mkdir(java.lang.String)
	 */
	@Override
	public void mkdir(String dir) throws FTPClientException {
		try {
			_ftp.mkdir(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#rmdir(java.lang.String)
	 */
	@Override
	public void rmdir(String dir) throws FTPClientException {
		try {
			_ftp.rmdir(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#get(java.lang.String, java.lang.String)
	 */
	@Override
	public void get(String localPath, String remoteFile) throws FTPClientException {
		try {
			_ftp.get(localPath, remoteFile);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String localPath, String remoteFile) throws FTPClientException {
		try {
			_ftp.put(localPath, remoteFile);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#delete(java.lang.String)
	 */
	@Override
	public void delete(String remoteFile) throws FTPClientException {
		try {
			_ftp.delete(remoteFile);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#login(java.lang.String, java.lang.String)
	 */
	@Override
	public void login(String user, String password) throws FTPClientException {
		try { 
			// Login failures start at status 18; an FTPException whose reply code is 413 raises it
			// to 19, so a 413 reply reports 19 while any other reply or a non-FTP error stays at
			// 18.
			_ftp.login(user, password);
		} catch (Exception e) { 
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 18);
			// The type test compares the class name text, so any exception class whose name
			// contains FTPException goes on to the cast below.
			if (e.getClass().getName().indexOf("FTPException") >= 0 ) {
				FTPException fe = (FTPException)e;
				if (fe.getReplyCode() == 413) {
					connectionStatus.setStatus((short) 19);
				}
			}
			throw new FTPClientException(e, connectionStatus);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#dir(java.lang.String, boolean)
	 */
	@Override
	public String[] dir(String mask, boolean full) throws FTPClientException {
		try {
			// Arguments pass straight through; the format of full versus short output is whatever
			// the wrapped client returns.
			return _ftp.dir(mask, full);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#dir(java.lang.String)
	 */
	@Override
	public String[] dir(String mask) throws FTPClientException {
		try {
			return _ftp.dir(mask);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#pwd()
	 */
	@Override
	public String pwd() throws FTPClientException {
		try {
			return _ftp.pwd();
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#system()
	 */
	@Override
	public String system() throws FTPClientException {
		try {
			return _ftp.system();
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}
}
