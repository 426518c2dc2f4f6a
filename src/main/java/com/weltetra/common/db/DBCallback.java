/*
 * Unit of JDBC work that DBTemplate runs on a connection it supplies.
 */
package com.weltetra.common.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBCallback {
	public Object call(Connection connection) throws SQLException;

}
