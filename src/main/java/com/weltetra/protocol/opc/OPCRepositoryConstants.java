/*
 * SQL text for storing and reading the OPC node rows of a device in OPC_DEVICE_PROPERTY_T, each
 * row carrying a node id, a property id and five index id/value pairs. Set lookups work in two
 * steps: wanted keys are first inserted into OPC_PROPERTY_TMP, and for the index join also
 * OPC_INDEX_TMP, then a select joins the device table against them. The ENTRY_TYPE code written
 * with each temp row must match the code the later select filters on.
 */
package com.weltetra.protocol.opc;

public interface OPCRepositoryConstants {

	static String OPC_PROPERTY_ID_COLUMN_NAME = "PROPERTY_ID";
	static String OPC_PROPERTY_NODE_ID = "NODE_ID";

	/**
	 * Code 1 marks temp rows matched on property id alone; the plain, index-join and property-only
	 * selects read it.
	 */
	static byte TMP_ENTRY_TYPE_PROPERTY_ID = 1;
	/**
	 * Code 2 marks temp rows matched on both property id and node id; only the NODE_ID select
	 * reads it.
	 */
	static byte TMP_ENTRY_TYPE_PROPERTY_ID_NODE_ID = 2;

	/**
	 * Binds device id, then property id; one property can map to several node ids, so expect many
	 * rows.
	 */
	static String GET_ALL_NODES_BY_DEVICE_ID_AND_PROPERTY_ID =
			"SELECT  " + OPC_PROPERTY_NODE_ID + " FROM OPC_DEVICE_PROPERTY_T WHERE DEVICE_ID = ? AND " + OPC_PROPERTY_ID_COLUMN_NAME + " = ?";

	/**
	 * The type code is concatenated into the text, so only the device id is bound. A property id
	 * listed twice in the temp table yields each matching device row twice.
	 */
	static String GET_INDEX_AND_PROPERTY_INSTANCES =

			"SELECT "
					+ " OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_NODE_ID
					+ ", OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ ", INDEX1_ID"
					+ ", INDEX1_VALUE"
					+ ", INDEX2_ID"
					+ ", INDEX2_VALUE"
					+ ", INDEX3_ID"
					+ ", INDEX3_VALUE"
					+ ", INDEX4_ID"
					+ ", INDEX4_VALUE"
					+ ", INDEX5_ID"
					+ ", INDEX5_VALUE"
					+ " FROM "
					+ "OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP "
					+ "WHERE "
					+ "DEVICE_ID = ? AND OPC_PROPERTY_TMP.ENTRY_TYPE = " + TMP_ENTRY_TYPE_PROPERTY_ID
					+ " AND OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+" = "
					+"OPC_PROPERTY_TMP."+OPC_PROPERTY_ID_COLUMN_NAME;


	/**
	 * Same columns as above, but a row must match a type-2 temp row on both property id and node
	 * id.
	 */
	static String GET_INDEX_AND_PROPERTY_INSTANCES_NODE_ID =

			"SELECT "
					+ " OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_NODE_ID
					+ ", OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ ", INDEX1_ID"
					+ ", INDEX1_VALUE"
					+ ", INDEX2_ID"
					+ ", INDEX2_VALUE"
					+ ", INDEX3_ID"
					+ ", INDEX3_VALUE"
					+ ", INDEX4_ID"
					+ ", INDEX4_VALUE"
					+ ", INDEX5_ID"
					+ ", INDEX5_VALUE"
					+ " FROM "
					+ "OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP "
					+ "WHERE "
					+ "DEVICE_ID = ? AND OPC_PROPERTY_TMP.ENTRY_TYPE = "+TMP_ENTRY_TYPE_PROPERTY_ID_NODE_ID+""
					+ " AND OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " = "
					+ "OPC_PROPERTY_TMP."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " AND OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_NODE_ID
					+ " = "
					+ "OPC_PROPERTY_TMP."+OPC_PROPERTY_NODE_ID;



