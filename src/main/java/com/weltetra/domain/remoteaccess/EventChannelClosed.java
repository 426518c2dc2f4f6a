/*
 * Deferred handling of a closed channel, scheduled 5 ms ahead: dispatch asks ChannelsHolder to
 * terminate the given listener, then executes the returned actions after that synchronized call
 * has returned, so alarms and session saving run outside the holder's lock. Exceptions are logged,
 * and no follow-up event is returned.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class EventChannelClosed extends AbsEvent {
    private ChannelSnifferListener channelSnifferListener;

    protected EventChannelClosed(int port, ChannelSnifferListener channelSnifferListener) {
        super("Channel Closed Event", port, new Date(System.currentTimeMillis() + 5));
        this.channelSnifferListener = channelSnifferListener;
    }

    protected AbsEvent dispatch() {
        try {
            ChannelsHolder map = TunnelingClient.getInstance().getChannelsHolder();
            Vector<IAction> vecOfActions = map.ACTION_channelClosed(new Integer(_port), this.channelSnifferListener);
            if (vecOfActions != null) {
                Iterator<IAction> iter = vecOfActions.iterator();
                while (iter.hasNext()) {
                    IAction action = iter.next();
                    action.execute();
                }

            }
        } catch (Exception e) {
            Logger.ERROR("Failed to perform ACTION_channelClosed" + this.toString(), e);
        }
        return null;
    }

}
