/*
 * Holds the outgoing requests for one remote server as a FIFO queue guarded by a ReentrantLock.
 * Alongside it are a map from each singleton message type to that request's queue position and a
 * running byte total of queued send messages. add appends or replaces singletons, then trims the
 * queue by count and by disk size, evicting the oldest send requests and deleting their files.
 * getNext hands the head to the sender and marks its file in progress, addFirst puts a request
 * back at the head, and remove settles its size and file afterwards. Every insert or removal must
 * shift the stored singleton positions so they keep matching the queue.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.RequestEntityType;
import com.weltetra.common.remoting.SendRequestEntity;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queue of outgoing requests to a remote server.
 * 
 */

class RequestRepository {
	private LinkedList<RequestEntity> requestQueue;
	private Map <MessageType, Integer> singletonRequestIndices;
	/**
	 * Field initializers run before the constructor body, so add already sees both limits when it
	 * replays the initial queue.
	 */
	private int maxQueueSize = ConfigurationParameters.getInstance().getSendExecutorMaxAmountOfMessages();
	/**
	 * The 1024L factors make the product long, so for example 4096 MB becomes 4294967296 bytes
	 * without int overflow.
	 */
	private long maxDiskSize = ConfigurationParameters.getInstance().getSendExecutorMaxDiskSpaceInMb() * 1024L * 1024L; // to Bytes
	/**
	 * Sum of message sizes of queued send requests, clamped at zero by
	 * decreaseCurrentQueueDiskSize.
	 */
	private long currentDiskSize;
	private ReentrantLock lock = new ReentrantLock( );
	private String debug;

	RequestRepository(LinkedList<RequestEntity> initialRequestQueue, String debug){
		requestQueue = new LinkedList<RequestEntity>();
		singletonRequestIndices = new HashMap <MessageType, Integer>();
		this.debug = debug;
		if (initialRequestQueue != null)
		{
			// Replaying through add applies singleton replacement and both size limits to the
			// restored requests.
			for (RequestEntity requestEntity: initialRequestQueue)
			{
				add(requestEntity);
			}
		}
	}

	/**
	 * Does not touch the queue or the singleton map: for a send request it subtracts the message
	 * size under the lock and deletes the message file after releasing it.
	 */
	void remove(RequestEntity requestEntity){
			lock.lock();
        try
        {
			if(requestEntity.getRequestEntityType() == RequestEntityType.SEND_MESSAGE ){
				decreaseCurrentQueueDiskSize(((SendRequestEntity)requestEntity).getMessageSize());
			}
		} catch (NoSuchElementException e) {}
	    finally {
		lock.unlock();
		}
        if(requestEntity.getRequestEntityType() == RequestEntityType.SEND_MESSAGE ){
            SendRequestEntity sendRequestEntity = (SendRequestEntity)requestEntity;
            HandleFiles.deleteFile(sendRequestEntity.getMessageAbsolutePath());
        }
    }
	// Shifts down by one the singleton indices lying after the given position
	// of a request removed from the requestQueue.
	private void decrementSingletonesIndexes(int fromInd){
		// Example: {HB:3, REGISTRATION:1} with fromInd 1 becomes {HB:2, REGISTRATION:1}; an index
		// equal to fromInd is left alone. Replacing values of existing keys is not a structural
		// change, so iterating keySet meanwhile does not throw.
		for (MessageType messageType: singletonRequestIndices.keySet()){
			if (singletonRequestIndices.get(messageType) > fromInd){
				singletonRequestIndices.put(messageType, singletonRequestIndices.get(messageType) - 1);
			}
		}
	}

	/**
	 * addFirst passes -1, which shifts every stored index up by one, e.g. {HB:0} becomes {HB:1}.
	 */
	private void incrementSingletonesIndexes(int fromInd){
		for (MessageType messageType: singletonRequestIndices.keySet()){
			if (singletonRequestIndices.get(messageType) > fromInd){
				singletonRequestIndices.put(messageType, singletonRequestIndices.get(messageType) + 1);
			}
		}
	}

