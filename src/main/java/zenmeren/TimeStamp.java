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
		// timeValue is null at this point, so this constructor creates a Session without a time value.
		_session = new Session(timeValue, 10);
	}

	public TimeStamp(String tmVal) 
	{
		this.timeValue = tmVal;
		_session = new Session(timeValue, 10);
	}

	/**
	 * Copies only the time value; the user name stays null.
	 */
	public TimeStamp(TimeStamp tStamp) 
	{
		this(tStamp.toString());
		this.timeValue = tStamp.toString();
	}

	public TimeStamp(String tmVal, String un) 
	{
		this(tmVal);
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
