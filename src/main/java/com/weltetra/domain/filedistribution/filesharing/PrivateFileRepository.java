/*
 * Stores privately shared files: each file has a row in FILE_SHARING_PRIVATE_FILE_T keyed by
 * passcode and file name, and a copy on disk under the configured private files directory, named
 * from the passcode and the file name. Every SQL step is wrapped in a DBCallback and run by a
 * ThresholdDBTemplate on the template's connection. add moves the uploaded file into place after
 * the insert, while remove and cleanup delete files on disk alongside the rows. The one shared
 * instance comes from getInstance, and a package-level flag lets callers switch off moving and
 * deleting files so that only the database changes.
 */
package com.weltetra.domain.filedistribution.filesharing;

import com.weltetra.common.db.DBCallback;
import com.weltetra.common.db.DBTemplate;
import com.weltetra.common.db.ThresholdDBTemplate;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;
import com.weltetra.logger.MessageMngr;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivateFileRepository implements FileRepository<FileEntityWithPasscode>
{
    /**
     * There is no column list, so the six values bind by position to the table's declared column
     * order; add sets them as passcode, file name, size, upload date, uploader, description.
     */
    private static final String INSERT = "INSERT INTO FILE_SHARING_PRIVATE_FILE_T VALUES (?, ?, ?, ?, ?, ?)";
    private static final String DELETE  = "DELETE FROM FILE_SHARING_PRIVATE_FILE_T WHERE PASSCODE=? AND FILENAME=?";
    /**
     * The comparison is strictly earlier than the cutoff, so a row uploaded exactly at the cutoff
     * survives; SELECT_OLDER_THEN uses the same condition, so the files deleted from disk belong
     * to the rows deleted afterwards.
     */
    private static final String DELETE_OLDER_THEN = "DELETE FROM FILE_SHARING_PRIVATE_FILE_T WHERE UPLOAD_DATE < ?";
    private static final String SELECT_OLDER_THEN = "SELECT * FROM FILE_SHARING_PRIVATE_FILE_T WHERE UPLOAD_DATE < ?";
    private static final String DELETE_ALL = "DELETE FROM FILE_SHARING_PRIVATE_FILE_T";

    private static final String SELECT_BY_PASSCODE = "SELECT * FROM FILE_SHARING_PRIVATE_FILE_T WHERE PASSCODE=?";
    private static final String SELECT_BY_PASSCODE_AND_NAME = "SELECT * FROM FILE_SHARING_PRIVATE_FILE_T WHERE PASSCODE=? AND FILENAME=?";
    private static final String SELECT_ALL = "SELECT * FROM FILE_SHARING_PRIVATE_FILE_T";

    /**
     * These are the column names read back by resultSetToList and deleteOlderThen.
     */
    private static final String COLUMN_PASSCODE = "PASSCODE";
    private static final String COLUMN_FILENAME = "FILENAME";
    private static final String COLUMN_SIZE = "SIZE";
    private static final String COLUMN_UPLOAD_DATE = "UPLOAD_DATE";
    private static final String COLUMN_UPLOADED_BY = "UPLOADED_BY";
    private static final String COLUMN_DESCRIPTION = "DESCRIPTION";


    /**
     * The directory is read once per instance from ConfigurationParameters; buildFullPath appends
     * names directly to this string, so it goes through setLastCharFileSeparator first.
     */
    private final String privateFilesPath = HandleFiles.setLastCharFileSeparator(
            ConfigurationParameters.getInstance().getPrivateFilesDir());

    /**
     * Runs each DBCallback; the callers below treat a null result from executeUpdateAction as a
     * failure.
     */
    private DBTemplate template;

    /* OPERATIONS FLAGS */
    // allows to perform/not to perform file system operations (like deleting files)
    private boolean performFileSystemOperations = true;

    /**
     * Private, so the only instance is the one built by the holder class; a failure creating the
     * template or the directory is only logged, and construction still completes.
     */
    private PrivateFileRepository() {
        try {
            template = new ThresholdDBTemplate();

            if (!new File(privateFilesPath).exists())  {
                HandleFiles.createDir(privateFilesPath);
            }
        } catch (Exception e) {
            Logger.ERROR("", e);
        }
    }

    /**
     * Holder class: the JVM builds the instance when getInstance first touches it, so creation is
     * lazy and happens once across threads.
     */
    private static class Singleton {
        final static PrivateFileRepository instance = new PrivateFileRepository();
    }

    public static PrivateFileRepository getInstance() {
        if ( Singleton.instance == null ) {
            throw new IllegalStateException("PrivateFileRepository can't be initialized");
        }

        return Singleton.instance;
    }

    @Override
    public FileEntityWithPasscode add(final FileEntityWithPasscode fileEntity) {
        // The path is built before the insert, so buildFullPath rejects a name that resolves
        // outside the private directory before any row is written.
        final String fullFilePath = buildFullPath(fileEntity);

        Object result = template.executeUpdateAction( new DBCallback() {
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(INSERT);

                ps.setString(1, fileEntity.getPasscode());
                ps.setString(2, fileEntity.getFileName());
                ps.setLong(3, fileEntity.getSize());
                ps.setTimestamp(4, new Timestamp(fileEntity.getUploadTime()));
                ps.setString(5, fileEntity.getUploadedBy());
                ps.setString(6, fileEntity.getDescription());

                int rowsCount = ps.executeUpdate();

                if ( !performFileSystemOperations ) {
                    // file operations should not be performed, return normally
                    return rowsCount;
                }

                // The move follows the insert inside one callback, so a move failure surfaces as
                // an exception from the callback after the row was written.
                if ( !HandleFiles.moveFile( fileEntity.getFile().getAbsolutePath(), fullFilePath ) ) {
                    throw new RuntimeException("Move file failed");
                }

                return rowsCount;
            }
        });

        // A null result from the template counts as zero rows and is reported as a failed insert.
        int rowCount = (result == null) ? 0 : (Integer) result;

        if (rowCount == 0) {
            // insert failed
            throw new RuntimeException("Insert failed: " + fileEntity);
        }

        // The returned entity points at the stored copy, not at the uploaded source file.
        return new FileEntityWithPasscode(fileEntity, new File(fullFilePath));
    }

    @Override
    public FileEntityWithPasscode remove(final FileEntityWithPasscode fileEntity) {
        Object result = template.executeUpdateAction( new DBCallback() {
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(DELETE);

                ps.setString(1, fileEntity.getPasscode());
                ps.setString(2, fileEntity.getFileName());

                int rowsCount = ps.executeUpdate();

                if (rowsCount == 0) {
                    // file requested to remove does not exist in database
                    Logger.WARNING("File requested does not exist in the database:" + fileEntity);
                }

                if ( !performFileSystemOperations ) {
                    // file operations should not be performed, return normally
                    return rowsCount;
                }

                // This runs even when no row matched, so a file left on disk without a row is
                // still targeted; a failed delete throws from the callback.
                deleteInFileSystem(fileEntity);

                return rowsCount;
            }
        });

        if (result == null) {
            throw new RuntimeException("Remove failed: " + fileEntity);
        }

        int rowsCount = (Integer) result;

        // Null tells the caller that no row matched; otherwise the argument itself is returned.
        return (rowsCount == 0) ? null : fileEntity;
    }

    /**
     * Returns the number of rows removed by deleteOlderThen, which has already dealt with the disk
     * files according to the flag.
     */
    @Override
    public int cleanup(Date date) {
        int rowCount = deleteOlderThen(date);

        if ( !performFileSystemOperations ) {
            // file operations should not be performed, return normally
            return rowCount;
        }

        return rowCount;
    }

    /**
     * Works in two passes with the same cutoff. First, when the flag allows, it reads the old rows
     * and deletes each one's file, logging and skipping any file that fails; then it deletes the
     * rows. Files go first because their paths are built from the rows. Example: a cutoff of 10:00
     * with rows at 09:00 and 10:00 removes only the 09:00 file and row, and returns 1.
     */
    private int deleteOlderThen(final Date date) {
        if ( performFileSystemOperations ) {
            template.executeGetAction( new DBCallback() {
                @Override
                public Object call(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(SELECT_OLDER_THEN);

                    ps.setTimestamp(1, new Timestamp( date.getTime() ));

                    ResultSet resultSet = ps.executeQuery();

                    while ( resultSet.next() ) {
                        try {
                            deleteInFileSystem(resultSet.getString(COLUMN_PASSCODE), resultSet.getString(COLUMN_FILENAME));
                        } catch (Exception e) {
                            // The full stack trace is logged only when info logging is on;
                            // otherwise just the message.
                            if (MessageMngr.isInfoEnabled()) {
                                Logger.ERROR("", e);
                            } else {
                                Logger.ERROR( e.getMessage());
                            }
                        }
                    }

                    return resultSet;
                }
            });
        }

        // delete from database
        Object result = template.executeUpdateAction( new DBCallback() {
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(DELETE_OLDER_THEN);
                ps.setTimestamp( 1, new Timestamp( date.getTime() ) );
                return ps.executeUpdate();
            }
        });

        // A failed row delete is logged and reported as zero removed rows rather than thrown.
        if (result == null) {
            Logger.ERROR("deleteOlderThen failed, date=" + date);
            return 0;
        }

        return (Integer) result;
    }


    /**
     * Deletes every row but leaves files on disk untouched, whatever the flag says.
     */
    void removeAll() {
        template.executeUpdateAction( new DBCallback(){
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(DELETE_ALL);
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public FileEntityWithPasscode get(final FileEntityWithPasscode fileEntity) {
        FileEntityWithPasscode fileEntityFromDB =  (FileEntityWithPasscode) template.executeGetAction( new DBCallback() {
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(SELECT_BY_PASSCODE_AND_NAME);

                ps.setString(1, fileEntity.getPasscode());
                ps.setString(2, fileEntity.getFileName());

                List<FileEntityWithPasscode> list = resultSetToList(ps.executeQuery());

                // With no match the callback yields null, and get then returns null.
                if (list.size() == 0) {
                    return null;
                }

                // Passcode and file name together must identify at most one row; duplicates throw.
                if (list.size() > 1) {
                    throw new RuntimeException("More then one entity with the same PK:" + fileEntity);
                }

                return list.get(0);
            }
        });

        if (fileEntityFromDB == null) {
            return null;
        }

        // Unlike getByPasscode and getAll, the result carries the file's location on disk.
        return new FileEntityWithPasscode(fileEntityFromDB, new File(buildFullPath(fileEntityFromDB)));
    }

    /**
     * The entities are built straight from the rows; no disk location is attached here, unlike in
     * get.
     */
    @Override
    public List<FileEntityWithPasscode> getByPasscode(final String passcode) {
        return (List<FileEntityWithPasscode>) template.executeGetAction(new DBCallback(){
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(SELECT_BY_PASSCODE);
                ps.setString(1, passcode);
                return resultSetToList( ps.executeQuery() );
            }
        });
    }

    @Override
    public List<FileEntityWithPasscode> getAll() {
        return (List<FileEntityWithPasscode>) template.executeGetAction(new DBCallback(){
            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(SELECT_ALL);
                return resultSetToList( ps.executeQuery() );
            }
        });    }

    @Override
    public List<FileEntityWithPasscode> getAllSorted(SortField field, SortOrder order) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps each row to an entity, converting UPLOAD_DATE to epoch milliseconds; a null UPLOAD_DATE
     * makes getTime throw NullPointerException. An empty result gives an empty list.
     */
    private static List<FileEntityWithPasscode> resultSetToList(ResultSet resultSet) throws SQLException {
        List<FileEntityWithPasscode> list = new ArrayList<FileEntityWithPasscode>();

        while ( resultSet.next() ) {
            list.add( new FileEntityWithPasscode(
                            resultSet.getString(COLUMN_PASSCODE),
                            resultSet.getString(COLUMN_FILENAME),
                            resultSet.getLong(COLUMN_SIZE),
                            resultSet.getTimestamp(COLUMN_UPLOAD_DATE).getTime(),
                            resultSet.getString(COLUMN_UPLOADED_BY),
                            resultSet.getString(COLUMN_DESCRIPTION)
                    )
            );
        }

        return list;
    }

    /**
     * The entity form passes the passcode first, then the file name.
     */
    private String buildFullPath(FileEntityWithPasscode fileEntity) {
        return buildFullPath( fileEntity.getPasscode(), fileEntity.getFileName() );
    }

    /**
     * Joins the directory, the first argument, an underscore and the second argument; with the
     * callers' order of passcode then file name, passcode ab12 and file report.txt give
     * <dir>ab12_report.txt. Both paths are made canonical and the target must start with the base
     * plus a separator. A name like ../x that climbs out of the directory throws
     * IllegalArgumentException, as does an IOException while resolving either path.
     */
    private String buildFullPath(String filename, String passcode) {
        String fullPath = privateFilesPath + filename + '_' + passcode;
        try {
            String basePath = new File(privateFilesPath).getCanonicalPath();
            // The trailing separator stops a sibling directory whose name merely begins with the
            // base name from passing the prefix test.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(fullPath).getCanonicalPath();
            if (!targetPath.startsWith(basePath)) {
                throw new IllegalArgumentException("File path is outside the private files directory: " + fullPath);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve file path: " + fullPath, e);
        }
        return fullPath;
    }

    private void deleteInFileSystem(FileEntityWithPasscode fileEntity) {
        deleteInFileSystem( fileEntity.getPasscode(), fileEntity.getFileName() );
    }

    /**
     * A missing file is logged as a warning before the delete is attempted; any false result from
     * File.delete throws.
     */
    private void deleteInFileSystem(String passcode, String filename) {
        File toRemove = new File( buildFullPath(passcode, filename) );

        if ( !toRemove.exists() ) {
            Logger.WARNING("File requested does not exist in filesystem:" + toRemove);
        }

        boolean deleteSucceeded = toRemove.delete();

        if ( ! deleteSucceeded ) {
            throw new RuntimeException("Failed to delete the file (not because it does not exist): " + toRemove);
        }
    }

    /**
     * Package-private switch; when false, add, remove and cleanup change only the database.
     */
    void setPerformFileSystemOperations(boolean performFileSystemOperations) {
        this.performFileSystemOperations = performFileSystemOperations;
    }
}