	// if a second request of the same singleton-message type is added
	// the old request is deleted.
	boolean add(RequestEntity requestEntity){
		boolean result;
		lock.lock(); // block concurrency
		try {
			if(requestEntity instanceof SendRequestEntity){
				SendRequestEntity newSendRequestEntity = (SendRequestEntity)requestEntity;
				MessageType messageType = newSendRequestEntity.getMessageType();
				if ((messageType != null) && (RemoteServerService.isMessageSingleton(messageType))) {
					SendRequestEntity obsoleteRequest;
					Integer indexOfSingleton = singletonRequestIndices.get(messageType);
					// No singleton of this type is queued yet: append it and record its position
					// as the last index.
					if (indexOfSingleton == null || indexOfSingleton < 0) {
						result = requestQueue.add(newSendRequestEntity);
                        if (result) {
                            singletonRequestIndices.put(messageType, requestQueue.size() - 1);
                        }
					} else {
						// Replacing in place keeps the newer singleton at the older one's place in
						// line; re-adding the same file path yields false, so its size is not
						// counted twice and the file is kept.
						obsoleteRequest = (SendRequestEntity)requestQueue.set(indexOfSingleton, newSendRequestEntity);
                        if (obsoleteRequest == null ||
                                obsoleteRequest.getMessageAbsolutePath().equals(newSendRequestEntity.getMessageAbsolutePath())) {
                            result = false;
                        } else {
                            // The old size is subtracted here, and the new size is added below
                            // once result is true.
                            currentDiskSize = currentDiskSize - obsoleteRequest.getMessageSize();
                            HandleFiles.deleteFile(obsoleteRequest.getMessageAbsolutePath());//delete the message files of singleton that been delete from the queue
                            Logger.LOG("Obsolete singleton send message was delete successfully. " + obsoleteRequest);
                            result = true;
                        }
					}
				} else {
					result = requestQueue.add(requestEntity);
				}
				if (result) {
					currentDiskSize += newSendRequestEntity.getMessageSize();
					// The queue-size check evicts at most one request. That is enough because add grows the
					// queue by one request at a time. The disk-size check evicts until the total fits.
					fixQueueSize();
					fixDiskSize();
				}
			}
			else {
				// Requests other than send requests are appended without size accounting or limit
				// checks.
				result = requestQueue.add(requestEntity);
			}
		} finally {
	    	lock.unlock(); // release lock
		}
    	return result;
    }

	void addFirst(RequestEntity requestEntity){
		lock.lock(); // block concurrency
		try {
			if(requestEntity instanceof SendRequestEntity){
				SendRequestEntity sendRequestEntity = ((SendRequestEntity)requestEntity);
				// A request whose message file is gone is dropped, since there is nothing left to
				// send.
				if (!HandleFiles.isExists(sendRequestEntity.getMessageAbsolutePath())) {
					Logger.ERROR("Message file doesn't exist, can't restore message " + sendRequestEntity.getMessageAbsolutePath());
					return;
				}
				sendRequestEntity.markMessageFileAsNotInProgress();
				if (RemoteServerService.isMessageSingleton(sendRequestEntity.getMessageType())) {
					Integer idx = singletonRequestIndices.get(sendRequestEntity.getMessageType());
					if (idx != null) {
						// A newer singleton of this type is already queued, so the restored one is
						// discarded along with its file.
						Logger.LOG("Restore singleton message " + sendRequestEntity.getMessageAbsolutePath() + " will not be done, because newest message file set to be sent.");
						HandleFiles.deleteFile(sendRequestEntity.getMessageAbsolutePath());
						return;
					} else {
						// Shift existing indices before recording 0, otherwise the new entry would
						// itself be moved to 1.
						incrementSingletonesIndexes(-1);
						singletonRequestIndices.put(sendRequestEntity.getMessageType(), 0);
						requestQueue.addFirst(requestEntity);
						return;
					}
				}
			}
			requestQueue.addFirst(requestEntity);
			// Every stored singleton index moves up by one because an element now sits in front of
			// them.
			incrementSingletonesIndexes(-1);
		} finally {
			lock.unlock(); // release lock
		}
	}

	RequestEntity getNext(){
		RequestEntity requestEntityInProgress;
		lock.lock(); // block concurrency
		try{
			// poll returns null on an empty queue, in which case nothing else changes.
			requestEntityInProgress = requestQueue.poll();
			if (requestEntityInProgress != null) {
				if (requestEntityInProgress instanceof SendRequestEntity) {
					SendRequestEntity sendRequestEntity = ((SendRequestEntity) requestEntityInProgress);
					sendRequestEntity.markMessageFileAsInProgress();
					// Only singleton types are keys in the map, so for other types this does
					// nothing; the head singleton's own entry is dropped before the rest shift
					// down.
					singletonRequestIndices.remove(sendRequestEntity.getMessageType());
				}
				// Example: with {HB:0, REGISTRATION:2}, HB is polled and removed, and REGISTRATION
				// becomes 1.
				decrementSingletonesIndexes(0);
			}
		} finally {
	    	lock.unlock(); // release lock
		}
		return requestEntityInProgress;
	}

