/*
 * Holds one reverse remote access service as a Service XML element. Most scalar settings are
 * attributes, while the port, description, command and extensions are child elements. The
 * constructor and the command and extension setters reject missing required values.
 * getNameForFileToUpload builds an upload file name from the access type, application, optional
 * target and current time. duplicate gives a separate copy that can be changed without touching
 * the source.
 */
package com.weltetra.domain.reverseremoteaccess;

import com.weltetra.domain.remoteaccess.RemoteAccessType;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Calendar;

@XStreamAlias("Service")
public class ReverseRemoteAccessService
{
	@XStreamAsAttribute
	@XStreamAlias("Id")
	private int id;
	@XStreamAsAttribute
	@XStreamAlias("Name")
	private String name;
	@XStreamAsAttribute
	@XStreamAlias("ApplicationName")
	private String applicationName;
	@XStreamAsAttribute
	@XStreamAlias("AccessType")
	private RemoteAccessType remoteAccessType;
	@XStreamAsAttribute
	@XStreamAlias("Enabled")
	private boolean isEnabled;
	@XStreamAsAttribute
	@XStreamAlias("SessionTimeout")
	private int sessionTimeoutInHour = 6;
	
	@XStreamAlias("AllocatedPort")
	private int allocatedPort;
	@XStreamAlias("SessionDescription")
	private String description;
	@XStreamAlias("Command")
	private String command;
	@XStreamAlias("Extension")
	private String commandExtension = "";
	
	@XStreamAlias("SessionLogExtension")
	private String sessionLogExtension = "";
	@XStreamAsAttribute
	@XStreamAlias("AuditType")
	private String auditType;
	@XStreamAsAttribute
	@XStreamAlias("Recordable")
	private boolean recordable;
	
	public ReverseRemoteAccessService(int id, String name, String applicationName, RemoteAccessType remoteAccessType,
										int sessionTimeoutInHour, String auditType, boolean isRecordable, boolean isEnabled)
	{
		// Only application name and access type are required; name, audit type and the rest may be
		// null.
		if(applicationName == null || "".equals(applicationName))
			throw new IllegalArgumentException("Invalid Application Name");
		
		if(remoteAccessType == null)
			throw new IllegalArgumentException("Invalid Access Type");
		
		this.id = id;
		this.name = name;
		this.applicationName = applicationName;
		this.remoteAccessType = remoteAccessType;
		this.isEnabled = isEnabled;
		this.sessionTimeoutInHour = sessionTimeoutInHour;
		this.auditType = auditType;
		this.recordable = isRecordable;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public RemoteAccessType getRemoteAccessType()
	{
		return remoteAccessType;
	}
	
	public boolean isEnabled()
	{
		return isEnabled;
	}
	
	public int getSessionTimeout()
	{
		return sessionTimeoutInHour;
	}
	
	public int getAllocatedPort()
	{
		return allocatedPort;
	}
	
	public void setAllocatedPort(int allocatedPort)
	{
		this.allocatedPort = allocatedPort;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// A null or empty command is refused with IllegalArgumentException and the old value is
		// kept.
		if(command == null || "".equals(command))
			throw new IllegalArgumentException("Invalid command");
		
		this.command = command;
	}
	
	public String getSessionLogExtension()
	{
		return sessionLogExtension;
	}
	
	public void setSessionLogExtension(String sessionLogExtension)
	{
		this.sessionLogExtension = sessionLogExtension;
	}
	
	public String getAuditType()
	{
		return auditType;
	}
	
	public boolean isRecordable()
	{
		return recordable;
	}
	
	public void setCommandExtension(String extension)
	{
		// Same rule as for the command: null or empty is refused and the previous extension stays.
		if(extension == null || "".equals(extension))
			throw new IllegalArgumentException("Invalid extension");
		
		commandExtension = extension;
	}
	
	public String getNameForFileToUpload(String targedId)
	{
		StringBuilder b = new StringBuilder();
		// Access type comes first, so a null access type would throw here; the constructor
		// prevents that for instances it builds.
		b.append(remoteAccessType.name()).append("_").append(applicationName).append("_");
		
		// For access type X, application "app", target "t1" and extension "log", the result is
		// X_app_t1_<millis>.log. With a null or empty target the "t1_" part is left out.
		if(targedId != null && !"".equals(targedId))
			b.append(targedId).append("_");
		
		// Epoch milliseconds keep names from repeated calls apart unless two calls fall in the
		// same millisecond.
		b.append(Calendar.getInstance().getTimeInMillis()).append("." + commandExtension);
		
		return b.toString();
	}
	
	/**
	 * Copy built through the constructor and the setters. Command and commandExtension are copied
	 * as they are, so empty or unset values are kept.
	 */
	public ReverseRemoteAccessService duplicate()
	{
		ReverseRemoteAccessService newInstance = new ReverseRemoteAccessService(this.id, this.name, this.applicationName, this.remoteAccessType,
																				this.sessionTimeoutInHour, this.auditType, this.recordable, this.isEnabled);
		newInstance.setAllocatedPort(allocatedPort);
		// Assigning the field directly avoids setCommand, which would throw on a null or empty
		// command.
		newInstance.command = this.command;
		newInstance.setDescription(this.description);
		newInstance.commandExtension = this.commandExtension;
		newInstance.setSessionLogExtension(this.sessionLogExtension);
		
		return newInstance;
	}
}
