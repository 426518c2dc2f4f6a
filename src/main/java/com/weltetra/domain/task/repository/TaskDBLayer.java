package com.weltetra.domain.task.repository;

import com.weltetra.common.ISiteConstants;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.domain.task.TaskObject;
import com.weltetra.logger.Logger;

import java.io.File;

/**
 * This class serves as a layer above the data storage to perform all actual IO operations for the {@code Tasks} components (Tasks DB, External Files DB, Sessions DB and Data Files DB).
 * <p>
 * <h1>Common API:</h1>
 * <ul>
 * <li>
 * {@code File getDataFile(String fileName)}: receive a temporary copy of a file stored under {Site}/SiteData/Tasks/DataFiles.</li>
 * <li>
 * {@code void addDataFile(File sourceFile, String fileName)}: copies the given file to the {Site}/SiteData/Tasks/DataFiles folder;</li>
 * <li>
 * {@code boolean deleteDataFile(String fileName)}: remove file from the path {Site}/SiteData/Tasks/DataFiles, or otherwise from the sessions DB;</li>
 * <li>
 * {@code File getSessionFile(String fileName)}: receive a temporary copy of a file stored in the sessions DB;</li>
 * 
 * </ul>
 * <h1>{@code Tasks DB} API:</h1>
 * <ul>
 * <li>
 * Task object will be stored as file under the path {Site}/SiteData/Tasks/TaskList, or {Site}/SiteData/Tasks/FinishedTaskList once finished;</li>
 * <li>
 * {@code void add(TaskObject taskObj)}: Add a task obj to the DB;</li>
 * <li>
 * {@code boolean remove(TaskIdentifier taskIdentifier)}: remove completed task obj from the DB. Path: {Site}/SiteData/Tasks/FinishedTaskList;</li>
 * <li>
 * {@code void addExternalFile(TaskIdentifier taskIdentifier, File file)}: Add external file to the task DB. Path: {Site}/SiteData/Tasks/ExternalFiles;</li>
 * <li>
 * {@code TempFile getExternalFile(TaskIdentifier taskIdentifier)}: receive a temporary copy of the task external file.</li>
 * <li>
 * {@code void update(TaskObject taskObj)}: Update the stored task obj.</li>
 * <li>
 * {@code void start(boolean loadFinished)}: start iterate the list of tasks (init).</li>
 * <li>
 * {@code boolean hasNext()}: check if there are more tasks to iterate.</li>
 * <li>
 * {@code File getNext()}: get the next task file.</li>
 * </ul>
 * </p>
 * 
 * 
 * 
 * @see TasksDB
 * 
 */
public class TaskDBLayer {

    private String _path;

    /**
     * All directory names end with a separator so paths are built by concatenation.
     */
    private static String TASKS_DIR_NAME = "Tasks" + ISiteConstants.c_FILE_SEPERATOR;
    private static String TASK_LIST_DIR_NAME = "TaskList" + ISiteConstants.c_FILE_SEPERATOR;
    private static String FINISHED_TASK_LIST_DIR_NAME = "FinishedTaskList" + ISiteConstants.c_FILE_SEPERATOR;
    private static String EXTERNAL_FILES_DIR_NAME = "ExternalFiles" + ISiteConstants.c_FILE_SEPERATOR;
    private static String DATA_FILES_DIR_NAME = "DataFiles" + ISiteConstants.c_FILE_SEPERATOR;
    private static String RA_SESSIONS_DB_DIR_NAME = "SessionDB" + ISiteConstants.c_FILE_SEPERATOR;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile TaskDBLayer _taskDBLayer = null;

    private TasksDB _tasks = null;
    private TasksDB _finishedTasks = null;
    private ExternalFilesDB _externalFiles = null;
    private DataFilesDB _dataFiles = null;
    private SessionFilesDB _sessions = null;

    /**
     * Selects which list hasNext and getNext read; it stays on the finished list until
     * start(false) is called.
     */
    private boolean _loadFinished = true;

    /**
     * Constructor
     */
    public TaskDBLayer() {
        // The site data path must end with a separator for the concatenation below.
        _path = SiteManager.getPathForSiteData() + TASKS_DIR_NAME;

        _tasks = new TasksDB(_path + TASK_LIST_DIR_NAME);
        _finishedTasks = new TasksDB(_path + FINISHED_TASK_LIST_DIR_NAME);
        _externalFiles = new ExternalFilesDB(_path + EXTERNAL_FILES_DIR_NAME);
        _dataFiles = new DataFilesDB(_path + DATA_FILES_DIR_NAME);
        // Built last because getRASessionDBPath reads _path for its default location.
        _sessions = new SessionFilesDB(this.getRASessionDBPath());
    }