	//if you do not have to remove it do not use this method
	RequestEntity getLastByMessageType(MessageType messageType){
		lock.lock(); // block concurrency
		try{

			Integer index = singletonRequestIndices.get(messageType);
			if (index != null && index >= 0)
			{
				RequestEntity re = requestQueue.get(index);
				if (re != null)
				{
					requestQueue.remove(re);
					singletonRequestIndices.remove(messageType);
					decrementSingletonesIndexes(index);
				}
				return re;
			}

			// Scans from the tail so the newest matching send request is taken, e.g. queue
			// [TASK_STATUS, SYSTEM_ALARM_LIST, TASK_STATUS] yields index 2.
			for (int i = requestQueue.size() - 1; i >= 0; i--){
				RequestEntity re = requestQueue.get(i);
				if (re instanceof SendRequestEntity && ((SendRequestEntity)re).getMessageType() == messageType){
					requestQueue.remove(i);
					decrementSingletonesIndexes(i);
					return re;
				}
			}
		} finally {
	    	lock.unlock(); // release lock
		}
		return null;
	}

	private void fixQueueSize(){
		SendRequestEntity deletedSendRequestEntity = null;
		// Evicts the oldest send request, not necessarily the head; with no send request queued
		// nothing is removed even when over the limit.
		if (requestQueue.size() > maxQueueSize) {
			deletedSendRequestEntity = removeMostOldestSendRequest();
		}
		if (deletedSendRequestEntity != null) {
			HandleFiles.deleteFile(deletedSendRequestEntity.getMessageAbsolutePath());
			Logger.WARNING("The outgoing box of: " + debug + " exceeding maximum allowed size of messages " + maxQueueSize +
					", the oldest message: " +  deletedSendRequestEntity.getMessageName() + " has been deleted.");
		}
	}

	private void fixDiskSize(){
		SendRequestEntity deletedSendRequestEntity = null;
		// Example: limit 10 MB, total 12 MB, oldest message 3 MB: one eviction leaves 9 MB and the
		// loop ends. It also stops when no send request is left to evict.
		while (currentDiskSize > maxDiskSize) {
			deletedSendRequestEntity = removeMostOldestSendRequest();
			if (deletedSendRequestEntity == null) {
				break;
			}
			HandleFiles.deleteFile(deletedSendRequestEntity.getMessageAbsolutePath());
			Logger.WARNING("The communication outgoing box of: " + debug + " exceeding maximum allowed size: " + maxDiskSize +
					", the oldest message: " + deletedSendRequestEntity.getMessageName() + " has been deleted.");
		}
	}

	private SendRequestEntity removeMostOldestSendRequest(){
		SendRequestEntity deletedSendRequestEntity = null;
		int i = 0;
		// Skips non-send requests from the head so only message files are evicted.
		while (i < requestQueue.size() && requestQueue.get(i).getRequestEntityType() != RequestEntityType.SEND_MESSAGE) {
			i++;
		}
		if (i < requestQueue.size()) {
			deletedSendRequestEntity = (SendRequestEntity)requestQueue.remove(i);
			// Later indices shift first, then the evicted request's own singleton entry is
			// dropped, since its index equals i and so was not shifted.
			decrementSingletonesIndexes(i);
			decreaseCurrentQueueDiskSize(deletedSendRequestEntity.getMessageSize());
			if (RemoteServerService.isMessageSingleton(deletedSendRequestEntity.getMessageType())) {
				singletonRequestIndices.remove(deletedSendRequestEntity.getMessageType());
			}
		}
		return deletedSendRequestEntity;
	}

	private void decreaseCurrentQueueDiskSize(long factor){
		currentDiskSize = currentDiskSize - factor;
		// Clamps at zero, e.g. 100 minus 150 leaves 0.
		if (currentDiskSize < 0) {
			currentDiskSize = 0;
		}
	}

	boolean isEmpty(){
		try {
			lock.lock(); // block concurrency
			return requestQueue.isEmpty();
		} finally {
	    	lock.unlock(); // release lock
		}
	}
}
