package com.weltetra.domain.collection.collector.tool;

/**
 * Passing information thru the connection.
 *
 */
public class ConnectionException extends Exception
{
	
	/** 
	 * Serilization instance number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The connectionStatus represent the session status.
	 */
	private ConnectionStatus connectionStatus = null;
	
	
	/**
	 * Private, so every instance carries the status given to the public constructor.
	 */
	private ConnectionException(){}
	
	/**
	 * Gets ConnectionStatus input param
	 * @param connectionStatus
	 */
	public ConnectionException(final ConnectionStatus connectionStatus)
	{
		this.connectionStatus = connectionStatus;
	}
	
	/**
	 * get ConnectionStatus
	 * @return Connection Status
	 */
	public ConnectionStatus getConnectionStatus()
	{
		return this.connectionStatus;
	}

}
