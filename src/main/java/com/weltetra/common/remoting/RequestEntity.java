/*
 * Base class for requests handed to the communication layer. It stores the request type, the
 * status handler, the server id and the destination ids. Each subclass supplies the target URL,
 * the header parameters, and what to do with the response object.
 */
package com.weltetra.common.remoting;

import java.util.Map;

public abstract class RequestEntity {

    private RequestStatusAndResultHandler requestStatusHandler;
    private RequestEntityType requestEntityType;
    /**
     * The constructor always overwrites this empty default, so a null argument leaves the field
     * null.
     */
    private String destinationIds = "";
    private String serverId;

    RequestEntity(RequestEntityType requestEntityType,
            RequestStatusAndResultHandler requestStatusHandler, String serverId,
            String destinationIds) {

        this.requestEntityType = requestEntityType;
        this.requestStatusHandler = requestStatusHandler;
        this.serverId = serverId;
        this.destinationIds = destinationIds;
    }

    public RequestEntityType getRequestEntityType() {
        return requestEntityType;
    }

    public RequestStatusAndResultHandler getRequestStatusHandler() {
        return requestStatusHandler;
    }
    @Override
    public String toString() {
        // Renders e.g. " Type - GET_TOOLKIT, destinationId - " when no destination is set.
        // requestEntityType must be non-null.
        StringBuilder builder = new StringBuilder(" Type - ");
        builder.append(requestEntityType.name());
        builder.append(", destinationId - ");
        builder.append(destinationIds);
        return builder.toString();
    }

    /**
     * Receives the response object and a success flag. The subclasses shown here return at once
     * when the flag is false.
     */
    public abstract void processRequestResponse(Object o, boolean isRequestSucceed);

    public abstract Map<String, String> getRequestHeaderParameters();

    public abstract String getTargetURL();

    public String getDestinationIds() {
        return destinationIds;
    }

    public String getServerId() {
        return serverId;
    }

}
