/*
 * Provides the IFTPClient operations over SFTP using the sshtools SSH library. The constructor
 * prepares an SSH connector and a socket transport to the host and sets a 60 second socket
 * timeout. login then opens the SSH session over that transport, authenticates with a password
 * and, only on success, creates the SftpClient the file operations use. quit closes the SFTP
 * channel and then tears down the session through disconnect; connection and authentication
 * failures are wrapped in FTPClientException with their status marked secured.
 */
package com.weltetra.domain.collection.collector.client;

import com.sshtools.sftp.SftpFile;
import com.sshtools.sftp.SftpFileAttributes;
import com.sshtools.sftp.SftpStatusException;
import com.sshtools.ssh.HostKeyVerification;
import com.sshtools.ssh.PasswordAuthentication;
import com.sshtools.ssh.SshClient;
import com.sshtools.ssh.SshConnector;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.components.SshPublicKey;
import com.sshtools.ssh2.Ssh2Client;
import com.sshtools.ssh2.Ssh2Context;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.logger.Logger;
import com.sshtools.net.SocketTransport;
import com.sshtools.sftp.SftpClient;

import java.io.IOException;

public class SFTPClient implements IFTPClient {

	/**
	 * Created by createSFTPClient before setTimeout runs in the constructor, and later handed to
	 * the connector in login.
	 */
	private SocketTransport _socketTransport;
	/**
	 * Session returned by the connector at login; its isAuthenticated result decides whether the
	 * SFTP channel is created.
	 */
	private SshClient _ssh;
	/**
	 * Same session as _ssh, held as Ssh2Client for password authentication; disconnect clears
	 * both.
	 */
	private Ssh2Client _ssh2;
	/**
	 * Null until login authenticates, so file operations need a successful login first.
	 */
	private SftpClient _sftp;
	private SshConnector _connector;
	private String _hostname;
	private int _port;
	
