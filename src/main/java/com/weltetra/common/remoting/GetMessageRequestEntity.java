package com.weltetra.common.remoting;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zenmeren.DispatchThread;

	/**
	 * This class contains the relevant parameters for a getMessages Http request to be sent to the CommServer.
	 */
	
	
	public class GetMessageRequestEntity extends RequestEntity {

		/** The servlet at communication server (GetMailBox) contain the methods for retrieve messages (toolkits, messages etc). */
		private static final String SERVLET_GET = "servlet/com.weltetra.comsrv.servlets.GetMailBox";
		
		/** Mapping of the specific header parameters for getMessage request */
		private Hashtable<String, String> headerParameters;

		/**
		 * The same id is passed as both of the super constructor's id arguments.
		 */
		public GetMessageRequestEntity(RequestStatusAndResultHandler requestStatusHandler, String sourceId) {
			super(RequestEntityType.GET_MESSAGE, requestStatusHandler, sourceId, sourceId);
			headerParameters = new Hashtable<String, String>(1);
			// The timestamp is taken once at construction, so every request made with this entity
			// carries the same value.
			headerParameters.put("sessionTimestamp", String.valueOf(System.currentTimeMillis()));

		}
		
		public Map<String, String> getRequestHeaderParameters() {
			return headerParameters;
		}

		public String getTargetURL() {
			return SERVLET_GET;
		}

		public void processRequestResponse(Object result, boolean isRequestSucceed) {
			List<?> messagesList = null;
			// A String result is a status reply, not a list of messages. Only a code other than
			// "171" is logged.
			if (result instanceof String) {
				String message = (String)result;
				try {
					SSPReturnMessage ret = new SSPReturnMessage(new SmartString(message));
					if (!ret.getErrorCode().equals("171")) {
						Logger.ERROR(IMessageConstants.c_MSG_RMT_GET_MESSAGE_FAILED_COMM_SRV, new Object[] { getServerId(), ret.getErrorCode(), ret.getMessageText() });
					}
				} catch (Exception e1) {
					Logger.ERROR("Bad Return message received. Message = " + message, e1);
				}
			} else if (result instanceof List) {
				messagesList = (List)result;
				// An empty list dispatches nothing and logs no total size.
				if (messagesList != null && messagesList.size() > 0)
					dispatchMessages(messagesList);
			} else {
				// A null result ends up here and is logged as "null".
				Logger.ERROR(
					"Unknown object type" + (result == null ? result : result.getClass().getName()) +
					" have been received from the stub");
			}			
		}
		
		/**
		 * Dispatches every file in the list and logs the total size of the received messages.
		 */
		private void dispatchMessages(List<?> messages) {
			long totalMsgsSize = 0;
			if (messages != null) {
				Iterator<?> it = messages.iterator();			
				while (it.hasNext()) {
					Object currentSSPObj = it.next();
					// Entries that are not File objects are skipped and not counted in the total
					// size.
					if (currentSSPObj != null && currentSSPObj instanceof File) {
						TempFile currentSSPMessage = new TempFile(((File)currentSSPObj).getAbsolutePath());
						totalMsgsSize += currentSSPMessage.length();
						dispatch(currentSSPMessage, 5);
					}
				}
				Logger.LOG("Total size of the messages arrived = " + totalMsgsSize + " (bytes). " + toString());
			}
		}
		
		/** Hands an incoming message file to a DispatchThread, which parses and dispatches it.
		 * @see zenmeren.DispatchThread
		 *
		 * @param request - the file arguments
		 */ 
		public void dispatch(TempFile request,int commMethod) {
			
			DispatchThread dt = new DispatchThread();
			// The file is handed over with processInput before dispatch is called.
			dt.processInput(request, commMethod, "true");
			dt.dispatch();

		}
	}
