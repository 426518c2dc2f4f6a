/*
 * Manages outgoing and incoming traffic for one remote server entity through send executors keyed
 * by priority and get executors keyed by string. The constructor reloads the message files in the
 * entity's outgoing folder, groups them by priority and creates executors according to the server
 * type, each with its own stub from generateStub. Callers queue work with addMessageForSending or
 * addSendRequest, which route each request to an active executor, falling back along
 * getNextPriority. activateCommunication, deactivateCommunication and revive start, stop and
 * restart the executors, and subclasses supply the transport details such as URL, ports, timeouts
 * and the stub.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SiteException;
import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.RequestEntityType;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.remoting.SendRequestEntity;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class CommunicationManager implements IRemoteServerConstant {
		
	protected RemoteServerEntity remoteServerEntity;

	private Map<MessagePriority, SendMessageExecutor> sendMesssageExecutors;
	private Map<String, GetMessageExecutor> getMessageExecutors;
	
	/**
	 * Files are loaded before any executor exists, so the files already in the outgoing folder
	 * become the executors' initial queues.
	 */
	protected CommunicationManager(RemoteServerEntity remoteServerEntity) {
		this.remoteServerEntity = remoteServerEntity;
		sendMesssageExecutors = new HashMap<MessagePriority, SendMessageExecutor>();
		getMessageExecutors = new HashMap<String, GetMessageExecutor>(1);
		
		Map<MessagePriority, LinkedList<RequestEntity>> allMessages = loadSendMessages();
		initSendExecutors(allMessages);
		
		Logger.SYSTEM("Communication manager created for " + remoteServerEntity.getServerId());
	}
	

	
	/**
	 * Site entities and non-master entities get a single low-priority executor holding every
	 * loaded message, while a master gets three executors, each with its own list. The "Site"
	 * check runs first, so a Site is never split by priority even when isMaster is true.
	 */
	protected void initSendExecutors(Map<MessagePriority, LinkedList<RequestEntity>> allMessages) {
		if (remoteServerEntity.getServerType().equals("Site")) {
			createSendExecutor(MessagePriority.MESSAGE_LOW_PRIORITY, combineAllMessagesInOneList(allMessages));
		} else if (remoteServerEntity.isMaster()) {
			createSendExecutor(MessagePriority.MESSAGE_HIGH_PRIORITY, allMessages.get(MessagePriority.MESSAGE_HIGH_PRIORITY));
			createSendExecutor(MessagePriority.MESSAGE_MEDIUM_PRIORITY, allMessages.get(MessagePriority.MESSAGE_MEDIUM_PRIORITY));
			createSendExecutor(MessagePriority.MESSAGE_LOW_PRIORITY, allMessages.get(MessagePriority.MESSAGE_LOW_PRIORITY));
		} else { // VSE with VSE-master
			createSendExecutor(MessagePriority.MESSAGE_LOW_PRIORITY, combineAllMessagesInOneList(allMessages));
		}	

	}
	
	/**
	 * Each executor gets a fresh stub, and putting a priority that is already present replaces the
	 * executor mapped to it.
	 */
	protected void createSendExecutor(MessagePriority messagePriority, LinkedList<RequestEntity> messages) {
		CommunicationStub stub = generateStub();
		SendMessageExecutor sendExecutor = new SendMessageExecutor(messagePriority, stub,  remoteServerEntity, messages);
		sendMesssageExecutors.put(messagePriority, sendExecutor);
		Logger.SYSTEM("Send executor with priority: " + messagePriority.getName() + " created for " + remoteServerEntity.getServerId());
	}
	
	protected Map<String, GetMessageExecutor> getGetExecutors() {
		return getMessageExecutors;
	}
	
	
	protected abstract CommunicationStub generateStub();

	/**
	 * Returns the stub of whichever executor the HashMap iteration yields first, or null when
	 * there are no send executors.
	 */
	public CommunicationStub getAvailableStub() {
		for (Iterator<SendMessageExecutor> iterator = sendMesssageExecutors
				.values().iterator(); iterator.hasNext();) {
			SendMessageExecutor sendExecutor = iterator.next();
			return sendExecutor.getCommunicationStub();
		}
		return null;
	}
	
	/**
	 * Wraps a message file in a request entity and queues it. The returned handler is how the
	 * caller learns the status and result. Missing destination ids are resolved here: through
	 * RemoteServerService for a Site, otherwise from the entity's own id.
	 */
	public RequestStatusAndResultHandler addMessageForSending(
			File message, SendablePackage sendablePackage) {

		RequestStatusAndResultHandler requestStatusHandler = new RequestStatusAndResultHandler();
		MessageType messageType = sendablePackage.getMessageType();
			
		String destinationIDs = sendablePackage.getDestinationIds();
		if (destinationIDs == null) {
			// Resolve destination ids.
			if (remoteServerEntity.getServerType().equals("Site")) {
				Logger.ERROR("Impossible");
				destinationIDs = RemoteServerService.getRemoteVSEDestinationIDs(remoteServerEntity, sendablePackage.getMessageId());
			} else {				
				destinationIDs = remoteServerEntity.getServerId();
			}
		}
		
		RequestEntity sendRequestEntity;
		// Heartbeats use SendHBRequestEntity so that the package's try number is kept, and every
		// other type is queued as a plain SendRequestEntity.
		if (messageType == MessageType.HB) {
			sendRequestEntity = new SendHBRequestEntity(message,
					messageType, remoteServerEntity.getServerId(), destinationIDs,
					RequestEntityType.SEND_MESSAGE, requestStatusHandler, sendablePackage.getMessageId(), sendablePackage.getTryNo());
		} else {
			sendRequestEntity = new SendRequestEntity(message,
				messageType, remoteServerEntity.getServerId(), destinationIDs,
				RequestEntityType.SEND_MESSAGE, requestStatusHandler, sendablePackage.getMessageId());
		} 
		addSendRequest(sendRequestEntity);
		return requestStatusHandler;
	}
	
	/**
	 * Starts at the priority decided for the request and follows getNextPriority until an
	 * existing, active executor is found. If the walk ends without one but the last executor
	 * looked up exists, the request is still queued on that inactive executor. The request is
	 * dropped only when that last lookup is null.
	 */
	public void addSendRequest(RequestEntity requestEntity) {
		SendMessageExecutor sendExecutor = null;
		MessagePriority messagePriority = RemoteServerService.decideRequestPriority(requestEntity);
		do {
			sendExecutor = sendMesssageExecutors.get(messagePriority);
			if (sendExecutor != null && sendExecutor.isActive()) {
				break;
			}
			messagePriority = messagePriority.getNextPriority();
		} while (messagePriority != null);
		if (sendExecutor == null) {
			Logger.ERROR("Didn't find sendExecutor for " + messagePriority + " for Remote Entity " + this.getSrvId() + ". Drop message: " + requestEntity);
			return;
		}
	
		sendExecutor.addRequest(requestEntity);
	}
	
	/**
	 * Activates only the executors that are not already active, so repeated calls do not restart
	 * running executors.
	 */
	public void activateCommunication() {
		for(SendMessageExecutor sendExecutor: sendMesssageExecutors.values()){
			if (sendExecutor.isActive() == false) {
        		sendExecutor.activate();
        	}
        }

		for (GetMessageExecutor getExecutor : getMessageExecutors.values()) {
			if (getExecutor.isActive() == false) {
				getExecutor.activate();
			}
		}
	}
	
	/**
	 * Stops every executor whatever its state, and only the send executors receive the reason.
	 * When the reason is deleting the remote entity, its message boxes are removed after the
	 * executors have stopped.
	 */
	public void deactivateCommunication(char stopReason) {
		// The cast logs the reason as its numeric code rather than as a character.
		Logger.LOG("Deactivating communication for " + remoteServerEntity.getServerId() + " reason " + (int) stopReason);
		
		for(SendMessageExecutor sendExecutor: sendMesssageExecutors.values()){
        		sendExecutor.stop(stopReason);
        }
		for (GetMessageExecutor getExecutor : getMessageExecutors.values()) {
				getExecutor.stop();
		}
		if (stopReason == SSPHeartBeatMessage.REASON_CODE_DELETE_REMOTE_ENTITY) {
			RemoteServerService.deleteMessageBoxes(remoteServerEntity.getServerId());
		}
	}
	
	/**
	 * An executor that is not functioning is restarted; for get executors this is activate only. A
	 * functioning executor whose last pulse is at least the idle limit old is stopped and
	 * reactivated. For example, with a 10-minute limit, a pulse 12 minutes ago triggers a restart
	 * and one 9 minutes ago counts as healthy. Each executor lands in exactly one of three lists,
	 * which feed a single log line.
	 */
	public void revive() {
		Logger.LOG("Start reviving communication of " + this.getSrvId());
		List<String> notAliveExecutors = new ArrayList<String>();
		List<String> pulseTimeoutExecutors = new ArrayList<String>();
		List<String> healthyExecutors = new ArrayList<String>();
		// The limit is configured in minutes and converted to milliseconds to compare with
		// currentTimeMillis differences.
		long idleLimit = TimeUnit.MINUTES.toMillis(ConfigurationParameters.getInstance().getIdleCommunicationLimitInMin());
		for(SendMessageExecutor sendExecutor: sendMesssageExecutors.values()){
			if (!sendExecutor.isFunctioning()) {
				sendExecutor.stop(SSPHeartBeatMessage.REASON_CODE_DEAD_COMMUNICATION);
				sendExecutor.activate();				
				notAliveExecutors.add(sendExecutor.getExecutorLabel());
				continue;
			}
			
			long pulseTime = sendExecutor.getPulseTime();
			long timeSinceLastPulseDetectedOnSendExecutor = System.currentTimeMillis() - pulseTime;
			if (timeSinceLastPulseDetectedOnSendExecutor >= idleLimit) {
				sendExecutor.stop(SSPHeartBeatMessage.REASON_CODE_DEAD_COMMUNICATION);
				sendExecutor.activate();				
				pulseTimeoutExecutors.add(sendExecutor.getExecutorLabel() + " (pulse time " + convertTime(pulseTime) + ")");
				continue;
			}
			healthyExecutors.add(sendExecutor.getExecutorLabel());
				
        }
		for (GetMessageExecutor getExecutor : getMessageExecutors.values()) {
			if (!getExecutor.isFunctioning()) {
				getExecutor.activate();
				notAliveExecutors.add(getExecutor.getExecutorLabel());
				continue;
			}
			long pulseTime = getExecutor.getPulseTime();
			long timeSinceLastPulseDetectedOnGetExecutor = System.currentTimeMillis() - pulseTime;
			if (timeSinceLastPulseDetectedOnGetExecutor >= idleLimit) {
				getExecutor.stop();
				getExecutor.activate();
				pulseTimeoutExecutors.add(getExecutor.getExecutorLabel() + " (pulse time " + convertTime(pulseTime) + ")");
				continue;
			}
			healthyExecutors.add(getExecutor.getExecutorLabel());
		}
		// The detailed breakdown is logged at system level only when at least one executor was
		// restarted; otherwise a short line is logged.
		if (notAliveExecutors.size() > 0 || pulseTimeoutExecutors.size() > 0) {
			StringBuilder b = new StringBuilder();
			b.append("Communication status of " + getSrvId() + " is:");
			if (notAliveExecutors.size() > 0) {
				b.append(" Following executors were detected as not alive and were revive: "); 
				b.append(notAliveExecutors.toString());
				b.append(".  ");
			}
			if (pulseTimeoutExecutors.size() > 0) {
				b.append(" Following executors were detected as idle and were revive: ");
				b.append(pulseTimeoutExecutors.toString());
				b.append(".  ");
			}
			if (healthyExecutors.size() > 0) {
				b.append(" Following executors behave as expected: ");
				b.append(healthyExecutors.toString());
			}
			Logger.SYSTEM(b.toString());
		} else {
			Logger.LOG("All executors of: " + getSrvId() + " behave as expected.");
		}
	}
	

    /**
     * Formats a millisecond timestamp as HH:mm:ss dd/MM/yy in the default time zone, for the log.
     */
    private String convertTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("HH:mm:ss dd/MM/yy");
        return sdf.format(date);
    }
	
	/**
	 * Reads the entity's outgoing folder, skipping .mov files, and takes each message's type and
	 * id from its file name. Each file goes into the list for the priority decided from its type
	 * and size. Every priority starts with an empty list, so later map lookups never return null.
	 */
	private Map<MessagePriority, LinkedList<RequestEntity>> loadSendMessages() {
		String messagesPath = RemoteServerService.getOutgoingMessagesPathOfRemoteEntity(remoteServerEntity.getServerId());
		Logger.SYSTEM("Loading messages from " + messagesPath);
		// Skip .mov files
		File[] messageFiles = HandleFiles.getFileListSortedByLastModified(messagesPath, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return !name.endsWith(".mov");
			}
		});
		Map<MessagePriority, LinkedList<RequestEntity>> allMessages = new HashMap<MessagePriority, LinkedList<RequestEntity>>();
		for(MessagePriority pr: MessagePriority.values()) {
			allMessages.put(pr, new LinkedList<RequestEntity>());
		}
		
		// One handler is shared by all loaded requests and is reset before each file.
		RequestStatusAndResultHandler requestStatusHandler = new RequestStatusAndResultHandler();
		
		// Walks the sorted array backwards, so requests are queued in the reverse of the order
		// HandleFiles returns.
		for(int i = messageFiles.length - 1; i >= 0; i--) {
			try {
				requestStatusHandler.reset();
				MessageType messageType = RemoteServerService.resolveMessageTypeFromMessageName(messageFiles[i].getName());
				long messageId = RemoteServerService.resolveMessageIdFromMessageName(messageFiles[i].getName());
				MessagePriority messagePriority = RemoteServerService.decideMessagePriority(
						messageType, messageFiles[i].length());			
				
				String destinationIDs;
				// A Site needs destination ids resolved per message id, and a file whose ids
				// resolve to null is skipped instead of queued.
				if (remoteServerEntity.getServerType().equals("Site")) {
					destinationIDs = RemoteServerService.getRemoteVSEDestinationIDs(remoteServerEntity, messageId);
				} else {
					destinationIDs = remoteServerEntity.getServerId();
				}
				
				if (destinationIDs != null) {
					RequestEntity requestEntity = new SendRequestEntity(
							messageFiles[i], messageType, remoteServerEntity.getServerId(), destinationIDs,
							RequestEntityType.SEND_MESSAGE, requestStatusHandler, messageId);
					allMessages.get(messagePriority).add(requestEntity);
					Logger.LOG("Message " + messageFiles[i].getName() + " was loaded and will be send to " + destinationIDs);
				} else {
					Logger.ERROR("Skip Message. Can't resolve destination ids for entity " + remoteServerEntity.getServerId() + " for FILE TRANSFFER message " + messageFiles[i]);
				}
			} catch (Exception e) {
				Logger.ERROR("Failed to load file: " + messageFiles[i].getName() + " for Remote entity: " + remoteServerEntity.getServerId());
			}
		}
		Logger.SYSTEM("Finished to load messages");
		return allMessages;
	}
	
	
	/**
	 * Schedules the first event of a heartbeat series. Creating that event takes a new message id,
	 * so events from an earlier series fail verify.
	 */
	public void activateHearBeatEvents(Date timeToSendHB) {
    	Logger.LOG("HB series starting for " + remoteServerEntity.getServerId());
    	CommEventAbstract event = CommEventSendHB.createInitialHBEvent(timeToSendHB, remoteServerEntity.getServerId());
    	List<CommEventAbstract> events = new ArrayList<CommEventAbstract>();
    	events.add(event);
		addCommunicationEvents(events);
	}
			
	
	/**
	 * Each event is scheduled on its own, so a failure to schedule one does not stop the others.
	 */
	public void addCommunicationEvents(List<CommEventAbstract> events) {
		for (CommEventAbstract event : events) {
			try {
				Logger.SYSTEM("Schedule HB event" + event);
				RemotingThreadPoolScheduler.scheduleEvent(event);
			} catch (Exception e) {
				Logger.ERROR("Failed to activate event: " + event, e);						
			}
		};
	}
	
	/**
	 * The host is the text before the first colon of getUrl.
	 */
	public String getAddress() {
		return this.getUrl().split(":")[0];
	}
	
	/**
	 * An explicit, non-empty port after a single colon is used; otherwise the port is 443 for SSL,
	 * or else the subclass default. For example, "host:8080" gives 8080, and "host:" or "host"
	 * gives 443 with SSL. A non-numeric port throws NumberFormatException, and with more than one
	 * colon any explicit port is ignored.
	 */
	public int getPort() {
		String[] urlTokens = this.getUrl().split(":");
		int port;
		if (urlTokens.length == 2 && !"".equals(urlTokens[1])) {
			port = Integer.parseInt(urlTokens[1]);
		} else if (isSslConnection()) {
			port = 443;
		} else {
			port = getDefaultPort();
		}
		return port;
	}
	
	public abstract int getDefaultPort();
	public abstract long getCommAckTimeout();
	public abstract long getHBMinInterval();
	
	public String getSrvId() {
		return remoteServerEntity.getServerId();
	}
	
	public abstract boolean isURLValid();
	public abstract String toXML();
	public abstract long getInitialTimeoutInterval();
	public abstract String getUrl();
	public abstract String getHeaderForExport(String port);
	public abstract String addPortToUrl();
	public abstract boolean isSslConnection();
	public abstract int getRemoteAccessPort();
	public abstract String getRemoteAccessURL();
	

	
    /**
     * Synchronous ping: queues a CHECK_COMMUNICATION request with no file, then blocks for up to
     * the ping timeout, which is configured in seconds and multiplied by 1000. A request that does
     * not finish in time and one that finishes unsuccessfully raise distinct SiteExceptions, and
     * the latter carries the handler's own message.
     */
    public RequestStatusAndResultHandler checkCommunication() throws SiteException {
    	RequestStatusAndResultHandler requestStatusHandler = new RequestStatusAndResultHandler();
    	addSendRequest(new SendRequestEntity(null, null, getSrvId(), "", RequestEntityType.CHECK_COMMUNICATION, requestStatusHandler, 0L));
    	long timeout = ConfigurationParameters.getInstance().getPingTimeOut() * 1000;
		requestStatusHandler.waitForResult(timeout);

		if (!requestStatusHandler.isDone()) {
			Logger.ERROR("Pinging failed due to timeout to " + getUrl());
			throw new SiteException("Ping failed", IMessageConstants.c_MSG_RMT_PING_TIME_OUT_EXCCEDED, new Object[]{getSrvId(), getUrl()});
		}

		if (!requestStatusHandler.isSuccessful()) {
			SiteException siteException = new SiteException("Ping of Remote Entity failed", IMessageConstants.c_MSG_RMT_PING_TIME_FAILED, new Object[] { getSrvId(), getUrl() });
			siteException.appendMessage(requestStatusHandler.getSiteException().getSiteMessage());
			throw siteException;
		}

		Logger.LOG("pinging " + getUrl() + " succeeded.");
		return requestStatusHandler;
    }
    
    public abstract boolean checkRemoteAccess();
    public abstract RequestStatusAndResultHandler retrieveToolkit();
    public abstract float getCorrectingCof();
    
    /**
     * Adds high- and medium-priority executors with no initial message list when the entity gains
     * master communication. An executor already present for either priority is left in place.
     */
    public void addMasterCommunication() {
		SendMessageExecutor sendMessageExecutor = 
			sendMesssageExecutors.get(MessagePriority.MESSAGE_HIGH_PRIORITY);
		if (sendMessageExecutor == null) {
			createSendExecutor(MessagePriority.MESSAGE_HIGH_PRIORITY, null);
		} else {
			Logger.WARNING("Strange... how come I already have HIGH executor? ");
		}
		sendMessageExecutor = 
			sendMesssageExecutors.get(MessagePriority.MESSAGE_MEDIUM_PRIORITY);
		if (sendMessageExecutor == null) {
			createSendExecutor(MessagePriority.MESSAGE_MEDIUM_PRIORITY, null);
		} else {
			Logger.WARNING("Strange... how come I already have MEDIUM executor? ");
		}
	}
	
	/**
	 * Removes the high- and medium-priority executors from the map before stopping them, so
	 * addSendRequest no longer routes to them. The low-priority executor is kept.
	 */
	public void removeMasterCommunication(char reason) {
		SendMessageExecutor sendMessageExecutor = 
			sendMesssageExecutors.remove(MessagePriority.MESSAGE_HIGH_PRIORITY);
		if (sendMessageExecutor != null) {
			sendMessageExecutor.stop(reason);
		}
		sendMessageExecutor = 
			sendMesssageExecutors.remove(MessagePriority.MESSAGE_MEDIUM_PRIORITY);
		if (sendMessageExecutor != null) {
			sendMessageExecutor.stop(reason);
		}   
	}
	
    /**
     * Concatenates the lists in the map's iteration order, which HashMap does not define, so the
     * combined queue loses any priority ordering.
     */
    LinkedList<RequestEntity> combineAllMessagesInOneList(Map<MessagePriority, LinkedList<RequestEntity>> allMessages) {
    	LinkedList<RequestEntity> requestListToAdd = new LinkedList<RequestEntity>();
		for (LinkedList<RequestEntity> requestEntityList : allMessages.values()) {			
			requestListToAdd.addAll(requestEntityList);
		}
		return requestListToAdd;
    }
}