	/**
	 * COALESCE to '' lets NULL index values match, since NULL = NULL is not true in SQL; a device
	 * value NULL and a temp value '' both become '' and join. Value columns are qualified because
	 * both tables have them.
	 */
	static String GET_INDEX_AND_PROPERTY_INSTANCES_WITH_INDEXES_JOIN =
			"SELECT "
					+ " OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_NODE_ID
					+ ", OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ ", INDEX1_ID"
					+ ", OPC_DEVICE_PROPERTY_T.INDEX1_VALUE"
					+ ", INDEX2_ID"
					+ ", OPC_DEVICE_PROPERTY_T.INDEX2_VALUE"
					+ ", INDEX3_ID"
					+ ", OPC_DEVICE_PROPERTY_T.INDEX3_VALUE"
					+ ", INDEX4_ID"
					+ ", OPC_DEVICE_PROPERTY_T.INDEX4_VALUE"
					+ ", INDEX5_ID"
					+ ", OPC_DEVICE_PROPERTY_T.INDEX5_VALUE"
					+ " FROM "
					+ "OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP, OPC_INDEX_TMP "
					+ "WHERE "
					+ "DEVICE_ID = ? AND OPC_PROPERTY_TMP.ENTRY_TYPE = " + TMP_ENTRY_TYPE_PROPERTY_ID
					+ " AND OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " = "
					+ "OPC_PROPERTY_TMP."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX1_VALUE,'')"
					+ " = "
					+ "COALESCE(OPC_INDEX_TMP.INDEX1_VALUE,'') AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX2_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX2_VALUE,'')"
					+ " AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX3_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX3_VALUE,'') AND "
					+ "COALESCE(OPC_DEVICE_PROPERTY_T.INDEX4_VALUE,'') = COALESCE(OPC_INDEX_TMP.INDEX4_VALUE,'')"
					+ " AND COALESCE(OPC_DEVICE_PROPERTY_T.INDEX5_VALUE,'')"
					+ " = "
					+ "COALESCE(OPC_INDEX_TMP.INDEX5_VALUE,'')";




	/**
	 * Type-1 lookup returning only node and property ids, without index data.
	 */
	static String GET_PROPERTY_INSTANCES =
			"SELECT "
					+ " OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_NODE_ID
					+ ", OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " FROM "+"OPC_DEVICE_PROPERTY_T, OPC_PROPERTY_TMP "
					+ "WHERE "
					+ "DEVICE_ID = ? AND OPC_PROPERTY_TMP.ENTRY_TYPE = " + TMP_ENTRY_TYPE_PROPERTY_ID
					+ " AND OPC_DEVICE_PROPERTY_T."+OPC_PROPERTY_ID_COLUMN_NAME
					+ " = "
					+ "OPC_PROPERTY_TMP."+OPC_PROPERTY_ID_COLUMN_NAME;





	static String DELETE_ALL_OPC_PROPERTIES_OF_DEVICE = "DELETE FROM OPC_DEVICE_PROPERTY_T WHERE DEVICE_ID = ?";
	/**
	 * Positional insert of thirteen values, so binds follow the table's column order and break if
	 * columns change.
	 */
	static String INSERT_OPC_PROPERTY = "INSERT INTO OPC_DEVICE_PROPERTY_T "
			+ " VALUES (?,?,?,"
			+ "?,?,?,"
			+ "?,?,?,"
			+ "?, ?,?,?)";


	static String INSERT_OPC_PROPERTY_TMP =	"INSERT INTO OPC_PROPERTY_TMP VALUES(?, ?, ?)";
	static String INSERT_OPC_INDEX_TMP = "INSERT INTO OPC_INDEX_TMP VALUES(?, ?, ?, ?, ?)";

	/**
	 * Binds device, property and node id to read one node's five index pairs.
	 */
	static String GET_INDEX_BY_DEVICE_ID_AND_PROPERTY_ID_AND_NODE_ID ="SELECT INDEX1_ID, INDEX1_VALUE, INDEX2_ID, INDEX2_VALUE, INDEX3_ID, INDEX3_VALUE, INDEX4_ID, INDEX4_VALUE, INDEX5_ID, INDEX5_VALUE FROM OPC_DEVICE_PROPERTY_T WHERE DEVICE_ID = ? AND PROPERTY_ID = ? AND NODE_ID = ?";


}
