package zenmeren;

/**
 * Description: InitializeStatus class keeps the initialize status of the server
 * 
 */
public class InitializeStatus
{
	private static String _status = "";
	private static int _finishPercent = 0;
	private static boolean _isWaiting = false;
	private static InitializeStatus _initStatus = new InitializeStatus();
	private static int _refCount = 0;
	
	private InitializeStatus()
	{
	}

	/**
	 * Gets the current status message
	 * 
	 * @return The current status message
	 */
	public String getStatus()
	{
		return _status;
	}

	/**
	 * Gets an instance of InitializeStatus
	 * 
	 * @return An instance of InitializeStatus
	 */
	public static InitializeStatus getInstance()
	{
		return _initStatus;
	}

	/**
	 * Gets the percentage of the current initialization which was completed
	 * 
	 * @return The percentage of the current initialization which was completed
	 */
	public int getFinishPercent()
	{
		return _finishPercent;
	}

	/**
	 * Determining whether or not the server is in initialization state
	 * 
	 * @return true if in initialization state, false otherwise
	 */
	public boolean isWaiting()
	{
		return _isWaiting;
	}

	/**
	 * setIsWaiting Sets the mode of the server
	 * 
	 * @param bIsWaiting
	 *            if true, increments the reference count and, for the first
	 *            reference, resets the percentage and enters waiting mode; if
	 *            false, decrements the reference count and, when it reaches
	 *            zero, resets the percentage and leaves waiting mode
	 */
	public synchronized void setIsWaiting(boolean bIsWaiting)
	{
		if (bIsWaiting)
		{
			if (_refCount++ == 0)
			{
				_finishPercent = 0;
				_isWaiting = bIsWaiting;
			}
		} else
		{
			if (--_refCount == 0)
			{
				_finishPercent = 0;
				_isWaiting = bIsWaiting;
			}
		}
	}

	/**
	 * Sets the new status message (only while waiting)
	 * 
	 * @param sStatusString
	 *            - The new status message
	 */
	public void setStatus(String sStatusString)
	{
		if (!_isWaiting)
			return;

		_status = sStatusString;
	} // end setStatus

	/**
	 * Method <b>set</b> sets a new percentage of operations completed
	 * 
	 * @param cNewPercentage
	 *            - The new percentage of operations completed. Should be a
	 *            value between 0 and 100
	 */
	public void setFinishPercentage(int cNewPercentage)
	{
		if (!_isWaiting || cNewPercentage > 100) // In case the cNewPercentage
													// is out of boundry
			return;

		_finishPercent = cNewPercentage;

		if (_finishPercent == 100)
			_initStatus.setIsWaiting(false);
	} // end set

	/**
	 * increment the percentage by the given delta
	 * 
	 * @param cDelta
	 *            - The delta to add to the percentage
	 */
	public synchronized void incrementPercentage(int cDelta)
	{
		if (!_isWaiting)
			return;

		if (_finishPercent == 100)
		{
			_initStatus.setIsWaiting(false);
			return;
		}

		_finishPercent += cDelta;
		if (_finishPercent >= 100)
		{
			_initStatus.setIsWaiting(false);
			_finishPercent = 100;
		}
	} // end incrementPercentage

} // end class
