/*
 * Keeps one persistent socket, plain or SSL, to a communication server and exchanges
 * length-prefixed XML frames over it, followed by raw file bytes when a message is sent or a
 * message or toolkit is received. Each public operation first calls initialConnectionIfNeeded,
 * which connects lazily and runs a start handshake (StartMessage answered by MessageAck) that
 * yields a resume offset. Requests then go out through writeToSocket, and replies come back
 * through readResponse or readResponseWithFile. Outcomes pass through
 * CommunicationResponseResolver to the request's status handler. On failure stop closes the socket
 * so the next call reconnects, and every socket read or write refreshes pulseTime.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tcp.GetEntityListRequest;
import com.weltetra.common.tcp.GetEntityRequest;
import com.weltetra.common.tcp.GetMessageResponse;
import com.weltetra.common.tcp.MessageAck;
import com.weltetra.common.tcp.SendMessageRequest;
import com.weltetra.common.tcp.StartMessage;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.http.SSLSocketFactoryManager;
import com.weltetra.common.validation.ValidationUtils;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.domain.remoteserver.MessagePriority;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A communication channel. Stores data that pertains to a single communication
 * channel.
 */
public class CommunicationStubCommServerContinuous implements
		CommunicationStub {

	/**
	 * readResponse treats a declared frame length of this value or more, or below 1, as no reply
	 * and returns null without reading the payload.
	 */
	private static final int MAX_RESPONSE_SIZE = 1024 * 10; // in bytes
	/**
	 * Upper bound for a single read or write buffer when streaming file bodies or frames.
	 */
	private static final long ONE_MB = 1024 * 1024;
	private static final String myId = ConfigurationParameters.getInstance().getSiteID();
	private static final String myType = "Site";
	/**
	 * A clientId starting with this prefix makes requestOffsetFromPeer send a get-start message;
	 * any other clientId sends a send-start message.
	 */
	private static final String CLIENT_ID_GET_MESSAGE = "getMessage-";
	private Socket socket = null;
	private String clientId;
	private MessagePriority messagePriority;
	private String messageQueryString = null;
	private CommunicationManager communicationManager;
	private String incomingDirPathMsg = null;
	private String incomingDirPathToolkit = null;
	/**
	 * Milliseconds of the last socket activity or construction, exposed through getPulseTime.
	 */
	private long pulseTime;

	/**
	 * Constructor.
	 * 
	 * @param communicationManager
	 *            A channel to one communication server.
	 * @param incomingDirPath
	 *            Path to store incoming message/toolkit.
	 */
	public CommunicationStubCommServerContinuous(
			CommunicationManager communicationManager, String incomingDirPath) {
		this.communicationManager = communicationManager;
		// The base path is concatenated as is, so "/in/" gives "/in/Msg/" while "/in" gives
		// "/inMsg/".
		this.incomingDirPathMsg = incomingDirPath + "Msg" + File.separator;
		this.incomingDirPathToolkit = incomingDirPath + "Toolkit"
				+ File.separator;
		updatePulseTime(); // start with a fresh pulse so the stub is not considered idle right away
	}

	/**
	 * Priority-based clients get the priority name as clientId, so their handshake is a send-start
	 * message.
	 */
	public void setMessagePriority(MessagePriority messagePriority) {
		this.messagePriority = messagePriority;
		this.clientId = this.messagePriority.getName();
	}

	/**
	 * For example, the query "ORD.*" gives clientId "getMessage-ORD.*"; the same query is later
	 * used as a regular expression over incoming file names.
	 */
	public void setMessageQueryString(String messageQueryString) {
		this.messageQueryString = messageQueryString;
		this.clientId = CLIENT_ID_GET_MESSAGE + this.messageQueryString;
	}

	/**
	 * Returns the peer's resume offset only when this call opened the socket; an already open
	 * socket yields 0. clientId must be set before the first connection because
	 * requestOffsetFromPeer reads it.
	 */
	private long initialConnectionIfNeeded(String messageName) throws Exception {
		long resumeOffset = 0;
		if (socket == null) {
			Logger.LOG("Initializing persistent connection for "
					+ communicationManager.toString() + " for clientId "
					+ this.clientId);
			try {
				if (communicationManager.isSslConnection()) {
					// When an HTTPS proxy is flagged, its Proxy-Authorization system property is
					// passed to the socket factory; otherwise the factory receives null.
					String proxySet = System.getProperty("https.proxySet");
					Hashtable<String, String> _proxyAuthHash = null;
					if (proxySet != null
							&& proxySet.equalsIgnoreCase("true")) {
						_proxyAuthHash = new Hashtable<String, String>(1);
						String proxyAuth = System.getProperty("Proxy-Authorization");
						if (proxyAuth != null)
							_proxyAuthHash.put("Proxy-Authorization", proxyAuth);
					}
					SSLSocketFactory sslSockFact = SSLSocketFactoryManager
							.getInstance().getSSLSocketFactory(
									communicationManager.getSrvId(),
									_proxyAuthHash);
					socket = sslSockFact.createSocket(communicationManager
							.getAddress(), communicationManager.getPort());
				} else {
					socket = new Socket(communicationManager.getAddress(),
							communicationManager.getPort());
				}
				// Recording the socket per thread lets stop decide which connection to close when
				// called from another thread.
				ThreadLocalSocket.setSocket(socket);
				Logger
						.LOG("Persistent connection was set "
								+ communicationManager.toString()
								+ " for clientId " + this.clientId);
				// The handshake runs right after connecting, before the caller's own request, so
				// the peer knows the client id and message before any data frame.
				resumeOffset = requestOffsetFromPeer(messageName);
			} catch (Exception e) {
				Logger.ERROR("Failed to initiate connection to "
						+ communicationManager + " " + e);
				// Rethrown so callers turn it into their result object and call stop, discarding a
				// half-initialised socket.
				throw e;
			}
		}
		return resumeOffset;
	}

	public void checkCommunication(RequestStatusAndResultHandler requestStatusHandler) {
		Object returnObject = null;
		if (!communicationManager.isURLValid()) {
			returnObject = new SiteException("Not A Valid URL",
					IMessageConstants.c_MSG_RMT_URL_NOT_VALID,
					new Object[] { communicationManager.getSrvId() });
		} else {
			try {
				requestStatusHandler.setExecuting();
				initialConnectionIfNeeded("");
				// A ping is a send request with length 0 and offset 0, so no file body follows the
				// header frame.
				SendMessageRequest request = new SendMessageRequest(myId,
						myType, com.weltetra.common.tcp.MessageType.NNZ, "ping", 0, 0);
				writeToSocket(request);
				Logger.LOG("Send message request sent successfully: "
						+ request.toString());
				String  responseStr = readResponse();
				if (responseStr == null)
					returnObject = null;
				else
					returnObject = RemotingService.fromXML(responseStr);
			} catch (Exception e) {
				// The exception itself becomes the result so the resolver reports it, and stop
				// forces a reconnect on the next call.
				returnObject = e;
				this.stop();
			}
		}
		CommunicationResponseResolver communicationResponseResolver = new CommunicationResponseResolver(
				RequestEntityType.CHECK_COMMUNICATION);
		communicationResponseResolver.resolveResult(returnObject, null);
		requestStatusHandler.setDone(communicationResponseResolver.getMessage()
				.toString(), communicationResponseResolver.getSiteException());
	}

	/**
	 * Independent of the persistent socket: opens a separate SSL socket to the remote-access host
	 * and port, returns true only if the handshake completes, and always closes it.
	 */
	public boolean checkRemoteAccess() {
		SSLSocket sslSocket = null;
		try {
			Hashtable<String, String> headersHash = new Hashtable<String, String>(
					1);
			SSLSocketFactory sslFact = SSLSocketFactoryManager.getInstance()
					.getSSLSocketFactory(communicationManager.getSrvId(),
							headersHash);
			sslSocket = (SSLSocket)sslFact.createSocket(
					communicationManager.getRemoteAccessURL(),
					communicationManager.getRemoteAccessPort());
			sslSocket.startHandshake();
		} catch (Exception te) {
			Logger.ERROR("Failed to ping to "
					+ communicationManager.getRemoteAccessURL() + ":"
					+ communicationManager.getRemoteAccessPort() + " "
					+ te.getMessage());
			return false;
		}
		finally
		{
			try { if (sslSocket != null) sslSocket.close();} catch (IOException ioe) {}
		}

		return true;
	}

	public void getMessages(RequestEntity requestEntity) {
		requestEntity.getRequestStatusHandler().setExecuting();
		Object responseObject = readResponseObject(requestEntity);
		CommunicationResponseResolver communicationResponseResolver = new CommunicationResponseResolver(
				requestEntity.getRequestEntityType());
		communicationResponseResolver.resolveResult(responseObject,
				new Object[] { communicationManager.getUrl() });
		// A failed result drops the connection, but processing below still runs so the request
		// entity and status handler receive the outcome.
		if (!communicationResponseResolver.isSucceed()) {
			Logger.WARNING("Failed to perform get operation "
					+ communicationManager + " " + responseObject);
			this.stop();
		}
		if (requestEntity.getRequestEntityType() == RequestEntityType.GET_MESSAGE) {
			processGetMessage(requestEntity, responseObject,
					communicationResponseResolver);
		} else
			requestEntity.processRequestResponse(responseObject,
					communicationResponseResolver.isSucceed());
		requestEntity.getRequestStatusHandler().setDone(
				communicationResponseResolver.getMessage().toString(),
				communicationResponseResolver.getSiteException());
	}

	/**
	 * The file is handed over as a one-element list, and only after processRequestResponse returns
	 * is it acknowledged with offset 0 and deleted; nothing happens unless the response is a File
	 * and the resolver succeeded.
	 */
	private void processGetMessage(RequestEntity requestEntity,
			Object responseObject,
			CommunicationResponseResolver communicationResponseResolver) {
		if (responseObject instanceof File
				&& communicationResponseResolver.isSucceed()) {
			File incomingFile = (File) responseObject;
			List<File> fileListToProcess = new ArrayList<File>();
			fileListToProcess.add(incomingFile);
			requestEntity.processRequestResponse(fileListToProcess,
					communicationResponseResolver.isSucceed());
			try {
				MessageAck messageAck = new MessageAck(incomingFile.getName(),
						0);
				writeToSocket(messageAck);
				HandleFiles.deleteFile(incomingFile.getAbsolutePath());
				Logger
						.LOG("Incoming message received and message acknowledge sent successfully. message name: "
								+ incomingFile.getName());
			} catch (IOException e) {
				Logger.ERROR("Failed to write CommAck after getting message: "
						+ requestEntity.toString(), e);
				this.stop();
			}
		}
	}

	/**
	 * GET_MESSAGE sends no request and just waits for the server to push a file after the
	 * handshake; any other type leaves the result null, and exceptions are returned as the result
	 * object.
	 */
	private Object readResponseObject(RequestEntity requestEntity) {
		Object responseObject = null;
		try {
			initialConnectionIfNeeded("");
			if (requestEntity.getRequestEntityType() == RequestEntityType.GET_TOOLKIT_INDEX) {
				GetEntityListRequest message = GetEntityListRequest
						.createGetEntityListRequest(communicationManager
								.getSrvId());
				writeToSocket(message);
				Logger.LOG("Toolkit list Request: " + message.toString()
						+ " sent.");
				responseObject = readResponse();
				Logger.LOG("Response received for: " + message.toString());
			} else if (requestEntity.getRequestEntityType() == RequestEntityType.GET_TOOLKIT) {
				GetEntityRequest message = GetEntityRequest
						.createGetToolkitRequest(
								((GetToolkitRequestEntity) requestEntity)
										.getToolName(), communicationManager
										.getSrvId());
				writeToSocket(message);
				Logger.LOG("Toolkit Request: " + message.toString() + " sent.");
				responseObject = readResponseWithFile(incomingDirPathToolkit);
				Logger.LOG("Response received for: " + message.toString());
			} else if (requestEntity.getRequestEntityType() == RequestEntityType.GET_MESSAGE) {
				Logger.LOG("Start reading incoming message from Communication Server.");
				responseObject = readResponseWithFile(incomingDirPathMsg);
				Logger.LOG("Done reading incoming message from Communication Server.");
			}
		} catch (Exception e) {
			responseObject = e;
		}
		return responseObject;
	}

	public boolean sendMessage(SendRequestEntity messageEntity) {
		CommunicationResponseResolver communicationResponseResolver = new CommunicationResponseResolver(
				messageEntity.getRequestEntityType());
		try {
			Object returnObject = null;
			try {
				// The offset from a fresh handshake lets a partly delivered message resume; on an
				// existing connection it is 0.
				long offset = initialConnectionIfNeeded(messageEntity
						.getMessageName());
				SendMessageRequest request = new SendMessageRequest(
						messageEntity.getDestinationIds(), myType,
						com.weltetra.common.tcp.MessageType.NNZ, messageEntity.getMessageName(),
						messageEntity.getMessage().length(), offset);
				// The header declares the full file length and the offset, and only the bytes from
				// the offset onward are streamed.
				writeToSocket(messageEntity.getMessage(), request);
				Logger.LOG("Send message request sent successfully: "
						+ request.toString());
				String  responseStr = readResponse();
				if (responseStr == null)
					returnObject = null;
				else
					returnObject = RemotingService.fromXML(responseStr);
			} catch (Exception e) {
				this.stop();
				returnObject = e;
			}
			communicationResponseResolver.resolveResult(returnObject, null);
			return communicationResponseResolver.isSucceed();
		} finally {
			// Runs on every path, including the normal return, so the status handler is always
			// completed.
			messageEntity.getRequestStatusHandler().setDone(
					communicationResponseResolver.getMessage().toString(),
					communicationResponseResolver.getSiteException());
		}
	}

	/**
	 * Frame layout is a 4-byte big-endian length followed by the XML bytes in the platform
	 * charset; a 300-byte XML gives header bytes 0,0,1,44.
	 */
	private void writeToSocket(Object object) throws IOException {
		String str = RemotingService.toXML(object);
		byte[] requestAsByteArray = str.getBytes();
		byte[] messageLen = intToByteArray(requestAsByteArray.length);
		byte[] target = new byte[4 + requestAsByteArray.length];
		System.arraycopy(messageLen, 0, target, 0, 4);
		System.arraycopy(requestAsByteArray, 0, target, 4,
				requestAsByteArray.length);
		socket.getOutputStream().write(target);
		socket.getOutputStream().flush();
		updatePulseTime();
	}

	/**
	 * No closing frame follows the raw bytes; the peer knows where the body ends from messageLen
	 * minus messageOffset in the header.
	 */
	private void writeToSocket(File message, SendMessageRequest request)
			throws IOException, FileNotFoundException {
		writeToSocket(request);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(message, "r");
			if (request.getMessageOffset() > 0)
				raf.seek(request.getMessageOffset());
			// totalBytes only sizes the buffer; the loop reads to end of file. For a 3 MB file
			// resumed at 1 MB this is 2 MB, so the buffer is 1 MB.
			long totalBytes = request.getMessageLen()
					- request.getMessageOffset();
			int readBufferSize = calculateBufferSizeAccordingToDataSize(totalBytes);
			byte[] buffer = new byte[readBufferSize];
			while (true) {
				final int read = raf.read(buffer);
				if (read == -1) {
					break;
				} else if (read > 0) {
					socket.getOutputStream().write(buffer, 0, read);
					updatePulseTime();
				}
			}
			socket.getOutputStream().flush();
		} finally {
			try {
				raf.close();
			} catch (Exception e) {
				Logger.WARNING("Failed to close the RandomAccessFile on file "
						+ message + "while processing " + request);
			}
		}
	}

	private String readResponse() throws IOException {
		long len = readDataLengthHeader();
		updatePulseTime();
		// Length 0, a negative length, or 10240 and above returns null here.
		if (len >= MAX_RESPONSE_SIZE || len < 1L)
			return null;
		int readBufferSize = calculateBufferSizeAccordingToDataSize(len);
		byte[] buffer = new byte[readBufferSize];
		byte[] b = new byte[(int) len];
		int totalBytesRead = 0;
		int currentBytesRead = -1;
		InputStream inputStream = socket.getInputStream();
		// Each read asks only for the remaining bytes; for len 500, a first read of 200 bytes
		// makes the next call request at most 300. The buffer equals len because len is under 10
		// KB.
		while ((currentBytesRead = inputStream.read(buffer, 0, (int) len - totalBytesRead)) != -1) {
			updatePulseTime();
			System.arraycopy(buffer, 0, b, totalBytesRead, currentBytesRead);
			totalBytesRead += currentBytesRead;
			if (totalBytesRead == (int) len)
				// if we got all that we wanted to, we stop
				// all of reading.
				break;
		}
		// Reached when the stream ends early; a partial frame yields null rather than truncated
		// XML.
		if (totalBytesRead != len) {
			Logger.ERROR("Intended to read data of " + len
					+ " bytes long, but read " + totalBytesRead + " instead.");
			return null;
		}
		return new String(b);
	}

	/**
	 * Reads four single bytes; at end of stream each read returns -1, which becomes byte 0xFF, so
	 * four such bytes decode to -1 and readResponse returns null.
	 */
	private long readDataLengthHeader() throws IOException {
		int read = 0;
		byte[] b = new byte[4];
		InputStream inputStream = socket.getInputStream();
		for (int i = 0; i < 4; i++) {
			read = inputStream.read();
			b[i] = (byte) read;
		}
		// The int is widened to long, so a header with the top bit set gives a negative length.
		long len = byteArrayToInt(b);

		return len;
	}

	/**
	 * Reads a GetMessageResponse frame, then exactly messageLen minus offset raw bytes written at
	 * that offset into destinationDir plus the name. A zero count returns the file without
	 * writing, while a missing or invalid name or a negative count returns null.
	 */
	private File readResponseWithFile(String destinationDir) throws IOException {
		GetMessageResponse response = null;
		String  responseStr = readResponse();
		if (responseStr != null)
			response = (GetMessageResponse)RemotingService.fromXML(responseStr);
		if (response != null && response.getMessageName() != null) {
			long offset = response.getMessageOffset();
			long totalBytesToRead = response.getMessageLen() - offset;
			if (destinationDir == null) {
				destinationDir = SiteManager.getTempSitePath();
			}
			// The name is checked before it is joined to the directory path.
			if (!ValidationUtils.isFileName(response.getMessageName())) {
					Logger.SYSTEM("Anomaly! The response message file name '"+response.getMessageName()+"' is invalid.");
					return null;
			}
			File responseFile = new File(destinationDir
					+ response.getMessageName());
			Logger.LOG("Receiving File " + response.getMessageName()
					+ " length= " + totalBytesToRead + " with offset of "
					+ offset);
			if (totalBytesToRead == 0)
				return responseFile;
			if (totalBytesToRead < 0) {
				Logger.SYSTEM("Anomaly! With file " + response.getMessageName()
						+ " length= " + totalBytesToRead + " with offset of "
						+ offset);
				return null;
			}
			int readBufferSize = calculateBufferSizeAccordingToDataSize(totalBytesToRead);
			byte[] buffer = new byte[readBufferSize];
			long totalbytesRead = 0;
			// Mode "rw" creates the file if absent and keeps existing bytes, so a partial file
			// resumes at offset.
			RandomAccessFile raf = new RandomAccessFile(responseFile, "rw");
			try {
				raf.seek(offset);
				InputStream is = socket.getInputStream();
				int bytesRead;
				do {
					// Each read is bounded by the remaining count so bytes of the next frame are
					// not consumed; 2.5 MB arrives as reads of at most 1 MB, 1 MB and 0.5 MB.
					if ((bytesRead = is.read(buffer, 0, (int) Math.min(buffer.length, totalBytesToRead - totalbytesRead))) == -1)
						throw new IOException("Stream ended after " + totalbytesRead
								+ " of " + totalBytesToRead + " bytes of file "
								+ response.getMessageName());
					else {
							updatePulseTime();
							raf.write(buffer, 0, bytesRead);
					}	
					totalbytesRead += bytesRead;
				} while (totalbytesRead != totalBytesToRead);
			}
			finally {
				raf.close();
			}
			return responseFile;
		}
		Logger
				.LOG("Failed to read GetMessageResponse, no file will be retrieved "
						+ responseStr);
		return null;
	}

	/**
	 * calculate the best buffer size according to the data size. If the data is
	 * bigger than 1M, read it in 1M chunks otherwise read it all in one chunk
	 */
	private int calculateBufferSizeAccordingToDataSize(long dataSize) {
		// For example, 700 gives 700 and 3 MB gives 1048576; a size of 0 gives an empty buffer.
		return (int) Math.min(dataSize, ONE_MB);
	}

	/**
	 * @return resume offset
	 */
	private long requestOffsetFromPeer(String messageName) throws IOException,
			Exception {
		// Sends a start message that identifies this client and message, then reads a MessageAck
		// whose offset says where to resume.
		long resumeOffset = 0;
		StartMessage request = null;
		if (this.clientId.startsWith(CLIENT_ID_GET_MESSAGE)) {
			// Incoming files matching the query are listed; the first entry is kept as the resume
			// candidate and every other match is deleted.
			File[] incomingCandidates = HandleFiles
					.getFileListSortedByLastModified(incomingDirPathMsg,
							new FilenameFilter() {
								public boolean accept(File dir, String name) {
									return name
											.matches(messageQueryString);
								}
							});
			long resumeFileSize = 0;
			if (incomingCandidates != null) {
				for (int i = 0; i < incomingCandidates.length; ++i) {
					if (i == 0) {
						messageName = incomingCandidates[i].getName();
						resumeFileSize = HandleFiles.getFileSize(incomingDirPathMsg + messageName);
					} else {
						HandleFiles.deleteFile(incomingCandidates[i]);
					}
				}
			}
			// resumeFileSize tells the server how many bytes of the kept file are already on disk,
			// or 0 when none matched.
			request = StartMessage.createGetStartMessage(myId, myType,
					generateUniqueClientId(clientId), this.messageQueryString,
					messageName, resumeFileSize);
		} else {
			// The send side reports offset 0; the server's acknowledgement decides where resuming
			// starts.
			request = StartMessage.createSendStartMessage(myId, myType,
					generateUniqueClientId(clientId), messageName, 0);
		}
		writeToSocket(request);
		String response = readResponse();
		if (response == null)
			throw new Exception("Failed to read offset from peer.");
		MessageAck messageAck = (MessageAck) RemotingService
				.fromXML(response);
		// The offset is adopted only when the acknowledgement names the same message; otherwise
		// the transfer starts from 0.
		if (messageName.equals(messageAck.getMessageName())) {
			resumeOffset = messageAck.getMessageOffset();
		}
		return resumeOffset;
	}

	public void updatePulseTime() {
		this.pulseTime = System.currentTimeMillis();
	}

	public long getPulseTime() {
		return pulseTime;
	}

	/**
	 * For example, server id "S1" and clientId "getMessage-X" give "S1_getMessage-X".
	 */
	private String generateUniqueClientId(String clientId) {
		return this.communicationManager.getSrvId() + "_" + clientId;
	}

	/**
	 * Big-endian decode of the four header bytes; 0,0,1,44 gives 300. Masking with 0xFF stops sign
	 * extension of each byte.
	 */
	private int byteArrayToInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i] & 0x000000FF) << shift;
		}

		return value;
	}

	/**
	 * Inverse of byteArrayToInt, highest byte first; the unsigned shift keeps negative values from
	 * smearing sign bits.
	 */
	private byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			int offset = (b.length - 1 - i) * 8;
			b[i] = (byte) ((value >>> offset) & 0xFF);
		}
		return b;
	}

	public CommunicationManager getCommunicationManager() {
		return communicationManager;
	}

	public long getInterval() {
		return -1;
	}

	public void cancelUrgency() {
	}

	public void setUrgency() {
	}

	public void stop()
	{
		//special handling, because this Continuous stub relies on 
		//the implementation of the ThreadLocalSocket class.
		//The start of the connection was made in a different thread than that 
		//of the one that now closes it - in that case the connection 
		//is taken from the local scope. Otherwise, there is this thread alone connection.
		Socket localSocket = ThreadLocalSocket.getSocket();
		// The thread-local socket is closed instead of the field only when one exists and differs
		// from the field; in that case the field keeps its reference.
		boolean useFieldSocket = true;
		if (localSocket != null && localSocket != socket)
			useFieldSocket = false;
		
		if (useFieldSocket) {
			stop(this.socket);
			this.socket = null;
		} else {
			stop(localSocket);
			localSocket = null;
		}	
	}
	
	/**
	 * Closes only a non-null, still-open socket; close failures are logged, not thrown.
	 */
	private void stop(Socket theSocket)
	{
		try {
			if (theSocket != null && !theSocket.isClosed()) {
				theSocket.close();
				Logger.LOG("Communication to "
						+ communicationManager.getSrvId() + " closed.");
			}
		} catch (Exception e) {
			Logger.LOG("Communication to "
					+ communicationManager.getSrvId() + " failed to be closed: "
					+ e.getMessage());
		}
	}

}
