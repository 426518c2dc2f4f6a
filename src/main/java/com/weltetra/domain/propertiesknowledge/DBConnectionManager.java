package com.weltetra.domain.propertiesknowledge;

import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * This class manages the DB connections for Analysis rule Threshold DB.
 *
 */
class DBConnectionManager {

    /**
     * The field is volatile so the unlocked check in getInstance never sees a partly built
     * instance.
     */
    private static volatile DBConnectionManager connectionManager;
    private final String DB_NAME = "ThresholdDB";
    /**
     * The site data path must end with a separator. The result has the form
     * "<siteData>ThresholdDB/ThresholdDB", a file database inside its own folder.
     */
    public final String DB_URL = "jdbc:hsqldb:file:" + SiteManager.getPathForSiteData() + DB_NAME + File.separator + DB_NAME;
    private final String DRIVER_NAME = "org.hsqldb.jdbcDriver";
    /**
     * A pooled connection URL is this prefix plus the pool name registered below.
     */
    private final String DRIVER_NAME_FOR_DBCP = "jdbc:apache:commons:dbcp:";
    private final String PROPERTIES_FILE_NAME = "db_connection.properties";

    /*
     * this will create a database connection using Apache Commons DBCP.
     */
    private DBConnectionManager() throws Exception {
        //create connection using DBCP Driver.

        try {
            // This loads the HSQLDB driver so DriverManager can resolve jdbc:hsqldb URLs.
            Class.forName(DRIVER_NAME);

            SiteManagerFactory.getSiteManager();
            Properties prop = loadParams(SiteManager.getPathForConfiguration() + PROPERTIES_FILE_NAME);
            // With ";shutdown=true", HSQLDB shuts the database down when its last connection
            // closes.
            ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(DB_URL + ";shutdown=true", prop);

            GenericObjectPool connectionPool = new GenericObjectPool(null);
            KeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null);

            // the factory attaches itself to the connection pool
            new PoolableConnectionFactory(connectionFactory, connectionPool, stmtPool, null, false, true);

            // Pool sizes come from system properties, with defaults of 10 max active, 10 max idle
            // and 15 min idle.
            connectionPool.setMaxActive(Integer.parseInt(System.getProperty("siteServer.db.maxActive", "10")));
            connectionPool.setMaxIdle(Integer.parseInt(System.getProperty("siteServer.db.maxIdle", "10")));
            connectionPool.setMinIdle(Integer.parseInt(System.getProperty("siteServer.db.minIdle", "15")));

            PoolingDriver driver = new PoolingDriver();

            // The pool is registered under DB_NAME, the name getConnection appends to the DBCP
            // prefix.
            driver.registerPool(DB_NAME, connectionPool);

            Logger.SYSTEM("VSE has connected to " + DB_URL + " database...");
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is rewrapped; any other exception leaves the constructor
            // unchanged.
            throw new Exception("Error to create AnalysisRulesThreshold database connection. ERROR:" + e.getMessage());
        }
    }

    /**
     * Returns an existing instance of DBConnectionManager if exist, or create it and returns it.
     * @return DBConnectionManager
     */
    static DBConnectionManager getInstance() throws Exception {

        // Double-checked locking means only the first callers pay for synchronization.
        if (connectionManager == null) {
            synchronized (DBConnectionManager.class) {
                if (connectionManager == null) {
                    try {
                        connectionManager = new DBConnectionManager();
                    } catch (Exception e) {
                        // A failed construction leaves the instance null, so the next call tries
                        // again.
                        connectionManager = null;
                        throw e;
                    }
                }
            }
        }

        return connectionManager;
    }

    /**
     * Returns a {@link Connection} which is set with a pooling driver.
     * The thread using this Connection has to close the connection once the work is done.
     *
     * @return {@link Connection}, null if failed to get the connection.
     */
    Connection getConnection() {
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(DRIVER_NAME_FOR_DBCP + DB_NAME);
            // With auto-commit off, writes on this connection take effect only when committed.
            conn.setAutoCommit(false);
            // This makes HSQLDB write its log at each commit instead of on a timer. It is
            // reapplied to every connection handed out.
            conn.createStatement().execute("SET WRITE_DELAY FALSE");
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (SQLException e) {
        	Logger.ERROR("failed to create/get connection from the pool: ", e);
        }

        // The result is null when the pool fails, so callers must check it.
        return conn;
    }

    /**
     * Shuts down the Threshold database.
     * 
     */
    void shutdown() {
        try {
            // This connects by the direct file URL, outside the pool.
            Connection conn = DriverManager.getConnection(DB_URL + ";shutdown=true");
            conn.commit();
            conn.createStatement().execute("SHUTDOWN");
            conn.close();
        } catch (Exception ex) {
        	Logger.ERROR("Error in shutdown the Threshold database: ", ex);
        } 
    }

    /*
     * Loads the connection properties from the given file.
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
