/*
 * Kinds of request entity, each with a fixed integer id from 0 to 4, returned by getId.
 */
package com.weltetra.common.remoting;

public enum RequestEntityType {
    SEND_MESSAGE(0),
    GET_TOOLKIT_INDEX(1),
    GET_TOOLKIT(2),
    GET_MESSAGE(3),
    CHECK_COMMUNICATION(4);

    private int id;

    RequestEntityType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
