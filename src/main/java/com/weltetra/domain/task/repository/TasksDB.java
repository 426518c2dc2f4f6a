package com.weltetra.domain.task.repository;

import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.task.TaskIdentifier;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The tasks DB offers the developer an easy way to store task objects as files.<br>
 * Task DB file key includes the full task identifier {@code TaskIdentifier.getTaskUniqueID()}.
 * 
 * 
 * @see TaskIdentifier
 */
public class TasksDB {

    /**
     * Every key gets this extension, so callers pass the bare task ID.
     */
    private static String TASK_EXTENTION = ".xml";

    private String _path = null;

    /**
     * Iteration state is unsynchronized and shared by all callers of start, hasNext and getNext.
     */
    private String[] _fileTaskList = null;
    private int _listIdx = -1;

    /**
     * Constructor
     * 
     * @param taskPath The DB path.
     */
    protected TasksDB(String taskPath) {

        File f = new File(taskPath);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        _path = taskPath;
    }

    /**
     * Delete a task object.
     * 
     * @param fileName Task identifier.
     * 
     * @return True if successful.
     */
    protected synchronized boolean delete(String fileName) {
        // Also returns false when no file exists for this ID.
        File f = new File(_path + fileName + TASK_EXTENTION);
        return f.delete();
    }

    /**
     * Add a task object.
     * 
     * @param sm Task SmartString object.
     * @param fileName The object file name.
     */
    protected synchronized void add(SmartString sm, String fileName) {
        sm.writeToFile(_path + fileName + TASK_EXTENTION);
    }

    /**
     * Start iterate the list of task objects.
     */
    protected void start() {

        File f = new File(_path);
        if (f.isDirectory()) {
            // File.list gives no particular order. When the directory is missing, the index keeps
            // its last value, -1 after a finished pass, so hasNext reports false.
            _fileTaskList = f.list(new taskFilter());
            // Iteration runs from the last entry down to index 0.
            _listIdx = _fileTaskList.length - 1;
        }
    }

    /**
     * Check if there are more task objects to iterate; releases the list when done.
     * 
     * @return True if there is another element on the list.
     */
    protected boolean hasNext() {
        boolean bHasNext = (_listIdx >= 0);
        if (!bHasNext) {
            // The list is dropped once exhausted; start must be called again for another pass.
            _fileTaskList = null;
        }
        return bHasNext;
    }

    /**
     * Get the next task object file, iterating from the end of the list.
     * 
     * @return The next task object file.
     */
    protected File getNext() {
        // Post-decrement moves to the previous entry; call only after hasNext returned true.
        return new File(_path + _fileTaskList[_listIdx--]);
    }

    /**
     * Filter on files to work only with task objects.
     */
    private class taskFilter implements FilenameFilter {

        protected taskFilter() {
        }

        @Override
        public boolean accept(File dir, String name) {
            // The last four characters are stripped as the extension before validation, e.g.
            // "12345.xml" (9 chars) is checked as "12345"; shorter names are rejected.
            if (name.length() >= 9) {// check if file name is in correct length:
                return TaskIdentifier.isIdentifierValid(
                        name.substring(0, (name.length() - TASK_EXTENTION.length())));
            } else {
                return false;
            }
        }
    }
}
