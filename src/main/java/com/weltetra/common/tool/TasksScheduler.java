/*
 * Lazily creates one shared java.util.Timer for recurring TimerTasks. The scheduler's own thread
 * only waits until stopAll; then it cancels the timer and clears the singleton, so the next
 * getInstance builds and starts a new one.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.util.TimerTask;

public class TasksScheduler extends Thread{
	
	private static volatile TasksScheduler _tasks = null;
	private java.util.Timer _timer = new java.util.Timer();
	private boolean _stopRunning = false;
	
	private TasksScheduler(){
		super("TasksScheduler");
	}
	
	public static TasksScheduler getInstance(){
		// The double-checked creation depends on _tasks being volatile.
		if(_tasks == null){
			synchronized(TasksScheduler.class){
				if(_tasks == null){
					_tasks = new TasksScheduler();
					_tasks.start();
				}
			}
		}
		return _tasks;
	}
	
	public synchronized void addTask(TimerTask task, long delay, long period){
		try {
		_timer.schedule(task, delay, period);
		} catch (Exception e) {
			Logger.ERROR("failed scheduler tasks, Error:", e);
		} 
	}
	
	public synchronized void stopAll(){
		_stopRunning = true;
		_tasks.notifyAll();
	}
	
	public void run(){
		try {
			// The flag is checked again after each wake, so a spurious wakeup does not stop the
			// timer.
			while( !_stopRunning) {
   	        	synchronized (this){
   	        		this.wait();
   	        	}
			}
			_timer.cancel();
			_timer = null;
			_tasks = null;
		} catch (Exception e) {
			Logger.ERROR("failed scheduler tasks, Error:", e);
		} 
	}
}
