/*
 * Scheduled event that, when dispatched, asks DeviceService to send the device list, logs any
 * Throwable instead of propagating it, and returns null.
 */
package com.weltetra.domain.device;

import com.weltetra.common.scheduler.Event;
import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.List;

public class DeviceInventorySender extends Event {

    public DeviceInventorySender(Date dateToExecute) {
        super(dateToExecute);
    }

    @Override
    protected List<Event> dispatch() {
        try {
            DeviceService.getInstance().sendDeviceList();
        }
        catch (Throwable e) {
            Logger.ERROR("Fatal error has occurred during job execution", e);
        }

        return null;
    }

}
