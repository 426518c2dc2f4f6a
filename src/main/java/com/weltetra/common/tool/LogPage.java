package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Pages through rotating log files: the live file is prefix + extension, and older ones are
 * prefix_NN + extension, where NN is the 1-based month or week. Pages numbered above the live
 * file's page belong to the previous year, so navigation wraps around.
 */
public class LogPage
{
	private static final String c_REQUESTED_PAGE = "RequestedPage";
	private static final String c_HAS_PREV = "HasPrev";
	private static final String c_HAS_NEXT = "HasNext";
	private static final String c_YEAR = "Year";
	private static final String c_DIRECTION_PREV_PAGE = "Prev";
	private static final String c_DIRECTION_NEXT_PAGE = "Next";
	private static final String c_DIRECTION_CURRENT_PAGE = "Current";

	private String fullFilePathConstantPart;
	private String extFileName;
	private boolean hasPrev;
	private boolean hasNext;
	private Integer page = null;
	private int year;
	private int timeRangeType;
	private List<String> logFileList;

	public LogPage(String path, String prefixFileName, String extFileName, Integer currentPage, Integer year, int timeRangeType, String direction)
	{
		this.fullFilePathConstantPart = path + prefixFileName;
		this.extFileName = extFileName;
		this.timeRangeType = timeRangeType;

		// Must run before updatePageState, which searches logFileList and may fall back to the
		// page set here.
		initLogList();

		if (year == null) // default value
			year = getCurrentYear();

		updatePageState(currentPage, direction, year);
	}

	/**
	 * A currentPage of null or -1 means no page was requested. The live file's page is used, or
	 * else the current month or week.
	 */
	private void updatePageState(Integer currentPage, String direction, Integer year)
	{
		// re-calculate paging data
		if ((currentPage == null) || (currentPage == -1)) // page is not
															// associated
		{
			if (this.page != null) // was set
				currentPage = page;
			else
				// first initialization, current time
				currentPage = getCurrentTime();
		}

		if (c_DIRECTION_PREV_PAGE.equals(direction)) // get previous
		{
			Integer newPage = findPrevPage(currentPage);

			if (newPage != null)
			{
				this.page = newPage;
				hasPrev = (findPrevPage(this.page) != null);
				hasNext = true; // Should be current page
			}
			else // no existing page found
			{
				Logger.ERROR("User pressed next page but no such page found, current page will be returned");
				this.page = currentPage;
				hasPrev = (findPrevPage(this.page) != null);
				hasNext = (findNextPage(this.page) != null);
			}

			// A previous page numbered above the start has wrapped into last year. For example,
			// prev from page 1 landing on 12 gives year - 1.
			this.year = ((this.page > currentPage) ? (year - 1) : (year));

		}
		else if (c_DIRECTION_NEXT_PAGE.equals(direction)) // get next
		{

			Integer newPage = findNextPage(currentPage);

			if (newPage != null)
			{
				this.page = newPage;
				hasPrev = true;
				hasNext = (findNextPage(this.page) != null);
			}
			else // no existing page found
			{
				Logger.ERROR("User pressed next page but no such page found, current page will be returned");
				this.page = currentPage; // was set on previous run
				hasPrev = (findPrevPage(this.page) != null);
				hasNext = (findNextPage(this.page) != null);
			}
			// A next page numbered below the start has wrapped forward. For example, 12 to 1 gives
			// year + 1.
			this.year = ((this.page < currentPage) ? (year + 1) : (year)); // new year

		}
		else
		// get current
		{
			this.page = currentPage; // was set on previous run
			hasPrev = (findPrevPage(this.page) != null);
			hasNext = (findNextPage(this.page) != null);

			this.year = year;
		}
	}

	private String buildLogFileName(Integer page)
	{
		StringBuilder fullPath = new StringBuilder();
		fullPath.append(fullFilePathConstantPart); // common part

		if (page != null) // if already associated file
		{
			fullPath.append("_"); // separator before page number if associated
			// Page 3 gives prefix_03 + extension, and null gives the live file name.
			fullPath.append(String.format("%02d", page));
		}
		fullPath.append(extFileName);
		return fullPath.toString();
	}

