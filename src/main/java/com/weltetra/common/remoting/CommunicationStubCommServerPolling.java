/*
 * Polls a communication server over HTTP for one site: checkCommunication GETs the send servlet
 * and parses the XML reply, getMessages POSTs to the entity's target servlet and hands the result
 * back to the entity, and sendMessage PUTs a message file with routing parameters. All three go
 * through handleHttpRequest, which adds a Proxy-Authorization header from system properties when
 * one is set and refreshes pulseTime after each call that returns normally. Every outcome,
 * including a caught Throwable, is passed to a CommunicationResponseResolver, whose message and
 * exception are reported to the request's status handler. The inner PollingInterval chooses
 * between the urgent interval and the manager's user interval until the deadline set by setUrgency
 * passes.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.HttpUtil;
import com.weltetra.common.tool.http.SSLSocketFactoryManager;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.domain.remoteserver.CommunicationManagerCommServer;
import com.weltetra.domain.remoteserver.MessageListParser;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

	/**
	 * Communication stub that polls a communication server over HTTP. It manages the "Firing" of the URL and gets
	 * messages from the destination.
	 */
	public class CommunicationStubCommServerPolling implements CommunicationStub {

		/** The stub own communication manager as set by the remote server */
		private CommunicationManager communicationManager;

		/** The servlet to call in a comm server for sending data to it */
		private static final String SERVLET_SEND = "servlet/com.weltetra.comsrv.servlets.Send";

		/** Save info needed when dynamic polling */
		private PollingInterval pollingInterval;

		/** The last time the CommunicationManager server was contacted */
		private long pulseTime;

		/**
		 * Reads the urgent polling settings; if they fail to parse, it falls back to 60 and 0.
		 * With a timeout of 0, setUrgency sets the limit to the current time, so getIntervalToUse
		 * returns the user interval straight away.
		 */
		public CommunicationStubCommServerPolling(CommunicationManager communicationConfig) {
			communicationManager = communicationConfig;
			try {
				pollingInterval =
					new PollingInterval(ConfigurationParameters.getInstance().getUrgePollingInterval(), ConfigurationParameters
						.getInstance().getUrgePollingTimeout());
			} catch (NumberFormatException nfe) {
				pollingInterval = new PollingInterval(60, 0);
			}

			// Starts the pulse at construction, so getPulseTime has a value before any contact
			// with the server.
			updatePulseTime();
		};

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#checkCommunication(RequestStatusAndResultHandler)
		 */
		public void checkCommunication(RequestStatusAndResultHandler requestStatusHandler) {
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			String siteId = configurationParameters.getSiteID();
			String siteFriendlyName = configurationParameters.getFriendlyName();
			File emptyFile = null;
			// The capacity of 5 matches the five entries. Hashtable rejects null values, so a null
			// site ID or friendly name throws here, before the handler is marked executing.
			Hashtable<String, String> paramsHeaders = new Hashtable<String, String>(5);
			paramsHeaders.put("originatorID", siteId);
			paramsHeaders.put("originatorFriendlyName", siteFriendlyName);
			paramsHeaders.put("originatorType", "Site");
			// The destination is this site's own ID, the same as the originator.
			paramsHeaders.put("destinationID", siteId);
			paramsHeaders.put("destinationType", "Site");
			
			// The handler is marked executing before the URL check, so an invalid URL still goes
			// through resolution and reaches setDone below.
			requestStatusHandler.setExecuting();
			
			Object httpRequestResult = null;
			// The SiteException is stored as the result, not thrown, so the resolver reports it
			// like any other failure.
			if (!communicationManager.isURLValid())
				httpRequestResult = new SiteException("Not A Valid URL", IMessageConstants.c_MSG_RMT_URL_NOT_VALID, new Object[] { communicationManager.getSrvId() });
			else {
				try {
					httpRequestResult =
						handleHttpRequest(communicationManager.addPortToUrl(), SERVLET_SEND, emptyFile, null, paramsHeaders, "GET", communicationManager.isSslConnection(), communicationManager.getSrvId());
					// Turns the reply into a string and parses it as XML. A parse error is caught
					// below in the same way as a transport error.
					httpRequestResult = RemotingService.fromXML((String.valueOf(httpRequestResult)));
				} catch (Throwable e) {
					Logger.ERROR("Failed to create HTTP request ", e);
					httpRequestResult = e;
				}
			}

			CommunicationResponseResolver communicationResponseResolver =
				new CommunicationResponseResolver(RequestEntityType.CHECK_COMMUNICATION);
			// The resolver receives the parsed reply, the SiteException or the caught Throwable.
			// No message parameters are passed for this check.
			communicationResponseResolver.resolveResult(httpRequestResult, null);

			requestStatusHandler.setDone(communicationResponseResolver.getMessage().toString(), communicationResponseResolver
				.getSiteException());
		}

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#checkRemoteAccess()
		 */
		public boolean checkRemoteAccess() {
			// Returns true only if a TLS handshake with the remote-access host and port completes.
			// Any exception during the factory lookup, the connect or the handshake is logged and
			// gives false.
			SSLSocket sslSocket = null;
			try {
				// An empty header table is passed to the factory manager.
				Hashtable<String, String> headersHash = new Hashtable<String, String>(1);
				SSLSocketFactory sslFact =
					SSLSocketFactoryManager.getInstance().getSSLSocketFactory(communicationManager.getSrvId(), headersHash);
				sslSocket =
					(SSLSocket) sslFact.createSocket(
						communicationManager.getRemoteAccessURL(),
						communicationManager.getRemoteAccessPort());
				sslSocket.startHandshake();
			} catch (Exception te) {
				Logger.ERROR("Failed to ping to " +
					communicationManager.getRemoteAccessURL() + ":" +
					communicationManager.getRemoteAccessPort() + " " +
					te.getMessage());
				return false;
			}
			finally {
				// The socket is closed on both outcomes. A close failure is ignored, so it cannot
				// change the value already returned.
				try {
					if (sslSocket != null) {
						sslSocket.close();
					}
				} catch (IOException ioe) {
					// could not nicely close socket
				}
			}

			return true;
		}

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#getMessages(RequestEntity)
		 */
		public void getMessages(RequestEntity requestEntity) {
			Logger.LOG("Attempting to retrieve messages from communication server (such as toolkits etc), for server " +
				communicationManager.getSrvId());

			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			String siteId = configurationParameters.getSiteID();
			String siteFriendlyName = configurationParameters.getFriendlyName();
			File emptyFile = null;

			Hashtable<String, String> paramsHeaders = new Hashtable<String, String>();
			paramsHeaders.put("originatorID", siteId);
			paramsHeaders.put("originatorFriendlyName", siteFriendlyName);
			paramsHeaders.put("originatorType", "Site");
			// Unlike checkCommunication, the destination here is the server ID, and no
			// destinationType is sent.
			paramsHeaders.put("destinationID", communicationManager.getSrvId());
			// The entity's headers are added last, so they replace any of the four standard keys
			// that share a name.
			paramsHeaders.putAll(requestEntity.getRequestHeaderParameters());

			requestEntity.getRequestStatusHandler().setExecuting();
			Object executeResult;
			try {
				// A POST with no body to the servlet the entity names.
				executeResult =
					handleHttpRequest(communicationManager.addPortToUrl(), requestEntity.getTargetURL(), emptyFile, null, paramsHeaders, "POST", communicationManager.isSslConnection(), communicationManager
						.getSrvId());
			} catch (Throwable e) {
				// The response resolver below turns the exception into a failed result.
				executeResult = e;
			}

			CommunicationResponseResolver responseResolver =
				new CommunicationResponseResolver(requestEntity.getRequestEntityType());
			// The server URL is passed as the message parameter for the resolver.
			responseResolver.resolveResult(executeResult, new Object[] { communicationManager.getUrl() });
			// A failure is only logged as a warning; the result is still handed to the entity
			// below.
			if (!responseResolver.isSucceed()) {
				Logger.WARNING(
					responseResolver.getSiteException().get_errorMsgID(),
					responseResolver.getSiteException().get_msgParams());
			}

			// For GET_MESSAGE, only a TempFile result is parsed into a list of message files. Any
			// other result, such as a string reply or an exception, skips processRequestResponse,
			// though setDone still runs.
			if (requestEntity.getRequestEntityType() == RequestEntityType.GET_MESSAGE) {
				if (executeResult instanceof TempFile) {
					MessageListParser parser = new MessageListParser((TempFile) executeResult);
					List<TempFile> messagesList = parser.getMessageList();

					requestEntity.processRequestResponse(messagesList, responseResolver.isSucceed());
				}
			}
			else {
				// Other request types receive the raw result, which may be a Throwable caught
				// above.
				requestEntity.processRequestResponse(executeResult, responseResolver.isSucceed());
			}

			requestEntity.getRequestStatusHandler().setDone(
				responseResolver.getMessage().toString(),
				responseResolver.getSiteException());
		}

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#sendMessage(SendRequestEntity)
		 */
		public boolean sendMessage(SendRequestEntity messageEntity) {
			// The resolver is created outside the try so the finally block can report it.
			CommunicationResponseResolver communicationResponseResolver =
				new CommunicationResponseResolver(messageEntity.getRequestEntityType());
			try {
				messageEntity.getRequestStatusHandler().setExecuting();
				// Null values in the parameters throw here. That is inside the outer try but
				// outside the inner catch, so the exception propagates after setDone runs.
				Hashtable tableOfParams = createMessageTableOfParam(messageEntity);
				Object executeResult;
				try {
					// PUTs the message file to the send servlet, using the server ID carried by
					// the entity.
					executeResult =
						handleHttpRequest(
							communicationManager.addPortToUrl(),
							SERVLET_SEND,
							messageEntity.getMessage(),
							null,
							tableOfParams,
							"PUT",
							communicationManager.isSslConnection(),
							messageEntity.getServerId());
				} catch (Throwable e) {
					// The response resolver below turns the exception into a failed result.
					executeResult = e;
				}

				communicationResponseResolver.resolveResult(executeResult, null);
				return communicationResponseResolver.isSucceed();
			}
			finally {
				// Runs on every exit from the try, after the return value has been computed.
				messageEntity.getRequestStatusHandler().setDone(
					communicationResponseResolver.getMessage().toString(),
					communicationResponseResolver.getSiteException());
			}
		}

		/**
		 * Specific parameters for the SEND servlet of CommServer
		 */
		private Hashtable<String, String> createMessageTableOfParam(SendRequestEntity messageEntity) {
			Hashtable<String, String> tableOfParams = new Hashtable<String, String>();
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			String siteId = configurationParameters.getSiteID();
			String siteFriendlyName = configurationParameters.getFriendlyName();
			tableOfParams.put("originatorID", siteId);
			tableOfParams.put("originatorFriendlyName", siteFriendlyName);
			tableOfParams.put("originatorType", "Site");
			// The destination IDs string is passed as it stands, and the type is Vendor, where
			// checkCommunication uses Site.
			tableOfParams.put("destinationID", messageEntity.getDestinationIds());
			tableOfParams.put("destinationType", "Vendor");
			tableOfParams.put("FileName", messageEntity.getMessageName());
			return tableOfParams;
		}

		/**
		 * Call to HttpUtil class to output the request to the HTTP server
		 */
		private Object handleHttpRequest(String url, String servlet,
				File byteArrayToSend, Hashtable headersHash,
				Hashtable tableOfParams, String type, boolean sslConnection,
				String vendorID) throws Throwable {
			HttpUtil http = HttpUtil.getInstance();
			// May return a new table in place of a null one, so the reassigned value must be the
			// one passed on.
			headersHash = setProxyAuthorization(headersHash);
			Object obj = http.handleHttpConnection(url, servlet, type, byteArrayToSend, headersHash, tableOfParams, sslConnection, vendorID);
			// Reached only if the connection returns normally; an exception skips the pulse
			// update.
			updatePulseTime();
			return obj;
		}

		/**
		 * Reads a JVM system property named Proxy-Authorization. If it is absent or empty, the
		 * table comes back unchanged, and a null stays null.
		 */
		private Hashtable setProxyAuthorization(Hashtable headersHash) {
			Properties systemproperties = System.getProperties();

			String se = systemproperties.getProperty("Proxy-Authorization");

			if (se != null && se.length() >= 1) {
				if (headersHash == null)
					headersHash = new Hashtable<String,String>(3);
				// Modifies the caller's table when one was given.
				headersHash.put("Proxy-Authorization",se);
			}
			return headersHash;
		}

		/**
		 * Records the current time as the last contact with the remote server.
		 */
		public void updatePulseTime() {
			pulseTime = System.currentTimeMillis();
		}

		/**
		 * Return the last pulse time of the ignition system and the URL
		 * 
		 * @return time in millisecond
		 */
		public long getPulseTime() {
			return pulseTime;
		}

		public CommunicationManager getCommunicationManager() {
			return communicationManager;
		}

		/**
		 * The urgent interval is returned as configured, while the user interval is multiplied by
		 * 60.
		 */
		public long getInterval() {
			return pollingInterval.getIntervalToUse();
		}

		public void cancelUrgency() {
			pollingInterval.cancelUrgency();
		}

		public void setUrgency() {
			pollingInterval.setUrgency();
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#stop()
		 */
		public void stop() {
			//Nothing to do
		}

		/**
		 * Holds the clamped urgent settings and a deadline. For example, an interval of 5 becomes
		 * 10 and a timeout of 1000 becomes 720.
		 */
		private class PollingInterval {
			/** The poll interval used while urgent polling is active. */
			private long _urgePollingInterval;

			/** How long urgent polling lasts, in minutes. */
			private long _urgePollingTimeout;

			/** The time until which urgent polling is active */
			private long _limit;

			/**
			 * private c-tor for this class
			 */
			private PollingInterval(long interval, long timeout) {
				// make sure we will not poll too soon...
				_urgePollingInterval = (interval > 10) ? interval : 10;

				// make sure urgent polling will not last too long...
				_urgePollingTimeout = (timeout < 720) ? timeout : 720;
				// A limit of 0 is always below the current time, so it means not urgent.
				_limit = 0;
			}

			public boolean equals(Object obj) {
				// Compares all three fields, including the current deadline.
				if (!(obj instanceof PollingInterval))
					return false;

				PollingInterval other = (PollingInterval) obj;
				return (_urgePollingInterval == other._urgePollingInterval &&
					_urgePollingTimeout == other._urgePollingTimeout && _limit == other._limit);
			}

			/**
			 * according to the timeout - decide which interval length to return
			 */
			private long getIntervalToUse() {
				// The comparison is strict, so once the clock reaches the limit the user interval
				// applies again without a call to cancelUrgency.
				if (_limit > System.currentTimeMillis()) {
					return _urgePollingInterval;
				} else {
					// The cast requires a CommunicationManagerCommServer; any other manager type
					// throws ClassCastException. A user interval of 5 gives 300.
					return ((CommunicationManagerCommServer) communicationManager).getUserInterval() * 60L;
				}
			}

			private void setUrgency() {
				// For example, a timeout of 30 gives 30 × 60 × 1000 = 1,800,000 ms after now.
				// Calling it again extends the deadline from the new current time.
				_limit = System.currentTimeMillis() + _urgePollingTimeout * 60L * 1000L;
				Logger.SYSTEM("Set Dynamic Polling for Remote Server" + communicationManager.getSrvId() + " Limit: " + _limit);
			}

			private void cancelUrgency() {
				// Ends urgency at once, because 0 falls below any current time.
				_limit = 0;
				Logger.SYSTEM("Cancel Dynamic Polling for Remote Server" + communicationManager.getSrvId());
			}
		}
	}
