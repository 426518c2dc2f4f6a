/*
 * Distributes a task's stored file in one of two ways, leaving the outcome in _msg. execute gives
 * the file to an importer, with a FieldsOfAction built from the subclass's security action and the
 * task's user and device, targeting the subclass's distribution directory. executeToDevice unpacks
 * the user file from the stored SSPMessage, merges product line settings with the device's
 * advanced settings, and uploads the file over FTP or SFTP. doFtp keeps its current stage and
 * command in fields so that errorOccur can choose a login or a command failure message.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SeverityWrapper;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.client.FTPClientAdapter;
import com.weltetra.domain.collection.collector.client.FTPClientException;
import com.weltetra.domain.collection.collector.client.IFTPClient;
import com.weltetra.domain.collection.collector.client.SFTPClient;
import com.weltetra.domain.collection.execution.CollectionExecution;
import com.weltetra.domain.collection.execution.CollectionExecutionFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.productline.AdvancedDeviceSettings;
import com.weltetra.domain.productline.FTPPLSettings;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import zenmeren.ImportRef;

abstract public class ExecuterDistribute extends AbsTaskExecuter{
	/**
	 * Advanced by doFtp. errorOccur reads it to tell a login failure from a failure at a later
	 * step.
	 */
	private short _currentStage;
	private String _currentCommand;
	
	private final short c_STAGE_LOGIN = 1;
	private final short c_STAGE_CD = 2;
	private final short c_STAGE_SET_MODE = 3;
	private final short c_STAGE_PUT = 4;
	
	/**
	 * Display names of these constants become the $software_dist_type message parameter.
	 */
	enum SoftwareDistributionType
	{
		SOFTWARE_DISTRIBUTION_TYPE_GENERAL("General"),
		SOFTWARE_DISTRIBUTION_TYPE_UPGRADE("Upgrade")
		;
		
		private String distributionType;
		
		SoftwareDistributionType(String distributionType)
		{
			this.distributionType = distributionType;
		}
		
		String getName()
		{
			return distributionType;
		}
	}
	
	protected ExecuterDistribute(HashMap params, Vector vecOfParameters){
		super(params,vecOfParameters);		
	}
	
	protected void execute()
	{
		TaskDBLayer tdbl = TaskDBLayer.getInstance();
		TempFile storagedFileName = tdbl.getExternalFile((TaskIdentifier)_params.get("TaskIdentifier"));
		
		ImportRef importer = null;
		    
		try {
			importer = new ImportRef();
		} catch (Exception ex) {
			// Returns early with the general error message.
			Logger.ERROR("General Error while creating the importer");
			_msg = new Message(false, IMessageConstants.c_IMPORT_FILE_DISTERBUTION_GEN_FAILURE, new Object[]{});
			return;
		}
		    
		try {
			FieldsOfAction fieldOfAction = new FieldsOfAction(getSecurityAction(),"Remote");
			fieldOfAction.setUserName((String)_params.get("Username"));
			fieldOfAction.setDeviceName((String)_params.get("DeviceName"));
			fieldOfAction.setDeviceIP((String)_params.get("DeviceIP"));

			importer.executeImportAction(storagedFileName, fieldOfAction,getDistributionDir());
			// Success is set only after the import returns without throwing.
			_msg.setSeverity(new SeverityWrapper((short) 0));
		} catch (SiteException se) {			
			String generalId = se.get_errorMsgID();
			try 
			{				
				_msg = new Message(false, generalId, se.get_msgParams());				
			} catch(Exception ex) {
				Logger.ERROR("General Error while importing file/pl "+generalId);
				_msg = new Message(false, generalId, new Object[0]);
			}
		}
	}
	
	/**
	 * Subclasses supply the security action given to FieldsOfAction and the directory given to the
	 * importer.
	 */
	abstract protected int getSecurityAction();
	abstract protected String getDistributionDir();
	
	
	protected void executeToDevice()
	{
		 try {
		 Logger.SYSTEM("Start Distribute Software to Device");

	     Device dev = getDevice();
	     
	     // getDevice returns null after a SiteException. The task then ends with a not-exist
	     // message naming device name, serial and IP.
	     if(dev == null)
	     {
	     	_msg = new Message(false, IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST, new Object[]{_params.get("DeviceName"), _params.get("DeviceSN"),_params.get("DeviceIP")});
	     	Logger.LOG(_msg.getText());
	     	return;
	     }
	     
		 TaskDBLayer tdb = TaskDBLayer.getInstance();
		 TempFile storagedFileName = tdb.getExternalFile((TaskIdentifier)_params.get("TaskIdentifier"));
		 
		 SSPMessage sspmsg = new SSPMessage(storagedFileName);
		 SSPMessageWrapper messageWrapper = sspmsg.getSSPMessageWrapper();
		 Hashtable ht = messageWrapper.get_sspObjectPointers();
		 // The UserFile pointer names an inner object whose body text is itself the name of the
		 // file to send. That name is also used as the remote file name.
		 String nameOfSSPObject = (String)((Vector) ht.get("UserFile")).get(0);
		 SSPObjectWrapper SSPObject = new SSPObjectWrapper(sspmsg.getFile(nameOfSSPObject));
		 String nameOfFile = SSPObject.get_bodyXML().toString();		 		 		 
		 
		 File fileToKeep =  sspmsg.getFile(nameOfFile);
		 
		 AdvancedDeviceSettings advancedDeviceSettings = dev.get_advancedSets();
		 
		 CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		 // The PLID parameter selects the product line settings to merge with this device's
		 // advanced settings.
		 PLSettings mergePLSettings = ce.mergeDeviceSettings((String)_params.get("PLID"), advancedDeviceSettings);
		 
		 FTPPLSettings ftpPl = mergePLSettings.get_ftp();
		 try
		 {
			 doFtp(dev,ftpPl,fileToKeep,nameOfFile);
			 _msg.setSeverity(new SeverityWrapper((short) 0));
		 }catch(FTPClientException ftpe)
			{
		 	errorOccur();
			}
		 }catch(Exception e)
			{
		 	Logger.ERROR("General Error while importing a Software Module");
		 	Logger.LOG(_msg.getText());
		 	_msg = new Message(false, IMessageConstants.c_IMPORT_FILE_DISTERBUTION_GEN_FAILURE, new Object[]{});
			}
	}
	
	private void errorOccur()
	{
		// Stage 1 covers creating the client and logging in. Every later stage reports the command
		// that was running.
		if(_currentStage == c_STAGE_LOGIN)
		{
			_msg = new Message(false, IMessageConstants.c_IMPORT_FILE_DIST_FAIL_LOGIN_FTP, new Object[]{});
			Message msg = new Message(false, IMessageConstants.c_TASK_DIST_TO_DEVICE_FAIL_LOGIN_FTP, new Object[]{_params.get("TaskType"), _params.get("DeviceName"),_params.get("DeviceSN"),_params.get("DeviceIP")});
			Logger.LOG(msg.getText());
		}
		else
		{
			_msg = new Message(false, IMessageConstants.c_IMPORT_FILE_DIST_FAIL_EXEC_CMD_FTP, new Object[]{_currentCommand});
			Message msg = new Message(false, IMessageConstants.c_TASK_DIST_TO_DEVICE_FAIL_EXEC_CMD_FTP, new Object[]{_params.get("TaskType"), _params.get("DeviceName"),_params.get("DeviceSN"),_params.get("DeviceIP"),_currentCommand});
			Logger.LOG(msg.getText());
		}			
	}
	
	private Device getDevice()
	{
		 Device dev = null;
	     
	     try
	     {
	     	DeviceFacade deviceFactory = DeviceFacadeFactory.getDeviceFacade();
	    	dev = deviceFactory.getClonedDevice((String)_params.get("DeviceSN"));
	     }
	     catch(SiteException e)
	     {
	    	 	Logger.ERROR("Failed to get device", e);
	     }
	     
	     return dev;
	}
	
	private void doFtp(Device dev,FTPPLSettings ftpPl, File fileToKeep, String nameOfFile) throws FTPClientException
    {
		_currentStage = c_STAGE_LOGIN;
		IFTPClient ftp;
		// Connection type 3 selects SFTP. Any other value uses plain FTP with the product line's
		// charset.
		if(ftpPl.getConnectionType() == 3)
		{
			ftp = new SFTPClient(dev.getIP(), Integer.parseInt(ftpPl.get_port()));
		}
		else 
		{
			ftp = new FTPClientAdapter(dev.getIP(), Integer.parseInt(ftpPl.get_port()), ftpPl.getCharset());
		}
		
		try
		{
			ftp.login(ftpPl.get_login(), ftpPl.get_password());
		
			// Defaults are no directory change and transfer type 1. Repeated DESTINATION_DIRECTORY
			// or FILE_TYPE parameters let the last one win.
			String chdir = "";
			short type = 1;
		
			for (int i = 0; i < _vecOfParameters.size(); i++)
            {
                TaskParameter tp = (TaskParameter) _vecOfParameters.get(i);
                String name = tp.getName();
            
                if (name.equals("DESTINATION_DIRECTORY"))
                {
                	chdir = tp.getValue();
                }else if (name.equals("FILE_TYPE"))
                {
                	type = Short.parseShort(tp.getValue());
                }
            }
		
			_currentStage = c_STAGE_CD;
			_currentCommand = "cd "+chdir;
			// Only "." skips the directory change; the empty default is still passed to chdir.
			if(chdir != null && !chdir.equals("."))
			{
				ftp.chdir(chdir);
			}
        
			_currentStage = c_STAGE_SET_MODE;
			// FILE_TYPE 1 gives transfer type 1, logged as ascii; any other number gives type 2,
			// logged as binary.
			if(type == 1)
			{
				_currentCommand = "ascii";
				ftp.setTransferType((short) 1);
			}
			else
			{
				_currentCommand = "binary";
				ftp.setTransferType((short) 2);
			}
		
			_currentStage = c_STAGE_PUT;
			_currentCommand = "put "+nameOfFile;
			// The local temp file is uploaded under nameOfFile into the current remote directory.
			ftp.put(fileToKeep.getAbsolutePath(), nameOfFile);
		}
		finally
		{
			// Logs out and closes the connection whether the upload succeeded or a step failed.
			try
			{
				ftp.quit();
			}
			catch (Exception e)
			{
				// A failing quit does not change the outcome of the upload.
			}
		}
    }

	public boolean stop(short i_reason)
	{
		// Always returns true and does not interrupt an upload already under way.
		return true;
	}
	
	/**
	 * Builds the parameters for the software distribution message:
	 * the distribution type (general or upgrade) and the device name of the task.
	 * @param softwareDistributionType  task execution type - general or upgrade
	 * @return the map that is filled with those 2 params.
	 */
	protected HashMap<String, String> getSoftwareDistributionMsgParams(SoftwareDistributionType softwareDistributionType)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		  
		// For SOFTWARE_DISTRIBUTION_TYPE_UPGRADE and device "D1" the map holds
		// $software_dist_type=Upgrade and $device_name=D1.
		map.put("$software_dist_type", new String(softwareDistributionType.getName()));
		map.put("$device_name", (String)_params.get("DeviceName"));
		
		return map;
	}
}
