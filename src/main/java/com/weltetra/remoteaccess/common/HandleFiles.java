package com.weltetra.remoteaccess.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that provides basic file handling.
 */
public class HandleFiles{

    /**
     * Shared by all methods of this stateless utility class.
     */
    private static Log log = LogFactory.getLog(HandleFiles.class);
    /**
     * 10 * 1024 = 10240 bytes. Only writeToFile(File, InputStream, boolean) uses it; copy,
     * copyBinaryFile and readToString declare their own local 8192.
     */
    private static final int MAX_BUFFER_SIZE = 10*1024;

    /**
     * Only static helpers are meant to be used. The constructor stays reachable inside the class,
     * which getFileList(File, String) needs to create the inner filter.
     */
    private HandleFiles(){}

    /**
     * Returns the file size or -1 in case if any problem issues.
     * 
     * @param i_fileName File name (full path).
     * @return File size or -1 in case if problems.
     */
    public static long getFileSize(String i_fileName) {
        // File.length() returns 0 for a path that does not exist, so -1 comes back only when an
        // exception is thrown.
        try {
            File f = new File(i_fileName);
            long length = f.length();
            f = null;
            return length;
        }
        catch(Throwable ex) {
            log.error("Failure in reading the file size: " + i_fileName, ex);
        }
        return -1;
    }


    /**
     * Gets the file details.
     * Creates the file's directory if needed.
     *
     * @param fullPath The full path of the file (including its file name)
     * @return Returns the file details. If fails - null.
     */
    public static File getFile(String fullPath) {
        try {
            File file = new File(fullPath); // Create a File object
            if (file.exists() == false) {
                File dir = file.getParentFile();
                if (dir.exists() == false) {
                    if (dir.mkdirs()) { // create all the directories that need to be created
                        file.createNewFile();
                    }
                    else {
                        file = null;
                    }
                }
            }
            return file;
        }
        catch(Throwable ex) {
            log.error("Failed to read the file: " + fullPath + '.', ex);
        }
        return null;
    }



    /**
     * Creates a file by given full path. 
     * Tries to create the directory if needed.
     *
     * @param fullPath The full path of the file (including its file name)
     * @return Returns the file details. If fails - null.
     */
    public static File createEmptyFile(String fullPath) {
        try {
            File file = new File(fullPath); // Create a File object
            // A path with no parent part gives a null dir. The resulting exception is caught below
            // and null is returned.
            File dir = file.getParentFile();
            if (dir.exists() == false) {
                dir.mkdirs(); // create all the directories that need to be created
            }
            // createNewFile returns false when the file already exists, so an existing file yields
            // null and is not truncated.
            boolean b = file.createNewFile();
            if (b == false) {
                return null;
            }
            return file;
        } catch(Throwable ex) {
            log.error("Failed to create the file: " + fullPath, ex);
        }
        return null;
    }


    /**
     * Copies the source file to the destination path.
     * Tries to create the destination directory if needed.
     *
     * @param srcPath The source file path
     * @param dstPath The destination file path
     * @param bOverwrite If true the destination file will be overwritten (if exists)
     * @return Returns true if succeeded, false otherwise
     */
    public static boolean copy(String srcPath, String dstPath, boolean bOverwrite) {
        int MAX_BUFFER_SIZE = 8192;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);

            if (srcFile.exists() == false ||
                    srcFile.isFile() == false ||
                    srcFile.canRead() == false) {
                log.error("Error with source file: " + srcPath + '.');
                return false;
            }

