package com.weltetra.common.util;

import com.weltetra.logger.Logger;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Hands out one read-write lock per key, created on first use. Failures are logged and never
 * thrown, so callers get no signal of them.
 */
public class ReentrantReadWriteLockMap<T> {
    private Map<T, ReentrantReadWriteLock> readerWriterLock;

    public ReentrantReadWriteLockMap() {
        this.readerWriterLock = new Hashtable<T, ReentrantReadWriteLock>();
    }

    private void verify(T key) {
        if(!this.readerWriterLock.containsKey(key)){ // no need to get lock to check existence
            // Hashtable methods lock the table itself, so holding that monitor keeps the check and
            // the put atomic, and two threads cannot create different locks for one key.
            synchronized(this.readerWriterLock){ // need to get lock to insert
                if(!this.readerWriterLock.containsKey(key)){ // check again after having lock
                    this.readerWriterLock.put(key, new ReentrantReadWriteLock());
                }
            }
        }
    }

    private void acquire(T key, boolean write){
        while(true){
            this.verify(key);
            ReentrantReadWriteLock lock = this.readerWriterLock.get(key);
            if(lock == null) continue;
            Lock part = write ? lock.writeLock() : lock.readLock();
            part.lock();
            // Hashtable.get holds the table monitor, so this check is atomic with remove.
            if(this.readerWriterLock.get(key) == lock) return;
            part.unlock();
        }
    }
    
    public void lockRead(T key){
        try{
            this.verify(key);
            this.acquire(key, false);
        } catch(Exception e){
            Logger.ERROR("Failed to Lock for reading for key: " + key, e);
        }
    }
    
    public void unlockRead(T key){
        try{
            this.verify(key);
            // Unlocking a lock this thread does not hold throws IllegalMonitorStateException,
            // which is only logged.
            this.readerWriterLock.get(key).readLock().unlock();
        } catch(Exception e){
            Logger.ERROR("Failed to Unlock from reading for key: " + key, e);
        }
    }
    
    public void lockWrite(T key){
        try{
            this.verify(key);
            this.acquire(key, true);
        } catch(Exception e){
            Logger.ERROR("Failed to Lock for writing for key: " + key, e);
        }
    }
    
    public void unlockWrite(T key){
        try{
            this.verify(key);
            this.readerWriterLock.get(key).writeLock().unlock();
        } catch(Exception e){
            Logger.ERROR("Failed to Unlock from writing for key: " + key, e);
        }
    }
    
    /**
     * To remove records of the entity. Not like to unlock the locks of a particular key.
     * @param key
     * @return true if entity is removed; otherwise false
     */
    public boolean remove(T key){
    	boolean result = false;
        try{
        	synchronized(this.readerWriterLock){
        	ReentrantReadWriteLock lock = this.readerWriterLock.get(key);
        	// An unknown key gives a null lock; the resulting exception is logged and false is
        	// returned. A later lock call on a removed key creates a fresh lock.
        	if(!lock.isWriteLocked() && lock.getReadLockCount() == 0){
        		this.readerWriterLock.remove(key);
        		result = true;
        	}
        	}
            
        } catch(Exception e){
            Logger.ERROR("Failed to Lock for reading for key: " + key, e);
        }
        
        return result;
    }
}