	/**
	 * Next means newer. The list is a ring whose newest slot is the live file's index D. From
	 * below D it searches up to D; from above D it searches to the end, then wraps to 0..D.
	 * Returns a 1-based page or null.
	 */
	private Integer findNextPage(Integer initPage)
	{
		Integer result = null;

		if (initPage != null)
		{
			int defaultLogFileIndex = 0;
			initPage = initPage - 1; // from Java indexation to Logger's indexation
			Integer livePage = getNumberOfPage(buildLogFileName(null));
			defaultLogFileIndex = ((livePage == null) ? getCurrentTime() : livePage) - 1;

			// initPage < defaultLogFileIndex => look in indexes [initPage + 1 , defaultLogFileIndex]
			if (initPage < defaultLogFileIndex)
			{
				result = findNextExistingInIndexRange(initPage + 1, defaultLogFileIndex);
				result = Integer.valueOf(-1).equals(result) ? null : result;
			}
			else if (initPage > defaultLogFileIndex)
			{// defaultLogFileIndex < initPage < logFileList.size()
				result = findNextExistingInIndexRange(initPage + 1, logFileList.size() - 1);

				if (result == -1)// then look next in indexed list [0 , defaultLogFileIndex]
				{
					result = findNextExistingInIndexRange(0, defaultLogFileIndex);
					result = Integer.valueOf(-1).equals(result) ? null : result;
					result = (result == initPage) ? null : result;
				}
			}
		}

		if (null != result)
		result++; // +1 from Logger's indexation to Java indexation

		return result;
	}

	/**
	 * Prev means older, walking the ring the other way. From above D it searches down to D + 1;
	 * otherwise down to 0, then from the last index down to D + 1. With the live file in May (D =
	 * 4), prev from page 1 checks pages 12 down to 6.
	 */
	public Integer findPrevPage(Integer initPage)
	{
		Integer result = null;

		if (initPage != null)
		{
			int defaultLogFileIndex = 0;
			initPage = initPage - 1; // from Java indexation to Logger's indexation
			Integer livePage = getNumberOfPage(buildLogFileName(null));
			defaultLogFileIndex = ((livePage == null) ? getCurrentTime() : livePage) - 1;

			// initPage > defaultLogFileIndex => look in indexes [defaultLogFileIndex, initPage ]
			if (initPage > defaultLogFileIndex)
			{
				result = findPrevExistingInIndexRange(initPage - 1, defaultLogFileIndex + 1);
				result = Integer.valueOf(-1).equals(result) ? null : result;
			}
			else if (initPage <= defaultLogFileIndex)
			{// initPage <= defaultLogFileIndex and >=0 => look in indexes [0 , defaultLogFileIndex ] and loop
				result = findPrevExistingInIndexRange(initPage - 1, 0);

				if (result == -1)// then look next in indexed list [logFileList.size() - 1, defaultLogFileIndex+1 ]
				{
					result = findPrevExistingInIndexRange(logFileList.size() - 1, defaultLogFileIndex + 1);
					result = Integer.valueOf(-1).equals(result) ? null : result;
				}
			}
		}

		if (null != result)
			result++; // +1 from Logger's indexation to Java indexation

		return result;
	}

	private int getCurrentTime()
	{
		// Calendar.MONTH counts January as 0, hence the increment. Week numbers already start at
		// 1.
		int currentTime = Calendar.getInstance().get(timeRangeType);

		if (Calendar.MONTH == timeRangeType)
			currentTime++;
		else if (Calendar.WEEK_OF_YEAR != timeRangeType)
			throw new IllegalArgumentException("Unsupported range time: " + timeRangeType);

		return currentTime;
	}

	private int getTimeRangeMax()
	{
		int result = Calendar.getInstance().getActualMaximum(timeRangeType);
		// For months, a maximum of 11 gives 12 slots. For weeks, a maximum of 52 gives 53 slots,
		// which leaves room for the week 53 that getNumberOfPage can return.
		result++;// Java range is 0-11 instead of 1-12 for Logger

		return result;
	}

	private int getTimeRangeMin()
	{
		return Calendar.getInstance().getActualMinimum(timeRangeType);
	}

