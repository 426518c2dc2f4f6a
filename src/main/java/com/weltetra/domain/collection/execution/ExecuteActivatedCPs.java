package com.weltetra.domain.collection.execution;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.logger.Logger;

import java.io.File;
import java.util.Vector;

/**
 * For each device, pass all the Active Collection Profile and render it.
 * 
 * Backs up the active DB, then for every profile type and every device directory
 * executes the active profiles of the device, flushes the device and deletes
 * the backup of that type.
 *
 */
public class ExecuteActivatedCPs extends Thread
{
	/**
	 * Types are handled in this order, each across all device directories before the next.
	 */
	private static final String[] _types = {"ActiveProfileTrap.xml",
		"ActiveProfilesSch.xml", "ActiveProfilesPer.xml" };
	
	private File[] _listOfDirs = null;
	
	public ExecuteActivatedCPs(String path)
	{
		super("ExecuteAtiveCP");
		// Directory names are hex-encoded device serial numbers; they are decoded before
		// execution.
		_listOfDirs = HandleFiles.getFileList(path);
		
	}

	public void run()
	{
		executeCPs();
	}

	private void executeCPs()
	{
		int numberOfProfiles=0;
		CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		
		// With no directory list the method returns before the backup is made and before the DB is
		// marked working.
		if (_listOfDirs==null)
			return;
		
		//back up all the DB
		ActiveCollectionDB activeDB = ce.get_activeCollectionDB();
		// The backup is taken before any profile runs; each device and type backup is deleted only
		// after that device has been executed and flushed.
		activeDB.createBackupDB();
		activeDB.setWorking(true);
		
		//for every type of profile, for every device with file fetch the profile to activate
		for (int i=0; i<_types.length ; i++)
		{
			for (int j=0; j<_listOfDirs.length ; j++)
			{
				Vector listOfEntities = activeDB.getProfileToActivate(_listOfDirs[j].getName(), _types[i]);
				if ((listOfEntities!=null) && (!listOfEntities.isEmpty()))
				{
					numberOfProfiles = numberOfProfiles+listOfEntities.size();
					executeCollectionPerDevice(_listOfDirs[j].getName(), listOfEntities, _types[i]);
				}
			}
		}
		
		// Not reached if an execution throws, so the DB then stays marked working.
		activeDB.setWorking(false);
		
		Logger.SYSTEM("execute all collection profile in the active DB");
	}

	private void executeCollectionPerDevice(String deviceSNHexEncoded, Vector listOfEntities, String type)
	{
		CollectionExecution ce = CollectionExecutionFactory.createCollectionExecution();
		ActiveCollectionDB db = ce.get_activeCollectionDB();
		// Decoded bytes become a String with the platform default charset.
		String deviceSnStr = new String(HexUtils.convert(deviceSNHexEncoded));
		ce.executeActivetedCollectionProfile(deviceSnStr, listOfEntities, true);
		db.flushDevice(deviceSnStr);
		db.deleteBackupDB(deviceSNHexEncoded, type);
	}
}
