/*
 * Adds a VeN attribute to each PL tag in a devices file, copying the value from the next Version
 * element searched from the start of that device's text. Work is done on the raw text; only the
 * Version fragment is parsed as XML, and the rebuilt text is written back to the file.
 */
package com.weltetra.install;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.logger.Logger;

import org.xml.sax.SAXException;

public class UpgradeDevicesFiles extends AbsUpgradeFiles {
	
	private static String DEVICES_FILE_NAME = "devices.xml";
	
    public UpgradeDevicesFiles(String rootDir) {
		super(rootDir,DEVICES_FILE_NAME);
	}
	
	@Override
	protected void updateFile(String file)  {
		try {
			SmartString updated = new SmartString();
			
			String s = HandleFiles.readToString(file);
			
			int indx1 = 0;
			int indx2 = s.indexOf("<PL ") + 4;
			
			// indexOf returns -1 when no PL tag remains, so indx2 becomes 3 and the loop ends.
			while (indx2 > 4) {
				int indxStartVer = s.indexOf("<Version ",indx1);
				int indxEndVer = s.indexOf("/>",indxStartVer) + 2;
				
				JDocument doc = new JDocument(s.substring(indxStartVer,indxEndVer));
				String verName = "";
				try {
					verName = doc.getNodeByName("Version").getAttribute("VeN");
				} catch(SAXException e) {
					System.out.println("Failed to upgrade device, Error:" + e.getMessage());
					System.out.flush();
				}
				updated.append(s.substring(indx1,indx2));
				updated.append("VeN=\"" + verName + "\" ");
				// 9 is the length of "</Device>", so the next segment starts just after it.
				indx1 = s.indexOf("</Device>",indx2) + 9;
				updated.append(s.substring(indx2,indx1));
				indx2 = s.indexOf("<PL ",indx1) + 4;
			}
			
			updated.writeToFile(file);
		} catch (Exception e) {
			Logger.ERROR("Failed to upgrade the file " + file, e);
		}
	}
	
	public static void main(String[] args) {
		UpgradeDevicesFiles udevf = new UpgradeDevicesFiles("C:\\test\\DeviceDB");
		UpgradePLSFiles uplsf = new UpgradePLSFiles("C:\\test\\Product_Lines");
		uplsf.update();
		udevf.update();
	}
	
}
