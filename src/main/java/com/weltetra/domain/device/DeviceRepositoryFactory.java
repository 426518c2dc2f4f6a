/*
 * Lazily creates one shared DeviceRepositoryImpl with double-checked locking; the volatile field
 * lets threads that skip the lock see a fully built instance.
 */
package com.weltetra.domain.device;

public class DeviceRepositoryFactory {
    private static volatile DeviceRepository deviceRepository;

    public static DeviceRepository getDeviceRepository() {
        if (deviceRepository == null) {
            synchronized(DeviceRepository.class) {
                if (deviceRepository == null)
                    deviceRepository = new DeviceRepositoryImpl();
            }
        }
        return deviceRepository;
    }

}
