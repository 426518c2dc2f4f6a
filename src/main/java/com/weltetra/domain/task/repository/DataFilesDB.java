package com.weltetra.domain.task.repository;

import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;

import java.io.File;

/**
 * The data files DB offers the developer an easy way to store task additional files.
 * 
 * 
 */
public class DataFilesDB {

    private String _path = null;

    /**
     * Constructor
     * 
     * @param path The DB path.
     */
    protected DataFilesDB(String path) {

        // The directory, with any missing parents, is created only when absent; an existing
        // directory is left as is.
        File f = new File(path);
        if (!f.isDirectory()) {
            f.mkdirs();
        }

        _path = path;
    }

    /**
     * Add a data file.
     * 
     * @param sourceFile Source file object.
     * @param fileName The name to store the file under.
     * 
     * @return True if successful.
     */
    protected boolean add(File sourceFile, String fileName) {

        // Names are joined by plain concatenation, so the DB path must end with a file separator;
        // a fileName containing separators lands in a subfolder.
        return HandleFiles.copy(sourceFile.getAbsolutePath(), _path + fileName, true);
    }

    /**
     * Get a temporary copy of a stored file.
     * 
     * @param fileName File name.
     * 
     * @return File object.<br>
     *         <code>null</code>
     *         if the copy failed.
     */
    protected TempFile get(String fileName) {

        // Each call copies to a fresh key, so the caller owns the returned temporary copy; null
        // means the copy did not complete.
        FileKey fileKey = FileKeyFactory.getFileKey(this);
        String n = fileKey.getFullPathKey();
        TempFile tempFile = new TempFile(n);

        if (HandleFiles.copy(_path + fileName, n, true)) {
            return tempFile;
        } else {
            return null;
        }
    }

    /**
     * Delete a data file.
     * 
     * @param fileName File name.
     * 
     * @return True if successful.
     */
    protected boolean delete(String fileName) {
        File f = new File(_path + fileName);
        // File.delete returns false when the file is missing, and TaskDBLayer.deleteDataFile then
        // falls back to the sessions DB.
        return f.delete();
    }

    protected String getPath() {
        return _path;
    }
}
