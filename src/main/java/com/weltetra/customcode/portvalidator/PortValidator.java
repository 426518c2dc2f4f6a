/*
 * Checks during installation whether the port in the installer variable SITEPORT is acceptable,
 * using the customer-information panel's port check, and stores the verdict and its message as
 * installer variables for later steps to read; uninstall does nothing.
 */
package com.weltetra.customcode.portvalidator;

import com.weltetra.panels.vsecustomerinformation.VSEPanelValidator;
import com.weltetra.panels.vsecustomerinformation.ValidationToken;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class PortValidator extends CustomCodeAction
{
    
    public String getInstallStatusMessage()
    {
        // No custom status text is shown while this action runs.
        return null;
    }


    public void install (InstallerProxy ip) throws InstallException
    {
        
        String port = ip.substitute ("$SITEPORT$");
        VSEPanelValidator panelValidator = new VSEPanelValidator ();
        ValidationToken vsePortValidator = panelValidator.validatePort (port);
        // An invalid port does not stop the install here; the result is only recorded, so later
        // conditions must read IS_PORT_VALID and IS_PORT_VALID_MSG.
        ip.setVariable ("IS_PORT_VALID", vsePortValidator.isValid());
        ip.setVariable ("IS_PORT_VALID_MSG", vsePortValidator.getMessage());
        
    }


    public String getUninstallStatusMessage()
    {
        return null;
    }


    public void uninstall( UninstallerProxy uninstallerProxy ) throws InstallException 
    {
    }
}
