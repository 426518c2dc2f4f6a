package com.weltetra.common.remoting;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.domain.remoteserver.CommunicationManager;
import com.weltetra.domain.toolkit.Tool;
import com.weltetra.domain.toolkit.ToolkitFacadeFactory;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Requests the server's toolkit index and reconciles it with the local toolkit store. Local tools
 * absent from the index are deleted. One GetToolkitRequestEntity is queued for each tool that is
 * missing locally.
 */
public class GetToolkitIndexRequestEntity extends RequestEntity {

    private static final String TARGET_URL = "servlet/com.weltetra.comsrv.servlets.GetEntities";

    private Hashtable<String, String> headerParameters = new Hashtable<String, String>(1);

    // need to keep the communication manager instance so that we can add to it entities
    private CommunicationManager communicationManager;

    public GetToolkitIndexRequestEntity(RequestStatusAndResultHandler requestStatusHandler,
            CommunicationManager communicationManager) {
        // Destination ids are empty and the server id is taken from the manager, so a null manager
        // throws NullPointerException here.
        super(RequestEntityType.GET_TOOLKIT_INDEX, requestStatusHandler,
                communicationManager.getSrvId(), "");
        this.communicationManager = communicationManager;
        // This single header tells the servlet which kind of entity list to return.
        headerParameters.put("entityType", "toolkit");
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
        if (!isRequestSucceed) {
            // There was an error processing the toolkit request
            return;
        }
        // Declared outside the try so that the XStreamException handler can re-read the same text
        // as a server return message.
        String content = null;
        try {
            Set<Tool> toolkitSet = null;
            // The response arrives either as a temp file or as a string; any other type leaves
            // content null.
            if (o instanceof TempFile) {
                TempFile file = (TempFile) o;
                // An empty file leaves nothing to trim, so the substring below throws and the
                // general handler at the end logs it.
                content = HandleFiles.readToString(file);
                // Remove the trailing character that ends the xml
                content = content.substring(0, content.length() - 1);
            } else if (o instanceof String) {
                content = (String) o;
            }
            XStream xStream = newToolkitXStream();
            // The index root element is named "Set"; this alias reads it as a HashSet so that the
            // cast below holds.
            xStream.alias(Set.class.getSimpleName(), HashSet.class);
            toolkitSet = (Set<Tool>) xStream.fromXML(content);
            Set<Tool> locallyMissingSet = new HashSet<Tool>();
            Set<Tool> locallyExtraneousSet = new HashSet<Tool>();
            analyzeToolkitSets(toolkitSet, locallyMissingSet, locallyExtraneousSet);
            // Remove toolkit elements that exist locally but not remotely or that have been modified.
            for (Tool tool : locallyExtraneousSet) {
                ToolkitFacadeFactory.getToolkitFacade().deleteToolkit(tool.getName());
            }
            // Retrieve toolkits for which local entries are missing.
            for (Tool tool : locallyMissingSet) {
                // Each fetch gets its own fresh handler that nobody waits on; the result is stored
                // by GetToolkitRequestEntity.processRequestResponse.
                RequestEntity getRequestEntity =
                        new GetToolkitRequestEntity(tool, new RequestStatusAndResultHandler(),
                                getServerId());
                Logger.LOG("Launch toolkit fetching for: " + getRequestEntity);
                communicationManager.addSendRequest(getRequestEntity);
            }
        } catch (XStreamException xstreamException) {
            try {
                SSPReturnMessage ret = new SSPReturnMessage(new SmartString(content));
                Logger.ERROR("428", new Object[] {getServerId(), ret.getErrorCode(),
                        ret.getMessageText()});
            } catch (Exception e) {
                Logger.ERROR("Error parsing toolkit index file: " + xstreamException.getMessage());
            }
        } catch (Exception e) {
            Logger.ERROR("General exception while processing toolkit index: ", e);
        }
    }

    /**
     * Compare the local toolkit files and the remote files and generate a list of files that are
     * over and missing on the local system.
     * 
     * @param remoteToolkitSet The set of tools in the server
     * @param missingSet The tools that are missing locally (out parameter)
     * @param overSet The tools that exist locally but not remotely (out parameter)
     */
    private void analyzeToolkitSets(Set<Tool> remoteToolkitSet, Set<Tool> missingSet,
            Set<Tool> overSet) {
        XStream xStream = newToolkitXStream();
        // Both out sets must be non-null; otherwise the local store is never read and
        // IllegalArgumentException is thrown.
        if (missingSet != null && overSet != null) {
            // The local toolkit list is deserialized straight into overSet, which then acts as the
            // full local set.
            String localToolkitAsXml =
                    ToolkitFacadeFactory.getToolkitFacade().getToolkitsAsXML() ;
            // go to get the entity list from the local repository
            overSet.addAll((Set<Tool>) xStream.fromXML(localToolkitAsXml));
            // compute remote tools that don't exist locally
            missingSet.addAll(remoteToolkitSet);
            // Must run before overSet is reduced below, while overSet still holds every local
            // tool. Result: missing = remote minus local.
            missingSet.removeAll(overSet);
            if (missingSet.size() > 0) {
                Logger.LOG("found toolkit elements that exist remotely but not locally - these will be added");
            }

            // compute local tools that don't exist remotely
            overSet.removeAll(remoteToolkitSet);
            if (overSet.size() > 0) {
                Logger.LOG("found toolkit elements that exist locally but not remotely or that have been modified- these will be deleted");
            }

        } else {
            throw new IllegalArgumentException(
                    "missingSet and overSet are output parameters and therefore cannot be null upon method entrance.");
        }
    }

    /**
     * Builds a new XStream on each call with default security, allowing only types in Tool's
     * package and its subpackages. Callers add their own aliases to the returned instance.
     */
    private static XStream newToolkitXStream() {
        XStream xStream = new XStream();
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[] {Tool.class.getPackage().getName() + ".**"});
        return xStream;
    }
}
