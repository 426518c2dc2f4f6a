/*
 * Stores and queries the OPC property instances of devices in OPC_DEVICE_PROPERTY_T through a
 * DBTemplate. Each row holds a device id, a property id, up to five index id/value pairs and a
 * node id string. Inserts are sent as JDBC batches. Reads run inside template get-actions, which
 * hand a Connection to a DBCallback. Several queries first insert rows into the scratch tables
 * OPC_PROPERTY_TMP and OPC_INDEX_TMP and then join against them, so those inserts must run on the
 * same connection before executeQuery. Rows are turned back into Index objects by createIndex and
 * returned either grouped by Index or as sets and maps of PropertyInstance.
 */
package com.weltetra.protocol.opc;

import com.weltetra.common.db.DBCallback;
import com.weltetra.common.db.DBTemplate;
import com.weltetra.common.db.ThresholdDBTemplate;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

/**
 * The repository owns one DBTemplate for its whole life; every public method goes through it, and
 * shutdown ends it.
 */
public class OPCRepositoryImpl implements OPCRepository {
    
    /**
     * Number of INDEXn_ID / INDEXn_VALUE column pairs in the tables, INDEX1 to INDEX5. createIndex
     * and fillTempIndexes loop exactly this many times.
     */
    final static int OPC_INDEX_LENGTH = 5;

    /**
     * Created once in the constructor and never reassigned, so it must not be used after shutdown.
     */
    private DBTemplate template;

	/**
	 * Builds a ThresholdDBTemplate right away, so construction fails with the declared IOException
	 * or ClassNotFoundException if the template cannot be set up.
	 */
	public OPCRepositoryImpl() throws IOException, ClassNotFoundException {

        template = new ThresholdDBTemplate();
    }

	/**
	 * Passes the shutdown on to the template; later calls on this repository then depend on how
	 * the template behaves after shutdown.
	 */
	public void shutdown() {
		
		template.shutdown();
	}

    /**
     * Adds one batch row per PropertyInstance, with the index columns of its Index key. Returns
     * the int[] update counts of executeBatch as an Object. The row layout is: 1 device id, 2
     * property id, 3 to 12 five index id/value pairs, 13 node id.
     */
    @Override
    public Object addProperties(final String deviceId,
            final Map<Index, Set<PropertyInstance>> propertyMap) {
        
        return 
            this.template.executeUpdateAction(new DBCallback() {
    
                @Override
                public Object call(Connection connection) throws SQLException {
    
                    final PreparedStatement setUpdateProperty = connection.prepareStatement(
                        "INSERT INTO OPC_DEVICE_PROPERTY_T  VALUES " +
                          "(?,?,?,?,?,?,?,?,?,?, " +
                          "?,?,?)");
    
                    // JDBC parameters keep their value until they are set again, so the device id
                    // set once here is used by every batched row.
                    setUpdateProperty.setString(1, deviceId);
    
                    for(Map.Entry<Index, Set<PropertyInstance>> entry : propertyMap.entrySet()) {
                        
                        // Restarts at column 3 for each Index, so the pairs of an earlier Index
                        // never leak into the next one.
                        int nextIndexColumn = 3;
                        
                        // Fills id/value pairs in the iteration order of the index property set.
                        // An Index with two properties writes columns 3 to 6 and leaves
                        // nextIndexColumn at 7; five properties fill all pairs up to column 12.
                        for(IndexProperty indexProperty : entry.getKey().getIndexPropertySet()) {
                            setUpdateProperty.setInt(nextIndexColumn++, indexProperty.getId());
                            setUpdateProperty.setString(nextIndexColumn++, indexProperty.getValue());
                        }
                    
                        // Nulls the remaining pairs. Starting from 7 it sets 7/8, 9/10 and 11/12
                        // and stops at 13. Type 0 is java.sql.Types.NULL.
                        while(nextIndexColumn <= 11) {
                            setUpdateProperty.setNull(nextIndexColumn++, 0);
                            setUpdateProperty.setNull(nextIndexColumn++, 0);
                        }
                        
                        // Only the property id and node id change per instance; the device and
                        // index columns set above are shared by every row of this Index.
                        for(PropertyInstance propertyInstance : entry.getValue()) {
    
                            setUpdateProperty.setInt(2, propertyInstance.getProperty().getId());
                            setUpdateProperty.setString(13, propertyInstance.getNodeId().toString());
                            setUpdateProperty.addBatch();
    
                        }
                    }
    
                    // Nothing is sent to the database until this call, so an empty map results in
                    // an empty batch.
                    return setUpdateProperty.executeBatch();
                }
                
            });
    }

