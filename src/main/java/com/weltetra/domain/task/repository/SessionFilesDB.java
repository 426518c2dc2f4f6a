package com.weltetra.domain.task.repository;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

/**
 * The Sessions DB offers the developer an easy way to store task session files.
 * <p>
 * Session Storage Scheme:
 * <ul>
 * <li>
 * Session files storage location - [DB path]/Sessions ([RA_SESSIONS_DB_SESSIONS_DIR]).</li>
 * <li>
 * Each folder in Session storage location holds the files stored at the same date.</li>
 * <li>
 * Session temporary files - [DB path]/Tmp ([RA_SESSIONS_DB_TMP_DIR]) - those are the files created and selected to be saved.</li>
 * <li>
 * The files are managed following the FIFO methodology (oldest files will be deleted first).<br>
 * FIFO cleanup is required to keep the DB size under control.</li>
 * </ul>
 * </p>
 * 
 * 
 *
 */
public class SessionFilesDB extends DataFilesDB {

    /**
     * Both names end with a separator so paths can be built by concatenation.
     */
    private static String RA_SESSIONS_DB_TMP_DIR = "Tmp" + ISiteConstants.c_FILE_SEPERATOR;
    private static String RA_SESSIONS_DB_SESSIONS_DIR = "Sessions" + ISiteConstants.c_FILE_SEPERATOR;
    /**
     * Cleanup stops at 80% of the maximum rather than just under it, so the next few attaches do
     * not trigger another pass.
     */
    private final long DB_CLEAN_TARGET_PERCENTAGE = 80;

    private String dbSessionsPath = null;
    private String dbTmpPath = null;
    private long dbSizeInBytes;

    /**
     * Constructor
     * 
     * @param path The DB path.
     */
    protected SessionFilesDB(String path) {

        super(path);
        this.init();
    }

    private void init() {
        this.dbSessionsPath = super.getPath() + RA_SESSIONS_DB_SESSIONS_DIR;
        if (!HandleFiles.isExists(this.dbSessionsPath)) {
            HandleFiles.createDir(this.dbSessionsPath);
        }
        // Size is measured once here and then tracked in dbSizeInBytes as files are attached or
        // deleted; files changed on disk by other means are not counted.
        this.dbSizeInBytes = HandleFiles.getDirectorySizeInBytes(this.dbSessionsPath);

        this.dbTmpPath = super.getPath() + RA_SESSIONS_DB_TMP_DIR;
        if (!HandleFiles.isExists(this.dbTmpPath)) {
            HandleFiles.createDir(this.dbTmpPath);
        } else {// clean Tmp on init
            // Tmp is emptied on each construction, discarding any temporary files left from
            // before.
            HandleFiles.deleteDirContent(this.dbTmpPath);
        }
    }

    /**
     * Gets the path for tmp files
     * @return {@link String} Tmp files path
     */
    protected String getTmpDirPath()
    {
    	return this.dbTmpPath;
    }
    
  
    /**
     * Get the path to the sessions dir.
     * @return {@link String} sessions dir Path
     */
    protected String getSessionsDirPath() {

        return this.dbSessionsPath;
    }

    /**
     * Attaches a remote access recording session to the DB.
     * @param sessionName {@link String} name
     * @return {@link String} session path
     */
    public String attachTempFile(String sessionName) {
        // sessionName is both the file name in Tmp and the name under the day folder.
        String tmpFileFullPath = this.dbTmpPath + sessionName;
        String todayFolder = this.buildTodayFolderName();
        String dbTodayFolderFull = this.dbSessionsPath + todayFolder;
        String sessionDBFileFullPath = dbTodayFolderFull + ISiteConstants.c_FILE_SEPERATOR + sessionName;

        // create today folder if not exists:
        if (!HandleFiles.isExists(dbTodayFolderFull)) {
            HandleFiles.createDir(dbTodayFolderFull);
        }

        boolean isMoveSucceeded = HandleFiles.moveFile(tmpFileFullPath, sessionDBFileFullPath);
        // The size is added before the move result is checked; File.length returns 0 when nothing
        // was moved there.
        synchronized (this) {
            this.dbSizeInBytes += new File(sessionDBFileFullPath).length();
        }
        if (!isMoveSucceeded) {
            throw new RuntimeException("Failed to attach session to the DB, name: " + sessionName);
        }

        // Cleanup runs only after a successful attach, never on failure.
        this.cleanUp();
        // The returned path is relative to the DB base path, e.g. Sessions/<yyyyMMdd>/name, the
        // form deleteDataFile and getSessionFile expect.
        return RA_SESSIONS_DB_SESSIONS_DIR + todayFolder + ISiteConstants.c_FILE_SEPERATOR + sessionName;
    }

