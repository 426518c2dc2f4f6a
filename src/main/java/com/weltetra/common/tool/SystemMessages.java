/*
 * Looks up one message by its ID in a UTF-8 "Messages.xml" file. initDB must run first, since
 * getSystemMessages returns null until then. Each getMessage call reopens the file, uses readLine
 * to gather one entry at a time, and parses each entry into the caller's SubMessage until its ID
 * matches the requested one. If no entry matches, or reading fails, the error is logged and the
 * message gets a fallback name.
 */
package com.weltetra.common.tool;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;

public class SystemMessages implements ISystemMessagesConstants{

	private static final String END_WITH = "</Message>";
	private static SystemMessages systemMessages;
	private File _dbFile;
	
	private SystemMessages(File dbfile){
		_dbFile=dbfile;		
	}
	public static void initDB(String path) throws Exception {
		// The path is joined as is, so it needs a trailing separator: "conf/" gives
		// "conf/Messages.xml".
		systemMessages = generate(path + "Messages.xml");
	}
	
	private static SystemMessages generate(String path)throws Exception {
		return new SystemMessages(new File(path));
	}
	
	public static SystemMessages getSystemMessages() {
		return systemMessages;
	}
	
	
	public void getMessage(SubMessage msg){
		UTFFileReader reader =null;
		String id = null;
		try {
			reader = new UTFFileReader(_dbFile);
			// The ID is saved before parsing because each parse overwrites it in msg.
			id = msg.get_messageID();
			String line = null;
			// Stops at end of file, or at an empty entry even if later entries exist.
			while((line=readLine(reader)) != null && line.length() != 0){
				msg.parse(line );
				if (msg.get_messageID().equals(id))
					return;
				msg.CleanMap();
			}
		}catch (IOException ioe) {
			Logger.ERROR("IO Error while searching messages file: " + _dbFile, ioe);
		}finally{
			try {
				if (reader != null)
					reader.close();
			}catch (IOException e) {
				Logger.ERROR("IO Error while searching messages file: " + _dbFile, e);
			}
		}
		
		// Also reached after an IO error, so a read failure is logged as not found too.
		Logger.ERROR("Message id:" + id + " was not found in the repository.");
		msg.set_name("Site Failed to retrieve the message");
		
	}
	
	
	
	// reads one whole message entry, which may span several lines
	private String readLine(UTFFileReader reader){
		// Joins lines with XMLBuilder.c_NEW_LINE until a trimmed line ends with "</Message>"; end
		// of file partway through an entry returns null and drops the partial text.
		StringBuffer buffer=new StringBuffer();
		try {
			String line="";
			boolean first = true;
			do{
				line = reader.readLine();
				if(line == null)
					return null;
			if(!first)
				buffer.append(XMLBuilder.c_NEW_LINE);
			buffer.append(line);
			if(first)
				first = false;
			}while(!line.trim().endsWith(END_WITH));	
		}catch (Exception e) {
			Logger.ERROR("Failed read line ", e);
			return null;
		}
		return buffer.toString();
	}
}
