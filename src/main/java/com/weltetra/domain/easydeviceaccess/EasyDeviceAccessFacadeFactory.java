/*
 * Lazily creates one shared EasyDeviceAccessFacadeImpl, using double-checked locking on a volatile
 * field, and wraps an IOException from loading the configuration in SiteException.
 */
package com.weltetra.domain.easydeviceaccess;

import com.weltetra.common.SiteException;

import java.io.IOException;

public class EasyDeviceAccessFacadeFactory {

    private static volatile EasyDeviceAccessFacade instance;

    public static EasyDeviceAccessFacade getInstance() throws Exception {
        if (instance == null) {
            // volatile makes a thread that skips the lock see a fully built instance.
            synchronized (EasyDeviceAccessFacadeImpl.class) {
                if (instance == null) {
                    try {
                        instance = new EasyDeviceAccessFacadeImpl();
                    } catch (IOException ioe) {
                        throw new SiteException(ioe);
                    }
                }
            }
        }
        return instance;
    }
}
