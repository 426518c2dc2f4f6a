/*
 * Deferred activation of a tunnel, scheduled 5 ms ahead: dispatch calls
 * ChannelsHolder.ACTION_channelOpened for the port and executes the returned actions, if any,
 * outside the holder's lock. Failures are logged, and returning null means nothing is rescheduled.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class EventChannelOpened extends AbsEvent {

    protected EventChannelOpened(int port) {
        super("Channel Opened Event", port, new Date(System.currentTimeMillis() + 5));
    }

    protected AbsEvent dispatch() {
        try {
            ChannelsHolder map = TunnelingClient.getInstance().getChannelsHolder();
            Vector<IAction> vecOfActions = map.ACTION_channelOpened(new Integer(_port));
            if (vecOfActions != null) {
                Iterator<IAction> iter = vecOfActions.iterator();
                while (iter.hasNext()) {
                    IAction action = iter.next();
                    action.execute();
                }

            }
        } catch (Exception e) {
            Logger.ERROR("Failed to perform ACTION_channelOpened" + this.toString(), e);
        }
        return null;
    }

}
