/*
 * Installer action that marks the COMPANY_NAME value invalid when it holds any character other
 * than letters, digits, hyphen, dot or whitespace, and stores the verdict and a message in
 * installer variables.
 */
package com.weltetra.customcode.companynamevalidator;

import com.weltetra.domain.management.SiteManager;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class CompanyNameValidator 
extends CustomCodeAction {

    // constructor
    public CompanyNameValidator() {
    }

    public String getInstallStatusMessage() {
        return null;
    }

    public String getUninstallStatusMessage() {
        return null;
    }

    public void install(InstallerProxy ip) throws InstallException {
        String companyName = ip.substitute("$COMPANY_NAME$");

        SiteManager sm = new SiteManager();
        String test = sm.parse(companyName,"([^0-9A-Za-z\\-\\.\\s])",0);

        boolean isValid;
        String msg = null;
        // A null result from parse is taken to mean no illegal character was found.
        if(test == null){
            isValid = true;
        }
        else{
            isValid = false;
            msg = "The field contains illegal characters";
        }

        // Both variables are written on every run; the message is null when the name is valid.
        ip.setVariable("IS_COMPANY_NAME_VALID", isValid);
        ip.setVariable("IS_COMPANY_NAME_VALID_MSG", msg);
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
    }

}
