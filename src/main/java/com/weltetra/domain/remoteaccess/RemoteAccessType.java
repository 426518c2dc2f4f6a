/*
 * Kinds of remote access, each with a numeric code; getInstance maps a code back to its constant
 * and returns null for any unknown code.
 */
package com.weltetra.domain.remoteaccess;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("RemoteAccessType")
public enum RemoteAccessType {
	REMOTE_CONSOLE(1), REMOTE_DESKTOP(2), REMOTE_WEB(3);
	private int remoteAccessType;
	
	private RemoteAccessType(int remoteAccessType){
		this.remoteAccessType = remoteAccessType;
	}
	
	public int getRemoteAccessType() {
		return remoteAccessType;
	}
	
	public static RemoteAccessType getInstance(int id) {
		for(RemoteAccessType code : RemoteAccessType.values()) {
			if(code.getRemoteAccessType() == id ) {
				return(code);
			}
		}
		return null;
	}
}
