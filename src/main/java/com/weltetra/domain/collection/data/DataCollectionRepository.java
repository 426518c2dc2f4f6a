/*
 * Stores and reads data collection records in the DATA_COLLECTION_T table through a shared
 * NextDBTemplate. Callers reach the single instance through getInstance. They get a fresh key from
 * the database sequence with getNextID or getNextIdAsString, then pass an entity whose fields add
 * writes in the table's column order. Reads go through two static result set handlers: one maps a
 * single row for getById, the other collects every row for getByDateRange.
 */
package com.weltetra.domain.collection.data;

import com.weltetra.common.db.next.DBResultSetHandler;
import com.weltetra.common.db.next.NextDBTemplate;
import com.weltetra.common.db.next.SisDBTemplate;
import com.weltetra.domain.device.DeviceSN;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataCollectionRepository {

    /**
     * Template obtained from SisDBTemplate when the repository is constructed; every query and
     * update in this class runs through it.
     */
    NextDBTemplate dbTemplate = SisDBTemplate.getInstance();

    private static final String SQL_NEXT_ID = "CALL NEXT VALUE FOR DATA_COLLECTION_ID_SEQ";

    //column name: DATA_COLLECTION_ID, DEVICE_ID,EXECUTION_DATE_MILLIS, TRIGGERING_DATE_MILLIS, SIZE, ACTIVATION_REASON_CODE,SEVERITY,STATUS,IS_AUTOMATIC,EXECUTION_DATE,REQUEST_ID,EXECUTION_TYPE, EXECUTION_INTERVAL,CURRENT_NUMBER_OF_TIME,EXEC_REPETITION_NUMBER,CP_ID,CP_TYPE
    private static final String SQL_INSERT = "INSERT INTO DATA_COLLECTION_T (DATA_COLLECTION_ID, DEVICE_ID, EXECUTION_DATE_MILLIS, TRIGGERING_DATE_MILLIS, SIZE, ACTIVATION_REASON_CODE, SEVERITY, STATUS, IS_AUTOMATIC, EXECUTION_DATE, REQUEST_ID, EXECUTION_TYPE, EXECUTION_INTERVAL, CURRENT_NUMBER_OF_TIME, EXEC_REPETITION_NUMBER, CP_ID, CP_TYPE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String SQL_SELECT_BY_ID = "SELECT DATA_COLLECTION_ID, DEVICE_ID, EXECUTION_DATE_MILLIS, TRIGGERING_DATE_MILLIS, SIZE, ACTIVATION_REASON_CODE, SEVERITY, STATUS, IS_AUTOMATIC, EXECUTION_DATE, REQUEST_ID, EXECUTION_TYPE, EXECUTION_INTERVAL, CURRENT_NUMBER_OF_TIME, EXEC_REPETITION_NUMBER, CP_ID, CP_TYPE FROM DATA_COLLECTION_T WHERE DATA_COLLECTION_ID=?";

    private static final String SQL_SELECT_BY_DATE_RANGE = "SELECT DATA_COLLECTION_ID, DEVICE_ID, EXECUTION_DATE_MILLIS, TRIGGERING_DATE_MILLIS, SIZE, ACTIVATION_REASON_CODE, SEVERITY, STATUS, IS_AUTOMATIC, EXECUTION_DATE, REQUEST_ID, EXECUTION_TYPE, EXECUTION_INTERVAL, CURRENT_NUMBER_OF_TIME, EXEC_REPETITION_NUMBER, CP_ID, CP_TYPE FROM DATA_COLLECTION_T WHERE EXECUTION_DATE_MILLIS > ? AND EXECUTION_DATE_MILLIS < ?";


    /**
     * Holder class: the JVM initializes it, and so builds the one repository, on the first
     * getInstance call. Class initialization runs once even when callers arrive concurrently.
     */
    private static class Singleton {
        static final DataCollectionRepository instance = new DataCollectionRepository();
    }

    public static DataCollectionRepository getInstance() {
        if (Singleton.instance == null) {
            throw new IllegalStateException("DataCollectionRepository can't be initialized");
        }
        return Singleton.instance;
    }

    String getNextIdAsString(){
        return Long.toString(getNextID());
    }

    /**
     * Each call asks the database sequence for its next value and reads it as a long.
     */
    long getNextID(){
        return dbTemplate.queryForLong(SQL_NEXT_ID);
    }

    public void add(DataCollectionEntity entity){

       // Arguments follow the 17 placeholders of SQL_INSERT one to one, so a column added to the
       // statement needs an argument at the same position. The ID, request ID and current-times
       // strings go through Long.parseLong, so a non-numeric value throws NumberFormatException
       // before any row is written. A null or empty interval is stored as -1; otherwise it is
       // parsed, so "30" becomes 30. The activation reason is narrowed to short.
       dbTemplate.update(SQL_INSERT, Long.parseLong(entity.get_dataCollectionID()), entity.getDeviceID(), entity.get_executionDateInMilli(),
                entity.get_triggerDateInMilli(), entity.getSize(), (short) entity.get_activationReason().get_reason(),
                entity.get_severity().get_severity(), entity.getStatus(), entity.is_isAutomatic(),
                entity.getExecutionDate(), Long.parseLong(entity.getRequestID()), entity.get_executionType().getExecType(),
                entity.getInterval() == null || "".equals(entity.getInterval()) ? -1:Integer.parseInt(entity.getInterval()),
                Long.parseLong(entity.get_currentNumOfTimes()), entity.getRepetitionNumber(),entity.getTemplateID(),entity.getTemplateType());
    }

    /**
     * Returns null when no row matches the id; if more than one row matches, the handler throws
     * RuntimeException.
     */
    public DataCollectionEntity getById(long id){

        return dbTemplate.query(SQL_SELECT_BY_ID, ENTITY_RESULT_SET_HANDLER, id);

    }

    /**
     * Both bounds are converted to epoch milliseconds and are exclusive, so a record executed
     * exactly at fromDate or toDate is left out. A range with no matches yields an empty list, not
     * null.
     */
    public List<DataCollectionEntity> getByDateRange(Date fromDate, Date toDate){

        return dbTemplate.query(SQL_SELECT_BY_DATE_RANGE, ENTITY_LIST_RESULT_SET_HANDLER, fromDate.getTime(), toDate.getTime());

    }

    public List<DataCollectionEntity> getByCriteria(Date fromDate, Date toDate, List<ActivationReason> activationReasons, List<DeviceSN> deviceIDs, short severity){
        return null;
    }

    /**
     * Reads the first row, then checks that no second row follows. The entity is built from the
     * cursor's current row, so it must be constructed before rs.next() moves the cursor on.
     */
    private static final DBResultSetHandler<DataCollectionEntity> ENTITY_RESULT_SET_HANDLER = new DBResultSetHandler<DataCollectionEntity>() {
        @Override
        public DataCollectionEntity handle(ResultSet rs) throws SQLException {
            if (!rs.next()) {
                return null;
            } else {
                DataCollectionEntity dataCollectionEntity = new DataCollectionEntity(rs);
                if (rs.next()) {
                    throw new RuntimeException("More than one result returned for query for one object");
                }
                return dataCollectionEntity;
            }
        }
    };

    /**
     * Builds one entity per row in cursor order; with no rows the result is an empty list.
     */
    private static final DBResultSetHandler<List<DataCollectionEntity>> ENTITY_LIST_RESULT_SET_HANDLER = new DBResultSetHandler<List<DataCollectionEntity>>() {
        @Override
        public List<DataCollectionEntity> handle(ResultSet rs) throws SQLException {
            List<DataCollectionEntity> result = new ArrayList<DataCollectionEntity>();
            while (rs.next()) {
                result.add(new DataCollectionEntity(rs));
            }
            return result;
        }
    };

}
