package com.weltetra.domain.device;

import com.weltetra.common.SiteException;

public class DeviceFacadeFactory {
    private static DeviceFacade deviceFacade;



    private DeviceFacadeFactory() {}

    /**
     * The method lock makes concurrent first calls wait, so the facade is created and init is
     * called only on the first call.
     */
    public static synchronized DeviceFacade getDeviceFacade() throws SiteException {
        if (deviceFacade == null) {
            synchronized(DeviceFacade.class) {
                if (deviceFacade == null) {
                    deviceFacade = new DeviceFacadeImpl();
                    // initialize the newly created facade
                    ((DeviceFacadeImpl)deviceFacade).init();
                }
            }
        }
        return deviceFacade;
    }
}
