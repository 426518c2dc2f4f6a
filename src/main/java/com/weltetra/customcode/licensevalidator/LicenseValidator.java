/*
 * Installer action that validates the SITE_LICENSE value and, when an old license exists, checks
 * that both belong to the same site. The panel validator gives the first verdict and message. If
 * that verdict is true and OLD_SITE_LICENSE is set, both licenses are decrypted and their site ids
 * compared. The final verdict and message go to IS_LICENSE_VALID and IS_LICENSE_VALID_MSG.
 */
package com.weltetra.customcode.licensevalidator;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.panels.vsecustomerinformation.VSEPanelValidator;
import com.weltetra.panels.vsecustomerinformation.ValidationToken;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class LicenseValidator 
extends CustomCodeAction {

    public LicenseValidator() {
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
	    String license = ip.substitute("$SITE_LICENSE$");
	    String oldLicense = ip.substitute("$OLD_SITE_LICENSE$");

        VSEPanelValidator panelValidator = new VSEPanelValidator();
        SiteManager sm = new SiteManager();

        ValidationToken vseLicenseValidator = panelValidator.validateVSELicense(license);
        boolean isValid = vseLicenseValidator.isValid();
        String errMsg = vseLicenseValidator.getMessage();

        // Skipped when there is no old license or when the first check already failed, so that
        // check's message is kept.
        if(!"".equals(oldLicense) && oldLicense != null && isValid){
            try{
                String decryptedLicense = Encrypter.decryptStringForLicense(license);
                String decryptedOldLicense = Encrypter.decryptStringForLicense(oldLicense);
                int licenseId = Integer.valueOf(sm.getSiteId(decryptedLicense));
                int oldLicenseId = Integer.valueOf(sm.getSiteId(decryptedOldLicense));

                // For example, old site id 12 and new site id 15 turn a valid license into a
                // mismatch.
                if(licenseId != oldLicenseId){
                    isValid = false;
                    errMsg = "This license doesn't match this VSE Id";
                }
            }
            catch (Exception e) {
                // Any exception above, a non-numeric site id included, ends here with the decrypt
                // message.
                isValid = false;
                errMsg = "Invalid license: failed to decrypt the license.";
            }
        }


        ip.setVariable("IS_LICENSE_VALID", isValid);
        ip.setVariable("IS_LICENSE_VALID_MSG", errMsg);
    }

    @Override
    public void uninstall(UninstallerProxy arg0) throws InstallException {

    }

}
