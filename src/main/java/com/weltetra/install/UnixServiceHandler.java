/*
 * Skips the install step and, for the update step, runs set_active.sh through sh with argument 1,
 * the script path being newPath directly concatenated with the name.
 */
package com.weltetra.install;

public class UnixServiceHandler extends ServiceHandler {

	public UnixServiceHandler(String actionName, String oldPath,
			String newPath) {
		super(actionName, oldPath, newPath);
	}
	
	@Override
	public String[] getParamsForUpdatingService() {
		return new String[]
		{
				"sh",
				newPath + "set_active.sh",
				"1"
		};
	}

	@Override
	public String[] getParamsForInstallService() {
		return null;
	}


}
