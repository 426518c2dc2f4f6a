/*
 * Runs caller-supplied DBCallback work on pooled connections from the inherited manager and closes
 * each connection in a finally block. Update actions commit on success unless told not to, while
 * get actions always roll back, so nothing they do is kept. Failures are logged and produce a null
 * result instead of propagating.
 */
package com.weltetra.common.db;

import com.weltetra.logger.Logger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class DBTemplate extends HSQLDBConnectionManager {

	public DBTemplate(String dbURL, String dbName, String propertiesFileAbsolutePath) throws IOException, ClassNotFoundException {
		super(dbURL, dbName, propertiesFileAbsolutePath);
	}
	
	public Object executeUpdateAction(DBCallback analysisRuleThresholdDBCallback) {
		return executeUpdateAction(analysisRuleThresholdDBCallback, true);
	}

	public Object executeUpdateAction(DBCallback analysisRuleThresholdDBCallback, boolean commit) {
		Object result = null;

		Connection connection = getConnection();
		// getConnection logs and returns null when the pool fails, so this check turns that into
		// an exception for the caller.
		if (connection == null) {
			throw new IllegalArgumentException("Connection to DB cannot be null.");
		}
		try {
			result = analysisRuleThresholdDBCallback.call(connection);
			if (commit) {
				connection.commit();
			}
		} catch (SQLException e) {
			result = null;
			try {
				// SQLState 07506 is only logged as a warning and gets no rollback; every other SQL
				// failure is rolled back.
				if ("07506".equals(e.getSQLState())) {
					Logger.WARNING("SQL Error (07506)- Failed to execute update action.  e", e);
				} else {
					Logger.ERROR("SQL Error - Failed to execute update action.", e);
					connection.rollback();
				}
			} catch (SQLException e1) {
				Logger.ERROR("Connection Rollback failed.", e1);
			}
		} catch (Exception th) {
			try {
				connection.rollback();
			} catch (SQLException e1) {
				Logger.ERROR("Connection Rollback failed.", e1);
			}
			Logger.ERROR("SQL Error - Failed to execute update action.", th);
		} finally {
			closeConnection(connection);
		}
		return result;
	}

	public Object executeGetAction(DBCallback callback) {
		Object result = null;
		Connection connection = getConnection();

		try {
			result = callback.call(connection);
		} catch (Exception e) {
			result = null;
			Logger.ERROR("Failed to execute get action.", e);
		} finally {
			try {
				// end the read transaction without keeping any changes
				connection.rollback();
			} catch (Exception ignore) {
				Logger.WARNING("", ignore);
			}
			closeConnection(connection);
		}

		return result;
	}

}
