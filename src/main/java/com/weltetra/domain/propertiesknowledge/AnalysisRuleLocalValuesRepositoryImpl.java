package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.db.DBCallback;
import com.weltetra.common.db.DBTemplate;
import com.weltetra.common.db.ThresholdDBTemplate;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the required code for CRUD operation for storing Analysis rule's local values in the threshold database.
 *
 */
class AnalysisRuleLocalValuesRepositoryImpl implements AnalysisRuleLocalValuesRepository {

	/**
	 * Each callback below only uses the Connection it is handed and never opens or closes one
	 * itself.
	 */
	private DBTemplate template = new ThresholdDBTemplate();

	/**
	 * The field initializer runs as part of this constructor, so a checked exception raised while
	 * the template is created surfaces here.
	 */
	AnalysisRuleLocalValuesRepositoryImpl() throws IOException, ClassNotFoundException {
	}
	
    /**
     * Fetches the {@link Map} of Analysis rule local values table. These values corresponds to the violation limit of rule.
     * These values are specific to the given Product Line only.
     *
     * @param plId
     * 				the Product Line Id.
     * @return a {@link Map} keyed by Analysis rule Id that contains the Analysis rule local values.
     */
    @Override
    public Map<String, AnalysisRuleLocalValuesEntity> getAllThresholdValuesForProductLine(final String plId) {
        Logger.LOG("Getting all Threshold values for PL " + plId);
        // The map is keyed by analysis rule id. If two rows share an id, the later row replaces
        // the earlier one. No matching rows gives an empty map.
        Map<String, AnalysisRuleLocalValuesEntity> result = (Map<String, AnalysisRuleLocalValuesEntity>) template.executeGetAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // The id is bound as a parameter rather than concatenated into the SQL.
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ?");
                try {
                ps.setString(1, plId);
                ResultSet resultSet = ps.executeQuery();

                Map<String, AnalysisRuleLocalValuesEntity> resultList = new HashMap<String, AnalysisRuleLocalValuesEntity>();
                while (resultSet.next()) {
                    AnalysisRuleLocalValuesEntity arlv;
                    // A row that cannot be turned into an entity is logged and skipped, so one bad
                    // row does not abort the read. The map then simply lacks that rule.
                    try {
                        arlv = new AnalysisRuleLocalValuesEntity(resultSet.getString("ANALYSIS_RULE_ID"),
                                resultSet.getString("ANALYSIS_RULE_CONDITION"), resultSet.getString("VALUE_1"), resultSet.getString("VALUE_2"));
                        resultList.put(arlv.getAnalysisRuleId(), arlv);
                    } catch (Exception e) {
                        Logger.ERROR("Failed to build Analysis Rule Local values from DB: ", e);
                    }
                }
                return resultList;
                } finally {
                    ps.close();
                }
            }
        });
        Logger.LOG("Getting all Threshold values for PL " + plId + " done.");
        return result;
    }

	/**
     * Fetches the {@link Map} of Analysis rule local values table. These values corresponds to the violation limit of rule.
     * These values are specific to the given Device only.
     *
     * @param deviceId
     * 				the Device Id.
     * @return a {@link Map} keyed by Analysis rule Id that contains the Analysis rule local values.
     */
    @Override
    public Map<String, AnalysisRuleLocalValuesEntity> getAllThresholdValuesForDevice(final String deviceId) {
        Logger.LOG("Getting all threshold values for Device " + deviceId);
        // This is the same read as for a product line, against the device table and keyed by rule
        // id.
        Map<String, AnalysisRuleLocalValuesEntity> result = (Map<String, AnalysisRuleLocalValuesEntity>) template.executeGetAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ?");
                try {
                ps.setString(1, deviceId);

                ResultSet resultSet = ps.executeQuery();

                Map<String, AnalysisRuleLocalValuesEntity> resultList = new HashMap<String, AnalysisRuleLocalValuesEntity>();
                while (resultSet.next()) {
                    AnalysisRuleLocalValuesEntity arlv;
                    // A row that fails to build is logged and left out of the map.
                    try {
                        arlv = new AnalysisRuleLocalValuesEntity(resultSet.getString("ANALYSIS_RULE_ID"),
                                resultSet.getString("ANALYSIS_RULE_CONDITION"), resultSet.getString("VALUE_1"), resultSet.getString("VALUE_2"));
                        resultList.put(arlv.getAnalysisRuleId(), arlv);
                    } catch (Exception e) {
                        Logger.ERROR("Failed to build Analysis Rule Local values from DB: ", e);
                    }
                }
                return resultList;
                } finally {
                    ps.close();
                }
            }
        });
        Logger.LOG("Getting all threshold values for Device " + deviceId + " done.");
        return result;
    }

    /**
     * Fetches the specific Analysis Rule Local value record from the DB for a given Product Line and Analysis rule.
     *
     * @param plId
     * 			the Product Line Id.
     * @param arId
     * 			the Analysis rule Id.
     *
     * @return a AnalysisRuleLocalValuesEntity object corresponding to the Product Line. Null if not found.
     */
    @Override
    @SuppressWarnings("unchecked")
    public AnalysisRuleLocalValuesEntity getThresholdValueOfProductLine(final String plId, final String arId) {

    	// Both ids are in the WHERE clause, so the map can hold at most one rule id, and any of
    	// its values is the answer.
    	Map<String, AnalysisRuleLocalValuesEntity> resultMap = (Map<String, AnalysisRuleLocalValuesEntity>) template.executeGetAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM PRODUCT_LINE_THRESHOLD_T WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {
                ps.setString(1, plId);
                ps.setString(2, arId);
                
                ResultSet resultSet = ps.executeQuery();

                Map<String, AnalysisRuleLocalValuesEntity> resultList = new HashMap<String, AnalysisRuleLocalValuesEntity>();
                while (resultSet.next()) {
                    AnalysisRuleLocalValuesEntity arlv;
                    // A row that fails to build is logged and left out, so this lookup then
                    // returns null as if no row existed.
                    try {
                        arlv = new AnalysisRuleLocalValuesEntity(resultSet.getString("ANALYSIS_RULE_ID"),
                                resultSet.getString("ANALYSIS_RULE_CONDITION"), resultSet.getString("VALUE_1"), resultSet.getString("VALUE_2"));
                        resultList.put(arlv.getAnalysisRuleId(), arlv);
                    } catch (Exception e) {
                        Logger.ERROR("Failed to build Analysis Rule Local values from DB: ", e);
                    }
                }
                return resultList;
                } finally {
                    ps.close();
                }
            }
        });

        AnalysisRuleLocalValuesEntity resultEntity = null;

        // Null is returned for a null map and for an empty one, which covers both no stored row
        // and a row that failed to build.
        if (resultMap != null && resultMap.size() > 0) {
            resultEntity = resultMap.values().iterator().next();
        }

        return resultEntity;
    }

    /**
     * Fetches the specific Analysis Rule Local value record from the DB for a given Device and Analysis rule.
     *
     * @param deviceId
     * 			the Device Id.
     * @param arId
     * 			the Analysis rule Id.
     *
     * @return a AnalysisRuleLocalValuesEntity object corresponding to the Device. Null if not found.
     */
    @Override
    public AnalysisRuleLocalValuesEntity getThresholdValueOfDevice(final String deviceId, final String arId) {
        // The lookup is keyed on both the device id and the rule id, so at most one rule id comes
        // back.
        Map<String, AnalysisRuleLocalValuesEntity> resultMap = (Map<String, AnalysisRuleLocalValuesEntity>) template.executeGetAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM DEVICE_THRESHOLD_T WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {
                ps.setString(1, deviceId);
                ps.setString(2, arId);

                ResultSet resultSet = ps.executeQuery();

                Map<String, AnalysisRuleLocalValuesEntity> resultList = new HashMap<String, AnalysisRuleLocalValuesEntity>();
                while (resultSet.next()) {
                    AnalysisRuleLocalValuesEntity arlv;
                    try {
                        arlv = new AnalysisRuleLocalValuesEntity(resultSet.getString("ANALYSIS_RULE_ID"),
                                resultSet.getString("ANALYSIS_RULE_CONDITION"), resultSet.getString("VALUE_1"), resultSet.getString("VALUE_2"));
                        resultList.put(arlv.getAnalysisRuleId(), arlv);
                    } catch (Exception e) {
                        Logger.ERROR("Failed to build Analysis Rule Local values from DB: ", e);
                    }
                }
                return resultList;
                } finally {
                    ps.close();
                }
            }
        });

        AnalysisRuleLocalValuesEntity resultEntity = null;

        // An empty or null map yields null.
        if (resultMap != null && resultMap.size() > 0) {
            resultEntity = resultMap.values().iterator().next();
        }

        return resultEntity;
    }
    
    /**
     * Adds a given Analysis Rule Local values record for the given Product Line to the DB.
     *
     * @param plId
     * 				the Product Line Id.
     * @param te
     * 				the Analysis Rule Local values object containing Analysis rule ID and corresponding values.
     *
     * @return the number of rows added against the Product Line.
     */
    @Override
    public Integer addThresholdValueForProductLine(final String plId, final AnalysisRuleLocalValuesEntity te) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // The INSERT has no column list, so the placeholders must follow the table's
                // column order: owner id, rule id, condition, VALUE_1, VALUE_2.
                PreparedStatement ps = connection.prepareStatement("INSERT INTO PRODUCT_LINE_THRESHOLD_T "
                        + " VALUES (?,?,?,?,?)");
                try {
                ps.setString(1, plId);
                ps.setString(2, te.getAnalysisRuleId());
                ps.setString(3, te.getAnalysisRuleCondition());
                // The entity must carry at least two arguments; argument 0 fills VALUE_1 and
                // argument 1 fills VALUE_2.
                ps.setString(4, te.getArgument(0).get_value());
                ps.setString(5, te.getArgument(1).get_value());

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }

    /**
     * Adds a given Analysis Rule Local values record for the given Device to the DB.
     *
     * @param deviceId
     * 				the Device Id.
     * @param te
     * 				the Analysis Rule Local values object containing Analysis rule ID and corresponding values.
     *
     * @return the number of rows added against the Device.
     */
    @Override
    public Integer addThresholdValueForDevice(final String deviceId, final AnalysisRuleLocalValuesEntity te) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // Column order is taken from the table definition, as in the product line insert.
                PreparedStatement ps = connection.prepareStatement("INSERT INTO DEVICE_THRESHOLD_T "
                        + " VALUES (?,?,?,?,?)");
                try {
                ps.setString(1, deviceId);
                ps.setString(2, te.getAnalysisRuleId());
                ps.setString(3, te.getAnalysisRuleCondition());
                ps.setString(4, te.getArgument(0).get_value());
                ps.setString(5, te.getArgument(1).get_value());

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }

    /**
     * Updates an existing record with the given Analysis Rule Local value for the given Product Line.
     *
     * @param plId
     * 				the Product Line Id.
     * @param te
     * 				the Analysis Rule local values object containing Analysis rule ID and corresponding values.
     *
     * @return the number of updated rows.
     */
    @Override
    public Integer updateThresholdValueOfProductLine(final String plId, final AnalysisRuleLocalValuesEntity te) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // Only VALUE_1 and VALUE_2 change and the stored condition stays as it was. When
                // no row matches, 0 is returned and nothing is inserted.
                PreparedStatement ps = connection.prepareStatement("UPDATE PRODUCT_LINE_THRESHOLD_T "
                        + "SET VALUE_1 = ?, VALUE_2 = ? "
                        + "WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {

                // Parameter indices follow the SQL text: the two values first, then the two WHERE
                // keys.
                ps.setString(1, te.getArgument(0).get_value());
                ps.setString(2, te.getArgument(1).get_value());
                ps.setString(3, plId);
                ps.setString(4, te.getAnalysisRuleId());

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }

    /**
     * Updates an existing record with the given Analysis Rule value for the given Device.
     *
     * @param deviceId
     * 				the Device Id.
     * @param te
     * 				the Analysis Rule local values object containing Analysis rule ID and corresponding values.
     *
     * @return the number of updated rows.
     */
    @Override
    public Integer updateThresholdValueOfDevice(final String deviceId, final AnalysisRuleLocalValuesEntity te) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("UPDATE DEVICE_THRESHOLD_T "
                        + "SET VALUE_1 = ?, VALUE_2 = ? "
                        + "WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {

                // The values come first and the keys last, matching the placeholder order.
                ps.setString(1, te.getArgument(0).get_value());
                ps.setString(2, te.getArgument(1).get_value());
                ps.setString(3, deviceId);
                ps.setString(4, te.getAnalysisRuleId());

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }

    /**
     * Deletes Analysis Rule Local values records for the given Device and given Analysis rule Id.
     *
     * @param deviceId
     * 				the Device Id.
     * @param arIdList
     * 				the {@link List} of Analysis rule Ids.
     *
     * @return int array, each value corresponding the success/failure of the corresponding value in <code>arIdList</code>.
     */
    @Override
    public int[] deleteThresholdValuesOfDevice(final String deviceId, final List<String> arIdList) {
        Logger.LOG("deleting threshold values for device "+ deviceId);

        int[] result = (int[]) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // An empty id list returns an empty array without preparing a statement.
                if (arIdList.isEmpty()) {
                    return new int[]{};
                }

                PreparedStatement ps = connection.prepareStatement("DELETE FROM DEVICE_THRESHOLD_T"
                        + " WHERE DEVICE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {

                // Both parameters are set again for every batch entry. The result has one count
                // per id in list order, for example [1, 0] when only the first id had a row.
                for (String arId : arIdList) {
                    ps.setString(1, deviceId);
                    ps.setString(2, arId);
                    ps.addBatch();
                }
                return ps.executeBatch();
                } finally {
                    ps.close();
                }
            }
        });
        Logger.LOG("deleting threshold values for device "+ deviceId + " done.");
        return result;
    }

    /**
     * Deletes all Analysis Rule Local values records for the given Device.
     *
     * @param deviceId
     * 				the Device Id.
     *
     * @return the number of removed rows.
     */
    @Override
    public Integer deleteAllThresholdValuesOfDevice(final String deviceId) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // This removes every rule's values for the device in one statement.
                PreparedStatement ps = connection.prepareStatement("DELETE FROM DEVICE_THRESHOLD_T"
                        + " WHERE DEVICE_ID = ?");
                try {

                ps.setString(1, deviceId);

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }

    /**
     * Deletes Analysis Rule Local values records for the given Product Line and given Analysis rule Id.
     *
     * @param plId
     * 				the Product Line Id.
     * @param arIdList
     * 				the {@link List} of Analysis rule Ids.
     *
     * @return int array, each value corresponding the success/failure of the corresponding value in <code>arIdList</code>.
     */
    @Override
    public int[] deleteThresholdValuesOfProductLine(final String plId, final List<String> arIdList) {
    	Logger.LOG("Deleting threshold values for PL "+ plId);
        int[] result = (int[]) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // An empty list returns an empty array without touching the database.
                if (arIdList.isEmpty()) {
                    return new int[]{};
                }

                PreparedStatement ps = connection.prepareStatement("DELETE FROM PRODUCT_LINE_THRESHOLD_T"
                        + " WHERE PRODUCT_LINE_ID = ? AND ANALYSIS_RULE_ID = ?");
                try {

                // One DELETE is queued per rule id, and the counts come back in list order.
                for (String arId : arIdList) {
                    ps.setString(1, plId);
                    ps.setString(2, arId);
                    ps.addBatch();
                }
                return ps.executeBatch();
                } finally {
                    ps.close();
                }
            }
        });
        
        Logger.LOG("Deleting threshold values for PL "+ plId+" done.");
        return result;
    }

    /**
     * Deletes all Analysis Rule Local values records for the given Product Line.
     *
     * @param plId
     * 				the Product Line Id.
     *
     * @return the number of removed rows.
     */
    @Override
    public Integer deleteAllThresholdValuesOfProductLine(final String plId) {

        Integer result = (Integer) template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {
                // This removes every rule's values for the product line in one statement.
                PreparedStatement ps = connection.prepareStatement("DELETE FROM PRODUCT_LINE_THRESHOLD_T"
                        + " WHERE PRODUCT_LINE_ID = ?");
                try {

                ps.setString(1, plId);

                return ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        });
        return result;
    }
}
