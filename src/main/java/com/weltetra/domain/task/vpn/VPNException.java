/*
 * Site exception that VPNService raises when the VPN server is missing or fails to start in time.
 */
package com.weltetra.domain.task.vpn;

import com.weltetra.common.SiteException;

public class VPNException extends SiteException {
    public VPNException(boolean success, String s, String errMsgID, Object[] msgParams) {
        super(success, s, errMsgID, msgParams);
    }
}
