/*
 * Installer custom action that stores the machine's host name and IP address in the LOCAL_HOST and
 * IP installer variables. install first fetches the CustomError service into a shared static
 * field, which logError then uses, so logError works only after install has run. Uninstall does
 * nothing.
 */
package com.zerog.ia.customcode.actions;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostInfo extends CustomCodeAction {
	static private CustomError error;
	
	public void install(InstallerProxy ip) throws InstallException {
		error = (CustomError)ip.getService(CustomError.class);
		
		try{
			ip.setVariable("LOCAL_HOST",InetAddress.getLocalHost().getHostName());
			ip.setVariable("IP",InetAddress.getLocalHost().getHostAddress());	//$NON-NLS-1$
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			logError("HostInfo Error: ",uhe.toString());
		}
		
		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
	}

	public String getUninstallStatusMessage() {
		return "";
	}

	public String getInstallStatusMessage() {
		return "HostInfo";
	}
	
	public void logError(String hi_error,String stack) throws NonfatalInstallException {
        error.appendError(stack, 97);
        error.setLogDescription( hi_error );
        error.setRemedialText("An error has occured within the HostInfo code.  Check debug output.");  //$NON-NLS-1$
        error.log();
    }
}
