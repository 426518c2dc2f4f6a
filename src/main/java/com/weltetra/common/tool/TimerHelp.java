package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	/**
	 * A timer is a thread which when started delay a sleep fot delay ms
	 * and when wake up  notify the listener by calling actionPerformed with ActionEvent.
	 * 
	 */
	public class TimerHelp extends Thread
		{
		/**
		 * The time to wait
		 */
		private long _delay;
		/**
		 * the calss to be notified
		 */
		private ActionListener _listener;
		
		private boolean _isRunning;
		
		private boolean _terminated;
		
		/**
		 * Creates a Timer.
		 * @param delay The time to wait
		 * @param listener the calss to be notified
		 * @param name the thread name
		 */
		public TimerHelp(long delay, ActionListener listener, String name){
			super(name);
			Logger.LOG("Timer Starting... ");
			setDelay(delay);
			_listener = listener;
			_isRunning = false;
			_terminated = false;
		}
		
		protected boolean isRunning(){
			return _isRunning;
		}
		
			
		public void run(){
			while(true){
				try
					{
					boolean actionPerform = false;
					synchronized (this)
						{					
						if(_terminated)
							return;
						if( !_isRunning )
							wait();
						if(_isRunning)
							wait(_delay);
						if (_isRunning)
							{
							Logger.LOG("Timer WakeUp");
							_isRunning = false;
							actionPerform = true;
							}
						}
						if (actionPerform)
							_listener.actionPerformed(new ActionEvent(new Object(),1,"Stam"));
					}
				catch (InterruptedException ie){
					Logger.ERROR("Timer get InterruptedException ", ie);
					}
				catch(Exception te){
					Logger.ERROR("Timer get Throwable ", te);
				}
			}
		}
		
		/**
		 * set the delay time to wake up
		 * @param delay the delay
		 */
		protected synchronized void setDelay(long delay){
			_delay = delay;
		}
		/**
		 * start to run 
		 */
		protected synchronized void setRunning(){
			if( !_isRunning){
				_isRunning = true;		
				this.notify();
			}
		}
		/**
		 * stop the timer
		 */
		protected synchronized void setStopRunning(){
			if (_isRunning){
				_isRunning = false;		
				this.notify();
			}
		}
		
		/**
		 * terminate the timer
		 */
		protected synchronized void terminate(){
			_terminated = true;
			_isRunning = false;
			this.notify();
		}
		
		protected synchronized boolean isTerminated(){
			return _terminated;
		}
		
		
	}
