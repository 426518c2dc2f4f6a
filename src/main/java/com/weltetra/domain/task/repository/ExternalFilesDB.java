package com.weltetra.domain.task.repository;

import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.task.TaskIdentifier;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * The external files DB offers the developer an easy way to store and fetch task external files.<br>
 * Task external file key include the part {@code TaskIdentifier.getTaskSubUniqueID()}.<br>
 * In this case we keep the file as long as there is at least one task interval that uses it.
 * 
 * 
 */
public class ExternalFilesDB {

    private String _path = null;

    /**
     * Constructor
     * 
     * @param path DB path.
     */
    protected ExternalFilesDB(String path) {

        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }

        _path = path;
    }

    /**
     * Add an external file.
     * 
     * @param sourceFile External file object.
     * @param taskSubUniqueID Task interval ID.
     * 
     * @return True if successful.
     */
    protected boolean add(File sourceFile, String taskSubUniqueID) {
        File dir = new File(_path);
        // Stored names are the sub ID, DELIMITER, then a usage count. Matching on the ID plus
        // DELIMITER keeps one ID from matching another that merely starts with it. File.list
        // returns null when the directory is missing.
        String[] list = dir.list(new taskFilter1(taskSubUniqueID + TaskIdentifier.DELIMITER));
        short counter = 1;
        // An existing file is shared, so sourceFile is ignored and only the count in the name goes
        // up, e.g. count 1 is renamed to count 2.
        if (list.length > 0) {
            counter = extractCounterFromFileName(list[0]);
            counter++;
            File f = new File(_path + list[0]);
            return f.renameTo(new File(_path + taskSubUniqueID + TaskIdentifier.DELIMITER + counter));
        } else {
            // The first use stores a copy with count 1.
            boolean copyCompleted = HandleFiles.copy(sourceFile.getAbsolutePath(), _path
                    + taskSubUniqueID + TaskIdentifier.DELIMITER + counter, true);
            return copyCompleted;
        }
    }

    /**
     * Get a file object.
     * 
     * @param taskSubUniqueID File name.
     * 
     * @return File object.<br>
     *         <code>null</code>
     *         if not found.
     */
    protected TempFile get(String taskSubUniqueID) {

        // The temporary key is taken before the lookup, so it is created even when no file
        // matches.
        FileKey fileKey = FileKeyFactory.getFileKey(this);
        String n = fileKey.getFullPathKey();
        TempFile tempFile = new TempFile(n);

        File dir = new File(_path);
        String[] list = dir.list(new taskFilter1(taskSubUniqueID + TaskIdentifier.DELIMITER));
        // Only the first match is used; the add and remove scheme keeps one file per ID.
        if (list.length > 0) {
            if (HandleFiles.copy(_path + list[0], n, true)) {
                return tempFile;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Delete a task external file.
     * 
     * @param taskSubUniqueID Task interval ID.
     * 
     * @return True if successful.
     */
    protected boolean remove(String taskSubUniqueID) {
        File dir = new File(_path);
        String[] list = dir.list(new taskFilter1(taskSubUniqueID + TaskIdentifier.DELIMITER));
        if (list.length > 0) {
            // One use fewer: count 2 is renamed to 1, while count 1 drops to 0 and the file is
            // deleted.
            short counter = extractCounterFromFileName(list[0]);
            counter--;
            File f = new File(_path + list[0]);
            if (counter <= 0) {
                return f.delete();
            } else {
                return f.renameTo(
                        new File(_path + taskSubUniqueID + TaskIdentifier.DELIMITER + counter));
            }
        } else {
            // Nothing is stored under this ID.
            return false;
        }
    }

    /**
     * The stored name must split into at least three DELIMITER tokens, with the sub ID supplying
     * two and a number third; otherwise StringTokenizer or Short.parseShort throws.
     * StringTokenizer treats every character of DELIMITER as a separator.
     */
    private short extractCounterFromFileName(String file) {
        String counter;
        StringTokenizer st = new StringTokenizer(file, TaskIdentifier.DELIMITER);
        st.nextToken();
        st.nextToken();
        // the third token is the usage counter
        counter = st.nextToken();
        return Short.parseShort(counter);
    }

    /**
     * Filter on files to work only with task external files.
     */
    private class taskFilter1 implements FilenameFilter {

        private String _mask;

        protected taskFilter1(String mask) {
            _mask = mask;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(_mask);
        }
    }
}