    /**
     * Deletes oldest first until the size falls below the clean target. Day folders are ordered by
     * last-modified time, and so are the files within each. Example: a 100 MB maximum starts
     * cleanup above 104857600 bytes and stops below 83886080.
     */
    private synchronized void cleanUp() {
        long maxAllowedDBSize = ConfigurationParameters.getInstance().getRASessionsMaxDBSizeMb() * 1024 * 1024;
        if (this.dbSizeInBytes > maxAllowedDBSize) {
            long cleanedMaxAllowedDBSize = this.getDesiredDBSizeAfterClean();
            // remove oldest files to keep the DB below the maximum allowed size:
            File[] folders = this.getSortedFileList(new File(this.dbSessionsPath));
            for (File folder : folders) {
                // Loose files at the Sessions level are never deleted here.
                if (folder.isDirectory()) {
                    boolean isCleanUpDone = false;
                    File[] dbFiles = this.getSortedFileList(folder);
                    for (File file : dbFiles) {
                        if (file.isDirectory()) {
                            continue;
                        }
                        long fileLength = file.length();
                        boolean isFileSuccessfullyDeleted = file.delete();
                        if (isFileSuccessfullyDeleted) {
                            this.dbSizeInBytes -= fileLength;
                            // Falling strictly below the target ends the whole pass, not just this
                            // folder.
                            if (this.dbSizeInBytes < cleanedMaxAllowedDBSize) {
                                isCleanUpDone = true;
                                break;
                            }
                        } else {
                            // A file that cannot be deleted stays counted in the size, and the
                            // pass moves on.
                            Logger.WARNING("Failed to delete Remote Access session, file name: " + file.getName());
                        }
                    }
                    // Emptied folders, including today's, are removed before returning, so the
                    // last folder touched is also removed when emptied.
                    if (folder.listFiles().length == 0) {// delete empty folders
                        folder.delete();
                    }
                    if (isCleanUpDone) {
                        return;
                    }
                }
            }
        }
    }

    private File[] getSortedFileList(File folder) {
        File[] dbFiles = HandleFiles.getFileList(folder.getAbsolutePath());
        this.sortFilesByLastModified(dbFiles);
        return dbFiles;
    }

    /**
     * Builds yyyyMMdd in the default time zone; MONTH is zero-based, so index 2 gives "03", and
     * day 5 gives "05".
     */
    private String buildTodayFolderName() {
        Calendar calendar = Calendar.getInstance();

        StringBuilder folderName = new StringBuilder();
        folderName.append(calendar.get(Calendar.YEAR));
        int month = calendar.get(Calendar.MONTH) + 1;// Calendar.JANUARY is 0, so add 1
        folderName.append(String.format("%02d", month));
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        folderName.append(String.format("%02d", dayOfMonth));

        return folderName.toString();
    }

    private long getDesiredDBSizeAfterClean() {
        long dbMaxSize = ConfigurationParameters.getInstance().getRASessionsMaxDBSizeMb() * 1024 * 1024;
        // Dividing first keeps the product small: 104857600 / 100 = 1048576, times 80 = 83886080
        // bytes; any remainder below 100 bytes is dropped.
        return (dbMaxSize / 100) * DB_CLEAN_TARGET_PERCENTAGE;
    }

    /**
     * Ascending by last-modified time, so the oldest entry comes first.
     */
    private void sortFilesByLastModified(File[] files) {
        Arrays.sort(files, new Comparator<File>() {

            @Override
            public int compare(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified())
                    return 1;
                else if (f1.lastModified() < f2.lastModified())
                    return -1;
                else
                    return 0;
            }
        });
    }

    /**
     * Gets the db usage in percentage
     * @return {@link Long} value 
     */
    protected long getDbUsageInPercentage() {
    	 long maxAllowedDbSize = ConfigurationParameters.getInstance().getRASessionsMaxDBSizeMb() * 1024 * 1024;
    	
        // Integer division truncates, e.g. 52428799 of 104857600 bytes gives 49; a configured
        // maximum of 0 throws ArithmeticException.
        return (100 * this.dbSizeInBytes) / maxAllowedDbSize;
    }

    /**
     * Convert the DB Size to Mb
     * @return {@link Double} Size in MB
     */
    protected double getDBSizeInMb() {
    	double sizeInMb;
        // 1048576 is 1024 * 1024 bytes.
        sizeInMb = this.dbSizeInBytes / (double)1048576;
        // use '.' as decimal separator so the formatted value can be parsed back
        DecimalFormat twoDForm = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
        // Keeps at most two decimals, e.g. 1.234 MB becomes 1.23; DecimalFormat rounds half-even
        // by default.
        return Double.valueOf(twoDForm.format(sizeInMb));
    }

}
