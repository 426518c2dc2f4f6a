package com.weltetra.domain.collection.data;

import com.weltetra.common.SiteException;
import com.weltetra.logger.Logger;

/**
 * Factory for DataCollectionDB.
 */
public class DataCollectionDBFactory {

    /**
     * One shared instance, created on the first request and reused afterwards.
     */
    private static DataCollectionDB _dataCollectionDB = null;

    /**
     * Creates a new DataCollectionDB, if not already exists
     * @return The newly created DataCollectionDB Object
     * @throws SiteException when the DataCollectionDB can't be created
     */
    public static synchronized DataCollectionDB createDataCollectionDB() throws SiteException {

        try {
            // The method is synchronized, so concurrent first calls still create only one
            // DataCollectionDB.
            if (_dataCollectionDB == null) {
                _dataCollectionDB = new DataCollectionDB();
            }
            return _dataCollectionDB;

        } catch (Exception e) {
            // A construction failure leaves the field null, so the next call tries again.
            Logger.ERROR("DataCollectionDB::createDataCollectionDB ", e);
            throw new SiteException("DataCollectionDB::createDataCollectionDB " + e.getMessage());
        }
    }

}
