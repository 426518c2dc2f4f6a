/*
 * Runs one worker thread per remote server and message priority that takes requests from a
 * RequestRepository and sends, fetches or checks communication through a CommunicationStub.
 * Callers queue work with addRequest, start the thread with activate and end it with stop; all
 * three share the job object as a lock and wait/notify monitor. After each send, the result goes
 * to the request's own response handler, the alarm handler, the send listeners and the remote
 * entity. When the loop ends, the thread may send an HB down and the registration settings before
 * stopping the stub.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.SSPHeartBeatMessage;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubCommServerContinuous;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RemotingFacadeFactory;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.RequestEntityType;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.remoting.SendMessageEvent;
import com.weltetra.common.remoting.SendRequestEntity;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.RegistrationSettingsBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class SendMessageExecutor {

	private MessagePriority messagePriority;
	private CommunicationStub communicationStub;
	/**
	 * The first job is never started and its stop flag starts true, so isActive is false and
	 * addRequest rejects requests until activate replaces it.
	 */
	private SendMessageJob job = new SendMessageJob();
	private RequestRepository requestRepository;
	/**
	 * '\0' means no stop reason was given; it is volatile because stop writes it on the caller's
	 * thread and the job thread reads it after its loop.
	 */
	private volatile char stopReason = '\0';
	private RemoteServerEntity remoteServerEntity;
	private String debug;

	SendMessageExecutor(MessagePriority messagePriority, CommunicationStub communicationStub,
			RemoteServerEntity remoteServerEntity, LinkedList<RequestEntity> initialRequestQueue) {
		
		this.messagePriority = messagePriority;
		this.communicationStub = communicationStub;
		// Only a continuous stub is told the priority; other stub types are used as given.
		if(this.communicationStub instanceof CommunicationStubCommServerContinuous)
			((CommunicationStubCommServerContinuous)this.communicationStub).setMessagePriority(messagePriority);
		this.remoteServerEntity = remoteServerEntity;
		// The label is the server id, a dash and the priority name, for example "SC1-High"; it
		// names the thread and tags every log line.
		debug = remoteServerEntity.getServerId()+"-"+messagePriority.getName();
		requestRepository = new RequestRepository(initialRequestQueue, this.debug);
		
		Logger.LOG("Send message executor was created " + debug);
	}

	void activate() {
		job = new SendMessageJob();
		job.setName(debug);
		
		job.setStopFlag(false);
		job.start();
		Logger.SYSTEM(debug + " was activated");
	}
	
	/**
	 * An executor that is not active counts as functioning; an active one only does so while its
	 * thread is still alive.
	 */
	boolean isFunctioning () {
		if(isActive())
			return job.isAlive();
		else
			return true;
	}
	
	long getPulseTime() {
		return communicationStub.getPulseTime();
	}

	String getExecutorLabel() {
		return debug;
	}

	CommunicationStub getCommunicationStub() {
		return communicationStub;
	}


	boolean addRequest(RequestEntity messageEntity) {
		boolean b = false;
		// The flag check and the add share the job lock with stop, so no request is queued after
		// stop has set the flag; notify wakes a thread waiting in waitConditional or waitPeriod.
		synchronized (job) {
			if (!job.isStopFlag()) {
				b = requestRepository.add(messageEntity);
				job.notify();
				Logger.LOG("New request created. " + messageEntity.toString()+ ", Destination ID:" + remoteServerEntity.getServerId());
			} 
		}
		return b;
	}

	void stop(char stopReason) {
		// The reason is stored before the flag is set, so once the thread leaves its loop,
		// sendHBDownIfNeeded and sendRegistrationSettingsIfNeeded read the new reason.
		this.stopReason = stopReason;
		Logger.LOG("Stopping "+debug);
		synchronized (job) {
			job.setStopFlag(true);
			job.notify();
		}
		// The stub of the high priority executor is not stopped here; it is stopped at the end of
		// the job's run.
		if(getMessagePriority() != MessagePriority.MESSAGE_HIGH_PRIORITY){
			communicationStub.stop();
		}
	}

	private void executeSendMessageListeners(RequestEntity requestEntity, boolean sendSucceed) {
		SendMessageEvent sendMessageEvent = new SendMessageEvent(
				((SendRequestEntity)requestEntity).getMessageId(),
				((SendRequestEntity)requestEntity).getMessageType(), 
				requestEntity.getServerId(), 
				requestEntity.getDestinationIds(), 
				remoteServerEntity.getServerType(), 
				((SendRequestEntity)requestEntity).getMessageName(), 
				sendSucceed); 
		RemotingFacadeFactory.getRemotingFacade().activateSendMessageListeners(sendMessageEvent);
	}

	MessagePriority getMessagePriority() {
		return messagePriority;
	}
	boolean isActive(){
		return !job.isStopFlag();
	}

	@Override
	public String toString() {
		return debug;
	}

	/**
	 * Thread that takes requests from the repository and handles them until it is stopped.
	 * On stop it may send an HB down and the registration settings.
	 */
	private class SendMessageJob extends Thread {

		/**
		 * Starts true so a job that was never activated reads as stopped.
		 */
		private volatile boolean stopFlag = true;

		boolean isStopFlag() {
			return stopFlag;
		}

		void setStopFlag(boolean stopFlag) {
			this.stopFlag = stopFlag;
		}

		@Override
		public void run() {
			
			// The stop flag is read only after a request has been handled or a wait has ended, so
			// a request in progress is finished before the thread exits.
			communicationStub.updatePulseTime();
			while (true) {
				RequestEntity request = null;
				try {
					request = requestRepository.getNext();
					if (request != null) {
						Logger.LOG("Peeking message " + request);
						processRequest(request);
					} else {
						Logger.LOG("No messages in queue, try again in (milli) " + ConfigurationParameters.getInstance().get_sendRetryIntervalInMilliSec());
						// The stub is stopped while the queue is empty and waits until the next
						// send uses it.
						communicationStub.stop();
						waitConditional();
					}
				} catch (Exception e) {
					Logger.ERROR("Exception while handling request: " + request, e);
					// Any exception ends this round with a pause of the retry interval, so a
					// request that keeps failing does not spin the loop.
					waitPeriod();
				}
				//The stopFlag is checked after handling a request
				if(stopFlag){
					break;
				}
			}
			Logger.SYSTEM("Out of the loop");
			sendHBDownIfNeeded();
			sendRegistrationSettingsIfNeeded();
			communicationStub.stop();
		}
		
		private boolean sendMessage(RequestEntity request) {
			
			if (request instanceof SendRequestEntity) {
				SendRequestEntity sendRequestEntity = (SendRequestEntity) request;
				Logger.LOG("Request is about to be sent:" + request);
				boolean sendSucceed = communicationStub.sendMessage(sendRequestEntity);
				// The response is processed before the request leaves the repository or goes back
				// into it.
				postMessageSend(sendSucceed, sendRequestEntity);
				if (sendSucceed) { // successfully sent					
					Logger.LOG("Message: " + request + " with priority " + messagePriority.getName() + " sent successfully.");
					requestRepository.remove(request);
				} else { //failed
					Logger.ERROR("Failed to send message " + request);
					if(RemoteServerService.isMessagePersistent(sendRequestEntity.getMessageType())){
						Logger.ERROR("Message is persistent, we'll try to send it again.");
						// A persistent message goes back to the front of the queue, so it is tried
						// again before newer requests.
						requestRepository.addFirst(request);
					}else{
						Logger.ERROR("Message is not persistent therefore will not sent again.");
						requestRepository.remove(request);
					} 
				}
				return sendSucceed;
			} else {
				Logger.ERROR("Trying to send request that is not sendable, Request: " + request.toString());
				return false;
			}
		}

		private void postMessageSend(boolean isSendSuccessfully,	SendRequestEntity sendRequestEntity) {
			//the send result is passed both as the result and as the success flag
			sendRequestEntity.processRequestResponse(isSendSuccessfully, isSendSuccessfully);
			manageSystemAlarmAfterMessageSent(isSendSuccessfully, sendRequestEntity);
			executeSendMessageListeners(sendRequestEntity, isSendSuccessfully);
			remoteServerEntity.postSendMessage(isSendSuccessfully);
		}

		private void manageSystemAlarmAfterMessageSent(boolean isSendSuccessfully, SendRequestEntity messageEntity) {
			boolean isMessagePersistent = RemoteServerService.isMessagePersistent(messageEntity.getMessageType());
			// Only persistent message types raise or clear the alarm; for others nothing happens.
			if (!isMessagePersistent)
				return;
			if (!isSendSuccessfully) {
				HashMap<String, String> alarmParams = new HashMap<String, String>(2);
				// The alarm is keyed by the server's friendly name, or by an empty name when there
				// is no entity, so clearing it affects only that server's alarm.
				String scName = remoteServerEntity != null ? remoteServerEntity.getFriendlyName() : "";
				alarmParams.put("$service_center", scName);
				//raise the alarm for this remote entity
				CorrelationHandler.getInstance().handleSystemAlarm(2228268, true, alarmParams);
			} else {
				// clear only the alarms that are related to this remote entity
				HashMap<String, String> alarmParams = new HashMap<String, String>(2);
				String scName = remoteServerEntity != null ? remoteServerEntity.getFriendlyName() : "";
				alarmParams.put("$service_center", scName);
				CorrelationHandler.getInstance().handleSystemAlarm(2228268, false, alarmParams);
			}
		}

		private void processRequest(RequestEntity request) {
			// Types other than the four listed fall through without any action or log.
			if (request.getRequestEntityType() == RequestEntityType.SEND_MESSAGE) {
				// A failed send pauses for the retry interval before the next request, including a
				// persistent one just put back at the front.
				if (!sendMessage(request)) // failed to send need to wait for retry time
					waitPeriod();

			} else if (request.getRequestEntityType() == RequestEntityType.GET_TOOLKIT_INDEX || request.getRequestEntityType() == RequestEntityType.GET_TOOLKIT) {
				communicationStub.getMessages(request);

			} else if (request.getRequestEntityType() == RequestEntityType.CHECK_COMMUNICATION) {
				communicationStub.checkCommunication(request.getRequestStatusHandler());
			}
		}

		private void sendHBDownIfNeeded() {
			/*
			 * The HB Down is sent only by the executor of the HB priority for a vendor server:
			 * when it was stopped for a reason other than update / dead communication while master
			 * and HB is on, or when it was stopped because it is no longer master.
			 */
			MessagePriority hbPriority = RemoteServerService.decideMessagePriority(MessageType.HB, 0L);
			
			// The HB priority is looked up with a zero id, and only the executor with that
			// priority for a "Vendor" server goes further.
			if (messagePriority.equals(hbPriority) && 
					remoteServerEntity.getServerType().equals("Vendor") ) {
				
				boolean HBon = ConfigurationParameters.getInstance().is_HbStatus();
				if( ((stopReason != SSPHeartBeatMessage.REASON_CODE_UPDATE_REMOTE_ENTITY &&
						stopReason != SSPHeartBeatMessage.REASON_CODE_DEAD_COMMUNICATION &&
						stopReason != '\0') && 
						remoteServerEntity.isMaster()) && HBon ||
					   (stopReason ==  SSPHeartBeatMessage.REASON_CODE_CHANGE_TO_NOT_MASTER &&
					   			!remoteServerEntity.isMaster()) ) {
					
					try {
						SSPHeartBeatMessage heartBeat = new SSPHeartBeatMessage();
						heartBeat.set_heartBeatReason(stopReason);
						heartBeat.set_operationCode(SSPHeartBeatMessage.OPETRATION_CODE_DOWN);
						SSPObjectWrapper obj = new SSPObjectWrapper();
						obj.set_bodyXML(heartBeat.toXML());
						obj.set_objectType(SSPHeartBeatMessage.c_HEART_BEAT);
						// The down message gets its own id, derived by subtracting a fixed amount
						// from the current HB message id.
						long hbDownId = RemoteServerService.getCurrentHBMsgID()-100000000L;
						SendablePackage sendablePackage = new SendablePackage(MessageType.HB, hbDownId, obj);
						File message = RemoteServerService.createRealMessageForRemoteServerEntity(sendablePackage, remoteServerEntity);
						sendInternal(sendablePackage, message);
	
					} catch (Exception e) {
						// A failure is logged only; the thread still goes on to the registration
						// settings and stops the stub.
						Logger.ERROR("failed to send 'HB Down' message", e);
					}
				}
			}
		}

		private void sendRegistrationSettingsIfNeeded() {
			MessagePriority registrationPriority = RemoteServerService.decideMessagePriority(MessageType.REGISTRATION, 0L);
			// The same stop-reason and master test as for the HB down, but the configured HB
			// status is not checked.
			if (messagePriority.equals(registrationPriority) && 
					remoteServerEntity.getServerType().equals("Vendor") &&
					(((stopReason != SSPHeartBeatMessage.REASON_CODE_UPDATE_REMOTE_ENTITY &&
							stopReason != SSPHeartBeatMessage.REASON_CODE_DEAD_COMMUNICATION &&
							stopReason != '\0') && 
							remoteServerEntity.isMaster()) || 
							(stopReason ==  SSPHeartBeatMessage.REASON_CODE_CHANGE_TO_NOT_MASTER &&
				   			!remoteServerEntity.isMaster())) ) {
				try {
					SendablePackage sendablePackage = new RegistrationSettingsBuilder().buildRegistrationSettings(remoteServerEntity);
					File message = RemoteServerService.createRealMessageForRemoteServerEntity(sendablePackage, remoteServerEntity);
					sendInternal(sendablePackage, message);

				} catch (Exception e) {
					Logger.ERROR("failed to create registration settings", e);
				}

			}
		}

		private void sendInternal(SendablePackage sendablePackage, File message) {
			// The server's id is both source and destination of this request.
			SendRequestEntity sendRequestEntity = new SendRequestEntity(message, sendablePackage.getMessageType(), remoteServerEntity.getServerId(),
					remoteServerEntity.getServerId(), RequestEntityType.SEND_MESSAGE, new RequestStatusAndResultHandler(), sendablePackage.getMessageId());
			// The request is added directly to the repository and sent on this thread, not through
			// addRequest, so the stop flag does not block it once the loop has ended.
			requestRepository.add(sendRequestEntity);
			RequestEntity lastByMessageType = requestRepository.getLastByMessageType(sendablePackage.getMessageType());
			// Normally the request just added is the last of its type; if not, the one found is
			// the one sent.
			if (sendRequestEntity != lastByMessageType) {
				Logger.ERROR("not the same object. very rare."+sendRequestEntity);
			}
			boolean b = sendMessage(lastByMessageType);
			Logger.SYSTEM("Send " + message.getName() + " is " + b);
		}

		private void waitPeriod() {
			
			synchronized (job) {
				try {
					// The flag is read under the same lock that stop uses to set it, so a stop
					// made just before this point is seen and no wait begins.
					if(!stopFlag)
						job.wait(ConfigurationParameters.getInstance().get_sendRetryIntervalInMilliSec());
				} catch (InterruptedException e) {
				}
			}
		}

		private void waitConditional() {
			
			synchronized (job) {
				try {
					// Checking for an empty queue under the lock that addRequest takes means a
					// request added just before this point is not left waiting for the timeout.
					if(!stopFlag && requestRepository.isEmpty())
						job.wait(ConfigurationParameters.getInstance().get_sendRetryIntervalInMilliSec());
				} catch (InterruptedException e) {
				}
			}
		}
	}



}
