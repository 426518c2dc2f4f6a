/*
 * Keeps one Socket per thread in a static ThreadLocal; getSocket returns null on threads that
 * never called setSocket.
 */
package com.weltetra.common.remoting;

import java.net.Socket;

public class ThreadLocalSocket{
	private static final ThreadLocal<Socket> localSocket=new ThreadLocal<Socket>();

	private ThreadLocalSocket(){
		localSocket.set(null);
	}
	
	public static Socket getSocket(){
		return localSocket.get();
	}
	
	public static void setSocket(Socket socket){
		localSocket.set(socket);
	}
	
}
