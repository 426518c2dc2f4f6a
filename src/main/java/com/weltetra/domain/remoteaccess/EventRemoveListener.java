/*
 * Scheduled 5 ms ahead by ChannelSnifferListener for local requests, it asks TunnelingClient to
 * remove the listener on its port, logging any failure and scheduling nothing further.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.util.Date;

public class EventRemoveListener extends AbsEvent {

    protected EventRemoveListener(int port) {
        super("Remove-Listener Event", port, new Date(System.currentTimeMillis() + 5));
    }

    protected AbsEvent dispatch() {
        try {
            TunnelingClient.getInstance().removeListener("0.0.0.0", _port);
        } catch (Exception e) {
            Logger.ERROR("Failed to perform TunnelingClient.removeListener" + this.toString(), e);
        }

        return null;
    }

}
