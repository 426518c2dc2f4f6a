/*
 * Sets up a DBCP connection pool for an HSQLDB database and hands out connections from it. The
 * constructor loads the HSQLDB driver, reads connection properties from a file, builds the pool
 * and registers it with the DBCP pooling driver under dbName. getConnection then reaches that pool
 * through the "jdbc:apache:commons:dbcp:" prefix plus the same name, so the constructor must
 * finish before any connection is requested. Connections come out with auto-commit off, leaving
 * commit or rollback to the caller, and closeConnection returns them to the pool. shutdown
 * bypasses the pool and stops the database itself.
 */
package com.weltetra.common.db;

import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

public abstract class HSQLDBConnectionManager {
	private final String dbName;
	private final String dbUrl;

	private static final String DRIVER_NAME = "org.hsqldb.jdbcDriver";

	private static final String DRIVER_NAME_FOR_DBCP = "jdbc:apache:commons:dbcp:";

	public HSQLDBConnectionManager(String dbURL, String dbName, String propertiesFileAbsolutePath) throws IOException, ClassNotFoundException {
		this.dbUrl = dbURL;
		this.dbName = dbName;

		try {
			Class.forName(DRIVER_NAME);

			Properties prop = loadParams(propertiesFileAbsolutePath);
			// Connection factory used by the pool to open new connections to the DB.
			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(this.dbUrl, prop);

			// Object pool instance to store the database connections.
			GenericObjectPool connectionPool = new GenericObjectPool(null);

			// A factory that creates prepared statement pools.
			KeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null);

			// Wires the connection factory, the connection pool and the statement pool together.
			new PoolableConnectionFactory(connectionFactory, connectionPool,
					stmtPool, null, false, true);
			// Pool limits come from system properties, with the defaults shown as fallback; a
			// non-numeric value makes parseInt throw NumberFormatException out of the constructor.
			connectionPool.setMaxActive(Integer.parseInt(System.getProperty("siteServer.db.maxActive", "10")));
			connectionPool.setMaxIdle(Integer.parseInt(System.getProperty("siteServer.db.maxIdle", "10")));
			connectionPool.setMinIdle(Integer.parseInt(System.getProperty("siteServer.db.minIdle", "15")));

			// Registers the pool with the DBCP pooling driver.
			new PoolingDriver().registerPool(this.dbName, connectionPool);
			Logger.LOG("VSE has connected to " + dbUrl + " database...");

		} catch (ClassNotFoundException e) {
			Logger.ERROR("Error creating AnalysisRulesThreshold database connection.", e);
			throw(e);
		}
	}

	protected Connection getConnection() {
		Connection conn = null;
		try {
			// A failure here is only logged, so callers receive null and must check for it.
			conn = DriverManager.getConnection(DRIVER_NAME_FOR_DBCP + dbName);
			// With auto-commit off, every change stays uncommitted until the caller commits.
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			Logger.ERROR("Failed to create/get connection from the pool: ", e);
		}
		return conn;
	}
	
	protected void closeConnection(Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("Connection to DB cannot be null.");
		}
		try {
			connection.close();
		} catch (SQLException e) {
			Logger.ERROR("Failed to close the connection to threshold DB: ", e);
		}
	}

	public void shutdown() {
		try {
			// Opens a direct, non-pooled connection to the raw URL; any failure, including one
			// from SHUTDOWN, is only logged.
			Connection conn = DriverManager.getConnection(this.dbUrl + ";shutdown=true");
			Statement stmt = conn.createStatement();
			stmt.execute("SHUTDOWN");
			conn.commit();
			conn.close();
		} catch (Exception ex) {
			Logger.ERROR("Error in shutdown the Threshold database: ", ex);
		}
	}

	/**
	 * A missing or unreadable file throws IOException, which leaves the constructor before any
	 * pool is built.
	 */
	private Properties loadParams(String fileName) throws IOException {
		Properties prop = new Properties();
		FileInputStream file = new FileInputStream(fileName);
		try {
			prop.load(file);
		} finally {
			file.close();
		}
		return prop;
	}
}
