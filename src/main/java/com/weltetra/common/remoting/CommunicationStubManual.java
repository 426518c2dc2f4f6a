package com.weltetra.common.remoting;

import com.weltetra.domain.remoteserver.CommunicationManager;

	/**
	 * This object is used for manual connection, i.e. site to site connection.
	 * This stub does not track pulse time.
	 */
	
	
	public class CommunicationStubManual implements CommunicationStub {

		/**
		 * There is no communication manager here, so getCommunicationManager returns null and
		 * callers must allow for that.
		 */
		public CommunicationStubManual() {
			
		}
		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#getMessages(RequestEntity)
		 */
		public void getMessages(RequestEntity getRequestEntity) {
			// This stub is for manual so get messages will not be active
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#sendMessage(SendRequestEntity)
		 */				
		public boolean sendMessage(SendRequestEntity request) {
			// Always false. The request handler is never marked executing or done by this stub.
			return false;
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#checkCommunication(RequestStatusAndResultHandler)
		 */
		public void checkCommunication(RequestStatusAndResultHandler requestStatusHandler) {
			// This stub is for manual so this method not be active
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#getPulseTime()
		 */
		public long getPulseTime() {
			// -1 marks the pulse time as not tracked, so it can never be mistaken for a real time.
			return -1;
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#updatePulseTime()
		 */
		public void updatePulseTime() {
			// Nothing to do because pulse time is not tracked
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#getCommunicationManager()
		 */
		public CommunicationManager getCommunicationManager() {
			return null;
		}



		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#checkRemoteAccess()
		 */
		public boolean checkRemoteAccess() {
			// Even secure connection is not possible via manual so this check
			// of remote access is not possible
			return false;
		}

		/* (non-Javadoc)
		 * @see com.weltetra.common.remoting.CommunicationStub#getInterval()
		 */
		public long getInterval() {
			// Since this class does not rely on polling, return 0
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
		
		public void stop() {
			//Nothing to do
		}
	}
