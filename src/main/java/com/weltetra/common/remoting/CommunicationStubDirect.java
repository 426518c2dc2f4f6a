package com.weltetra.common.remoting;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.http.HttpUtil;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.logger.Logger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

	/**
	 * Communication stub for a direct connection. It manages the "Firing" of the URL and sends messages to the
	 * destination.
	 */
	public class CommunicationStubDirect implements CommunicationStub {

		/** This path points to the SSP */
		private static final String SERVLET_SEND = "/DirectConnection/";
		/** the Ping servlet */
		private static final String SERVLET_PING = "/ServiceCenter/DirectConnect/Ping.asp";

		/** flag is there was received or message get */
		private boolean _lastReceive = false;

		/** The communication manager of this stub */
		CommunicationManager communicationManager;

		/** The last time the CommunicationManager server was contacted */
		private long pulseTime;

		/**
		 * the constructor for this communication method
		 */
		public CommunicationStubDirect(CommunicationManager communicationConfig) {
			communicationManager = communicationConfig;
			
			updatePulseTime();
		};

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#checkCommunication(RequestStatusAndResultHandler)
		 */
		public void checkCommunication(RequestStatusAndResultHandler requestStatusHandler) {
			ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
			
			String siteFriendlyName = configurationParameters.getFriendlyName();
			File emptyFile = null;
			
			Hashtable<String, String> paramsHeaders = new Hashtable<String, String>();
			// The ping uses "-1" for both IDs, so it does not depend on the configured site ID.
			paramsHeaders.put("originatorID", "-1");
			paramsHeaders.put("originatorFriendlyName", siteFriendlyName);
			paramsHeaders.put("originatorType", "Site");
			paramsHeaders.put("destinationID", "-1");
			paramsHeaders.put("destinationType", "Site");

			requestStatusHandler.setExecuting();
			
			Object requestReply = null;
			// The URL is validated through HttpUtil instead of the manager. An invalid URL skips
			// the request and resolves as error "419".
			if (!HttpUtil.getInstance().isURLValid(communicationManager.getUrl()))
				requestReply = new SiteException("Not A Valid URL", IMessageConstants.c_MSG_RMT_URL_NOT_VALID, new Object[] { communicationManager.getSrvId() });
			else {
				try {
					requestReply =
						handleHttpRequest(communicationManager.getUrl(),SERVLET_PING, emptyFile, null, paramsHeaders, "GET", false, communicationManager.getSrvId());
					requestReply = RemotingService.fromXML((String.valueOf(requestReply)));
				} catch (Throwable e) {
					Logger.ERROR("Failed to get HTTP reply ", e);
					requestReply = e;
				}
			}

			CommunicationResponseResolver communicationResponseResolver =
				new CommunicationResponseResolver(RequestEntityType.CHECK_COMMUNICATION);
			communicationResponseResolver.resolveResult(requestReply, null);

			requestStatusHandler.setDone(communicationResponseResolver.getMessage().toString(), communicationResponseResolver
				.getSiteException());
		}

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#checkRemoteAccess()
		 */
		public boolean checkRemoteAccess() {
			// This is just a case of a direct connection even if there is
			// remote access defined. So always return false.
			return false;
		}

		/**
		 * In the direct connection only sending is supported - so this method is empty
		 */
		public void getMessages(RequestEntity request) {
			// Do nothing
		}

		/**
		 * @see com.weltetra.common.remoting.CommunicationStub#sendMessage(SendRequestEntity)
		 */
		public boolean sendMessage(SendRequestEntity request) {
			CommunicationResponseResolver communicationResponseResolver = new CommunicationResponseResolver(request.getRequestEntityType());
			// setDone runs in finally, so the handler completes on every path.
			try {
				request.getRequestStatusHandler().setExecuting();
				Object executeResult;
				try {
					executeResult =
						handleHttpRequest(
							communicationManager.getUrl(),
							SERVLET_SEND + request.getMessageName(),
							request.getMessage(),
							null,
							null,
							"PUT",
							false,
							request.getServerId());
						// This line runs only after the request returned without throwing.
						Logger.LOG("trying to send messsage through " + communicationManager.getUrl());
				} catch (Throwable e) {
					// The response resolver below turns the exception into a failed result.
					executeResult = e;
				}
				
				communicationResponseResolver.resolveResult(executeResult, null);
				return communicationResponseResolver.isSucceed();
			}
			finally {
				request.getRequestStatusHandler().setDone(
					communicationResponseResolver.getMessage().toString(),
					communicationResponseResolver.getSiteException());
			}
		}

		public boolean getLastGetFlag() {
			return _lastReceive;
		}

		public void setLastGetFlag(boolean b) {
			_lastReceive = b;
		}

		public float getCorrectingCof() {
			return ConfigurationParameters.getInstance().get_directCorrectingCof();
		}

		/**
		 * @return the XML header describing this direct communication method
		 */
		public String getHeaderForExport(String port) {
			String hostAddress = null;
			JDocument doc = new JDocument();
			JElement el = doc.addElement("CommunicationMethod", "");
			el.addAttribute("Method", "Direct");
			try {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				Logger.ERROR("problem getting local host ip", e);
			}

			if (hostAddress != null) {
				if (port != null && !port.equals(""))
					hostAddress += ":" + port;
				hostAddress = "http://" + hostAddress;
			}
			el.addChild("InEmail", "");
			el.addChild("OutEmail", "");
			el.addChild("Url", hostAddress == null ? "" : hostAddress);
			// Email and port children are written empty. The port, if any, is already part of Url.
			el.addChild("Port", "");
			return doc.toString();
		}

		/**
		 * Call to HttpUtil class to output the request to the HTTP server
		 * 
		 * @param servlet -
		 *          the servlet that should be called on the server
		 * @param byteArrayToSend -
		 *          any body needed, if in GET mode must be =null
		 * @param headersHash -
		 *          the request headers
		 * @param tableOfParams -
		 *          the special form params
		 * @param type -
		 *          GET / POST / PUT
		 */
		private Object handleHttpRequest(String url, String servlet,
			File byteArrayToSend, Hashtable headersHash, Hashtable tableOfParams,
			String type, boolean sslConnection, String vendorID)
		throws Throwable {
			HttpUtil http = HttpUtil.getInstance();
			headersHash = setProxyAuthorization(headersHash);
			Object obj = http.handleHttpConnection(url, servlet, type, byteArrayToSend, headersHash, tableOfParams, sslConnection, vendorID);
			// The pulse time moves only after the call returns without throwing.
			updatePulseTime();
			return obj;
		}

		private Hashtable setProxyAuthorization(Hashtable headersHash) {
			Properties systemproperties = System.getProperties();

			String se = systemproperties.getProperty("Proxy-Authorization");

			if (se != null && se.length() >= 1) {
				if (headersHash == null)
					headersHash = new Hashtable<String,String>(3);
				headersHash.put("Proxy-Authorization",se);
			}
			return headersHash;
		}
		
		/**
		 * Records the current time as the last contact with the remote server.
		 */
		public void updatePulseTime()  {
			pulseTime =  System.currentTimeMillis();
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
		 * This class does not relay on polling...
		 * 
		 * @see com.weltetra.common.remoting.CommunicationStub#getInterval()
		 */
		public long getInterval() {
			// A value of 0 marks this stub as not polling.
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#cancelUrgency()
		 */
		public void cancelUrgency() {
			// This class does not support polling interval
			
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#setUrgency()
		 */
		public void setUrgency() {
			// This class does not support polling interval
			
		}
		
		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#stop()
		 */
		public void stop() {
			//Nothing to do
		}
	}
