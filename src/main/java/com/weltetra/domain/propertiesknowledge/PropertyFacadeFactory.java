/*
 * Creates the PropertyFacade implementation only on the first request and returns that same
 * instance on every later call.
 */
package com.weltetra.domain.propertiesknowledge;

public class PropertyFacadeFactory {

    private static volatile PropertyFacade propertyFacade;

    public static PropertyFacade getInstance() throws Exception {
        // The volatile field and the second check inside the lock make concurrent first calls
        // create only one instance; once it exists, calls skip the lock.
        if (propertyFacade == null) {
            synchronized (PropertyFacade.class) {
                if (propertyFacade == null) {
                    propertyFacade = new PropertyFacadeImpl();
                }
            }
        }
        return propertyFacade;
    }
}
