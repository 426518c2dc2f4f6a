/*
 * Process-wide registry of tunnel requests keyed by local port, held as a HashMap subclass behind
 * a lazily created singleton. The synchronized ACTION_ methods are the state changes the events
 * call: adding a request, opening and closing channels, silence checks, finishing a request and
 * tearing everything down when the bridge connection fails. Most of them return actions or a
 * follow-up event instead of running them, so callers execute them after the lock is released.
 */
package com.weltetra.domain.remoteaccess;

import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ChannelsHolder extends HashMap implements IConstant {

    private static final long serialVersionUID = 1L;

    private ChannelsHolder() {
        super(10);
    }

    /**
     * Holder class: the instance is built when getInstance first touches it, and class
     * initialization guarantees it is built only once.
     */
    private static class Singleton {
        public static ChannelsHolder instance = new ChannelsHolder();

    }

    protected static ChannelsHolder getInstance() {
        return Singleton.instance;
    }

    /**
     * Plain lookup by port; returns null for an unknown port.
     */
    protected TunnelRequest getChannelEntity(Integer key) {
        return (TunnelRequest) super.get(key);

    }

    /**
     * Returns 0 after storing the request, or 1 without replacing anything when the port is taken,
     * so the first request on a port keeps it.
     */
    protected synchronized short ACTION_addNewRequest(TunnelRequest tr) {
        Logger.SYSTEM("Add new Tunnel Request" + tr.toString());
        Integer key = new Integer(tr.getlocalPort());
        TunnelRequest oldTr = (TunnelRequest) super.get(key);
        if (oldTr != null) {
            // port already in use
            return 1;
        }
        super.put(key, tr);
        return 0;
    }

    /**
     * Removes the request, marks it inactive and clears its listener list; returns that request's
     * actions, or null when the port is unknown.
     */
    protected synchronized Vector<IAction> ACTION_requestFinished(Integer key) {
        Logger.SYSTEM("Remove the Tunnel Request " + key.toString());
        Vector<IAction> vecOfActions = null;
        TunnelRequest tr = (TunnelRequest) super.remove(key);
        if (tr == null) {
            Logger.ERROR("Can't find Tunnel Request for " + key);
        } else {
            vecOfActions = tr.setAsInactive();
            tr.getChannelSnifferListener().clear();
        }
        return vecOfActions;
    }

    /**
     * Ends only the given listener's activation while the request stays mapped; local tunnels also
     * schedule a notice that the local connection ended.
     */
    protected synchronized Vector<IAction> ACTION_channelClosed(Integer key, ChannelSnifferListener channelSnifferListener) {
        Vector<IAction> vecOfActions = null;
        TunnelRequest tr = (TunnelRequest) super.get(key);
        if (tr == null) {
            Logger.ERROR("Can't find Tunnel Request for " + key.toString());
        } else {
            vecOfActions = channelSnifferListener.terminate();
            if (tr.isLocal()) {
                AbsEvent event = new EventNotifyLocalConnectionEnded(key, tr.getTaskIdentifier());
                ThreadPoolScheduler.ScheduleEvent(event);
            }
        }
        return vecOfActions;
    }

    /**
     * Null when the port is gone, which ends the chain of silence checks because AbsEvent.run
     * schedules nothing for null.
     */
    protected synchronized AbsEvent ACTION_checkSilentTunnel(Integer key) {
        AbsEvent event = null;
        TunnelRequest tr = (TunnelRequest) super.get(key);
        if (tr == null) {
            Logger.WARNING("Can't find Tunnel Request for " + key.toString() + ". It may have been finished already. ");
        } else {
            event = tr.checkIfSilent();
        }

        return event;
    }

    /**
     * Set the tunnel as active and create audit accordingly
     *
     * @param key
     *            - the local port of the tunnel request
     * @return the actions to execute, or null
     */
    protected synchronized Vector<IAction> ACTION_channelOpened(Integer key) {
        // A port that is no longer mapped yields no actions.
        TunnelRequest tr = (TunnelRequest) super.get(key);
        if (tr == null) {
            Logger.WARNING("Can't find Tunnel Request for " + key.toString() + ". It may have been finished already. ");
            return null;
        }
        return tr.setAsActive();
    }

    /**
     * Marks every request inactive and appends its actions to the caller's vector, which therefore
     * must not be null when any request yields actions, then empties the map. Returns the task
     * identifiers of all removed requests; for example, two tunnels give two identifiers.
     */
    protected synchronized Vector ACTION_connectionBreaksDown(Vector<IAction> vecOfActions) {
        Logger.SYSTEM("Connection with the Remote Access Bridge failed.");
        Vector vecOfTaskIden = new Vector(5);

        Set set = this.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            TunnelRequest tr = (TunnelRequest) this.get(key);
            if (tr != null) {
                Vector<IAction> actions = tr.setAsInactive();
                tr.getChannelSnifferListener().clear();
                vecOfTaskIden.add(tr.getTaskIdentifier());
                if (actions != null) {
                    vecOfActions.addAll(actions);

                }
            }
        }
        super.clear();
        return vecOfTaskIden;
    }

    /**
     * Collects every currently active listener across the listener lists of all requests.
     */
    synchronized ArrayList getActiveTunnels() {
        Logger.LOG("Get all the Active tunnels.");
        ArrayList list = new ArrayList(5);
        Set set = this.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            TunnelRequest tr = (TunnelRequest) this.get(key);
            ArrayList listeners = tr.getChannelSnifferListener();
            for (int i = 0; i < listeners.size(); i++) {
                ChannelSnifferListener channelSnifferListener = (ChannelSnifferListener) listeners.get(i);
                if (channelSnifferListener.isActive()) {
                    list.add(channelSnifferListener);
                }
            }
        }
        return list;
    }

}
