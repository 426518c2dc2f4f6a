/*
 * Request that carries a message file to a destination. It has no target URL and no header
 * parameters, and it ignores responses, so it only supplies the file, its name, size, type and id.
 * While the file is being handled it can be renamed with a .mov suffix and renamed back. The field
 * follows the new name only when the rename succeeds.
 */
package com.weltetra.common.remoting;

import com.weltetra.common.tool.HandleFiles;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class SendRequestEntity extends RequestEntity {
   
    private File fullyInitializedMessage;
    private String messageName;
    private MessageType messageType;
    private long messageId;

    public SendRequestEntity(File message, MessageType messageType, String serverId,
            String destinationId, RequestEntityType requestEntityType,
            RequestStatusAndResultHandler requestStatusHandler,
            long messageId) {

        super(requestEntityType, requestStatusHandler, serverId, destinationId);
        
        fullyInitializedMessage = message;
        // The name is captured once here, so it keeps the original file name even after the file
        // is renamed with .mov.
        messageName = (message == null) ? "" : message.getName();
        this.messageType = messageType;
        this.messageId = messageId;
    }
    
    File getMessage() {
        return fullyInitializedMessage;
    }

    public String getMessageName() {
        return messageName;
    }

    public String getMessageAbsolutePath() {
        // Null when no file was given. Otherwise the path follows the current name, including any
        // .mov suffix.
        return (fullyInitializedMessage == null) ? null : fullyInitializedMessage.getAbsolutePath();
    }
    public long getMessageSize() {
        // File.length also returns 0 for a file missing on disk, so a 0 result does not prove the
        // file object is absent.
        return (fullyInitializedMessage == null) ? 0 : fullyInitializedMessage.length();
    }
    
    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // With no file the text starts with the separator, e.g. ", Type:SEND_MESSAGE". Otherwise
        // it reads e.g. "msg.xml, Type:SEND_MESSAGE".
        if (fullyInitializedMessage != null) {
            builder.append(getMessageName());
        }
        builder.append(", Type:");
        builder.append(getRequestEntityType().name());
        return builder.toString();
    }

    public void markMessageFileAsInProgress() {
        // Skips files already ending in .mov so repeated calls do not stack suffixes; e.g.
        // /out/msg.xml becomes /out/msg.xml.mov only once.
        if (fullyInitializedMessage != null
                && !fullyInitializedMessage.getAbsolutePath().endsWith(".mov")) {
            String newMessageName = fullyInitializedMessage.getAbsolutePath() + ".mov";
            // If the rename fails, the field still points at the old path and nothing is reported.
            if (HandleFiles.renameFile(fullyInitializedMessage.getAbsolutePath(), newMessageName)) {
                fullyInitializedMessage = new File(newMessageName);
            }
        }
    }

    public void markMessageFileAsNotInProgress() {
        if (fullyInitializedMessage != null
                && fullyInitializedMessage.getAbsolutePath().endsWith(".mov")) {
            // Drops the last four characters, e.g. /out/msg.xml.mov back to /out/msg.xml.
            String newMessageName = fullyInitializedMessage.getAbsolutePath().substring(0,
                    fullyInitializedMessage.getAbsolutePath().length() - ".mov".length());
            if (HandleFiles.renameFile(fullyInitializedMessage.getAbsolutePath(), newMessageName)) {
                fullyInitializedMessage = new File(newMessageName);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#getRequestHeaderParameters()
     */
    @Override
    public Map<String, String> getRequestHeaderParameters() {
        // Returns the shared raw empty map, which is immutable, so callers cannot add headers to
        // it.
        return Collections.EMPTY_MAP;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#getTargetURL()
     */
    @Override
    public String getTargetURL() {
        // No servlet path is defined for send requests; this returns null rather than a URL.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#processRequestResponse(java.lang.Object, boolean)
     */
    @Override
    public void processRequestResponse(Object o, boolean isRequestSucceed) {
    }

	public long getMessageId() {
		return messageId;
	}

    
}
