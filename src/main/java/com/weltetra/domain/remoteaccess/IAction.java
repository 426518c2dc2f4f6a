/*
 * A single no-argument action; TunnelRequest gathers these from its listeners.
 */
package com.weltetra.domain.remoteaccess;

public interface IAction {
public void execute();
}
