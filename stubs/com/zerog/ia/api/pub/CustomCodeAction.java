// Stand-in for the installer host's custom action base class (com.zerog.ia.api.pub, not served on
// any registry). Only the members the project's actions use; StandInHost drives it.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
