package com.weltetra.common.tool;

import java.awt.event.ActionListener;

	/**
	 * A timer is a single thread which when started delay a sleep fot delay ms
	 * and when wake up  notify the listener by calling actionPerformed with ActionEvent.
	 * 
	 */
	
	public class Timer
		{
		
		/**
		 * The Timer himself
		 */
		private TimerHelp _timerHelp;
		
		/**
		 * Creates a Timer.
		 * @param delay The time to wait
		 * @param listener the calss to be notified
		 * @param name the thread name
		 */
		public Timer(long delay, ActionListener listener, String name){
			_timerHelp = new TimerHelp(delay, listener, name);
			_timerHelp.start();
		}
		
		public void setName(String name){
			_timerHelp.setName(name);
		}
		
		public boolean isRunning(){
			if (_timerHelp != null){
				return _timerHelp.isRunning();
			}
			
			return false;
		}
		
		public void setDelay(long delay){
			_timerHelp.setDelay(delay);
		}
		
		/**
		 * start the timer
		 */
		public void start(){
			_timerHelp.setRunning();
		}	
		
		/**
		 * stop the  time
		 */
		public void stop(){
			_timerHelp.setStopRunning();
		}
		
		/**
		 * terminate the timer
		 */
		public void terminate(){
			_timerHelp.terminate();
		}
		
		public boolean isTerminated(){
			return _timerHelp.isTerminated();
		}
		
			
	}
