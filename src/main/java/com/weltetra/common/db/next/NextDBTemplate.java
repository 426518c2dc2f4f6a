package com.weltetra.common.db.next;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.hsqldb.jdbc.JDBCPool;

/**
 * A set of helpful methods to work with JDBC: allocate and release connections, execute queries and such. This class encapsulate the
 * try..catches to deal with checked JDBC exceptions, in favour of readability.
 *
 */
public abstract class NextDBTemplate {

	private static final String DRIVER_NAME = "org.hsqldb.jdbcDriver";
	/**
	 * Returns the first column of the first row. queryForLong casts it to Long.
	 */
	private static final ScalarHandler<Long> LONG_HANDLER = new ScalarHandler();

	private QueryRunner queryRunner;

	/**
	 * Subclasses must use the protected constructor, so every instance has a queryRunner.
	 */
	@SuppressWarnings("unused")
	private NextDBTemplate() {
	}

	/**
	 * A QueryRunner built on a DataSource takes a connection per call and closes it afterwards.
	 * Because the pool's default autocommit is true, each update commits on its own.
	 */
	protected NextDBTemplate(String dbURL, String propertiesFileAbsolutePath) {
		queryRunner = new QueryRunner(createDataSourceDPCP(dbURL, propertiesFileAbsolutePath));
	}

	@SuppressWarnings("unused")
	private static DataSource createDataSourceHSQLPool(String connectURI, String propertiesFileAbsolutePath) {
		JDBCPool pool;
		try {
			pool = new JDBCPool();
			pool.setUrl(connectURI);
			pool.setProperties(loadParams(propertiesFileAbsolutePath));
			return pool;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call builds a separate pool with default GenericObjectPool limits. The returned
	 * DataSource is its only handle. A missing driver or properties file surfaces as a
	 * RuntimeException.
	 */
	public static DataSource createDataSourceDPCP(String connectURI, String propertiesFileAbsolutePath) {
		try {
			Class.forName(DRIVER_NAME);
			Properties prop = loadParams(propertiesFileAbsolutePath);
			// Connection factory used by the pool to open new connections to the DB.
			ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI, prop);
			// Factory class that generates prepared statement pools.
			KeyedObjectPoolFactory stmtPool = new GenericKeyedObjectPoolFactory(null);
			// object pool instance to store the database connections.
			ObjectPool connectionPool = new GenericObjectPool(null);
			// Wires the connection factory, the connection pool and the statement pool together.
			new PoolableConnectionFactory(connectionFactory, connectionPool, stmtPool, null, false, true);
			
			return new PoolingDataSource(connectionPool);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}

	private static Properties loadParams(String fileName) throws IOException {
		Properties prop = new Properties();
		FileInputStream file = new FileInputStream(fileName);
		try {
			prop.load(file);
		} finally {
			file.close();
		}
		return prop;
	}

	/**
	 * Returns a single long result. Useful for queries like "SELECT COUNT(*)", "SELECT SUM(...)" and the likes
	 */
	public long queryForLong(String sql) {
		// The first column must come back as a Long. With no rows the handler returns null, which
		// fails on unboxing.
		return query(sql, LONG_HANDLER);
	}

	/**
	 * handleSQLException always throws, so the null and 0 returns after it in every query and
	 * update method are never reached.
	 */
	public <T> T query(String sql, ResultSetHandler<T> rsh, Object... params) {
		try {
			return queryRunner.query(sql, rsh, params);
		} catch (SQLException e) {
			handleSQLException(e);
			return null;
		}
	}

	public <T> T query(String sql, ResultSetHandler<T> rsh) {
		try {
			return queryRunner.query(sql, rsh);
		} catch (SQLException e) {
			handleSQLException(e);
			return null;
		}
	}

	/**
	 * Binds exactly one parameter.
	 */
	public int update(String sql, Object param) {
		try {
			return queryRunner.update(sql, param);
		} catch (SQLException e) {
			handleSQLException(e);
			return 0;
		}
	}

	public int update(String sql, Object... params) {
		try {
			return queryRunner.update(sql, params);
		} catch (SQLException e) {
			handleSQLException(e);
			return 0;
		}
	}

	public int update(String sql) {
		try {
			return queryRunner.update(sql);
		} catch (SQLException e) {
			handleSQLException(e);
			return 0;
		}
	}

	private void handleSQLException(SQLException e) {
		throw new RuntimeException(e);
	}
}
