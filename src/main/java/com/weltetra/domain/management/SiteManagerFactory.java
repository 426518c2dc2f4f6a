/*
 * Creates one shared SiteManager on the first request and returns it on later calls.
 * Synchronization makes concurrent first callers share one instance.
 */
package com.weltetra.domain.management;

import com.weltetra.common.IMessageConstants;
import com.weltetra.logger.Logger;

public class SiteManagerFactory {

    public synchronized static SiteManager getSiteManager() {
        try {
            if (_siteManager == null) {
                _siteManager = new SiteManager();
            }
        } catch (Exception e) {
            Logger.ERROR(IMessageConstants.c_MSG_ADM_UNABLE_TO_GET_SITEMANAGER, null, e); //$NON-NLS-1$
        }

        return _siteManager;
    }

    private static SiteManager _siteManager = null;

}