	private int getCurrentYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private void initLogList()
	{
		// Fixed-size list. Slot i - 1 holds the file of page i, or null when that file does not
		// exist.
		String[] emtyArr = new String[getTimeRangeMax()];
		Arrays.fill(emtyArr, null);
		logFileList = Arrays.asList(emtyArr);

		// For current month
		String currentFile = buildLogFileName(null);
		Integer numberOfCurrentPage = getNumberOfPage(currentFile);
		numberOfCurrentPage = (numberOfCurrentPage == null) ? getCurrentTime() : numberOfCurrentPage;

		// index from 0
		if (HandleFiles.isExists(currentFile))
		{
			logFileList.set((numberOfCurrentPage - 1), currentFile);
			page = numberOfCurrentPage;
		}

		// For all previous months
		for (int i = numberOfCurrentPage - 1; i >= 1; i--)
		{
			currentFile = buildLogFileName(i);
			if (HandleFiles.isExists(currentFile))
			{
				// index from 0
				logFileList.set((i - 1), currentFile);
			}
		}

		// For all next months - they are from previous years
		for (int i = getTimeRangeMax(); i > numberOfCurrentPage; i--)
		{
			currentFile = buildLogFileName(i);
			if (HandleFiles.isExists(currentFile))
			{
				// index from 0
				logFileList.set((i - 1), currentFile);
			}
		}
	}

	/**
	 * Returns the first index in [startInd, endInd] holding a file. Returns -1 when the range is
	 * empty or the scan reaches the last slot without a file, and null otherwise.
	 */
	private Integer findNextExistingInIndexRange(int startInd, int endInd)
	{
		Integer result = null;

		if (startInd <= endInd)
		{
			for (int i = startInd; i <= endInd; i++)
			{
				if (logFileList.get(i) != null)
				{
					result = i;
					break;
				}
				else if (i == logFileList.size() - 1)
				{
					result = -1; // no next, continue search in next year
				}
			}
		}
		else
		{
			result = -1;
		}

		return result;
	}

	/**
	 * Scans down from startInd to endInd. Returns -1 when startInd is negative or the scan reaches
	 * slot 0 without a file, and null otherwise.
	 */
	private Integer findPrevExistingInIndexRange(int startInd, int endInd)
	{
		Integer result = null;

		if (startInd >= 0)
		{
			for (int i = startInd; i >= endInd; i--)
			{
				if (logFileList.get(i) != null)
				{
					result = i;
					break;
				}
				else if (i == 0)
				{
					result = -1; // no previous, continue search in previous year
				}
			}
		}
		else
		{
			result = -1;
		}

		return result;
	}

	/**
	 * The page comes from the file's last-modified time, not its name. Returns null when the file
	 * is absent.
	 */
	private Integer getNumberOfPage(String logPath)
	{
		File log = new File(logPath);
		if (!log.exists())
			return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(log.lastModified()));

		if (Calendar.WEEK_OF_YEAR == timeRangeType)
		{
			// last days of the year reported as week 1 are counted as week 53
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			int day = cal.get(Calendar.DAY_OF_YEAR);
			// Calendar puts the last days of December into week 1 of the next year, so day 364 in
			// week 1 becomes week 53.
			if ((week == 1) && (day > 350))
			{
				return 53;
			}
			else
				return cal.get(Calendar.WEEK_OF_YEAR);
		}
		else
			return cal.get(timeRangeType) + 1;
	}

	public String getPageFileName()
	{
		return logFileList.get(page - 1);
	}

	public String getDateOfRangeXML()
	{
		// calculate specific date of page beggining
		DateParser dp = DateParser.getInstance();
		Calendar cal = Calendar.getInstance();
		if (page > -1)
		{
			cal.set(timeRangeType, (Calendar.MONTH == timeRangeType) ? (page - 1) : page);
			cal.set(Calendar.YEAR, year);
		}
		return dp.toXml(cal);
	}

	public String getPagingStateXML()
	{
		String xml = new String();

		// Yields attributes only, e.g. RequestedPage="5" HasPrev="true" HasNext="false"
		// Year="...". A null page prints as "null".
		xml = c_REQUESTED_PAGE + "=\"" + String.valueOf(page) + "\" ";
		xml += c_HAS_PREV + "=\"" + String.valueOf(hasPrev) + "\" ";
		xml += c_HAS_NEXT + "=\"" + String.valueOf(hasNext) + "\" ";
		xml += c_YEAR + "=\"" + String.valueOf(year) + "\"";
		return xml;
	}
}
