/*
 * Polls a communication server for messages on a background thread and waits between polls. The
 * constructor labels the executor with the server id and query string. For a continuous stub, it
 * also hands over the query string and creates the Toolkit and Msg incoming folders. activate
 * reads the interval and starts a fresh GetMessageJob; stop sets the job's flag, wakes any pending
 * wait and stops the stub. interval and the job's stopFlag are shared between caller threads and
 * the job thread, with the job object as the lock.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubCommServerContinuous;
import com.weltetra.common.remoting.GetMessageRequestEntity;
import com.weltetra.common.remoting.RequestEntity;
import com.weltetra.common.remoting.RequestStatusAndResultHandler;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

public class GetMessageExecutor
{
	private static final long DEFAULT_POLLING_INTERVAL    = 60 * 1000;    // 60 seconds as a default value

	private CommunicationStub communicationStub;

    /**
     * Starts with stopFlag true and is never started, so isActive reports false until activate
     * replaces it.
     */
    private GetMessageJob job = new GetMessageJob();
    private long interval;
    private String debug;

	public GetMessageExecutor(String messageQueryString, CommunicationStub communicationStub)
	{
		this.communicationStub = communicationStub;
		debug = communicationStub.getCommunicationManager().getSrvId() + "-G_EXE " + messageQueryString;
		if (communicationStub instanceof CommunicationStubCommServerContinuous) {
			((CommunicationStubCommServerContinuous)this.communicationStub).setMessageQueryString(messageQueryString);
			final String incomingDirCandidate = RemoteServerService.getIncomingMessagesPathOfRemoteEntity(communicationStub.getCommunicationManager().getSrvId());
			HandleFiles.createDir(incomingDirCandidate + "Toolkit");
			HandleFiles.createDir(incomingDirCandidate + "Msg");
		}
		Logger.SYSTEM(debug + " was created");
	}

    boolean isActive()
    {
        return !job.isStopFlag();
    }

    void stop()
    {
    	// Holding the job lock makes notify legal, and together with the stopFlag check inside
    	// waitPeriod it means the thread either sees the flag or is woken from its wait.
    	synchronized (job) {
    		job.setStopFlag(true);
    		job.notify();
    	}
    	communicationStub.stop();
    }

    void activate()
    {
    	try
		{
    		// getInterval is in seconds, e.g. 30 becomes 30000 ms; any exception falls back to
    		// 60000 ms.
    		interval = communicationStub.getInterval() * 1000L;  // multiply by 1000 to convert seconds to milli-seconds
		}
		catch (Exception e)
		{
            interval = DEFAULT_POLLING_INTERVAL;
		}
        // A new thread each time, since a Thread that has finished cannot be started again.
        job = new GetMessageJob();
        job.setStopFlag(false);
		job.setName(debug);
        job.start();
        Logger.SYSTEM(debug + " was activated");
    }

    void cancelUrgency()
    {
    	communicationStub.cancelUrgency();
    }

    void setUrgency()
    {
    	communicationStub.setUrgency();
    }

    boolean isFunctioning()
    {
       	// An inactive executor counts as functioning; an active one only while its thread is
       	// alive.
       	if (isActive())
    	{
	    	return job.isAlive();
    	}
        return true;
    }

    long getPulseTime() {
    	return communicationStub.getPulseTime();
    }

    String getExecutorLabel()
    {
        return debug;
    }


    private class GetMessageJob extends Thread
    {
        private boolean stopFlag = true;

        boolean isStopFlag()
        {
            return stopFlag;
        }

        void setStopFlag(boolean stopFlag) {
            this.stopFlag = stopFlag;
        }

        public void run() {
        	RequestStatusAndResultHandler requestStatusAndResultHandler = new RequestStatusAndResultHandler();
        	RequestEntity request = new GetMessageRequestEntity(requestStatusAndResultHandler, communicationStub.getCommunicationManager().getSrvId());
        	while (!stopFlag) {
                try {
                	Logger.LOG("Retrieve messages Job has been awaken for communication server");
                	// Cleared before each call so that isSuccessful below reflects only this poll.
                	requestStatusAndResultHandler.reset();
      				communicationStub.getMessages(request);
                }
                catch (Exception e) {
                    Logger.ERROR("Failed to get messages", e);
                }
                synchronized (job) {
                    try {
                        // A positive interval gives a fixed wait; with zero or less the loop polls
                        // again at once after success, or waits the configured retry time after
                        // failure.
                        if (interval > 0) {
                        	waitPeriod(interval);
                        }
                        else if (!requestStatusAndResultHandler.isSuccessful()){
                        	waitPeriod(ConfigurationParameters.getInstance().get_getRetryIntervalInMilliSec());
                        }
                        // Re-read each cycle so a changed interval applies to the next wait; an
                        // exception here resets it to 60 seconds.
                        interval = communicationStub.getInterval() * 1000L; // convert the interval to milli seconds
                    }
                    catch (Exception e) {
                    	Logger.ERROR("problem while wait() routine. interval (ms) " + interval, e);
                    	interval = DEFAULT_POLLING_INTERVAL;
                    }
                }
            }
        	Logger.SYSTEM("Out of the loop");
        }

        private void waitPeriod(long intervalInSec) {
        	synchronized (job) {
        		try {
                	// Checked under the lock so a stop issued before this point is not followed by
                	// a wait that nothing will notify.
                	if (!stopFlag) {
                		// wait takes milliseconds; a notify from stop ends it early, and an
                		// interrupt is swallowed so the loop re-checks stopFlag.
                		job.wait(intervalInSec);
                	}
                }
                catch (InterruptedException e) {
                }
        	}
        }
    }

}
