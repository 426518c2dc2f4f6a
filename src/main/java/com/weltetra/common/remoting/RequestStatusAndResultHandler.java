/*
 * Tracks one request's progress from WAITING through EXECUTING to DONE, and lets a caller block
 * until the result arrives. setDone stores the message and the exception under the lock and wakes
 * one waiting thread.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.SiteException;

public class RequestStatusAndResultHandler {

    public static final int REQUEST_STATUS_WAITING = 0;
    public static final int REQUEST_STATUS_EXECUTING = 1;
    public static final int REQUEST_STATUS_DONE = 2;

    private int status;
    private String message;
    private SiteException siteException;
    private Object lock;

    public RequestStatusAndResultHandler() {
        // reset puts the handler back to WAITING with no message and a fresh exception object.
        reset();
    }

    public void reset(){
        status = REQUEST_STATUS_WAITING;
        message = null;
        siteException =  new SiteException();
        lock = new Object();
    }

    public void waitForResult(long timeout) {
        try {
            synchronized (lock) {
                // Status is checked inside the lock, so a result posted before the wait returns at
                // once instead of sleeping for the full timeout. A timeout of 0 waits without
                // limit, as Object.wait defines.
                if (status != REQUEST_STATUS_DONE) {
                    lock.wait(timeout); 
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can see the interruption. The method then
            // returns without a result.
            Thread.currentThread().interrupt();
        }
    }

    public void setExecuting() {
        status = REQUEST_STATUS_EXECUTING;
    }

    public boolean isExecuting() {
        return status == REQUEST_STATUS_EXECUTING;
    }

    void setDone(String message, SiteException siteException) {
        synchronized (lock) {
            this.message = message;
            // A null exception is replaced with a new SiteException, so getSiteException and
            // isSuccessful never see null after completion.
            if(siteException == null){
                this.siteException = new SiteException();
            }else{        
                this.siteException = siteException;
            }
            status = REQUEST_STATUS_DONE;
            lock.notify();
        }
    }

    public String getMessage() {
        return message;
    }

    public SiteException getSiteException(){
        return siteException;
    }

    public boolean isDone() {
        return status == REQUEST_STATUS_DONE;
    }

    public boolean isSuccessful() {
        // False until DONE. Once done, success depends on the stored exception's error message id
        // being an empty string.
        return (status == REQUEST_STATUS_DONE && siteException.get_errorMsgID().equals(""));
    }
}
