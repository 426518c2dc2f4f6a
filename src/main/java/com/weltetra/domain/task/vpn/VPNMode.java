/*
 * Maps numeric VPN mode codes to enum values; getInstance falls back to NONE for any unknown code,
 * so 1 gives REGULAR and 5 gives NONE.
 */
package com.weltetra.domain.task.vpn;

public enum VPNMode {
    NONE(0),
    REGULAR(1);

    int code;

    VPNMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VPNMode getInstance(int code) {
        for (VPNMode mode : VPNMode.values()) {
            if (mode.code == code)
                return mode;
        }

        return VPNMode.NONE;
    }

}
