/*
 * Walks a root directory for files whose path relative to the root contains a given substring, and
 * passes each match's full path to the subclass's updateFile. Top-level entries are a direct match
 * when they are files; a directory is searched recursively and yields at most its first match.
 */
package com.weltetra.install;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.File;

public abstract class AbsUpgradeFiles {

	private String _rootDir, _fileToUpdate;

	private String[] _files = null;

	public AbsUpgradeFiles(String rootDir, String fileToUpdate) {
		// Adds the separator so paths can be built by concatenation; on a '/' system, "/opt/site"
		// becomes "/opt/site/".
		this._rootDir = rootDir.endsWith(File.separator) ? rootDir : rootDir + File.separator; 
		this._fileToUpdate = fileToUpdate;
	}

	protected abstract void updateFile(String oldFile);
	
	public void update() {

		Logger.LOG("Trying to update the file...");

		int filesNum = 0;

		// The root is listed only when there is no cached listing or the cached one is empty; any
		// other cached listing is reused on later calls.
		if (_files == null || _files.length == 0) {

			File file = new File(_rootDir);

			if (file != null) {
			 
				this._files = file.list(); 
					
				if (_files != null) {
					filesNum = this._files.length;
				}
			}
		}


		filesNum = (_files == null) ? 0 : _files.length;

		for (int i = 0; i < filesNum; i++) {

			Logger.LOG("checking the file: " + _files[i]);

			String fileName = isNeedToUpdate(_files[i]);

			if (fileName != null) {
				updateFile(fileName);
			}
		}
	}

	private String isNeedToUpdate(String file) {

		String name = null;

		if (HandleFiles.isDirectory(_rootDir + file)) {

			File[] files = HandleFiles.getFileList(_rootDir+file); 

			if (files.length > 0) {

				for (int i = 0; i < files.length; i++) {

					// Builds the name relative to rootDir from the parent's relative name.
					String fileName = (file.endsWith(File.separator) ? file : file + File.separator) + files[i].getName();
					name = isNeedToUpdate(fileName);
				
					if (name != null)
						break;
				}
			}
		} else {
			if (file.indexOf(_fileToUpdate) > -1) {
				name = _rootDir + file;
			}
		}

		return name;
	}

}
