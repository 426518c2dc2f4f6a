/*
 * Lists the fields a file listing can be sorted by, as passed to getAllSorted.
 */
package com.weltetra.domain.filedistribution.filesharing;

public enum SortField
{
    NAME, UPLOAD_DATE, SIZE;
}
