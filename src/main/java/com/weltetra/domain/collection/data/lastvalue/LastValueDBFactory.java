/*
 * Keeps one LastValueDB per PL id string for the whole process, so repeated getDB calls for the
 * same id share one database object; entries are never removed.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

public class LastValueDBFactory {

    private final static int c_PL_NUM = 5;

    private static Hashtable _dbTable = new Hashtable(c_PL_NUM);

    /**
     * Synchronized so two threads asking for a new id cannot both miss the lookup and each build a
     * database. Any failure, including a null id or a failing LastValueDB constructor, is logged
     * and rethrown as SiteException.
     */
    public static synchronized LastValueDB getDB(String i_plid) throws SiteException {
        try {
            // The key is the hex form of the id's bytes in the platform default charset.
            String key = HexUtils.convert(i_plid.getBytes());
            LastValueDB lvdb = null;
            Object oDB = _dbTable.get(key);
            if (oDB == null) {
                lvdb = new LastValueDB(i_plid);
                _dbTable.put(key, lvdb);
            } else {
                lvdb = (LastValueDB) oDB;
            }
            return lvdb;
        } catch (Exception ex) {
            Logger.ERROR("Failed to create Last Values DB for PL ID=" + i_plid + '.', ex);
            throw new SiteException("Failed to create Last Values DB");
        }
    }
}
