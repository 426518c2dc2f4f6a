package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class represents the methods used to handle operations in the file system.
 */
public class HandleFiles {
    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private HandleFiles() {
    }

    /**
     * The separator is added only when missing. For example, "logs" becomes "logs/" on Unix, and
     * "logs/" stays as it is.
     */
    public static String setLastCharFileSeparator(String path) {
        if (!path.endsWith(File.separator)) {
            return path + File.separator;
        }
        return path;
    }

    /**
     * get filename and return its size in Bytes.
     */
    public static long getFileSize(String i_fileName) {
        try {
            File f = new File(i_fileName);
            // File.length returns 0 for a missing file, so -1 comes only from an exception, such
            // as a null path.
            long length = f.length();
            f = null;
            return length;
        } catch (Exception ex) {
            Logger.ERROR("Failure in reading the file size: " + i_fileName, ex);
            return -1;
        }
    }

    /**
     * Return the file from the provided path
     *
     * @param fullPath
     * @return File instance
     */
    public static File getFile(String fullPath) {
        try {
            File file = new File(fullPath);

            //Create the file and its dir if it's not exist.
            if (!file.exists()) {
                String fileDir = file.getAbsoluteFile().getParent();
                File dirs = new File(fileDir);
                // The mkdirs result is ignored. If the directories cannot be made, createNewFile
                // throws and the method returns null.
                dirs.mkdirs();
                file.createNewFile();
            }

            return file;
        } catch (Exception ex) {
            Logger.ERROR("Failed to read the file: " + fullPath + '.', ex);
            return null;
        }
    }

    public static File getExistFile(String fullPath) {
        if (isExists(fullPath))
            return new File(fullPath);
        // Null means the path does not exist.
        return (File) null;
    }

    /**
     * This function copies the entries of one directory to another.
     *
     * @param sourceDir The source directory
     * @param destinationDir The destination directory.
     * @return a flag indicating the request was performed sucessfully.
     */
    public static boolean copyDir(File sourceDir, File destinationDir) {
        boolean result = false;

        try {
            // Both directories must already exist. The destination is not created here.
            if ((sourceDir == null) || (destinationDir == null) || !sourceDir.isDirectory()
                    || !destinationDir.isDirectory()) {
                return false;
            }
            // Only the top level is copied. copy rejects anything that is not a plain file, so
            // subdirectories are skipped. Per-file results are not checked, so true means only
            // that the listing was walked.
            File[] fileList = getFileList(sourceDir);
            int len = fileList.length;

            for (int i = 0; i < len; i++) {

                String fileName = fileList[i].getName();
                copy(fileList[i].toString(), destinationDir.toString() + File.separatorChar
                        + fileName, true);
            }
            result = true;
        } catch (Exception ex) {
            Logger.ERROR("Failed to copy directory: " + sourceDir, ex);
        }
        return result;
    }

