/*
 * Gives the ascending or descending direction for a sorted file listing.
 */
package com.weltetra.domain.filedistribution.filesharing;

public enum SortOrder
{
    ASC, DESC
}
