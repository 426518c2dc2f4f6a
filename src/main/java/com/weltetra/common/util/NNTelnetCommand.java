/*
 * Command-line entry point that sends the space-joined arguments to a TelnetCollector and prints
 * the first element returned.
 */
package com.weltetra.common.util;

import com.weltetra.domain.collection.collector.TelnetCollector;

import java.util.Vector;

public class NNTelnetCommand {

	public static void main(String[] args){
		String command = "";
		try{
			for( String param : args){
				command += param + " ";
			}
			
			TelnetCollector tl = new TelnetCollector();
			Vector vec = tl.executeWelteTraCommand( command.trim() );
			if( vec == null ){
				System.out.println("Fail execute command: " + command);
			}else{
				// An empty vector makes firstElement throw NoSuchElementException, which the catch
				// reports as a failure.
				System.out.println( vec.firstElement().toString() );
			}
		}catch(Exception e){
			System.out.println("Fail execute command: " + command + ", " + e.toString());
		}
	}
}
