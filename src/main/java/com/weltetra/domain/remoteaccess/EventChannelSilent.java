package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.util.Date;

/**
 Scheduled check whether the tunnel on the port is silent; the event returned
 by the check, if any, is scheduled again.
 */
public class EventChannelSilent extends AbsEvent {

    protected EventChannelSilent(int port, Date eventTime) {
        super("Check-Silent-Channel Event", port, eventTime);
        Logger.SYSTEM(" Create EventChannelSilent to be raised at " + eventTime + this.toString());
    }

    protected AbsEvent dispatch() {
        try {
            Logger.SYSTEM("Dispatch EventChannelSilent -" + this.toString());
            ChannelsHolder map = TunnelingClient.getInstance().getChannelsHolder();
            // A non-null result from checkIfSilent is scheduled again by AbsEvent.run. Null ends
            // the checks, which also happens once the port is removed.
            return map.ACTION_checkSilentTunnel(new Integer(_port));
        } catch (Exception e) {
            Logger.ERROR("Failed to check if the tunnel is silent " + this.toString(), e);
        }
        return null;
    }

}
