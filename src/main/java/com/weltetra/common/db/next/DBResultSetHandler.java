/*
 * DbUtils result-set handler subtype that adds no methods of its own.
 */
package com.weltetra.common.db.next;

import org.apache.commons.dbutils.ResultSetHandler;

public interface DBResultSetHandler<T> extends ResultSetHandler<T> {
}
