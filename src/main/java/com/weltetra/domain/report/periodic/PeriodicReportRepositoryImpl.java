/*
 * Keeps periodic report files in one folder under the site data path and treats it as a store with
 * a size cap. saveReport first deletes reports from the folder until the current contents plus the
 * new report fit within the configured maximum, then moves the temp file in under the name chosen
 * by the decider. The size queries add up the lengths of the folder's files, and a missing folder
 * is created on the way. One shared instance is handed out through a holder class.
 */
package com.weltetra.domain.report.periodic;

import com.weltetra.common.tool.FileNameDecider;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PeriodicReportRepositoryImpl implements PeriodicReportRepository {
	private static final String c_DB_FOLDER_NAME = "PeriodicReportsDB";

	private SiteManager siteManager = SiteManagerFactory.getSiteManager();

	/**
	 * The holder is initialised on the first getInstance call, and JVM class initialisation makes
	 * sure only one instance is created.
	 */
	private static class Singleton {
		public static PeriodicReportRepository instance = new PeriodicReportRepositoryImpl();
	}

	public static PeriodicReportRepository getInstance() {
		return Singleton.instance;
	}

	@Override
	public double getDBMaxSizeMb() {
		return ConfigurationParameters.getInstance().getPeriodicReportMaxDBSizeMbInDisconnectMode();
	}

	@Override
	public double getDBCapacityUsageInPercents() {
		double quota = 0;

		try {
			double dbSize = getFolderSizeInMB(SiteManager.getPathForSiteData() + c_DB_FOLDER_NAME);
			// Example: 50 MB stored with a 200 MB maximum gives 25. Any failure is logged and 0 is
			// returned.
			quota = dbSize / getDBMaxSizeMb() * 100;
		} catch (Exception f) {
			Logger.ERROR("Periodic Report DB Capacity usage cannot be calulated: ", f);
		}

		return quota;
	}

	@Override
	public double getDBSize() {
		double dbSize = 0;

		try {
			dbSize = getFolderSizeInMB(SiteManager.getPathForSiteData() + c_DB_FOLDER_NAME);
		} catch (Exception f) {
			Logger.ERROR("Periodic Report DB size canot be calulated: ", f);
		}
		return dbSize;
	}

	@Override
	public int getDBSizeUpperLimit() {
		return ConfigurationParameters.getInstance().getPeriodicReportUpperLimitDBSizeMbInDisconnectMode();
	}

	@Override
	public void saveReport(TempFile report, FileNameDecider fileNameDecider) {
		// The raw length is passed; emptyRoomInDBIfNeeded converts it to MB itself. Its result is
		// ignored, so the move below happens even if freeing space failed.
		emptyRoomInDBIfNeeded(report.length());

		String reportName = fileNameDecider.decide();
		String destReportAbsolutePath = SiteManager.getPathForSiteData() + c_DB_FOLDER_NAME + File.separator
				+ reportName;

		/*
		 * Move report file from tmp location into new location. Set to delete on
		 * exit to false to make sure report on new location wouldn't be
		 * deleted.
		 */
		report.deleteOnExit(false);
		HandleFiles.renameFile(report.getAbsolutePath(), destReportAbsolutePath);
	}

	/**
	 * Counts only the folder's direct entries, without recursing. A missing folder is created and
	 * 0 is returned. Example: 3145728 bytes in total gives 3.0.
	 */
	private double getFolderSizeInMB(String folderStr) throws Exception {
		File folder = new File(folderStr);

		double folderSize = 0.0;

		if (!folder.exists()) {
			HandleFiles.createDir(folderStr);
		}

		else {
			if (folder.isDirectory()) {
				File[] filelist = folder.listFiles();
				for (int i = 0; i < filelist.length; i++)
					folderSize += filelist[i].length();
			} else {
				throw new IllegalArgumentException("Not a folder parameter: " + folder);
			}
		}

		return (folderSize / (double) 1024 / (double) 1024);
	}

	private boolean emptyRoomInDBIfNeeded(double newReportSizeMb) {
		boolean actionResult = false;
		String dbPath = SiteManager.getPathForSiteData() + c_DB_FOLDER_NAME;

		try {
			double dbMaxSizeMb = getDBMaxSizeMb();
			double dbSize = getFolderSizeInMB(dbPath);

			// Stops once the report fits or the folder is empty, so a report larger than the
			// maximum is still saved afterwards. Example: with a 10 MB maximum, 9.5 MB stored and
			// a 1048576-byte report, 10.5 exceeds 10, so one file is deleted and the folder is
			// measured again.
			while (((dbSize + newReportSizeMb / 1024 / 1024) > dbMaxSizeMb) && (dbSize != 0)) {
				// A failed delete ends the loop. The error is logged and false is returned.
				if (!deleteOldestReportinDB()) {
					throw new Exception("Failed to delete oldest report in Periodic Report DB.");
				}

				dbSize = getFolderSizeInMB(dbPath);
			}

			actionResult = true;
		} catch (Exception e) {
			Logger.ERROR("Failed to clean some space in Periodic Reports DB: ", e);
		}

		return actionResult;
	}

	private boolean deleteOldestReportinDB() {
		boolean isDeleteSuccess = false;
		File[] files = HandleFiles.getFileListSortedByLastModified(
				SiteManager.getPathForSiteData() + c_DB_FOLDER_NAME, null);

		if (files.length > 0) {
			// The last entry of the list sorted by last-modified time is treated as the oldest
			// report.
			File oldestFile = files[files.length - 1];

			oldestFile.delete();

			// Success is judged by the file being gone afterwards, not by the return value of
			// delete().
			if (!oldestFile.exists()) {
				Logger.LOG("Periodic Report DB rotation: File: " + oldestFile.getName() + "was successfuly deleted from DB.");

				isDeleteSuccess = true;
			}
		} else {
			// An empty folder counts as success, so nothing is deleted.
			isDeleteSuccess = true;
		}

		return isDeleteSuccess;
	}

	private String createReportFileName(Date dateFrom, Date dateTo) {
		String NAME_EXTENTION = ".nnz";
		final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm");
		final String namePrefix = "PeriodicReport_" + sdFormat.format(dateFrom) + "_" + sdFormat.format(dateTo);

		int suffixCounter = 2;

		File fileExistenceTester = new File(namePrefix + NAME_EXTENTION);

		while (fileExistenceTester.exists()) {
		}

		return null;
	}
}