	public SFTPClient(String host, int port) throws FTPClientException {

		try {
			this._hostname = host;
			this._port = port;           
			// Must run before setTimeout, which reads the transport this creates.
			this.createSFTPClient();
			this.setTimeout(60*1000);
		} catch (Exception e) {
			// Any setup failure, including a failed timeout call, is reported with status 19 and
			// marked secured.
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 19);
			connectionStatus.setSecured(true);
			throw new FTPClientException(e, connectionStatus);
		}
		

	}
	
	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#quit()
	 */
	@Override
	public void quit() throws FTPClientException {
		try {
			// Only SshException is wrapped; the finally block still tears down the SSH session
			// whether quit succeeds or throws.
			_sftp.quit();
		} catch (SshException e) {
			throw new FTPClientException(e);
		} finally {
			this.disconnect();
		}
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#setTransferType(short)
	 */
	@Override
	public void setTransferType(short transferType) throws FTPClientException {
		if (transferType == TRANSFER_TYPE_ASCII) {
			_sftp.setTransferMode(2); // text mode
		} else {
			_sftp.setTransferMode(1); // binary mode
		}
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#setTimeout(int)
	 */
	@Override
	public void setTimeout(int millis) throws IOException {
		this._socketTransport.setSoTimeout(millis);
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#chdir(java.lang.String)
	 */
	@Override
	public void chdir(String dir) throws FTPClientException {
		try {
			_sftp.cd(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#mkdir(java.lang.String)
	 */
	@Override
	public void mkdir(String dir) throws FTPClientException {
		try {
			_sftp.mkdirs(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#rmdir(java.lang.String)
	 */
	@Override
	public void rmdir(String dir) throws FTPClientException {
		try {
			// Directories are removed with the same rm call that delete uses.
			_sftp.rm(dir);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#get(java.lang.String, java.lang.String)
	 */
	@Override
	public void get(String localPath, String remoteFile) throws FTPClientException {
		try {
			// The library takes the remote path first, so the arguments are swapped from the
			// interface's local-then-remote order.
			_sftp.get(remoteFile, localPath);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String localPath, String remoteFile) throws FTPClientException {
		try {
			_sftp.put(localPath, remoteFile);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#delete(java.lang.String)
	 */
	@Override
	public void delete(String remoteFile) throws FTPClientException {
		try {
			_sftp.rm(remoteFile);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#dir(java.lang.String, boolean)
	 */
	@Override
	public String[] dir(String path, boolean full) throws FTPClientException {
		try {
			SftpFile files[] = _sftp.ls(path);
			return this.getFileNames(files, full);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#dir(java.lang.String)
	 */
	@Override
	public String[] dir(String path) throws FTPClientException {
		try {
			SftpFile files[] = _sftp.ls(path);
			// Short listing: names only, in the order ls returns them.
			return this.getFileNames(files, false);
		} catch (Exception e) {
			throw new FTPClientException(e);
		}

	}

	
	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#pwd()
	 */
	@Override
	public String pwd() {
		return this._sftp.pwd();
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#system()
	 */
	@Override
	public String system() throws FTPClientException {
		// Always fails, so SFTP callers of system must handle FTPClientException; it carries the
		// default status 1.
		throw new FTPClientException("The system function not supported in this protocol.");
	}

	/**
	 * @see com.weltetra.domain.collection.collector.client.IFTPClient#login(java.lang.String, java.lang.String)
	 */
	@Override
	public void login(String user, String password) throws FTPClientException {
		
		try {
			// Opens the SSH session over the constructor's transport, naming the user; the result
			// is cast to Ssh2Client, so a session of another type fails in this block and is
			// reported with status 19.
			this._ssh = this._connector.connect(this._socketTransport, user);
			Logger.LOG("SHH Connection: The host " + this._hostname + " is an SSH2 server");
			this._ssh2 = (Ssh2Client) this._ssh;
			
		} catch (Exception e) {
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 19);
			connectionStatus.setSecured(true);
			throw new FTPClientException(e, connectionStatus);
		} 
		
		try {
			PasswordAuthentication pwd = new PasswordAuthentication();

			// authenticate once with the given password
			pwd.setPassword(password);
			// One attempt only; if the session is still not authenticated, the connection is
			// dropped before failing.
			this._ssh2.authenticate(pwd);
			if (this._ssh.isAuthenticated()) {
				this._sftp = new SftpClient(this._ssh2);
			} else {
				this.disconnect();
				throw new FTPClientException("SSH authentication failed for host " + this._hostname);
			}
		} catch (Exception e) {
			// Also catches the authentication failure thrown just above, so every failure in this
			// block ends as status 18, secured, with the earlier exception kept as the wrapped
			// cause.
			ConnectionStatus connectionStatus = new ConnectionStatus((short) 18);
			connectionStatus.setSecured(true);
			throw new FTPClientException(e, connectionStatus);
		}
	}
	
	/**
	 * Create the SFTP client.
	 * 
	 * @throws SshException
	 * @throws IOException
	 */
	private void createSFTPClient() throws SshException, IOException {
		this._connector = SshConnector.createInstance();
		// Logs the server key's algorithm and fingerprint; a failure to read the fingerprint is
		// only logged and does not change the returned value.
		HostKeyVerification hkv = new HostKeyVerification() {
			public boolean verifyHost(String hostname, SshPublicKey key) {     
				try {
					Logger.LOG("SHH Connection: The connected host's key (" + key.getAlgorithm() +
							") is " + key.getFingerprint());
				} catch (SshException e) {
					Logger.ERROR("SHH Connection: failed get connected host's key" , e);
				}
				return true;
			}
		};

		this._connector.getContext().setHostKeyVerification(hkv);
		this._connector.getContext().setPreferredPublicKey("ssh-dss");               
		this._socketTransport = new  SocketTransport(this._hostname, this._port);
	}
	
	/**
	 * Disconnect from the remote host.
	 */
	private void disconnect() {
		// Closes the typed and untyped handles to the session and then nulls them, so a second
		// call does nothing.
		if (_ssh2 != null) {
			_ssh2.disconnect();
		}
		if (_ssh != null) {
			_ssh.disconnect();
		}
		_ssh2 = null;
		_ssh = null;
	}
	
	 /**
	  * Builds one entry per listed file, in the same order. With full set, each entry is the name,
	  * mask string and permissions string joined by single spaces; for example, report.txt gives
	  * report.txt followed by its mask and permissions text.
	  */
	 private String[] getFileNames(SftpFile[] files, boolean full) throws SftpStatusException, SshException {
		  
		  String[] fileNames = new String[files.length];
		  for(int i=0; i<files.length; i++) {
		    SftpFile file = files[i];
		    if(full) {
		      SftpFileAttributes fileAttr = file.getAttributes();
		      fileNames[i] = file.getFilename() + " " + fileAttr.getMaskString() + " " + fileAttr.getPermissionsString();
		    }
		    else {
		      fileNames[i] = file.getFilename();                    
		    }
		  }
		  
		  return fileNames;
	}

}