    /**
     * Same insert layout as the map overload, but every row has all five index pairs null. This
     * suits properties that have no Index.
     */
    @Override
    public Object addProperties(final String deviceId,
            final Set<PropertyInstance> propertySet) {

        return 
            this.template.executeUpdateAction(new DBCallback() {
    
                @Override
                public Object call(Connection connection) throws SQLException {
    
                    final PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO OPC_DEVICE_PROPERTY_T  VALUES " +
                          "(?,?,?,?,?,?,?,?,?,?, " +
                          "?,?,?)");
    
                    statement.setString(1, deviceId);
    
                    // Starts at 3 and nulls pairs 3/4 through 11/12 once. These nulls stay in
                    // place for every batched row.
                    int nextIndexColumn = 3;
                    
                    while(nextIndexColumn <= 11) {
                        statement.setNull(nextIndexColumn++, 0);
                        statement.setNull(nextIndexColumn++, 0);
                    }
                    
                    // Each instance adds one row that differs only in property id and node id.
                    for(PropertyInstance propertyInstance : propertySet) {
    
                        statement.setInt(2, propertyInstance.getProperty().getId());
                        statement.setString(13, propertyInstance.getNodeId().toString());
                        statement.addBatch();
    
                    }
    
                    return statement.executeBatch();
                }
                
            });
    }
    
    /**
     * Removes every stored row for the device. The update count is returned to the template but
     * discarded here.
     */
    @Override
    public void deleteAllPropertiesOfDevice(final String deviceSN) {

        Logger.LOG("Deleting OPC property  of device: " + deviceSN);
        this.template.executeUpdateAction(new DBCallback() {

            @Override
            public Object call(Connection connection) throws SQLException {

                final PreparedStatement statement = connection.prepareStatement("DELETE FROM OPC_DEVICE_PROPERTY_T " +
                		                                                             "WHERE DEVICE_ID = ?");

                statement.setString(1, deviceSN);
                return statement.executeUpdate();
            }
        });
        Logger.LOG("Deleting OPC properties of device done.");
    }

    /**
     * Returns the distinct node ids stored for one device and property; the result is empty when
     * nothing matches.
     */
    @Override
    public Set<NodeId> getNodeList(final String deviceId, final int propertyId) {

        Logger.LOG("Getting OPC Nodes List by property ID:" + propertyId + ", and Device ID: " + deviceId);

        final Set<NodeId> result = 
            (Set) this.template.executeGetAction(new DBCallback() {

                @Override
                public Object call(Connection connection) throws SQLException {

                    final PreparedStatement statement = connection.prepareStatement(
                        "SELECT  NODE_ID " +
                          "FROM OPC_DEVICE_PROPERTY_T " +
                         "WHERE DEVICE_ID = ? " +
                           "AND PROPERTY_ID = ?");

                    statement.setString(1, deviceId);
                    statement.setInt(2, propertyId);

                    final ResultSet resultSet = statement.executeQuery();
                    final Set<NodeId> nodeIdSet = new HashSet<NodeId>();

                    while (resultSet.next()) {
                        // A NODE_ID that parseNodeId rejects is logged and skipped, so the
                        // returned set may hold fewer nodes than there are rows.
                        try {
                            final NodeId nodeId = NodeId
                                    .parseNodeId(resultSet
                                            .getString("NODE_ID"));
                            nodeIdSet.add(nodeId);
                        } catch (Exception e) {
                            Logger.ERROR(
                                    "Failed to build Analysis Rule Local values from DB: ",
                                    e);
                        }
                    }
                    return nodeIdSet;
                }
                
            });
        
        Logger.LOG("Getting OPC Nodes List by property ID:" + propertyId + 
                       ", and Device ID: " + deviceId + " done.");
        
        return result;
    }

	/**
	 * Looks up the Index of one exact device, property and node row. It returns an empty Index
	 * when no row matches and throws IllegalStateException when several rows match.
	 */
	public Index getIndex(final String deviceId, final int propertyId, final NodeId nodeId) {
		
        Logger.LOG("Getting OPC Nodes List by property ID:" + propertyId + ", and Device ID: " + deviceId +
        		   ", NodeId: " + nodeId);
        
		Index result =  
			(Index) this.template.executeGetAction(new DBCallback() {
				
					@Override
					public Object call(Connection connection) throws SQLException {
						
						String errorString;
						
						// A scroll-insensitive result set is requested so last() and getRow() can
						// count the matching rows without reading them one by one.
						final PreparedStatement statement = connection.prepareStatement(
							"SELECT " +
							       "INDEX1_ID, " +
							       "INDEX1_VALUE, " +
							       "INDEX2_ID, " +
							       "INDEX2_VALUE, " +
							       "INDEX3_ID, " +
							       "INDEX3_VALUE, " +
							       "INDEX4_ID, " +
							       "INDEX4_VALUE, " +
							       "INDEX5_ID, " +
							       "INDEX5_VALUE " +
							"FROM OPC_DEVICE_PROPERTY_T " +
							"WHERE DEVICE_ID = ? " +
							"AND PROPERTY_ID = ? " +
							"AND NODE_ID = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

						statement.setString(1, deviceId);
						statement.setInt(2, propertyId);
						statement.setString(3, nodeId.toString());

						final ResultSet resultSet = statement.executeQuery();
						
						// last() returns false only for an empty result, which yields an empty
						// Index rather than null.
						if(!resultSet.last()) {
						
						    errorString = "No Index found for Device: " + deviceId + ", Property: " + propertyId +
						    		", NodeId: " + nodeId.toString();
						    
							Logger.WARNING(errorString);
							
							return new Index();
						}
							
						// After last(), getRow() is the row count. With exactly 1 row the cursor
						// is already on it, so createIndex reads that row.
						if(resultSet.getRow() == 1) {
							
						    return createIndex(resultSet);
						
						} else {
							
							errorString = "Data Integrity Problem - found more than one index(opc property instance for " + 
		                            "Device: " + deviceId + ", " + "Property: " + propertyId +
		                            ", NodeId: " + nodeId.toString();

							Logger.ERROR(errorString);
							
							throw new IllegalStateException(errorString);
						}
					}
				});
		
		Logger.LOG("Getting OPC Nodes List by property ID:" + propertyId + ", and Device ID: " + deviceId + 
				   ", NodeId: " + nodeId + " - done");

		return result;
	}
	
	/**
	 * 
	 * get set Property Instances that are used for finding notification Values. 
	 * changes values will be retrieved from the value in nodeIdMap. 
	 * 
	 * 
	 */
	Map<Index,Map<PropertyInstance, Notification>> getIndexedPropertyInstances(final String deviceId, final Map<PropertyInstance, List<DataValue>> nodeIdMap) {
		

		// Fails fast on a null or empty map, because the join below would otherwise match nothing.
		if(nodeIdMap == null || nodeIdMap.size() == 0) {
			throw new IllegalArgumentException("nodeId map is null or empty");
		}
		Logger.LOG("Getting OPC Nodes List by Device ID " + deviceId + " and Property ID list");

		final Map<Index, Map<PropertyInstance, Notification>> result =
				(Map) this.template.executeGetAction(new DBCallback() {

					@Override
					public Object call(Connection connection) throws SQLException {

						// Writes one ENTRY_TYPE 2 row per map key, with its property id and node
						// id string. The query then keeps only stored rows whose property and node
						// both appear there.
						fillTempPropertyIdNodeId(nodeIdMap.keySet(), connection);
						
						final PreparedStatement statement = connection
								.prepareStatement(
									  "SELECT  OPC_DEVICE_PROPERTY_T.NODE_ID, "
										+ "OPC_DEVICE_PROPERTY_T.PROPERTY_ID, "
	                                    + "INDEX1_ID, "
	                                    + "INDEX1_VALUE, "
	                                    + "INDEX2_ID, "
	                                    + "INDEX2_VALUE, "
	                                    + "INDEX3_ID, "
	                                    + "INDEX3_VALUE, "
	                                    + "INDEX4_ID, "
	                                    + "INDEX4_VALUE, "
	                                    + "INDEX5_ID, "
	                                    + "INDEX5_VALUE "
										+ "FROM OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP " 
										+ "WHERE DEVICE_ID = ? "
										+ "AND OPC_PROPERTY_TMP.ENTRY_TYPE = 2 "
										+ "AND OPC_DEVICE_PROPERTY_T.PROPERTY_ID = OPC_PROPERTY_TMP.PROPERTY_ID "
										+ "AND OPC_DEVICE_PROPERTY_T.NODE_ID = OPC_PROPERTY_TMP.NODE_ID");

						statement.setString(1, deviceId);

						final ResultSet resultSet = statement.executeQuery();

						// Keys are Index objects built from each row, so rows with equal index
						// pairs are grouped under one map. This relies on Index equality.
						final Map<Index, Map<PropertyInstance, List<DataValue>>> propertyInstancesByIndex = new HashMap<Index, Map<PropertyInstance, List<DataValue>>>();
						
						while (resultSet.next()) {

							final Index index = createIndex(resultSet);
							Map<PropertyInstance, List<DataValue>> propertyInstancesMap;
							if(!propertyInstancesByIndex.containsKey(index)) {
								propertyInstancesMap = new HashMap<PropertyInstance, List<DataValue>>();
								propertyInstancesByIndex.put(index, propertyInstancesMap);
							} else {
								propertyInstancesMap = propertyInstancesByIndex.get(index);
							}
							
							final NodeId nodeId = NodeId
									.parseNodeId(resultSet
											.getString("NODE_ID"));

							final Property property = new Property(resultSet
									.getInt("PROPERTY_ID"));
							
							PropertyInstance propertyInstance = new PropertyInstance(property, nodeId);
							// The map value is the DataValue list the caller supplied for that
							// exact instance. It is found only when PropertyInstance equality
							// matches on property and node.
							List<DataValue> propertyInstanceDataChanges = nodeIdMap.get(propertyInstance);
							propertyInstancesMap.put(propertyInstance, propertyInstanceDataChanges);
						}
						return propertyInstancesByIndex;
					}
				});
		Logger.LOG("Getting OPC Nodes List by Device ID " + deviceId
				+ " and Property ID list - done.");

		return result;
	}

	/**
	 * 
	 * get Property Instances grouped by index. Instances from nodeIdMap keep their values,
	 * instances of propertySet not in nodeIdMap are added with a null value. 
	 * 
	 * 
	 */
	@Override
	public Map<Index, Map<PropertyInstance, List<DataValue>>> getIndexedPropertyInstances(final String deviceId, final Set<? extends Property> propertySet, final Map<PropertyInstance,List<DataValue>> nodeIdMap) {
		
		// Merges two sources into one map grouped by Index. The first is the instances in
		// nodeIdMap, which keep their values. The second is the stored instances of the properties
		// in propertySet, which are added with null.
		Logger.LOG("Getting PropertyInstances by Index " + deviceId
				+ " and Property ID list and notification list");

		final Map<Index, Map<PropertyInstance, List<DataValue>>> result =
				(Map) this.template.executeGetAction(new DBCallback() {

					@Override
					public Object call(Connection connection) throws SQLException {

						final Map<Index, Map<PropertyInstance, Notification>> propertyInstancesByIndex;
						
						// With no notification values, it starts from an empty map and falls
						// through to the unrestricted query below.
						if(nodeIdMap != null && nodeIdMap.size() > 0) {
							propertyInstancesByIndex = getIndexedPropertyInstances(deviceId, nodeIdMap);
						} else {
							propertyInstancesByIndex = new HashMap<Index, Map<PropertyInstance,Notification>>();
						}
						
						if(propertySet != null && propertySet.size() > 0) {
						    final PreparedStatement statement;
							
							// restrict to the indexes already found, if any
							if(propertyInstancesByIndex.size() > 0) { 
								
								// Writes the index values of each Index found so far. The COALESCE
								// joins treat NULL as '', so unused index slots on both sides
								// match each other.
								fillTempIndexes(propertyInstancesByIndex.keySet(), connection);
								
								statement = connection
										.prepareStatement(
												  "SELECT  OPC_DEVICE_PROPERTY_T.NODE_ID, "
													+ "OPC_DEVICE_PROPERTY_T.PROPERTY_ID, "
		                                            + "INDEX1_ID, "
		                                            + "INDEX1_VALUE, "
		                                            + "INDEX2_ID, "
		                                            + "INDEX2_VALUE, "
		                                            + "INDEX3_ID, "
		                                            + "INDEX3_VALUE, "
		                                            + "INDEX4_ID, "
		                                            + "INDEX4_VALUE, "
		                                            + "INDEX5_ID, "
		                                            + "INDEX5_VALUE "
												+ "FROM OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP, OPC_INDEX_TMP "
												+ "WHERE DEVICE_ID = ? "
												+ "AND OPC_PROPERTY_TMP.ENTRY_TYPE = 1 "
												+ "AND OPC_DEVICE_PROPERTY_T.PROPERTY_ID = OPC_PROPERTY_TMP.PROPERTY_ID "
						                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX1_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX1_VALUE,'') "
						                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX2_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX2_VALUE,'') "
						                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX3_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX3_VALUE,'') "
						                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX4_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX4_VALUE,'') "
						                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX5_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX5_VALUE,'')");
							} else {
								// With no index to restrict to, every stored row of the device for
								// the listed properties is returned.
								statement = connection
										.prepareStatement(
												  "SELECT  OPC_DEVICE_PROPERTY_T.NODE_ID, "
													+ "OPC_DEVICE_PROPERTY_T.PROPERTY_ID, "
		                                            + "INDEX1_ID, "
		                                            + "INDEX1_VALUE, "
		                                            + "INDEX2_ID, "
		                                            + "INDEX2_VALUE, "
		                                            + "INDEX3_ID, "
		                                            + "INDEX3_VALUE, "
		                                            + "INDEX4_ID, "
		                                            + "INDEX4_VALUE, "
		                                            + "INDEX5_ID, "
		                                            + "INDEX5_VALUE "
												+ "FROM OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP " 
												+ "WHERE DEVICE_ID = ? "
												+ "AND OPC_PROPERTY_TMP.ENTRY_TYPE = 1 "
												+ "AND OPC_DEVICE_PROPERTY_T.PROPERTY_ID = OPC_PROPERTY_TMP.PROPERTY_ID");								
							}
							
							// ENTRY_TYPE 1 rows hold only property ids. Both query variants filter
							// on ENTRY_TYPE 1, which keeps them apart from the type 2 rows written
							// for the notification map. The rows must be inserted before
							// executeQuery.
							fillTempPropertyId(propertySet, connection);
							
							statement.setString(1, deviceId);
	
							final ResultSet resultSet = statement.executeQuery();
							
							Index index;
							Map<PropertyInstance, Notification> propertyInstanceMap;
								
							while (resultSet.next()) {
	
								final NodeId nodeId = NodeId
										.parseNodeId(resultSet
												.getString("NODE_ID"));
	
								final Property property = new Property(resultSet
										.getInt("PROPERTY_ID"));
								
								PropertyInstance propertyInstance = new PropertyInstance(property, nodeId);
								
								index = createIndex(resultSet);
								
								// An Index not seen yet gets a new group, and the instance is
								// added with a null value.
								propertyInstanceMap = propertyInstancesByIndex.get(index);
								
								if(propertyInstanceMap == null) {
									propertyInstanceMap = new HashMap<PropertyInstance, Notification>();
									propertyInstancesByIndex.put(index, propertyInstanceMap);
									propertyInstanceMap.put(propertyInstance, null);
								} else if(propertyInstanceMap.keySet().contains(propertyInstance) == false) {
									propertyInstanceMap.put(propertyInstance, null);
								}
							}
						}
						return propertyInstancesByIndex;
					}
				});
		Logger.LOG("Getting PropertyInstances by Index " + deviceId
				+ " and Property ID list and notification list - done");

		return result;
	}
	
	/**
	 * Adds to the caller's nodeIdMap a null entry for each stored instance of the listed
	 * properties that is not already a key, then returns that same map. With an empty or null
	 * propertySet the map comes back unchanged.
	 */
	@Override
	public Map<PropertyInstance, List<DataValue>> getPropertyInstances(final String deviceId, final Set<? extends Property> propertySet, 
			final Map<PropertyInstance, List<DataValue>> nodeIdMap) {
		
		Logger.LOG("Getting PropertyInstances by Index " + deviceId
				+ " and Property ID list and notification list");

		final Map<PropertyInstance, List<DataValue>> result =
				(Map) this.template.executeGetAction(new DBCallback() {

					@Override
					public Object call(Connection connection) throws SQLException {

						// property instances of propertySet missing from nodeIdMap are added with a null value
						if(propertySet != null && propertySet.size() > 0) {
							
							
							final PreparedStatement statement = connection
										.prepareStatement(
												  "SELECT  OPC_DEVICE_PROPERTY_T.NODE_ID, "
													+ "OPC_DEVICE_PROPERTY_T.PROPERTY_ID "
												+ "FROM OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP " 
												+ "WHERE DEVICE_ID = ? "
												+ "AND OPC_PROPERTY_TMP.ENTRY_TYPE = 1 "
												+ "AND OPC_DEVICE_PROPERTY_T.PROPERTY_ID = OPC_PROPERTY_TMP.PROPERTY_ID");								
							
							statement.setString(1, deviceId);
		                    // The property ids are inserted after the statement is prepared but
		                    // before it runs, which is all the join needs.
		                    fillTempPropertyId(propertySet, connection);
	
							final ResultSet resultSet = statement.executeQuery();
							
							while (resultSet.next()) {
	
								final NodeId nodeId = NodeId
										.parseNodeId(resultSet
												.getString("NODE_ID"));
	
								final Property property = new Property(resultSet
										.getInt("PROPERTY_ID"));
								
								PropertyInstance propertyInstance = new PropertyInstance(property, nodeId);
								
								// Existing keys keep their DataValue lists; only missing instances
								// are added with null.
								if(!nodeIdMap.containsKey(propertyInstance)) {
								    nodeIdMap.put(propertyInstance, null);
								}
							}
						}
						return nodeIdMap;
					}
				});
		Logger.LOG("Getting PropertyInstances by Index " + deviceId
				+ " and Property ID list and notification list - done");

		return result;
	}
	
	/**
	 * Returns the stored instances of the listed properties whose five index values equal those of
	 * the given Index. Empty slots are compared as '' through COALESCE. Index ids are not
	 * compared, only values.
	 */
	@Override
	public Set<PropertyInstance> getPropertyInstances(final String deviceId, final Set<? extends Property> propertyList, final Index index) {
		Logger.LOG("getPropertyInstanceSet by deviceId:" + deviceId
				+ " and Property list and Index");

		final Set<PropertyInstance> result =
				(Set) this.template.executeGetAction(new DBCallback() {

					@Override
					public Object call(Connection connection) throws SQLException {

						final PreparedStatement statement = connection
								.prepareStatement(
										  "SELECT  OPC_DEVICE_PROPERTY_T.NODE_ID, "
											+ "OPC_DEVICE_PROPERTY_T.PROPERTY_ID, "
                                            + "INDEX1_ID, "
                                            + "INDEX1_VALUE, "
                                            + "INDEX2_ID, "
                                            + "INDEX2_VALUE, "
                                            + "INDEX3_ID, "
                                            + "INDEX3_VALUE, "
                                            + "INDEX4_ID, "
                                            + "INDEX4_VALUE, "
                                            + "INDEX5_ID, "
                                            + "INDEX5_VALUE "
										+ "FROM OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP, OPC_INDEX_TMP "
										+ "WHERE DEVICE_ID = ? "
										+ "AND OPC_PROPERTY_TMP.ENTRY_TYPE = 1 "
										+ "AND OPC_DEVICE_PROPERTY_T.PROPERTY_ID = OPC_PROPERTY_TMP.PROPERTY_ID "
                                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX1_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX1_VALUE,'') "
                                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX2_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX2_VALUE,'') "
                                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX3_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX3_VALUE,'') "
                                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX4_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX4_VALUE,'') "
                                        + "AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX5_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX5_VALUE,'')");

						statement.setString(1, deviceId);
						fillTempPropertyId(propertyList, connection);
						// Only this one Index is written to OPC_INDEX_TMP, so the join restricts
						// the rows to its values.
						fillTempIndexes(Collections.singleton(index), connection);
						
						final ResultSet resultSet = statement.executeQuery();
						
						final Set<PropertyInstance> propertyInstanceSet = new HashSet<PropertyInstance>();
						
						// Rows whose node id or property cannot be built are logged and skipped
						// instead of failing the whole lookup.
						while (resultSet.next()) {
							try {
								final NodeId nodeId = NodeId
										.parseNodeId(resultSet
												.getString("NODE_ID"));
	
								final Property property = new Property(resultSet
										.getInt("PROPERTY_ID"));
	
								propertyInstanceSet.add(new PropertyInstance(
										property, nodeId));
							} catch (Exception e) {
								Logger.ERROR(
										"Failed to build Analysis Rule Local values from DB: ",
										e);
							}
						}
						return propertyInstanceSet;
					}
				});
		Logger.LOG("getPropertyInstanceSet by deviceId:" + deviceId
				+ " and Property list and Index " + "- done");

		return result;
	}
	
	/**
	 * Reads the five INDEXn pairs of the current row in order. It stops at the first pair whose id
	 * is 0 or whose value is null, so later pairs are ignored. Example: INDEX1 = (7, "A") and
	 * INDEX2_ID NULL gives an Index with only (7, "A").
	 */
	private Index createIndex(final ResultSet resultSet) throws SQLException {
		
	    final Index index = new Index();
	    
	    for(int i = 1; i <= OPC_INDEX_LENGTH; i++) {
    		final int indexId = resultSet.getInt("INDEX" + i + "_ID");
            final String indexValue = resultSet.getString("INDEX" + i + "_VALUE");
            
        	// getInt returns 0 for SQL NULL, so a null id also ends the loop.
        	if(indexId == 0 || indexValue == null) {
        		break;
        	}
            
            index.add(indexId, indexValue);
        }
		return index;
	}
	
	/**
	 * Inserts one row per property as (1, property id, NULL). Entry type 1 marks rows that carry
	 * no node id.
	 */
	private void fillTempPropertyId(final Set<? extends Property> propertySet, final Connection connection) throws SQLException {
        
        Iterator<? extends Property> it = propertySet.iterator();
        PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO OPC_PROPERTY_TMP VALUES(?, ?, ?)");
        
        while(it.hasNext()) {
            Property property = it.next();
            preparedStatement.setInt(1, 1);
            preparedStatement.setInt(2, property.getId());
            preparedStatement.setNull(3, 0);
            preparedStatement.executeUpdate();
        }
	}
		
	/**
	 * Inserts one row of five index values per Index. Slot i gets the value of the i-th index
	 * property in iteration order, and unused slots get NULL. Index ids are not stored.
	 */
	private void fillTempIndexes(final Set<Index> indexSet, final Connection connection) throws SQLException {

		Iterator<IndexProperty> iterator;
		IndexProperty indexProperty;
		Iterator<Index> it;
		Index index;
		int i;
		PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO OPC_INDEX_TMP VALUES(?, ?, ?, ?, ?)");
		it = indexSet.iterator();
		while(it.hasNext()) {
			index = it.next(); 
			iterator = index.getIndexPropertySet().iterator();
			// Always binds all five parameters, so no value is left over from the previous Index.
			for(i = 1; i <= OPC_INDEX_LENGTH; i++) {
				if(iterator.hasNext()) {
				    indexProperty = iterator.next();
				    
					preparedStatement.setString(i, indexProperty.getValue());			
				} else {
					preparedStatement.setNull(i, 0);
				}
			}
			preparedStatement.executeUpdate();
		}
	}
	
	/**
	 * Inserts one row per instance as (2, property id, node id string). Entry type 2 is the form
	 * the query in getIndexedPropertyInstances(deviceId, nodeIdMap) joins on.
	 */
	private void fillTempPropertyIdNodeId(final Set<PropertyInstance> propertyInstanceSet, final Connection connection) throws SQLException {

		PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO OPC_PROPERTY_TMP VALUES(?, ?, ?)");

		Iterator<PropertyInstance> propertyInstanceIter = propertyInstanceSet.iterator();
		
		while(propertyInstanceIter.hasNext()) {
			PropertyInstance propertyInstance = propertyInstanceIter.next();
			preparedStatement.setInt(1, 2);
			preparedStatement.setInt(2, propertyInstance.getProperty().getId());
			preparedStatement.setString(3, propertyInstance.getNodeId().toString());
			preparedStatement.executeUpdate();
		}
	}
}
