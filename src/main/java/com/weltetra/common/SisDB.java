/*
 * Provides one lazily created, process-wide access point to an HSQLDB database whose connections
 * come from a commons-dbcp pool. Creation reads the URL from the configuration, then checks that
 * the database's .script and .properties files exist, then builds the pool and registers it under
 * the name "SisDB". Callers then borrow connections through the dbcp driver URL. Static helpers
 * work directly on the database files under the site data path: they delete the runtime files,
 * restore the configuration files from the backup path, or test whether the .data file exists.
 */
package com.weltetra.common;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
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

/**
 * This bean hold the DB connection and DB operations.
 * Connection is pooling by apache dbcp with HSQLDB.
 */
@SuppressWarnings("unchecked")
public class SisDB {

	private static final String c_DRIVER_NAME = "org.hsqldb.jdbcDriver";
	private static final String c_DRIVER_NAME_FOR_DBCP = "jdbc:apache:commons:dbcp:";
	private static final String c_PROPERTIES_FILE_NAME = "db_connection.properties";

	public static final String c_PTH_SITE_SERVER_DB_NAME = "SisDB"
		+ ISiteConstants.c_FILE_SEPERATOR;
	/**
	 * Computed once at class initialisation from the site data path; for example, it is that path
	 * followed by "SisDB" and the file separator.
	 */
	public static final String c_DB_ROOT_PATH = SiteManager.getPathForSiteData() 
		+ c_PTH_SITE_SERVER_DB_NAME;
	public static final String c_SITE_SERVER_DB_NAME = "SisDB";


	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile SisDB sisDB = null;

	private final String url;
	private boolean isShutdown = false;


	private SisDB() throws Exception {

		url = ConfigurationParameters.getInstance().getSisDbURL();

		checkValidityOfFiles();
		connPooling();

	}


	/**
	 * Getting new instance of Pool Connection for SisDB
	 *
	 * @return instance of SisDB
	 */
	public static SisDB getInstance() {

		// If construction fails, the error is logged and null is returned, and the next call tries
		// again because the field stays null.
		if (sisDB == null) {

			synchronized (SisDB.class) {

				try {
					if (sisDB == null) {
						sisDB = new SisDB();
					}
				}
				catch (Exception e) {
					Logger.ERROR("Failed to create SisDB.", e);
					sisDB = null;
				}

			}
		}

		return sisDB;

	}


	/**
	 * Checking that the files are exits.
	 *
	 * @throws IOException
	 */
	private void checkValidityOfFiles() throws IOException {

		// The path is recomputed here rather than taken from c_DB_ROOT_PATH, and both required
		// files must be present before any pool is built.
		String filePath = SiteManager.getPathForSiteData()
				+ c_PTH_SITE_SERVER_DB_NAME;

		String fileName = filePath + c_SITE_SERVER_DB_NAME + ".script";
		if (!HandleFiles.isExists(fileName)) {
			throw new IOException("The file " + fileName +
					" not exist, the database can't initialize.");
		}

		fileName = filePath + c_SITE_SERVER_DB_NAME + ".properties";
		if (!HandleFiles.isExists(fileName)) {
			throw new IOException("The file " + fileName +
					" not exist, the database can't initialize.");
		}

	}


	/**
	 * Init the commons-pool implementaion of SisDB.
	 *
	 * @throws Exception
	 */
	private void connPooling() throws Exception {

		SiteManagerFactory.getSiteManager();
		String confPath = SiteManager.getPathForConfiguration();

		Logger.LOG("Trying to connect to the Site Server database...");

		Class.forName(c_DRIVER_NAME); //load the driver
		// Reads the connection properties from db_connection.properties in the configuration
		// directory; a missing file makes construction fail.
		Properties prop = loadParams(confPath + c_PROPERTIES_FILE_NAME);

		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(
				url, prop);

		GenericObjectPool connectionPool = new GenericObjectPool(null);

		KeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null);

		// In DBCP 1.x this constructor installs itself as the factory of connectionPool, so the
		// object needs no reference. The null, false and true arguments are validation query,
		// default read-only and default auto-commit.
		new PoolableConnectionFactory(connectionFactory, connectionPool,
				stmtPool, null, false, true);

