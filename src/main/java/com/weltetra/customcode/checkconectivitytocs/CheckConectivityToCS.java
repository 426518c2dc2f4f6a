/*
 * Installer action that checks whether the master remote support server is reachable. It finds the
 * encrypted server list under the extractor directory and decrypts and parses it. It then takes
 * the first RemoteVendorServer marked Master="true", reads its HttpUrl or else its DirectUrl, and
 * opens a TCP socket to that address. Results go into the COMM_SERVER_CONNECTIVITY_RESULT
 * installer variable, while read errors become a NonfatalInstallException.
 */
package com.weltetra.customcode.checkconectivitytocs;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import org.xml.sax.SAXException;

public class CheckConectivityToCS
extends CustomCodeAction
implements IClassHandler {

	public static final String FILE_SUPPORT_SERVER = "RemoteSupportServers.nne";

	public CheckConectivityToCS() {
	}

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		String defaultPort = "443";
		String installerPath = ip.substitute("$EXTRACTOR_DIR$");
		// A null path fails the equals test and is caught by the second check.
		if ("".equals(installerPath) || installerPath == null) {
			throw new NonfatalInstallException("Installer path not specified");
		}
		
		// Appends a separator only when one is missing, so the joined paths below are well formed.
		if(!installerPath.endsWith(File.separator))
			installerPath += File.separator;

		// For an extractor dir of /tmp/x/ and a VSE_VERSION of 5, this yields
		// /tmp/x/Install/Specific/5/Data/Configuration/ on a Unix-style system.
		String specificPath = installerPath + "Install" + File.separator
				+ "Specific" + File.separator + ip.substitute("$VSE_VERSION$")
				+ File.separator + "Data" + File.separator + "Configuration"
				+ File.separator;

		String genericPath = installerPath + "Install" + File.separator
				+ "Generic" + File.separator + ip.substitute("$VSE_VERSION$")
				+ File.separator + "Data" + File.separator + "Configuration"
				+ File.separator;

		File file = new File(specificPath + FILE_SUPPORT_SERVER);

		// The version-specific copy wins; the generic one is used only when the specific file is
		// absent.
		if (!file.exists()) {
			file = new File(genericPath + FILE_SUPPORT_SERVER);
			if (!file.exists()) {
				// A missing file is reported, not thrown, so the install carries on.
				ip.setVariable("COMM_SERVER_CONNECTIVITY_RESULT", "The file "+FILE_SUPPORT_SERVER+" was not found in the installation package");
				return;
			}
		}


		try {
			//Decrypt encrypted file
			String fileContent = Encrypter.decryptFile(file.getAbsolutePath());
			JDocument doc = new JDocument(fileContent);
			doc.read(this);
			String[] addressArr = new String[2];

			JElementList list = doc.getNodesByName("RemoteVendorServer");
			JElement element = list.getNextElement();
			while(element != null) {
				String isMaster = element.getAttribute("Master");
				// Only the exact, case-sensitive value true marks a master.
				if(isMaster != null && isMaster.equals("true")) {
					JDocument d = new JDocument(element.toString());
					String address = d.getNodeByName("CommunicationMethod").getAttribute("HttpUrl");
					if("".equals(address) || address == null)
						address = d.getNodeByName("CommunicationMethod").getAttribute("DirectUrl");
					// A master without an address records this message and moves on, so a later
					// master can overwrite it.
					if("".equals(address) || address == null) {
						// Keep looking at the remaining servers
						ip.setVariable("COMM_SERVER_CONNECTIVITY_RESULT","No address was found");
						element = list.getNextElement();
						continue;
					}

					// Expects host:port, so server:8443 splits into server and 8443; a port that
					// won't parse as an int ends in the catch below.
					if(address.contains(":")) { //Port is defined in the address
						addressArr = address.split(":");
					}else { //Port not defined in the address, use default.
						addressArr[0] = address;
						addressArr[1] = defaultPort;
					}

					if(isAddrAvailable(addressArr[0],Integer.parseInt(addressArr[1]))) {
						ip.setVariable("COMM_SERVER_CONNECTIVITY_RESULT","Connection to " + addressArr[0] + ":"+ addressArr[1]+ " succeeded");
					}else {
						ip.setVariable("COMM_SERVER_CONNECTIVITY_RESULT","Connection to " +addressArr[0] + ":"+ addressArr[1] + " failed");
					}
					// Only the first master with an address is probed, whether the connection
					// succeeds or fails.
					break;
				}
				element = list.getNextElement();
			}

		}
		catch (Exception e) {
			throw new NonfatalInstallException(
					"Failed to parse the file " + FILE_SUPPORT_SERVER + " - " + e.toString());
		}


	}
	
	/**
	 * Constructing the Socket performs the connect, so any IOException, an unknown host included,
	 * returns false.
	 */
	public boolean isAddrAvailable(String ip, int port) {
		  boolean isAvailable = false;
		  Socket soc=null;
		  try {

		    soc = new Socket(ip, port);
		    if(soc.isConnected()) isAvailable = true;
		  }
		     
		   catch (IOException e) {
		   }
			finally {
			    if(soc!=null)
				try {
				   // The socket only proves reachability and is closed straight away.
				   soc.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			    soc=null;

			}
		return isAvailable;
		}

	@Override
	public void uninstall(UninstallerProxy arg0) throws InstallException {
	}

	@Override
	public void end(String arg0, boolean arg1) throws SAXException {
	}

	@Override
	public void endDoc() throws SAXException {
	}

	@Override
	public Object getSearchResult() {
		return null;
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public void set(String arg0, String arg1) throws SAXException {
	}

	@Override
	public void set(String arg0, Hashtable arg1) throws SAXException {
	}

	@Override
	public void start(String arg0) throws SAXException {
	}

	@Override
	public void startDoc() throws SAXException {
	}

}
