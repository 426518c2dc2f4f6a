package com.weltetra.domain.alarm.logfilter;

import com.weltetra.common.tool.UTFFileReader;
import com.weltetra.common.tool.filter.Filter;
import com.weltetra.common.tool.filter.Filterable;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Filters the Rec entries of one alarm log file, newest first, and keeps at most maxResultSetSize
 * matches.
 */
public class AlarmLogFilter extends Filter
{

	public static final String FILTER_KEY_NAME_SEVIRITY = "filterSeverity";

	public static final String FILTER_KEY_NAME_DEVICE_ADDRESS = "filterDeviceContainsText";

	public static final String FILTER_KEY_NAME_MESSAGE = "filterMessageContainsText";

	public static final String DEVICE_ID_KEY_NAME = "DeviceID";

	private final String REC_SUFFIX = "</Rec>";

	private Stack<String> recStack;

	private int maxResultSetSize;

	public AlarmLogFilter(File file, Map<String, String> filterFields, int maxResultSetSize)
	{
		super(filterFields);
		// The whole file is read into memory here, once for each filter.
		this.recStack = getRecElementStack(file);
		this.maxResultSetSize = maxResultSetSize;
	}


	public Filterable getNext()
	{
		Filterable result = null;
		if (!recStack.empty())
		{
			result = new AlarmLogFilterEntity(recStack.pop());
		}
		return result;
	}


	/**
	 * Perform filtering on all elemnts.
	 */
	public List<Filterable> filter()
	{
		List<Filterable> result = new ArrayList<Filterable>();
		int rowCount = 1;
		// Stops after maxResultSetSize matches; with 3, the loop ends once rowCount reaches 4. A
		// size of zero or less gives an empty list.
		for (Filterable entity = getNext(); entity != null && rowCount <= maxResultSetSize; entity = getNext())
		{
			if (entity.isMatchFilter(this))
			{
				result.add(entity);
				rowCount++;
			}
		}
		return result;
	}


	/**
	 * @return int maximum result set
	 */
	public int getMaxResultSetSize()
	{
		return maxResultSetSize;
	}


	/**
	 * Read an XML file into memory, line by line,
	 * push each Rec element into a stack so that the last element
	 * read is on top.
	 * @param sourceFile
	 * @return stack of Rec elements
	 */
	public Stack<String> getRecElementStack(File sourceFile)
	{
		Stack<String> recStack = new Stack<String>();
		UTFFileReader utfFileReader = null;
		try
		{
			utfFileReader = new UTFFileReader(sourceFile);
			String line = utfFileReader.readLine();
			while (line != null)
			{
				// loop until </Rec> is the end of <Rec> start TAG
				StringBuilder recLine = new StringBuilder();
				// Lines are joined until one ends with </Rec>, so a record may span several lines.
				while (!line.endsWith(REC_SUFFIX))
				{
					recLine.append(line).append('\n');
					line = utfFileReader.readLine();
				}
				recLine.append(line);
				recStack.add(recLine.toString() + '\n');
				line = utfFileReader.readLine();
			}
		}
		catch (Exception e)
		{
			// On a read failure, the records collected so far are still returned.
			Logger.ERROR("Failure reversing file: " + sourceFile.getName(), e);
		}
		finally
		{
			if (utfFileReader != null)
			{
				try
				{
					utfFileReader.close();
				}
				catch (Exception e)
				{
					Logger.ERROR("Failure closing file: " + sourceFile.getName(), e);
				}
			}
		}
		return recStack;
	}

}
