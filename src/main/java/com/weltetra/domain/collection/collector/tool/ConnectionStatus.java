package com.weltetra.domain.collection.collector.tool;

/**
 * Represent the session connection status.
 *
 */
public class ConnectionStatus
{
	/**
	 * Whether this is a secured connection.
	 */
	private boolean secured;
	/**
	 * Connection status.
	 */
	private short status;
	/**
	 * Prompt.
	 */
	private String connectionPrompt;
	/**
	 * The entire prompt.
	 */
	private String entireConnectionPrompt;
	
	
	
	
	/**
	* Constructor
	* @param status Status
	*/
	public ConnectionStatus(short status)
	{
		this.setStatus(status);
		this.secured = false;
		this.connectionPrompt = "";
		this.entireConnectionPrompt = "";
	}

	/**
	 * Constructor
	 * @param status new status
	 * @param prompt new prompt
	 * @param entireConnectionPrompt new entireConnectionPrompt
	 * @constructor
	 */
	public ConnectionStatus(short status, String prompt, String entireConnectionPrompt)
	{
		this.setStatus(status);
		this.secured = false;
		// Prompts are stored as given and may be null, unlike the one-argument constructor, which
		// uses "".
		this.connectionPrompt = prompt;
		this.entireConnectionPrompt = entireConnectionPrompt;
	}

	/** Sets the connection secured.
	 *  @param secured new secured
	 */
	public void setSecured(boolean secured)
	{
		this.secured = secured;
	}
	/** 
	 * Is Connection secured.
	 * @return wether is connection secured
	 */
	public boolean isSecured()
	{
		return this.secured;
	}
	
	
	
	/** 
	 * Gets Connection Status.
	 * @return connection status 
	 */
	public short getStatus() 
	{
		return this.status;
	}


	/**
	 * Gets message of status
	 * @return Message of status.
	 */
	public String getStatusMsg() 
	{
		// Status 1 (success), like any other value, gives an empty message.
		if (this.status == 2)
		{
			return "Failed to connect to the device";
		}
		else if (this.status == 18)
		{
			return "Failed to login to the device during authentication";
		}
		else if (this.status == 19)
		{
			return "Failed to open connection to the device";
		}
		return "";
	}

	
	/** 
	* Get Prompt.
	* @return prompt
	*/
	public String getConnectionPrompt() 
	{
		return this.connectionPrompt;
	}


	/**
	 * Sets the entire prompt.
	 * @param prompt Set prompt.
	 */
	public void setEntirePrompt(String prompt)
	{
		this.entireConnectionPrompt = prompt;
	}
	
	
	/** 
	 * Get entire prompt.
	 * @return prompt Entire Prompt.
	 */
	public String getEntirePrompt()
	{
		return this.entireConnectionPrompt;
	}
	
	/** 
	 * Set Status of session.
	 * @param status Gets status.
	*/
	public void setStatus(short status)
	{
		// Only 1, 2, 18 and 19 are accepted. Any other value throws IllegalArgumentException, from
		// the constructors as well. Keep this list in step with getStatusMsg.
		if (status == 2
			|| status == 18
			|| status == 19
			|| status == 1)
		{
			this.status = status;
		}
		else
		{
			throw new IllegalArgumentException("wrong status!!!");
		}
	}
	
	/**
	 * Whether is succeed.
	 * @return succeed. 
	 */
	public boolean isSucceed()
	{
		return this.status == 1;
	}

}
