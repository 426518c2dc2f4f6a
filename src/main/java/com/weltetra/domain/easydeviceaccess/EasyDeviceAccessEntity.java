/*
 * One remote-access application as read from XML: its command template and parameters, file
 * extension, name, enabled flag and description. applicationName and enabled are stored as
 * attributes and the rest as child elements. There are no setters, so only XStream fills these
 * fields.
 */
package com.weltetra.domain.easydeviceaccess;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

@XStreamAlias("EasyDeviceAccess")
public class EasyDeviceAccessEntity {
    @XStreamAlias("CommandTemplate")
    private String commandTemplate;
    @XStreamAlias("CommandExtension")
    private String commandExtension;
    @XStreamAsAttribute
    private String applicationName;
    @XStreamAsAttribute
    private boolean enabled;
    @XStreamAlias("Description")
    private String description;
    @XStreamAlias("CommandParameters")
    private List<EasyAccessAdditionalParameter> commandParameters;

    public String getCommandTemplate() {
        return commandTemplate;
    }

    public String getCommandExtension() {
        return commandExtension;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    public List<EasyAccessAdditionalParameter> getCommandParameters() {
        return commandParameters;
    }

}
