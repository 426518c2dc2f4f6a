/*
 * Lets an entity decide for itself whether it satisfies a Filter's criteria.
 */
package com.weltetra.common.tool.filter;

public interface Filterable
{
	public boolean isMatchFilter(Filter filter);
}
