/*
 * Binds DBTemplate to the threshold database: the URL comes from ConfigurationParameters, the pool
 * is registered as "ThresholdDB", and properties are read from db_connection.properties in the
 * configuration directory.
 */
package com.weltetra.common.db;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;

import java.io.IOException;

public final class ThresholdDBTemplate extends DBTemplate {

	private static final String DB_NAME = "ThresholdDB";
	private static final String PROPERTIES_FILE_NAME = "db_connection.properties";

	public ThresholdDBTemplate() throws IOException, ClassNotFoundException {
		super(ConfigurationParameters.getInstance().getThresholdDbURL(), DB_NAME, getPropertiesPath());
	}

	private static String getPropertiesPath() {
		StringBuilder builder = new StringBuilder();
		SiteManagerFactory.getSiteManager();
        // The file name is appended with no separator, so the configuration path must end with
        // one.
        return builder.append(SiteManager.getPathForConfiguration()).append(PROPERTIES_FILE_NAME).toString();
	}

}