            // With bOverwrite false, an existing destination is left untouched and the call still
            // reports success.
            if (dstFile.exists()) {
                if (bOverwrite == false) {
                    log.warn("destination file: " + dstPath + " exists, was not overwriten.");
                    // The destination file exists, we'll not overwrite it.
                    return true; // Return true becuase the destination file still exists.
                }
            }
            else { // destination file does not exist, create it.
                // getFile creates any missing parent directories of the destination.
                dstFile = getFile(dstPath);
            }

            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);

            byte[] bBuf = new byte[MAX_BUFFER_SIZE];
            int bytesCount = 0;
            while (fis.available() > 0) {
                bytesCount = fis.read(bBuf);
                fos.write(bBuf, 0, bytesCount);
            }
        } catch(Throwable ex) {
            try {
                fis.close();
                fos.close();
            } catch (Throwable e){}
            log.error("Failed to copy files: " + ex.getMessage(), ex);
            return false;
        } finally {
            // The output is flushed and closed here on the success path.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable e){}
        }
        return true;
    }



    /**
     * Returns true if the specified file exists.
     * 
     * @param i_fileFullPath Full path of the file. 
     * @return True if the file exists, or false otherwise.
     */
    public static boolean isExists(String i_fileFullPath) {
        boolean fileExists = false;
        try {
            File fileName = new File(i_fileFullPath);
            fileExists = fileName.exists();
            fileName = null;
        }
        catch(Throwable se) {
            log.error("Error - " + se.getMessage(), se);
        }
        return fileExists;
    }

    public static byte[] getHTTPLocalByteFile(String i_fileName, String relativePath ) {
        FileInputStream fis = null;
        byte[] buffer;
        try {
            // A true result means relativePath climbs above its starting directory, and the
            // request is refused with null.
            if (checkRelativePath(relativePath))
                return null;

            fis = new FileInputStream( i_fileName );
            int len = (int)HandleFiles.getFileSize(i_fileName);
            buffer = new byte[len];
            fis.read( buffer );

            fis.close();
            return buffer;
        }
        catch( Throwable ex ) {
            try {
                fis.close();
            } catch (Throwable e){}
            log.error("Failed to read the file: " + i_fileName + '.', ex);

            return null;
        }

    }


    public static String getHTTPLocalStringFile(String i_fileName, String relativePath) {
        // A refused or failed read comes back as an empty string, never null.
        byte[] res = getHTTPLocalByteFile(i_fileName, relativePath);
        if (res == null) {
            return "";
        }
        // Bytes are decoded with the platform default charset.
        return new String(res);


    }
    /**
     * This function check that given relative path doesn't come out of the
     * current path, since we don't allow access outside your directeory.
     * 
     * @param filePath The relative path
     * @return if the relative path goes inside given directory, return false, otherwise return true
     */
    private static boolean checkRelativePath(String filePath){
        int rootPathIndex = 0;
        char pathChar = File.separatorChar;

        int start = 0;
        for (int i = 0; i <= filePath.length(); i++) {
            if (i == filePath.length() || filePath.charAt(i) == pathChar || filePath.charAt(i) == '/') {
                String part = filePath.substring(start, i);
                if (part.equals("..")) {
                    //go out from relative path
                    rootPathIndex--;
                    // The depth is checked at every "..", not only at the end. "../a" is rejected
                    // even though its final depth is 0.
                    if (rootPathIndex < 0) {
                        return true;
                    }
                } else if (part.length() > 0 && !part.equals(".")) {
                    //one more inside classification
                    rootPathIndex++;
                }
                start = i + 1;
            }
        }
        return false;
    }


    /**
     * Writes the string to the file passed. <BR>
     *
     * @param path Path to file.
     * @param data The string to write to the file.
     * @param bNewLine true if the data should be written in a new line.
     * @param bAppend true if we want to add the data end of the file, or to overwrite it.
     * @return True if all was ok, false otherwise.
     */
    public static boolean writeToFile(String path, String data, boolean bNewLine, boolean bAppend) {
        BufferedWriter bw = null;
        try {
            // FileWriter encodes with the platform default charset. bAppend false truncates an
            // existing file.
            bw = new BufferedWriter(new FileWriter(path, bAppend));
            bw.write(data);
            if (bNewLine) {
                // The line separator is written after the data, not before it.
                bw.newLine();
            }
            bw.flush();
            bw.close();
        } catch (Throwable ex) {
            try {
                bw.close();
            } catch (Throwable e){}
            log.error("Error - " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Write a data stream to the given file
     * 
     * @param file destination file
     * @param inputStream data to write
     * @param append should append to the destination file
     * @throws IOException if fails to write to file
     */
    public static void writeToFile(File file, InputStream inputStream, boolean append) throws IOException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file.getAbsolutePath(), append);
            byte[] buff = new byte[MAX_BUFFER_SIZE];
            int read = 0;
            for(;;) {
                read = inputStream.read(buff);
                if (read < 0) {
                    break;
                }
                fos.write(buff, 0, read);
            }
        } finally {
            // The output file is closed even when reading or writing fails.
            closeFile(fos);
        }
    }

    /**
     * Deletes the files inside the given directory and this directory.
     *
     * @param dir - the directory that is to be deleted (object)
     * @return true - if the directory was deleted, otherwise false
     */
    public static boolean deleteDir(File dir) {
        boolean result = false;

        try {
            if (dir == null) {
                return false;
            }

            if (dir.isDirectory()) {
                File[] fileList = getFileList(dir);
                int len = fileList.length;
                for (int i = 0; i < len; ++i) {
                    if (fileList[i].isDirectory()) {
                        deleteDir(fileList[i]);
                    } else {
                        fileList[i].delete();
                    }

                }
                fileList = null;
            }

            result = dir.delete();
            dir = null;
        } catch (Throwable ex) {
            log.error("Failed to delete the directory: " + dir.getAbsolutePath(), ex);
        }
        return result;
    }

    /**
     * Deletes the files inside the given directory and this directory.
     *
     * @param fullPath the full path of the directory to be deleted
     * @return true - if the directory was deleted, otherwise false
     */
    public static boolean deleteDir(String fullPath) {
        boolean result = false;
        try {
            File dir = new File(fullPath);
            result = deleteDir(dir);
            dir = null;
        } catch (Throwable ex)  {
            log.error("Failed to delete the directory: " + fullPath, ex);
        }

        return result;
    }

    /**
     * Writes the string to the file given.
     *
     * @param data The string to write to the file.
     * @param file the file object
     * @param bNewLine true - if the data should be written in a new line.
     * @return True - if all was ok, otherwise - false
     */
    public static boolean writeToFile(File file, String data, boolean bNewLine) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file));

            bw.write(data);
            if (bNewLine) {
                bw.newLine();
            }
            bw.flush();
            bw.close();
        } catch (Throwable ex) {
            try {
                bw.close();
            } catch (Throwable e) {
                //ignore
            }
            log.error("Error - " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Write a data to the given file
     * 
     * @param file file destination file
     * @param b byte array to write
     * @param append should append data to the destination file
     */
    public static void writeToFile(File file, byte[] b, boolean append) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file.getAbsolutePath(), append);
            fos.write(b);
            fos.close();
            fos = null;
        } catch (IOException ioe) {
            close(fos);
            log.error("fail to save data to file: " + file.getAbsolutePath(), ioe);
        }
    }

    /**
     * Closes input stream.
     * 
     * @param handleToClose input stream to close.
     * @return True if all was ok, false otherwise.
     */
    public static boolean close(InputStream handleToClose) {
        try {
            handleToClose.close();
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Closes output stream.
     * 
     * @param handleToClose output stream to close.
     * @return True if all was ok, false otherwise.
     */
    public static boolean close(OutputStream handleToClose) {
        try {
            handleToClose.close();
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Closes reader.
     * 
     * @param handleToClose reader to close.
     * @return True if all was ok, false otherwise.
     */
    public static boolean close(Reader handleToClose) {
        try {
            handleToClose.close();
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Closes writer.
     * 
     * @param handleToClose writer to close.
     * @return True if all was ok, false otherwise.
     */
    public static boolean close(Writer handleToClose) {
        try {
            handleToClose.close();
        } catch (Throwable ex) {
            return false;
        }
        return true;
    }

    /**
     * Flushes and closes the file, ignoring failures.
     * @param fos fileHandle to close.
     */
    private static void closeFile(FileOutputStream fos) {
        if (fos == null) {
            return;
        }
        try {
            fos.flush();
        } catch (IOException ioe) {
        }

        try {
            fos.close();
        } catch (IOException ioe) {
        }
        fos = null;
    }
    /**
     * Copy file  from source to destination
     * @param srcFileName - source file name
     * @param dstFileName - destination file name
     * @return true - if all OK, otherwise - false
     */
    public static boolean copyBinaryFile(String srcFileName,String dstFileName){
        int MAX_BUFFER_SIZE = 8192;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(srcFileName);
            fos = new FileOutputStream(dstFileName);

            int bytesRead = 0;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];

            while(fis.available() > 0) {
                bytesRead = fis.read(buffer);
                fos.write(buffer, 0, bytesRead);
                fos.flush();
            }

            fis.close();
            fos.close();
        } catch(IOException ex) {
            try {
                if (fis != null) {
                    fis.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable e) {
            }
            log.error("Error - " + ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * With bOverwrite false, an existing path gives null. Otherwise getFile prepares the parent
     * directories and the content replaces any previous data.
     */
    public static File createFile(String i_filePath, String i_fileContent, boolean bOverwrite) {

        if (bOverwrite == false && isExists(i_filePath)) {
            log.error("File exists: " + i_filePath);
            return null;
        }

        File newFile = HandleFiles.getFile(i_filePath);
        if (newFile == null) {
            // The new Exception is there only so the log records the calling stack.
            log.error("Failed to create new file. path:" + i_filePath, new Exception());
            return null;
        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(newFile));
            bw.write(i_fileContent);
            bw.flush();
            bw.close();
        } catch (Throwable ex) {
            try {
                bw.close();
            } catch (Throwable e) {
                //ignore
            }
            log.error("Error - " + ex.getMessage(), ex);

            return null;
        }

        return newFile;
    }

    /**
     * Deletes the specified file.
     * 
     * @param i_fileName File name (full path).
     * @return True if the file wat deleted, otherwise false.
     */
    public static boolean deleteFile(String i_fileName) {
        return deleteFile(new File(i_fileName));
    }

    /**
     * Deletes the specified file.
     *
     * @param file File object.
     * @return True if the file wat deleted, otherwise false.
     */
    public static boolean deleteFile(File file) {
        // File.delete returns false when the file does not exist or cannot be removed.
        return file.delete();
    }

    /**
     * List the directory content
     * 
     * @param dir the directory to list
     * @return file list in the directory given
     */
    public static File[] getFileList(File dir) {
        try {
            // File.listFiles returns null for a non-directory or on an I/O error, and that null is
            // passed on to the caller. An empty array comes back only when an exception is thrown.
            return dir.listFiles();
        }
        catch(Throwable se) {
            log.error("Error - " + se.getMessage(), se);
        }
        return new File[0]; 
    }

    /**
     * Get list of files, sorted by last modified Ascending.
     *
     * @param dirPath the directory to list
     * @return file list in the directory given. If an error occurs - empty array.
     */
    public static File[] getFileListByLastModifiedSortedAscending(String dirPath) {
        try {
            File[] files = HandleFiles.getFileList(dirPath);

            // Multiplies the comparator result. 1 keeps the oldest first.
            final int orderCoefficient = 1;

            return getFileListByLastModifiedSorted(files, orderCoefficient);
        }
        catch(Exception e) {
            log.error("Failed to get sorted files from " + dirPath, e);
        }

        return new File[0];
    }

    /**
     * Get list of files, sorted by last modified Descending.
     *
     * @param dirPath the directory to list
     * @return file list in the directory given. If an error occurs - empty array.
     */
    public static File[] getFileListByLastModifiedSortedDescending(String dirPath) {
        try {
            File[] files = HandleFiles.getFileList(dirPath);

            // -1 reverses the comparator, so the newest comes first.
            final int orderCoefficient = -1;

            return getFileListByLastModifiedSorted(files, orderCoefficient);
        }
        catch(Exception e) {
            log.error("Failed to get sorted files from " + dirPath, e);
        }

        return new File[0];
    }

    /**
     * Sort the files by last modified
     *
     * @param files the array of files objects
     * @param  sortOrder the order of last modified sort(In ascending order = 1; In descending order = -1;)
     * @return files that the array of files sorted by last modified
     */
    private static File[] getFileListByLastModifiedSorted(File[] files, final int sortOrder) {
        Arrays.sort(files, 
                new Comparator<Object>() {
            public int compare(Object o1, Object o2) {

                if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return 1 * sortOrder;
                } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                    return -1 * sortOrder;
                } else {
                    return 0 * sortOrder;
                }
            }
        });

        return files;
    }

    /**
     * Returns sorted by last modified file list in the specified directory.
     * 
     * @param dirPath Directory to list.
     * @param extension The file extension to check. Can be null if no specific extension should be considered.
     * @return file list in the directory given.
     */
    public static File[] getFileListSortedByLastModified(String dirPath, String extension) {
        try {
            File[] files = HandleFiles.getFileList(dirPath, extension);

            Arrays.sort(files, 
                    new Comparator<Object>() {
                public int compare(Object o1, Object o2) {

                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            return files;
        }
        catch(Exception e) {
            log.error("Failed to get sorted files from " + dirPath, e);
        }

        return new File[0];
    }

    /**
     * Returns file list in the specified directory.
     * 
     * @param dir Directory to list.
     * @param extension The file extension to check. Can be null if no specific extension should be considered.
     * @return file list in the directory given.
     */
    public static File[] getFileList(String dir, String extension) {
        return getFileList(new File(dir), extension);
    }

    /**
     * List the directory content
     * 
     * @param dir the directory to list
     * @param extension The file extension to check. Can be null if no specific extension should be considered.
     * @return file list in the directory given
     */
    public static File[] getFileList(File dir, String extension) {
        // A non-directory gives an empty array here, not the null that listFiles would return.
        if (dir.isDirectory() == false) {
            return new File[0]; 
        }

        // ExtensionBasedFileFilter is a non-static inner class, so it needs an enclosing
        // HandleFiles instance.
        FileFilter fileFilter = (new HandleFiles()).new ExtensionBasedFileFilter(extension);
        return dir.listFiles(fileFilter); 
    }

    /**
     * Returns the list of the specified directory content
     * 
     * @param path a full path of the directory
     * @return the file list in this directory
     */
    public static File[] getFileList(String path){
        return getFileList(new File(path));
    }

    /**
     * List of files/directories in the given path.
     * 
     * @param path The full path to list.
     * @return The file/directory list.
     */
    public static String[] getList(String path) {
        File dir = new File(path);
        // File.list returns null when the path is not a directory.
        return dir.list();
    }

    /**
     * Rename the specified file.
     * 
     * @param i_currName Current file name (full path).
     * @param newFullFileName The new file name (full path).
     * @return True if the file was renamed, or false otherwise.
     */
    public static boolean renameFile(String i_currName,String newFullFileName) {
        File file = HandleFiles.renameFile(new File(i_currName), newFullFileName);
        if (file == null) {
            return false;
        }

        return true;
    }


    /**
     * Rename the specified file.
     * @param srcFile The current file.
     * @param newFullFileName The new file name (full path).
     */
    public static File renameFile(File srcFile, String newFullFileName) {
        if (srcFile.exists() == false) {
            log.error("Cannot rename: " + srcFile .getAbsolutePath() + ", file does not exist.");
            return null;
        }

        File dstFile = new File(newFullFileName);
        // An existing destination is never replaced. The call fails instead.
        if(dstFile.exists()) {//check dest file, doesn't exist
            return null;
        }

        // A bare file name has a null parent, so createDir fails and the rename returns null.
        boolean createDir = createDir(dstFile.getParent());
        if (createDir == false) {
            return null;
        }

        // Up to 20 attempts with 20 ms pauses, about 400 ms in total, to wait out transient locks
        // on the source or destination.
        for (int i = 0; i < 20; ++i) {
            if(srcFile.renameTo(dstFile)) {
                return dstFile;
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the retries continue.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * @param i_fullDirName Name of the directory needs to be added to the given path.
     * @return True if adding was done, false otherwise
     */
    public static boolean createDir(String i_fullDirName) {
        boolean bRez = false;
        try {
            File dir = new File(i_fullDirName);
            // An existing path counts as success only when it is a directory. An existing plain
            // file gives false.
            if (dir.exists() == false) {
                bRez = dir.mkdirs();
            } else if (dir.isDirectory()) {
                bRez = true;
            }
        }
        catch(Throwable ex) {
            log.error("Error - " + ex.getMessage(), ex);
        }
        return bRez;
    }

    /**
     * Returns true if the specified file exists and we have ability to write to it. <BR>
     * True is returned inf the file does not exist.<BR>
     * False is returned if the file does exist but we don't have access to it.
     * 
     * @param filePath Full path of the file. 
     * @return True if the file exists, or false otherwise.
     */
    public static boolean isWritable(String filePath) {
        boolean bWritable = false;
        try {
            File fileName = new File(filePath);
            if  (fileName.exists()) {
                bWritable = fileName.canWrite();
            }
            else {
                // A file that does not exist yet counts as writable.
                bWritable = true;
            }
            fileName = null;
        }
        catch(SecurityException se) {
            log.error("Error - " + se.getMessage(), se);
        }
        return bWritable;
    }

    /**
     * Reads the entire file and set it to String.
     * 
     * @param i_fileName The file to read.
     * @return String contains the file data. Returns null if failed to read the file.
     */
    public static String readToString(String i_fileName) {
        return readToString(new File(i_fileName));
    }

    /**
     * Reads the entire file and set it to String.
     * 
     * @param i_file The file to read.
     * @return String contains the file data. Returns null if failed to read the file.
     */
    public static String readToString(File i_file) {
        int MAX_BUFFER_SIZE = 8192;
        BufferedReader br = null;
        try {
            // FileReader decodes with the platform default charset.
            br = new BufferedReader(new FileReader(i_file));
            int bufSize;
            // The read buffer is length + 1 capped at 8192 chars. A 100-byte file gets 101 chars,
            // and a 50000-byte file gets 8192. len also presizes the result buffer.
            int len = (int)i_file.length() + 1;
            if (len > MAX_BUFFER_SIZE)
                bufSize = MAX_BUFFER_SIZE;
            else
                bufSize = len;

            char[] buffer = new char[bufSize];
            StringBuffer fileContent = new StringBuffer(len);
            int bytesRead = 0;
            while (br.ready()) {
                bytesRead = br.read(buffer);
                fileContent.append(buffer, 0, bytesRead);
            }
            br.close();

            return fileContent.toString();
        }catch(Throwable ex) {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Throwable e) {
                //ignore
            }
            log.error("can't read the file: " + i_file.getAbsolutePath() + '.', ex);
        }

        return null;
    }

    /**
     * Test is the path is directory
     * 
     * @param i_fileFullPath Full path of the entity. 
     * @return True if the path is directory, or false otherwise.
     */
    public static boolean isDirectory(String i_fileFullPath) {
        boolean isDirectory = false;
        try {
            File fileName = new File(i_fileFullPath);
            isDirectory = fileName.isDirectory();
            fileName = null;
        }
        catch(Throwable se) {
            log.error("Error - " + se.getMessage(), se);
        }
        return isDirectory;
    }

    /**
     * Moves file from source to target location.
     * 
     * @param source the source file path
     * @param target the target file path
     * @return true if the file moved successfully - otherwise false.
     */
    public static boolean moveFile(String source, String target) {
        // renameFile refuses an existing target, but the copy fallback overwrites it. A move onto
        // an existing file therefore replaces it through copy and delete.
        boolean isMoveSucceeded = renameFile(source, target);
        if (isMoveSucceeded == false) {
            // Try to copy and delete.
            log.error("Failed to rename file, we'll try to copy it. Source: " + source + ", target: " + target);

            // If failed to rename, try to copy and delete
            isMoveSucceeded = HandleFiles.copy(source, target, true);
            if (isMoveSucceeded) {
                // Try to delete source file
                isMoveSucceeded = HandleFiles.deleteFile(source);
                if (isMoveSucceeded == false) {
                    log.error("Failed to copy file. Source: " + source + ", target: " + target);
                }
            } else {
                log.error("Failed to copy file, Source: " + source + ", target: " + target);
            }
        }

        return isMoveSucceeded;
    }

    /**
     * FileFilter which considers files with or without the specified extension.<br>
     * The object is set with desired file extension, then it can decide if 
     * a specific file should be considered.
     */
    private class ExtensionBasedFileFilter implements FileFilter {

        private String extension;

        /**
         * Ctor.
         * @param extension The file extension to check. Null means that files without extension 
         * will be accepted only i.e. files which doesntn't contain dot will be considered.
         */
        private ExtensionBasedFileFilter(String extension) {
            this.extension = extension;
        }

        /* (non-Javadoc)
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(File pathname) {
            if (extension == null) {
                // Filter files without extension.
                if (pathname.getName().indexOf(".") == -1) {
                    return true;
                }

                return false;
            } 
            // Filter files which have the specified extension.
            return pathname.getName().endsWith(extension);
        }
    }
}
