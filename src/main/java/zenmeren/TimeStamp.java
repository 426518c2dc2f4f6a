package zenmeren;

import com.weltetra.common.tool.Lock;

/**
 * Bag of important session parametes
 */
public class TimeStamp 
extends Lock
{
	private String timeValue;
	private Session _session = null;
	private String userName;

	/**
	 * Constructor sets the session
	 */
	public TimeStamp() 
	{
		// timeValue is still null at this point, so the Session always gets null, never the value
		// set by the calling constructor.
		_session = new Session(timeValue, 10);
	}

	public TimeStamp(String tmVal) 
	{
		this();
		this.timeValue = tmVal;
	}

	/**
	 * Copies only the time value; the user name stays null.
	 */
	public TimeStamp(TimeStamp tStamp) 
	{
		this();
		this.timeValue = tStamp.toString();
	}

	public TimeStamp(String tmVal, String un) 
	{
		this();
		this.timeValue = tmVal;
		this.userName = un;
	}

	public String toString() 
	{
		return this.timeValue;
	}

	public String getTimeValue() 
	{
		return this.timeValue;
	}

	public String getUserName() 
	{
		return userName;
	}
	
	public Session getSession()
	{
		return _session;
	}

	public void setTimeValue(String newTimeValue) 
	{
		this.timeValue = newTimeValue;
	}

	public void setUserName(String newUserName) 
	{
		this.userName = newUserName;
	}
}
