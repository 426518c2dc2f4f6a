/*
 * Builds name strings from a prefix, an optional directory path and a counter; both getters share
 * and advance that counter under the object lock, so each call gives a new suffix.
 */
package com.weltetra.common.tool;

import java.io.File;

public class FileKey{
    
    public FileKey() {
        super();
        this._randomNumber = 0;
        this._prefix = null;
        this._path = null;
    }
    
    public FileKey(String i_class,  String i_path) {
        this._randomNumber = 0;
        this._prefix = i_class;
        this._path = i_path;
    }
    
    private int _randomNumber;
    private String _prefix;
    private String _path;
    
    /**
     * For example path /tmp, prefix A and counter 0 give /tmp/A_0 on Unix; a null path or prefix
     * is printed as null.
     */
    public synchronized String getFullPathKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(this._path).append(File.separatorChar).append(this._prefix).append("_").append(this._randomNumber++);
        return builder.toString();
    }
    public synchronized String getKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(this._prefix).append("_").append(this._randomNumber++);
        return builder.toString();
    }
}