    /**
     * This function copys one file to another.
     */
    public static boolean copy(String sourcePath, String destinationPath, boolean overwrite) {
        final int MAX_BUFFER_SIZE = 8192;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean copied = true;

        try {
            File srcFile = new File(sourcePath);
            File dstFile = new File(destinationPath);

            if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
                Logger.ERROR("Error with source file: " + sourcePath + '.');
                return false;
            }
            // An existing destination with overwrite false counts as success. The caller gets true
            // although nothing was written.
            if (dstFile.exists()) {
                if (!overwrite) {
                    Logger.WARNING("destination file: " + destinationPath
                            + " exists, was not overwriten.");
                    return true;
                }
            } else {
                // getFile creates the missing parent directories and an empty file, so the
                // FileOutputStream below can open the path.
                dstFile = getFile(destinationPath);
            }
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(dstFile);

            int bytesCount = 0;
            byte bBuf[] = new byte[MAX_BUFFER_SIZE];

            while (fis.available() > 0) {
                bytesCount = fis.read(bBuf);
                fos.write(bBuf, 0, bytesCount);
            }

            return true;

        } catch (Exception ex) {
            Logger.ERROR("Failed to copy files: " + ex.getMessage(), ex);
            copied = false;
            return false;
        } finally {
            close(fis);
            close(fos);

            // copied turns false only in the catch block, so only a failure after the try began
            // removes the destination. The early returns for a bad source or a kept destination
            // leave any existing destination file in place.
            if (!copied && isExists(destinationPath)) {
                deleteFile(destinationPath);
            }
        }
    }// end copy

    /**
     * Check for the existence of the file.
     *
     * @param i_fileFullPath full filename with its path .
     * @return true if exists, otherwise - false
     *
     */
    public static boolean isExists(String i_fileFullPath) {
        try {
            return new File(i_fileFullPath).exists();
        } catch (Exception se) {
            Logger.ERROR("Problem verifying file existence", se);
        }
        return false;
    }// end of IsExists()

    public static boolean isExists(File file) {
        try {
            if (file == null)
                return false;

            return file.exists();
        } catch (Exception se) {
            Logger.ERROR("Problem verifying file existence", se);
        }
        return false;
    }

    /**
     * function getHTTPLocalByteFile: Get filename and return the file content as byte array.
     *
     * @param filePath: the full path of the file
     * @return byte array of the file's content
     */
    public static byte[] getHTTPLocalByteFile(String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            int len = (int) getFileSize(filePath);
            byte[] buffer = new byte[len];
            fis.read(buffer);
            fis.close();
            return buffer;

        } catch (Exception ex) {
            try {
                // If the open failed, fis is still null. The resulting exception is caught here
                // and only logged.
                fis.close();
            } catch (Exception ioe) {
                Logger.LOG(ioe.getMessage());
            }
            Logger.ERROR("Failed to read the file: " + filePath + '.', ex);
            return (null);
        }
    }// end of getHTTPLocalByteFile()

    /**
     * Get filename and return the file content as String.
     *
     * @param filePath: The full path of the file
     * @return String of the file's content
     */
    public static String getHTTPLocalStringFile(String filePath) {
        byte[] res = getHTTPLocalByteFile(filePath);

        // A file that cannot be read gives an empty string, not null.
        if (res == null) {
            return "";
        } else {
            // The bytes are decoded with the platform default charset.
            return new String(res);
        }
    }// end of getHTTPLocalStringFile()

    private static boolean checkRelativePath(String filePath) {
        int rootPathIndex = 0;
        char pathChar = File.separatorChar;
        // Verify the path
        for (int i = 0; i < filePath.length(); i++) {
            char currentChar = filePath.charAt(i);
            if (currentChar == '.') {
                // Only a dot at the start of a path element is handled
                if (i == 0 || filePath.charAt(i - 1) == pathChar) {
                    if (filePath.length() > i + 1 && filePath.charAt(i + 1) == pathChar) {
                        // Current directory ., same root is the parent
                        i++;
                    } else if (filePath.length() > i + 2 && filePath.charAt(i + 1) == '.'
                            && filePath.charAt(i + 2) == pathChar) {
                        // Relative root path .., remove parent root
                        rootPathIndex--;
                        i += 2;
                    }
                    // If multiple /, remove the additionals
                    while (filePath.length() > (i + 1) && filePath.charAt(i + 1) == pathChar) {
                        i++;
                    }
                }
            } else if (currentChar == pathChar) {
                // A new path element, go one level deeper
                rootPathIndex++;
                while (filePath.length() > (i + 1) && filePath.charAt(i + 1) == pathChar) {
                    i++;
                }
            }
        }
        if (rootPathIndex < 0) {
            // The path is parsed to before the base root
            return true;
        }
        return false;
    }

    public static UTFFileWriter createUTFFile(File file, boolean autoFlush) throws IOException {
        UTFFileWriter fileWriter = null;
        String fileName = file.getAbsolutePath();

        // An existing file is reopened as it is, and no byte order mark is added.
        if (file.exists()) {
            return new UTFFileWriter(fileName, autoFlush);
        }

        // create bom
        byte[] bom = new byte[3];
        // These three bytes are the UTF-8 byte order mark. They are written only into a file this
        // method has just created, so the mark stays at the start of the file.
        bom[0] = (byte) 0xEF;
        bom[1] = (byte) 0xBB;
        bom[2] = (byte) 0xBF;

        file.createNewFile();
        fileWriter = new UTFFileWriter(fileName, autoFlush);
        fileWriter.write(bom);
        return fileWriter;
    }

    /**
     * writeToFile: write a string to a file. Appends if bAppend is true, otherwise overrides the
     * file if exists.
     */
    public static boolean writeToFile(String path, String data, boolean bNewLine, boolean bAppend) {
        UTFFileWriter fw = null;
        try {
            // The second argument carries bAppend. The third is the same value that createFile
            // passes when writing a new file.
            fw = new UTFFileWriter(path, bAppend, true);
            fw.write(data);
            if (bNewLine) {
                fw.write(System.getProperty("line.separator"));
            }
            fw.flush();
            fw.close();
            return true;
        } catch (Exception ex) {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception ioe) {
                Logger.LOG((ioe.getMessage()));
            }
            Logger.ERROR("Error - " + ex.getMessage(), ex);
            return false;
        }
    }// end writeToFile()

    /**
     * Empty the content of the received directory.
     */
    public static boolean emptyDir(File dir) {
        boolean result = false;
        try {
            if (dir == null) {
                return false;
            }
            // A path that is not a directory, missing or a plain file, still gives true. deleteDir
            // on a plain file therefore deletes it.
            if (dir.isDirectory()) {
                File[] fileList;
                fileList = getFileList(dir);
                int len = fileList.length;
                for (int i = 0; i < len; i++) {
                    if (fileList[i].isDirectory()) {
                        deleteDir(fileList[i]);
                    } else {
                        // Individual delete results are ignored here. A leftover entry only shows
                        // up as a false from the dir.delete in deleteDir.
                        fileList[i].delete();
                    }
                }
                fileList = null;
            }
            result = true;
        } catch (Exception ex) {
            Logger.ERROR("Failed to delete the directory: " + dir.getAbsolutePath(), ex);
        }
        return result;
    }

    public static boolean deleteDir(File dir) {
        boolean result = false;
        try {

            // File.delete removes only empty directories, so the contents are cleared first.
            // emptyDir calls back into deleteDir for each subdirectory, which makes the delete
            // recursive.
            if (emptyDir(dir)) {
                result = dir.delete();
                dir = null;
            }
        } catch (Exception ex) {
            Logger.ERROR("Failed to delete the directory: " + dir.getAbsolutePath(), ex);
        }
        return result;
    }

    public static boolean deleteDir(String fullPath) {
        boolean result = false;
        try {

            File dir = new File(fullPath);
            result = deleteDir(dir);
            dir = null;
        } catch (Exception ex) {
            Logger.ERROR("Failed to delete the directory: " + fullPath, ex);
        }
        return result;
    }

    /**
     * Append a string to the file, optionally followed by a new line.
     */
    public static boolean writeToFile(File file, String data, boolean bNewLine) {
        UTFFileWriter writer = null;

        try {
            writer = new UTFFileWriter(file, true);
            writer.write(data);
            if (bNewLine) {
                writer.newLine();
            }
            writer.flush();
            writer.close();
            return true;
        } catch (Exception ex) {
            try {
                // If the writer constructor threw, writer is null. The resulting exception is
                // caught by the inner handler.
                writer.close();
            } catch (Exception ioe) {
                Logger.ERROR("IO problem while closing stream file: " + file, ioe);
            }

            Logger.ERROR("Error - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * writeToFile: write the array of byte to file
     *
     * @param file : file to write
     * @param b : data to write
     * @param append : if true back to the end of the file and append additionally
     */
    public static void writeToFile(File file, byte[] b, boolean append) {
        FileOutputStream fos = null;
        try {
            // append true adds to the end, and false replaces the content. An IOException is only
            // logged, and the caller gets no signal.
            fos = new FileOutputStream(file.getAbsolutePath(), append);
            fos.write(b);
            fos.close();
            fos = null;
        } catch (IOException ioe) {
            Logger.ERROR("fail to save data to file: " + file.getAbsolutePath(), ioe);
        } finally {
            close(fos);
        }

    }

    /**
     * A null stream is ignored, so this can be called from finally blocks whether or not the open
     * succeeded.
     */
    public static void close(InputStream handleToClose) {
        try {
            if (handleToClose != null) {
                handleToClose.close();
            }
        } catch (Exception ex) {
            Logger.LOG("Failed to close inputstream, " + ex.getMessage());
        }
    }

    public static void close(OutputStream handleToClose) {
        try {
            if (handleToClose != null) {
                handleToClose.close();
            }
        } catch (Exception ex) {
            Logger.WARNING("Failed during closing stream. message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the stream overloads, null is not checked here. A null reader makes this return
     * false.
     */
    public static boolean close(Reader handleToClose) {
        try {
            handleToClose.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean close(Writer handleToClose) {
        try {
            handleToClose.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Copy a file byte by byte.
     *
     * @param srcFileName
     * @param dstFileName
     *
     * @return a flag indicating the copy succeeded.
     */
    public static boolean copyBinaryFile(String srcFileName, String dstFileName) {

        final int MAX_BUFFER_SIZE = 8192; // 8K
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(srcFileName);
            fos = new FileOutputStream(dstFileName);

            int bytesRead = 0;
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            while (fis.available() > 0) {
                bytesRead = fis.read(buffer);
                fos.write(buffer, 0, bytesRead);
                fos.flush();
            }

            fis.close();
            fos.close();

            return true;
        } catch (IOException ex) {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ioe) {
                Logger.LOG(ioe.getMessage());
            }

            Logger.ERROR("Error - " + ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * This function writes the received string into the received file path. If file exists, file
     * will be overwriten only if bOverwrite is true.
     *
     * @param i_filePath
     * @param i_fileContent
     * @param bOverwrite
     *
     * @return the created file, or null if the operation failed.
     */
    public static File createFile(String i_filePath, String i_fileContent, boolean bOverwrite) {

        // When overwriting is refused, an existing file is left untouched and null is returned.
        if (!bOverwrite && isExists(i_filePath)) {
            Logger.ERROR("File exists: " + i_filePath);
            return null;
        }

        // getFile makes the missing parent directories and an empty file before writing.
        File newFile = getFile(i_filePath);
        if (newFile == null) {
            Logger.ERROR("Failed to create new file. path:" + i_filePath, new Exception());
            return null;
        }

        UTFFileWriter writer = null;

        try {
            // false is passed in the bAppend position used by writeToFile, so the file's content
            // is replaced.
            writer = new UTFFileWriter(newFile, false, true);
            writer.write(i_fileContent);
            writer.flush();
            writer.close();
            return newFile;
        } catch (Exception ex) {
            try {
                // writer is null if its constructor threw. That exception is caught by the inner
                // handler.
                writer.close();
            } catch (Exception ioe) {
                Logger.ERROR("IO problem while closing stream file: " + i_filePath, ioe);
            }
            Logger.ERROR("Error - " + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * This function deletes the file from the file system
     *
     * @param i_fileName full path filename.
     *
     */
    public static boolean deleteFile(String i_fileName) {
        return deleteFile(new File(i_fileName));
    }

    public static boolean deleteFile(File file) {

        boolean bRez = false;
        try {
            bRez = file.delete();

        } catch (Exception se) {
            Logger.ERROR("Failed to delete " + file, se);
        }
        return bRez;

    }// end func deleteFile()

    public static File[] getFileList(File dir) {
        try {
            // listFiles returns null for a path that is not a directory. Callers such as copyDir
            // and emptyDir check isDirectory first.
            return dir.listFiles();
        } catch (Exception se) {
            Logger.ERROR("Error - " + se.getMessage(), se);
        }
        return (null);
    }// end of getFileList()

    public static File[] getFileList(String path) {
        return getFileList(path, true);
    }

    public static File[] getFileList(String path, final boolean includesFolders) {
        File rootDirectory;
        try {
            rootDirectory = new File(path);
            File[] files = rootDirectory.listFiles(new FileFilter() {

                public boolean accept(File pathname) {
                    // With includesFolders false, only regular files pass; directories and other
                    // entries are dropped.
                    if (includesFolders) {
                        return true;
                    } else {
                        return pathname.isFile();
                    }

                }
            });
            return files;
        } catch (Exception e) {
            Logger.ERROR("Error - " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * This function renames the file.
     *
     * @param i_currName the full source filename.
     * @param newFullFileName the new full filename.
     *
     * @return a flag indicating the request was performed sucessfully.
     */
    public static boolean renameFile(String i_currName, String newFullFileName) {

        File file = renameFile(new File(i_currName), newFullFileName);

        if (file == null) {
            return false;
        }

        return true;

    }// end func renameFile()

    /**
     * Rename the source file to file instance provided to the destination path.
     *
     * @param srcFile - Source file to rename
     * @param newFullFileName - New file name
     * @return File instance which provide the full path to the new created file, null is returned
     *         if the operation failed.
     */
    public static File renameFile(File srcFile, String newFullFileName) {
        if (!srcFile.exists()) {
            Logger.ERROR("Cannot rename " + srcFile.getAbsolutePath()
                    + ", source file does not exist.");
            return null;
        }
        File dstFile = new File(newFullFileName);
        // Renaming never replaces an existing file. The target must be absent before any attempt
        // is made.
        if (dstFile.exists()) {
            Logger.ERROR("Cannot rename, target file " + dstFile.getAbsolutePath()
                    + " already exists.");
            return null;
        }
        // createDir also returns true when the parent already exists as a directory. It returns
        // false when the parent path is an existing plain file.
        boolean createDir = createDir(dstFile.getAbsoluteFile().getParent());
        if (!createDir) {
            Logger.ERROR("Cannot rename file to " + dstFile.getAbsolutePath()
                    + ", failed to create target parent directory.");
            return null;
        }

        // Rename is tried up to 20 times with 20 ms sleeps between attempts, about 0.4 s of
        // waiting before giving up. An interrupt during a sleep is logged and the retries go on.
        final int retries = 20;
        for (int i = 0; i < retries; i++) {
            if (srcFile.renameTo(dstFile)) {
                return dstFile;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Logger.ERROR("Cannot rename file to " + dstFile.getAbsolutePath() + ": "
                        + e.getMessage());
            }
        }

        Logger.ERROR("Cannot rename file: " + srcFile.getAbsolutePath() + " to "
                + dstFile.getAbsolutePath() + ", all attempts were failed.");

        return null;
    }

    /**
     * This function creates a new directory.
     *
     * @param i_fullDirName string containing the full path directory name.
     *
     * @return true if directory was created, otherwise - false.
     */
    public static boolean createDir(String i_fullDirName) {
        boolean bRez = false;
        try {
            File dir = new File(i_fullDirName);
            // A path that exists as a plain file gives false. mkdirs also creates any missing
            // parent directories.
            if (!dir.exists()) // no such directory
            {
                bRez = dir.mkdirs();

            } else if (dir.isDirectory()) {
                bRez = true;
            }

        } catch (Exception ex) {
            Logger.ERROR("Error - " + ex.getMessage(), ex);
        }
        return bRez;

    }// end of createDir()

    /**
     * isWritable - checks if file is writable
     *
     * @param filePath - full filename with its path
     * @return boolean true if writable, otherwise - false
     */
    public static boolean isWritable(String filePath) {
        boolean bWritable = false;

        try {
            File fileName = new File(filePath);
            if (fileName.exists()) {
                bWritable = fileName.canWrite();
            } else {
                // A path that does not exist counts as writable. Its parent directory is not
                // checked.
                bWritable = true;
            } // file doesn't exist
            fileName = null;
        } catch (SecurityException se) {
            Logger.ERROR("Error - " + se.getMessage(), se);
        }
        return bWritable;

    }// end of isWritable() *

    public static SmartString readToSmartString(String i_file) {
        File file = new File(i_file);
        return readToSmartString(file);
    }

    /**
     * This function reads the file content and returns it as SmartString.
     *
     * @param i_file file to read.
     *
     * @return SmartString - file content, or null - if operation failed.
     */
    public static SmartString readToSmartString(File i_file) {

        final int MAX_BUFFER_SIZE = 65536; // 64K
        SmartString fileContent = null;
        FileInputStream fis = null;

        try {
            boolean moreData = true;
            fis = new FileInputStream(i_file);

            // The first buffer is capped at 64K, and it is smaller for a shorter file.
            int bufferSize = (fis.available() > (MAX_BUFFER_SIZE) ? (MAX_BUFFER_SIZE) : fis
                    .available());
            byte[] buffer = new byte[bufferSize];

            fileContent = new SmartString();
            while (moreData) {
                int bytesRead = fis.read(buffer);

                if (bytesRead <= 0) {
                    fileContent.append(buffer);
                    moreData = false;
                } else {
                    if (fis.available() < MAX_BUFFER_SIZE) {
                        fileContent.append(buffer);
                        buffer = new byte[fis.available()];
                    } else {
                        fileContent.append(buffer);
                    }
                }
            }

            fis.close();
            return fileContent;

        } catch (Exception ex) {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ioe) {
                Logger.LOG(("Message: " + ioe.getMessage()));
            }
            Logger.ERROR("can't read the file: " + i_file.toString() + " ", ex);
            return (null);
        }
    }// end of readToSmartString() file to Smart String

    public static String readToString(final String i_fileName) {

        File f = new File(i_fileName);
        StringBuffer sb = readToStringBuffer(f);
        if (sb != null) {
            return sb.toString();
        }
        return null;
    }

    public static String readToString(final File i_file) {
        StringBuffer sb = readToStringBuffer(i_file);
        if (sb != null) {
            return sb.toString();
        }
        return null;
    }

    public static StringBuffer readToStringBuffer(final String i_fileName) {

        File f = new File(i_fileName);
        return readToStringBuffer(f);

    }// end of readToStringBuffer()

    public static byte[] readToByteArray(final String fileName) {
        final File file = new File(fileName);
        return readToByteArray(file);
    }

    public static byte[] readToByteArray(final File file) {

        InputStream is = null;

        // An empty file yields null, not an empty array. A missing file also has length 0, so it
        // yields null without any exception.
        if (file.length() == 0) {
            // content is empty...
            return null;
        }

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            Logger.ERROR("File is too large:" + file);
            return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        try {
            is = new FileInputStream(file);
            // The loop reads until the array is full or the stream ends. read may return fewer
            // bytes than asked, so the offset advances by numRead each time.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                // After a short read the array is still returned, with its unread tail left as
                // zeros.
                Logger.WARNING("Could not completely read file " + file.getName());
            }
        } catch (IOException e) {
            Logger.ERROR("failed to read file " + file + e.getMessage(), e);
        } finally {
            try {
                // Close the input stream and return bytes
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Logger.WARNING("failed to close input stream");
            }
        }

        // When an IOException is caught, this same array is returned. It holds only what was read
        // before the error.
        return bytes;
    }

    /**
     * This function reads the file content and returns it as String Buffer
     *
     * @param i_file file to read.
     *
     * @return StringBuffer - file content, or null - if operation failed.
     */
    public static StringBuffer readToStringBuffer(final File i_file) {

        final int MAX_BUFFER_SIZE = 8192; // 8K
        UTFFileReader reader = null;

        try {
            reader = new UTFFileReader(i_file);
            // The +1 keeps the char buffer at least one element long for an empty file. For
            // example, a 10-byte file gives capacity 11 and an 11-char buffer, while a 100000-byte
            // file gives an 8192-char buffer.
            int len = (int) i_file.length() + 1;
            int bufSize = len > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : len;
            char[] buffer = new char[bufSize];
            // The capacity comes from the byte length. It can be larger than needed, since several
            // bytes may decode to one char.
            StringBuffer fileContent = new StringBuffer(len);

            int bytesRead = 0;

            while (reader.ready()) {
                bytesRead = reader.read(buffer);
                fileContent.append(buffer, 0, bytesRead);
            }

            reader.close();
            return fileContent;
        } catch (Exception ex) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ioe) {
                Logger.ERROR("IO problem while closing stream, filename: " + i_file, ioe);
            }
            Logger.ERROR("Can't read the file: " + i_file.getAbsolutePath() + '.', ex);
        }
        return (null);

    }// end of readToStringBuffer()

    /**
     * This function verifies whether the received file name is directory.
     *
     * @param i_fileFullPath file name with full path.
     *
     * @return a flag indicating the file is a directory.
     */
    public static boolean isDirectory(String i_fileFullPath) {
        boolean isDirectory = false;
        try {
            File fileName = new File(i_fileFullPath);
            isDirectory = fileName.isDirectory();
            fileName = null;
        } catch (Exception se) {
            Logger.ERROR("Error - " + se.getMessage(), se);
        }
        return isDirectory;
    }// end of isDirectory()

    // ----------------------- zip section ---------------------------- //
    /**
     * zipDirRecursive - compress (with zip) directory and its contents (files, and subfolders if
     * isRecursive)
     */
    public static boolean zipDirRecursive(File dirToZip, File zipFile, boolean isRecursive,
            Vector<String> ignoredDirs, String charsetName) throws IOException {
        ZipOutputStream zos = null;

        try {
            if (!dirToZip.isDirectory()) {
                throw new IOException(dirToZip + " is not a directory or it is not exists");
            }
            // This creates or truncates the zip file. The finally block must close zos, because
            // closing finishes the archive; without it the file is not a readable zip.
            zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));

            return zip(dirToZip, zos, isRecursive, ignoredDirs);

        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
            } catch (Exception ioe) {
                Logger.ERROR("IO problem while closing zip stream: " + zipFile, ioe);
            }
        }
    }

    private static boolean zip(File dirToZip, ZipOutputStream zos, boolean isRecursive,
            Vector<String> ignoredDirs) throws IOException {
        final int MAX_BUFFER_SIZE = 1024;
        FileInputStream fis = null;
        String[] list = dirToZip.list();

        try {
            for (int i = 0; i < list.length; i++) {
                // The entry name is the file's absolute path. Directories get no entries of their
                // own, so an empty directory does not appear in the archive.
                String fn = dirToZip.getAbsolutePath() + File.separatorChar + list[i];
                File f = new File(fn);
                if (f.isDirectory()) {
                    if (isRecursive) {
                        // Ignored directories are matched by simple name at any depth, not by full
                        // path.
                        if (!ignoredDirs.contains(f.getName())) {
                            // A failure in a subdirectory stops the whole walk. The entries
                            // already written stay in the archive.
                            if (!zip(f, zos, isRecursive, ignoredDirs)) {
                                return false;
                            }
                        }
                    }

                } else {
                    // create zip entry.
                    zos.putNextEntry(new ZipEntry(fn));

                    boolean moreData = true;
                    fis = new FileInputStream(f);
                    int bufferSize = (fis.available() > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE
                            : fis.available());

                    byte buffer[] = new byte[bufferSize];

                    while (moreData) {

                        int bytesRead = fis.read(buffer);

                        if (bytesRead <= 0) {
                            moreData = false;
                        } else {
                            if (fis.available() < MAX_BUFFER_SIZE) {
                                zos.write(buffer);
                                buffer = new byte[fis.available()];
                            } else {
                                zos.write(buffer);
                            }
                        }
                    }// end while.

                    zos.closeEntry();
                    zos.flush();
                    fis.close();
                    fis = null;
                }
            } // end for

        } catch (Exception e) {
            Logger.ERROR("Error while adding ftp file to index zip file", e);
            return false;
        }

        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ioe) {
                Logger.ERROR("IO problem while closing zip output stream", ioe);
            }
        }
        return true;

    }

    public static boolean isDirEmpty(String dirFullPath) {
        boolean isEmpty = true;

        // Check if dir is exsist
        boolean isExist = HandleFiles.isExists(dirFullPath);
        // A missing path is reported as empty.
        if (isExist) {

            // Check if dir is really dir
            boolean isDirectory = HandleFiles.isDirectory(dirFullPath);
            if (isDirectory) {

                // This listing includes subdirectories, so a directory that holds only empty
                // folders is not empty.
                File[] files = HandleFiles.getFileList(dirFullPath);
                isEmpty = (files.length == 0);

            } else {
                // dir is actually file
                isEmpty = false;
            }

        }

        return isEmpty;
    }

    /**
     * Reurn array of files from dir, and order it by Last modify, newest first
     *
     * @param dirPath
     * @param filter: pass filter to get only files qualified for filter. Pass null to get all.
     * @return
     */
    public static File[] getFileListSortedByLastModified(String dirPath, FilenameFilter filter) {
        try {
            File dir = new File(dirPath);

            File[] files = dir.listFiles(filter);
            // listFiles returns null for a path that is not a directory, or on an I/O error. An
            // empty array is used instead, so callers can loop without a null check.
            if (files == null) {
                files = new File[0]; // return empty
            }
            // order files by last modify
            Arrays.sort(files, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {

                    // Later modification times sort first. Arrays.sort on objects is stable, so
                    // files with equal times keep the order that listFiles gave.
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
        } catch (Exception e) {
            Logger.ERROR(e.getMessage(), e);
            return new File[0];
        }
    }

    /**
     * Return the directory size in bytes.
     *
     * @param directoryPath
     * @return directory size in bytes of -1 if an error occurred.
     */
    public static long getDirectorySizeInBytes(String directoryPath) {
        File dbFolder = new File(directoryPath);
        // Any path that is not a directory, including a missing one, gives -1.
        if (!dbFolder.isDirectory()) {
            return -1;
        }

        long currentSize = 0;
        if (dbFolder.isDirectory()) {
            File[] dbFiles = dbFolder.listFiles();
            for (int i = 0; i < dbFiles.length; i++) {
                if (dbFiles[i].isDirectory()) {
                    // collect db folder recursively.
                    currentSize += getDirectorySizeInBytes(dbFiles[i].getAbsolutePath());
                } else {
                    currentSize += dbFiles[i].length();
                }
            }
        }
        return currentSize;
    }

    /**
     * Move file from one folder to other
     *
     * @param source: the origin full file path
     * @param target: the target full file path
     * @return
     */
    public static boolean moveFile(String source, String target) {

        // rename the file, if it fails copy it
        boolean isMoveSucceeded = renameFile(source, target);

        if (!isMoveSucceeded) {
            // rename was failed, try copy
            Logger.ERROR("Failed to rename file, we'll try to copy it. Source: " + source
                    + ", target: " + target);

            // renameFile refuses an existing target, but copy is called with overwrite true. A
            // move onto an existing file therefore replaces it through this path.
            isMoveSucceeded = copy(source, target, true);

            if (isMoveSucceeded) {
                // delete the source file
                isMoveSucceeded = deleteFile(source);
                if (!isMoveSucceeded) { // still failed!
                    Logger.ERROR("Failed to copy file. Source: " + source + ", target: " + target);
                }
            } else { // still failed!
                Logger.ERROR("Failed to copy file, Source: " + source + ", target: " + target);
            }
        }

        return isMoveSucceeded;
    }

    /**
     * A null filter makes listFiles return every entry.
     */
    public static boolean deleteDirContent(String path) {
        return deleteDirContent(path, null);
    }

    /**
     * Delete directory content
     *
     * @param filenameFilter: the filter of which files will be deleted
     */
    public static boolean deleteDirContent(String path, FilenameFilter filenameFilter) {

        File folder = new File(path);
        // A missing path also fails this check and returns false.
        if (!folder.isDirectory()) {
            // not a dir
            return false;
        }

        boolean isDeleteSuccessful = true;

        File[] files = folder.listFiles(filenameFilter);
        // At this level the filter is applied to directories as well as files. A matching
        // subdirectory is then cleared through the unfiltered overload, so everything below it is
        // deleted regardless of name.
        for (File file : files) {

            if (file.isDirectory()) {

                // if there are files/folder in this fodler, we'll delete it
                isDeleteSuccessful = deleteDirContent(file.getAbsolutePath());
                // The loop stops at the first failed delete, and the entries after it are not
                // attempted. A false result may therefore leave a partly deleted tree.
                if (!isDeleteSuccessful) {
                    break;
                }

                // now that the folder is empty, we will delete it (and its empty content)
                isDeleteSuccessful = file.delete();
                if (!isDeleteSuccessful) {
                    break;
                }
            } else { // it's file -> just delete it
                isDeleteSuccessful = file.delete();
                if (!isDeleteSuccessful) {
                    break;
                }
            }
        }

        return isDeleteSuccessful;
    }

    /**
     * This method will remove the extension from all file with the extension passed in the root
     * including sub directories, the files names will be sorted by the last modified date, so the
     * first file will be the newest one.
     *
     * @param root - The root directory to search for the files to rename.
     * @param extension - The extension of the files that need to be renamed and to have the
     *        extension removed.
     */
    public static void removeExtensionRecursively(String root, String extension) {
        // The root's own files are renamed before it is listed again. Only the subdirectories from
        // that listing are descended into.
        removeExtension(new File(root), extension);

        File[] dirs = getFileList(root);
        // getFileList returns null when root is not a readable directory.
        if (dirs == null) {
            return;
        }

        for (File dir : dirs) {
            if (dir.isDirectory()) {
                removeExtensionRecursively(dir.getAbsolutePath(), extension);
            }
        }
    }

    /**
     * This method will remove the extension from all file with the extension passed in the dir,
     * the files names will be sorted by the last modified date, so the first file will be the
     * newest one.
     *
     * @param dir - The directory to search for the files to rename.
     * @param extension - The extension of the files that need to be renamed and to have the
     *        extension removed.
     */
    public static void removeExtension(File dir, final String extension) {
        // A path that is not a directory is silently skipped.
        if (dir.isDirectory()) {
            // The files come newest first, so when two renames would claim the same name, the
            // newer file gets it.
            File[] files = HandleFiles.getFileListSortedByLastModified(dir.getAbsolutePath(),
                    new FilenameFilter() {
                        public boolean accept(File file, String name) {
                            return name.endsWith(extension);
                        }
                    });
            for (File file : files) {
                // The name is cut by the extension's length. For example, "/d/app.log.old" with
                // extension ".old" becomes "/d/app.log". Any entry whose name ends with the
                // extension is accepted, directories included.
                String newAbsPath = file.getAbsolutePath().substring(0,
                        file.getAbsolutePath().length() - extension.length());
                // The result is not checked. If the shortened name already exists, renameFile
                // refuses it, and that file keeps its extension.
                HandleFiles.renameFile(file.getAbsolutePath(), newAbsPath);
            }
        }
    }
}