		// The pool limits come from system properties, with defaults of 100 active, 100 idle and
		// 15 minimum idle connections; a non-numeric value throws NumberFormatException and
		// getInstance returns null.
		connectionPool.setMaxActive(Integer.parseInt(System.getProperty(
				"siteServer.db.maxActive", "100")));

		connectionPool.setMaxIdle(Integer.parseInt(System.getProperty(
				"siteServer.db.maxIdle", "100")));

		connectionPool.setMinIdle(Integer.parseInt(System.getProperty(
				"siteServer.db.minIdle", "15")));

		PoolingDriver driver = new PoolingDriver();
		// The pool name must match the suffix used in getConnection: "jdbc:apache:commons:dbcp:" +
		// "SisDB".
		driver.registerPool(c_SITE_SERVER_DB_NAME, connectionPool);

		Logger.LOG("Site Server has connected to " + url
				+ " database...");

	}


	/**
	 * Loading the parameters from the prop file which fileName contain the path.
	 *
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private Properties loadParams(String fileName) throws IOException {

		Properties prop;
		FileInputStream file;

		prop = new Properties();
		file = new FileInputStream(fileName);
		try {
			prop.load(file);
		}
		finally {
			// Closing in finally releases the stream even when load throws.
			file.close();
		}

		return prop;

	}


	public boolean isShutdown() {
		return isShutdown;
	}


	/**
	 * Closing the connection.
	 */
	public void shutdown() {

		try {

			Logger.LOG("Start closing connection to SisDB...");
			// The flag is set before any work, so it reads true even if the shutdown below fails.
			isShutdown = true;
			// This opens a direct connection outside the pool, then commits and issues SHUTDOWN on
			// it. Errors are logged and not rethrown.
			Connection conn = DriverManager.getConnection(url + ";shutdown=true");
			try (Statement stmt = conn.createStatement()) {
				conn.commit();
				stmt.execute("SHUTDOWN");
			}
			finally {
				conn.close();
			}
			Logger.LOG("Connection to SisDB was closed!");

		}
		catch (Exception ex) {
			Logger.ERROR("Error in shutdown the database: ", ex);
		}

	}


	/**
	 * Getting new connection or connection from the pool.
	 *
	 * @return the connection
	 */
	public Connection getConnection() {

		Connection conn = null;

		try {

			conn = DriverManager.getConnection(c_DRIVER_NAME_FOR_DBCP +
					c_SITE_SERVER_DB_NAME);

			// Auto-commit is turned off, so callers must commit their own work. The method returns
			// null if the pool cannot supply a connection.
			conn.setAutoCommit(false);

		}
		catch (SQLException e) {
			Logger.ERROR("failed to create/get connection from the pool: ", e);
		}

		return conn;

	}


	public static void clearDB() {

		String fileNameBase = c_DB_ROOT_PATH + c_SITE_SERVER_DB_NAME;

		// Only the runtime files are removed; the .script and .properties files that
		// checkValidityOfFiles needs are kept.
		HandleFiles.deleteFile(fileNameBase + ".data");
		HandleFiles.deleteFile(fileNameBase + ".lck");
		HandleFiles.deleteFile(fileNameBase + ".log");
		HandleFiles.deleteDir(fileNameBase + ".tmp");

	}


	public static void revertConfig() {

		String targetFileNameBase = c_DB_ROOT_PATH + c_SITE_SERVER_DB_NAME;
		String sourceFileNameBase = SiteManager.getBackupPath() +
				c_SITE_SERVER_DB_NAME;

		// Replaces the current .properties and .script files with the copies found under the
		// backup path.
		HandleFiles.deleteFile(targetFileNameBase + ".properties");
		HandleFiles.deleteFile(targetFileNameBase + ".script");

		HandleFiles.copy(sourceFileNameBase + ".properties",
			targetFileNameBase + ".properties", false);

		HandleFiles.copy(sourceFileNameBase + ".script", targetFileNameBase +
				".script", false);

	}


	public static boolean isExist() {

		String targetFileNameBase = c_DB_ROOT_PATH + c_SITE_SERVER_DB_NAME;

		// Only the .data file is checked, so a database with just its .script file reports false.
		if (HandleFiles.isExists(targetFileNameBase + ".data")) {
			return true;
		}

		return false;

	}

}
