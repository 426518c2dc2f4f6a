/*
 * Command-line entry point that joins all arguments with spaces and runs them as one FtpCollector
 * command. It reports failure on a null result or on any exception.
 */
package com.weltetra.common.util;

import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.FtpCollector;

public class NNFtpCommand {
	
	public static void main(String[] args){
		String command = "";
		System.out.println("MAKE SURE the directory \\null exists.\r\nThe resulted file will be cretead under \\null");
		try{
			for( String param : args){
				command += param + " ";
			}
			System.out.println("Execute Command: " + command);
			FtpCollector ftp = new FtpCollector();
			// trim drops the trailing space the loop adds after the last argument.
			TempFile tf = ftp.executeWelteTraCommand(command.trim());
			if( tf == null ){ // some failure 
				System.out.println("Fail execute command: " + command);
			}
		}catch(Exception e){
			System.out.println("Fail execute command: " + command + ", " + e.toString());
		}
		
	}

}
