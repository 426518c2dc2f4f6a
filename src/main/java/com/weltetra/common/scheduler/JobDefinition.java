/*
 * Holds a job's name, group and job-logic class, all required and final, plus a mutable map of job
 * data. QuartzFactory reads these to build a Quartz JobDetail and gets the map through getContext
 * as a copy.
 */
package com.weltetra.common.scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Define a job. All information required to run a job is consolidated.
 */
public class JobDefinition {

	private final String name;

	private final String group;

	private final Class<? extends AbstractJobLogic> jobLogic;

	/**
	 * Filled only through addJobDataToMap and never handed out directly, since getContext returns
	 * a copy.
	 */
	private final Map<String, Object> context;

	/**
	 * Create JobDefinition with name and group, and job logic.
	 * 
	 * @param name
	 * @param group
	 * @param jobLogicClass
	 */
	public JobDefinition(String name, String group, Class<? extends AbstractJobLogic> jobLogicClass) {

		if (name == null || group == null)
			throw new IllegalArgumentException("must provide both name and group");
		else {
			this.name = name;
			this.group = group;
		}

		if (jobLogicClass != null)
			this.jobLogic = jobLogicClass;
		else
			throw new IllegalArgumentException("must provide the jobLogic class to run");

		this.context = new HashMap<String, Object>();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("JobDefinition: ");
		sb.append("Name: ");
		sb.append(name);
		sb.append(", Group: ");
		sb.append(group);
		sb.append(", Class to run: ");
		sb.append(jobLogic.toString());
		sb.append(", Context params are: ");
		sb.append(context);
		return sb.toString();
	}

	public String getGroup() {
		return group;
	}

	public Class<? extends AbstractJobLogic> getJobLogicClass() {
		return jobLogic;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a fresh HashMap, so changes made by the caller never reach this definition; visible
	 * only inside the package.
	 */
	Map<String, Object> getContext() {
		return new HashMap<String, Object>(this.context);
	}

	/**
	 * A repeated key replaces the earlier value, and HashMap accepts null keys and values.
	 */
	public void addJobDataToMap(String key, Object value) {
		this.context.put(key, value);

	}
}
