/*
 * Copy listener that logs each file's outcome. Before a copy, it diverts any file named
 * SystemParameters.xml (case ignored) into the new site's Install directory, returning false for
 * that file and true for every other file.
 */
package com.weltetra.install;

import com.weltetra.common.CopierListener;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.File;

public class CopierHandler implements CopierListener {

	private String newSitePath;

	CopierHandler(String newSitePath) {
		 this.newSitePath = newSitePath;
	}

	public void onCopy(File file, boolean isSuccess) {
		if (isSuccess) {
			Logger.LOG("The file " + file.getAbsolutePath()	+ " was copied successfully.");
		} else {
			Logger.ERROR("Failed to copy the file " + file.getAbsolutePath());
		}
	}

	public boolean preCopy(File sourceFile, String targetFile) {

		boolean isCopy = true;

		if (sourceFile.getName().equalsIgnoreCase(IConstant.FILE_SYSTEM_PARAMETERS_XML)) {

			isCopy = false;
			// newSitePath is concatenated directly, so it needs a trailing separator.
			Logger.LOG("Copy " + sourceFile.getAbsolutePath() + " to " + newSitePath + IConstant.DIR_INSTALL +	IConstant.FILE_SYSTEM_PARAMETERS_XML);

			HandleFiles.copy(sourceFile.getAbsolutePath(),
					newSitePath + IConstant.DIR_INSTALL + IConstant.FILE_SYSTEM_PARAMETERS_XML,
					true);
		}

		return isCopy;
	}
}
