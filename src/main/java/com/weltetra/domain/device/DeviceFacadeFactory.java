package com.weltetra.domain.device;

import com.weltetra.common.SiteException;

public class DeviceFacadeFactory {
    private static DeviceFacade deviceFacade;



    private DeviceFacadeFactory() {}

    /**
     * The method lock makes concurrent first calls wait, so the facade is cached only after
     * its init has succeeded.
     */
    public static synchronized DeviceFacade getDeviceFacade() throws SiteException {
        if (deviceFacade == null) {
            synchronized(DeviceFacade.class) {
                if (deviceFacade == null) {
                    DeviceFacadeImpl facade = new DeviceFacadeImpl();
                    // initialize the newly created facade
                    facade.init();
                    deviceFacade = facade;
                }
            }
        }
        return deviceFacade;
    }
}
