/*
 * Loads reverse remote access service lists from XML files under a configuration directory. It
 * reads a per-entity file named after the entity id when that file exists and resolves inside the
 * directory, and otherwise reads a default file. One static XStream, configured once in the static
 * block, does both reading and writing for every instance.
 */
package com.weltetra.domain.reverseremoteaccess;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ReverseRemoteAccessFacadeImpl implements ReverseRemoteAccessFacade
{
	private final String DbPath;
	private static XStream xStream = new XStream();
	private final String DbPathDefault;
	
	static
	{
		xStream.autodetectAnnotations(true);
		// XStream may only instantiate classes from the com.weltetra packages and their
		// subpackages.
		xStream.allowTypesByWildcard(new String[]{"com.weltetra.**"});
		
		xStream.alias(ReverseRemoteAccessServices.class.getSimpleName(), ReverseRemoteAccessServices.class);
	}
	
	ReverseRemoteAccessFacadeImpl()
	{
		StringBuilder b = new StringBuilder();
		SiteManagerFactory.getSiteManager();
		DbPath = b.append(SiteManager.getPathForConfiguration()).append("ReverseRemoteAccess").toString();
		DbPathDefault = DbPath + File.separator + "DefaultRRAConfiguration.xml";
	}
	
	public ReverseRemoteAccessServices getReverseRemoteAccessServicesOfEntity(String eid)
	{
		String path = DbPathDefault;
		// For eid "A1" this is DbPath/A1.xml, and an eid with path segments such as ".." may
		// resolve elsewhere. The check below then falls back to the default file.
		String remoteEntityReverseRADb = DbPath + File.separator + eid + ".xml";
		if(isInsideDbPath(remoteEntityReverseRADb) && HandleFiles.isExists(remoteEntityReverseRADb))
		{
			path = remoteEntityReverseRADb;
		}
		
		try (FileInputStream in = new FileInputStream(path))
        {
            return (ReverseRemoteAccessServices) xStream.fromXML(in);
        }
        catch (IOException e)
        {
            Logger.ERROR("Failed to load Reverse Remote access settings from " + path, e);
            // Callers get null when the chosen file cannot be opened or read, while XStream's own
            // parse errors are runtime exceptions and propagate.
            return null;
        }
	}
	
	public String reverseRemoteAccessServicesToXml(ReverseRemoteAccessServices reverseRemoteAccessServices)
	{
		return xStream.toXML(reverseRemoteAccessServices);
	}
	
	private boolean isInsideDbPath(String filePath)
	{
		try
		{
			// Canonical paths resolve ".." and links first. The trailing separator makes a sibling
			// such as ReverseRemoteAccessOld/x.xml fail the prefix test.
			String base = new File(DbPath).getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside, so the default file is used.
			return false;
		}
	}
}
