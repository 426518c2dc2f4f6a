/*
 * Hands out FileKey objects whose prefix is the caller's class name, made safe for file names,
 * plus a global counter, and all of them share one static directory path. setPath and the
 * constructor both overwrite that static path, so the latest value applies to every key made
 * afterwards.
 */
package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.File;

/**
 * Creates FileKey objects used to build temporary file names.
 */
public class FileKeyFactory {

    public FileKeyFactory(String i_path) {
        path = i_path;
    }
    
    public static String get_path() {
        return path;
    }
    
    private static long classNumber = 0;
    private static String path = null;// will be set at intialization

    public static synchronized FileKey getFileKey(Object obj) {
        
        String fileString = null;
        try {
            // Class.toString gives for example "class a.B", which becomes class_a_B_0 for the
            // first key; a null obj throws here and falls back to a timestamp prefix.
            fileString = obj.getClass().toString().replace(' ', '_');
            fileString = fileString.replace('.','_') + "_" + 
            							String.valueOf(classNumber++);
        } catch (Exception e) {
            Logger.ERROR("Error returning the key file object. Default keyFile was returned with time stamp as its id.",e);
            return new FileKey(String.valueOf(System.currentTimeMillis()), path);
        }
        
        return new FileKey(fileString, path);
    }
    
    /**
     * Wipes out whatever the directory already holds; a failed delete or create is only logged,
     * and path keeps the new value either way.
     */
    public static void setPath(String new_path) {
        try {
            path = new_path;
            File tempDir = new File(new_path);
            // try to delete it first.
            if (tempDir.exists()) {
                boolean b = HandleFiles.deleteDir(tempDir);
                if (!b) {
                    Logger.ERROR("failed to delete "+  new_path);
                }
            }
            // create it again.
            if (!tempDir.exists()) {
                boolean d = HandleFiles.createDir(new_path);
                if (!d) {
                    Logger.ERROR("failed to create "+  new_path);
                }
            }
        } catch (Exception e) {
            Logger.ERROR("Error handling key factory temp directory. "+ new_path ,e);
        }
    }
}