    /**
     * Get an instance of TaskDB.
     * <p>
     * 
     * @return TaskDB instance.
     */
    public static TaskDBLayer getInstance() {
        // The unlocked check avoids synchronizing after creation; the second check inside the lock
        // stops two threads from each creating an instance.
        if (_taskDBLayer == null) {
            synchronized (TaskDBLayer.class) {
                if (_taskDBLayer == null) {
                    _taskDBLayer = new TaskDBLayer();
                }
            }
        }
        return _taskDBLayer;
    }

    /**
     * Get the path for all task objects.
     * 
     * @return Path for the tasks dir folder.
     */
    public String getPathForTasksDir() {
        return _path;
    }

    /**
     * Add a task obj to the DB.
     * 
     * @param taskObj The TaskObject to add.
     */
    public void add(TaskObject taskObj) {

        String taskUniqueID = taskObj.getTaskIdentifier().getTaskUniqueID();
        String taskSubUniqueID = taskObj.getTaskIdentifier().getTaskSubUniqueID();
        SmartString sm = taskObj.toSmartString();
        // State 7 is handled as finished, here and in update.
        if (taskObj.getCurrentState() == 7) {
            _finishedTasks.add(sm, taskUniqueID);
            // A finished task releases one use of its external file; the file is deleted once no
            // interval uses it.
            this._externalFiles.remove(taskSubUniqueID);
        } else {
            _tasks.add(sm, taskUniqueID);
        }
    }

    /**
     * Add external file to the task DB. Path: {Site}/SiteData/Tasks/ExternalFiles
     * 
     * @param taskIdentifier - {@link TaskIdentifier}
     * @param file - {@link File}
     */
    public void addExternalFile(TaskIdentifier taskIdentifier, File file) {
        // If the sub ID already has a file, only its use count rises and this file's content is
        // not stored.
        this._externalFiles.add(file, taskIdentifier.getTaskSubUniqueID());
    }

    /**
     * Remove completed task obj from the DB.
     * @param taskIdentifier {@link TaskIdentifier}
     * @return {@link boolean} operation status
     */
    public boolean remove(TaskIdentifier taskIdentifier) {
    	// Only the finished list is touched; an active task stays stored.
    	return _finishedTasks.delete(taskIdentifier.getTaskUniqueID());
    }

    /**
     * Copies the given file to the {Site}/SiteData/Tasks/DataFiles folder
     * 
     * @param sourceFile - {@link File}
     * @param fileName - {@link String} the name the user chosen
     */
    public void addDataFile(File sourceFile, String fileName) {
        _dataFiles.add(sourceFile, fileName);
    }

    /**
     * Use this method to add a session to the sessions DB.
     * <p>
     * 
     * @see SessionFilesDB
     * 
     * @param sessionName - the name only (the files are located on the Tmp folder)
     * @return {@link String} the session path
     */
    public String addSession(String sessionName) {
        return this._sessions.attachTempFile(sessionName);
    }

    /**
     * Remove file from the path {Site}/SiteData/Tasks/DataFiles, or otherwise from the sessions DB.
     * 
     * @param fileName the name of the file
     * @return {@link boolean} operation status
     */
    public boolean deleteDataFile(String fileName) {
        // The data files DB is tried first. On false, the name is taken relative to the sessions
        // DB base path, in the form returned by addSession, e.g. Sessions/<yyyyMMdd>/name.
        boolean b = _dataFiles.delete(fileName);
        if (b) {
            return b;
        }
        b = _sessions.delete(fileName);
        return b;
    }

    /**
     * Receive a temporary copy of a file under {@code {Site}/SiteData/Tasks/DataFiles} based on a file name.
     * 
     * @param fileName the name of the desired file
     * @return {@link File}
     */
    public File getDataFile(String fileName) {
        return _dataFiles.get(fileName);
    }

    /**
     * Receive a temporary copy of a file stored in the sessions DB based on a file name.
     * 
     * @param fileName {@link String} file name
     * @return {@link File}
     */
    public File getSessionFile(String fileName) {
        // Expects the relative path returned by addSession; returns null when the copy fails.
        return _sessions.get(fileName);
    }

