/*
 * Upgrades a product line settings file as raw text: it inserts default WMI, DBI and custom
 * protocol blocks right after the root opening tag and adds an empty VeN attribute to the first PL
 * tag when that tag has none. writeToFile is the last step, so an exception before it is logged
 * and nothing is written.
 */
package com.weltetra.install;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

public class UpgradePLSFiles extends AbsUpgradeFiles {
	
	private static String PLS_FILE_NAME = "ProductLineSettings.xml";
	
	/**
	 * Inserted with Enabled set to 0 and empty credentials, like the DBI and custom blocks below.
	 */
	private static String PROTOCOL_CONTENTS_WMI = 
		    "<WMIInformation>" +
		    	"<Enabled>0</Enabled>" +
		    	"<LogInType>1</LogInType>" +
		    	"<LogInScript><Scr TO=\"\"><V/></Scr></LogInScript>" +
			    "<Domain/>" +
			    "<Username/>" +
			    "<Password/>" +
			    "<Timeouts><WMIQueryTimeout>60</WMIQueryTimeout></Timeouts>" +
			    "<LogOutType>1</LogOutType>" +
			    "<LogOutScript><Scr TO=\"\"><V/></Scr></LogOutScript>" +
		    "</WMIInformation>";
	
	private static String PROTOCOL_CONTENTS_DBI = 
		    "<DBIInformation>" +
		    	"<Enabled>0</Enabled>" +
		    	"<LogInType>1</LogInType>" +
		    	"<LogInScript><Scr TO=\"\"><V/></Scr></LogInScript>" +
			    "<DataSource/>" +
			    "<Username/>" +
			    "<Password/>" +
			    "<IsAutoCommit>0</IsAutoCommit>" +
			    "<Timeouts><DBIQueryTimeout>60</DBIQueryTimeout></Timeouts>" +
			    "<LogOutType>1</LogOutType>" +
			    "<LogOutScript><Scr TO=\"\"><V/></Scr></LogOutScript>" +
		    "</DBIInformation>";

	private static String PROTOCOL_CONTENTS_CUSTOM = 
		"<CustomInformation>" +
			"<Enabled>0</Enabled>" +
			"<LogInType>1</LogInType>" +
			"<LogInScript><Scr TO=\"\"><V/></Scr></LogInScript>" +
			"<LoginParameterList/>" +
			"<LogOutType>1</LogOutType>" +
			"<LogOutScript><Scr TO=\"\"><V/></Scr></LogOutScript>" +
		"</CustomInformation>";

	public UpgradePLSFiles(String rootDir) {
		super(rootDir,PLS_FILE_NAME);
	}	
	@Override
	protected void updateFile(String file)  {
		try {
			Logger.LOG("trying to upgrade the file " + file);
			SmartString updated = new SmartString();
			
			String s = HandleFiles.readToString(file);
			
			// start new doc, copy the first part and append the WMI,DBI,Custom protocols
			int indx1 = s.indexOf("<SSPProductLineSettings>") + 24;
			// 24 is the length of "<SSPProductLineSettings>", so the blocks land directly after
			// the root tag; they are added without checking for an earlier run.
			updated.append(s.substring(0,indx1));
			updated.append(PROTOCOL_CONTENTS_WMI);
			updated.append(PROTOCOL_CONTENTS_DBI);
			updated.append(PROTOCOL_CONTENTS_CUSTOM);

			// copy up to and including "<PL "
			int indx2 = s.indexOf("<PL ") + 4;
			updated.append(s.substring(indx1,indx2));
			String remainder = s.substring(indx2);
			
			// find the end of the PL tag
			indx1 = remainder.indexOf('>');
			// The first PL tag's attribute text up to its first '>', checked for VeN; e.g. <PL
			// Id="1"> becomes <PL VeN="" Id="1">.
			String plTagString = remainder.substring(0,indx1);
			//check if the VeN attribute exists in pl tag if not add it to updated
			if(plTagString.indexOf("VeN") == -1) updated.append("VeN=\"\" ");
			updated.append(remainder);
			
			updated.writeToFile(file);
		} catch(Exception e) {
			Logger.ERROR("Failed to upgrade the file " + file, e);
		}			
	}
	
}
