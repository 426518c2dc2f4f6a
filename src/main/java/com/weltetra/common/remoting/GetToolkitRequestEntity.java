/*
 * Requests one named toolkit from the GetEntity servlet and, on success, installs the downloaded
 * file locally. The index request creates one of these for each tool that exists remotely but not
 * locally, passing the Tool from the remote index. The headers name the entity type and the tool,
 * and the response handler hands the received file plus the tool's creation date to the toolkit
 * facade.
 */
package com.weltetra.common.remoting;

import com.weltetra.domain.toolkit.Tool;
import com.weltetra.domain.toolkit.ToolkitFacadeFactory;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class GetToolkitRequestEntity extends RequestEntity {

    private static final String TARGET_URL = "servlet/com.weltetra.comsrv.servlets.GetEntity";

    /**
     * Capacity 2 fits exactly the two headers the constructor puts: entityType set to toolkit and
     * entityName set to the tool's name.
     */
    private Hashtable<String, String> headerParameters = new Hashtable<String, String>(2);

    private Tool tool;

    /**
     * The tool must be non-null because its name is read here to build the entityName header. No
     * destination ids are passed, so the base class stores an empty string.
     */
    GetToolkitRequestEntity(Tool tool, RequestStatusAndResultHandler requestStatusHandler,
            String serverId) {
        super(RequestEntityType.GET_TOOLKIT, requestStatusHandler, serverId, "");
        this.tool = tool;
        headerParameters.put("entityType", "toolkit");
        headerParameters.put("entityName", tool.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#getRequestHeaderParameters()
     */
    @Override
    public Map<String, String> getRequestHeaderParameters() {
        return headerParameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#getTargetURL()
     */
    @Override
    public String getTargetURL() {
        return TARGET_URL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.weltetra.common.remoting.RequestEntity#processRequestResponse(java.lang.Object, boolean)
     */
    @Override
    public void processRequestResponse(Object o, boolean isRequestSucceed) {
        // A failed request leaves the local toolkits untouched and logs nothing here.
        if (!isRequestSucceed) {
            // There was an error processing the toolkit request
            return;
        }
        try {
            // The response is expected to be a File. Any other type throws ClassCastException,
            // which the catch below logs together with the tool name.
            File file = (File) o;
            if (null != file) {
                // Installs the file under the tool's name, carrying over the creation date
                // reported in the remote index.
                ToolkitFacadeFactory.getToolkitFacade().createToolkit(getToolName(), file,
                        tool.getCreationDate());
            } else {
                Logger.ERROR("Received an empty toolkit " + getToolName());
            }
        } catch (Exception e) {
            Logger.ERROR("Error while processing toolkit: " + getToolName() + ", " + e);
        }
    }

    public String getToolName() {
        return tool.getName();
    }

    public long getToolSize() {
        return tool.getSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Extends the base text, e.g. " Type - GET_TOOLKIT, destinationId - , Toolkit name:
        // scanner".
        StringBuilder b = new StringBuilder(super.toString());
        b.append(", Toolkit name: ").append(getToolName());
        return b.toString();
    }
}