    /**
     * Update the stored task obj; finished tasks are moved to {Site}/SiteData/Tasks/FinishedTaskList.
     * 
     * @param taskObj the TaskObject to update
     */
    public void update(TaskObject taskObj) {
        String taskUniqueID = taskObj.getTaskIdentifier().getTaskUniqueID();
        String taskSubUniqueID = taskObj.getTaskIdentifier().getTaskSubUniqueID();
        SmartString sm = taskObj.toSmartString();
        if (taskObj.getCurrentState() == 7) {
            // Delete and add are separate synchronized calls, so another thread can briefly find
            // the task in neither list.
            _tasks.delete(taskUniqueID);
            _finishedTasks.add(sm, taskUniqueID);
            this._externalFiles.remove(taskSubUniqueID);
        }

        else {
            // The stored file is replaced by deleting it and writing the new content.
            _tasks.delete(taskUniqueID);
            _tasks.add(sm, taskUniqueID);
        }
    }

    /**
     * 
     * This function receives a temporary copy of the task external file.
     * 
     * @param taskIdentifier {@link TaskIdentifier}
     * 
     * @return {@link TempFile} external file
     */
    public TempFile getExternalFile(TaskIdentifier taskIdentifier) {
        // Returns null when no external file is stored for the sub ID.
        return this._externalFiles.get(taskIdentifier.getTaskSubUniqueID());
    }

    /**
     * Start iterate the list of task objects (init).
     * <p>
     * There is two folders - {Site}/SiteData/Tasks/TaskList. and {Site}/SiteData/Tasks/FinishedTaskList.
     * 
     * @param loadFinished True if iterate will be done over finished tasks.
     */
    public void start(boolean loadFinished) {
        // Both lists are iterated through this one switch, so only one pass runs at a time; calls
        // must go start, then hasNext before each getNext.
        _loadFinished = loadFinished;
        if (loadFinished) {
            _finishedTasks.start();
        } else {
            _tasks.start();
        }
    }

    /**
     * Check if there are more task objects to iterate.
     * 
     * @return Returns true if there is more elements on the list.
     */
    public boolean hasNext() {
        boolean bHasNext;
        if (_loadFinished) {
            bHasNext = _finishedTasks.hasNext();
        } else {
            bHasNext = _tasks.hasNext();
        }
        return bHasNext;
    }

    /**
     * Get the next task object file.
     * 
     * @return The next file object.
     */
    public File getNext() {
        File f;
        if (_loadFinished) {
            f = _finishedTasks.getNext();
        } else {
            f = _tasks.getNext();
        }
        return f;
    }

    /**
     * Gets sessions dir.
     * @return {@link String} sessions dir
     */
    public String getSessionsDir() {
        return this._sessions.getSessionsDirPath();
    }

    /**
     * Gets temp sessions dir.
     * @return {@link String} temp sessions dir
     */
    public String getTempSessionsDir() {
    	return this._sessions.getTmpDirPath();
    }

    /**
     * @return long percentage of the Sessions DB usage
     */
    public long getSessionsDbUsageInPercentage() {
        return this._sessions.getDbUsageInPercentage();
    }

    /**
     * @return the Sessions folder size in Mb
     */
    public double getSessionsDBSizeInMb() {
        return this._sessions.getDBSizeInMb();
    }

    /**
     * Gets relative tasks dir.
     * @return {@link String} relative path
     */
    public String getRelativeTasksDir() {
        // Relative form of the active task list path, with the trailing separator kept.
        String relativePath = SiteManagerFactory.getSiteManager().getRelativePathForSiteData();
        return relativePath + TASKS_DIR_NAME + TASK_LIST_DIR_NAME;
    }

    private String getRASessionDBPath() {
        String dbPath = ConfigurationParameters.getInstance().getRASessionDBPath();

        // An empty or missing setting puts the sessions DB under the tasks dir; a configured path
        // is used as given.
        if ((dbPath == null) || "".equals(dbPath)) {
            Logger.LOG("Remote Access sessions DB path is empty or not defined, default Path will be used.");
            dbPath = _path + RA_SESSIONS_DB_DIR_NAME;
        } else {
            // A trailing separator is added so SessionFilesDB can append its subfolder names
            // directly.
            if (!dbPath.endsWith(String.valueOf(ISiteConstants.c_FILE_SEPERATOR))) {
                dbPath += ISiteConstants.c_FILE_SEPERATOR;
            }
        }

        return dbPath;
    }
}
