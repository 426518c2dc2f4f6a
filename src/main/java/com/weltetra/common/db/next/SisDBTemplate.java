/*
 * Holds the one shared NextDBTemplate for the database at the Sis URL from
 * ConfigurationParameters, reading connection properties from db_connection.properties in the
 * configuration directory.
 */
package com.weltetra.common.db.next;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;

public final class SisDBTemplate extends NextDBTemplate {
	
	private static final String PROPERTIES_FILE_NAME = "db_connection.properties";

	/**
	 * The holder class defers construction until getInstance first touches it, and JVM class
	 * initialization runs it once even under concurrent calls; a throwing constructor makes that
	 * call fail with ExceptionInInitializerError.
	 */
	private static class Singleton {
		static final SisDBTemplate instance = new SisDBTemplate();
	}

	public static SisDBTemplate getInstance() {
		if (Singleton.instance == null) {
			throw new IllegalStateException("DataCollectionRepository can't be initialized");
		}
		return Singleton.instance;
	}

	private SisDBTemplate() {
		super(ConfigurationParameters.getInstance().getSisDbURL(), getPropertiesPath());
	}
	
	private static String getPropertiesPath() {
		StringBuilder builder = new StringBuilder();
		SiteManagerFactory.getSiteManager();
        	return builder.append(SiteManager.getPathForConfiguration()).append(PROPERTIES_FILE_NAME).toString();
	}

}
