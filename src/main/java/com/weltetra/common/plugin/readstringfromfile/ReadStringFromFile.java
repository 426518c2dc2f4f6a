/*
 * Checks the inputs, then the file, then the pattern, and each failed stage stops the action with
 * a NonfatalInstallException. The optional-file case is the one exception and returns quietly.
 * install and uninstall run identical steps against their proxies.
 */
package com.weltetra.common.plugin.readstringfromfile;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.weltetra.common.tool.HandleFiles;

/*
Reads the given file, searches it with the given regular expression and
stores the first capture group of the first match in RS_MATCH_VALUE.
RS_IS_FILE_EXIST tells whether the file was found.
*/

public class ReadStringFromFile extends CustomCodeAction {

	public void install(InstallerProxy ip) throws InstallException {

		String filePath = ip.substitute("$FILE_LOCATION$");
		String isFileOptional = ip.substitute("$IS_PROPERTIES_FILE_OPTIONAL$");
		String searchString = ip.substitute("$SEARCH_STRING$");
		String fileContent = null;

		// An empty path or an empty search expression stops the action before RS_IS_FILE_EXIST is
		// set.
		if (filePath.equals("")) 
			throw new NonfatalInstallException("File not specified");

		if ("".equals(searchString) || searchString==null) 
			throw new NonfatalInstallException("Search expression not specified.");

		if (HandleFiles.isExists(filePath)) {
			ip.setVariable("RS_IS_FILE_EXIST", "true");
			fileContent = HandleFiles.readToString(filePath);
		}
		else {
			ip.setVariable("RS_IS_FILE_EXIST", "false");
			// When IS_PROPERTIES_FILE_OPTIONAL is true in any letter case, a missing file ends the
			// action quietly with RS_IS_FILE_EXIST false and RS_MATCH_VALUE left unset; otherwise
			// a nonfatal exception follows.
			if (isFileOptional.equalsIgnoreCase("true")) return;

			throw new NonfatalInstallException("File not found");
		}

		System.out.println("\nfilePath: " + filePath);
		System.out.println("\nsearchString: " + searchString);

		try {
			// find stops at the first match and group(1) takes its first capturing group, e.g.
			// pattern port=(\d+) on text port=8080 yields 8080; a pattern with no group makes
			// group(1) throw, which lands in the catch.
			Pattern pattern = Pattern.compile(searchString);
			Matcher matcher = pattern.matcher(fileContent);

			if (matcher.find()) 
				ip.setVariable("RS_MATCH_VALUE", matcher.group(1));
			else 
				ip.setVariable("RS_MATCH_VALUE", "");

		} catch (Exception e) {
			// Clearing the value before rethrowing means a syntax error or a missing group leaves
			// RS_MATCH_VALUE empty rather than holding an earlier result.
			ip.setVariable("RS_MATCH_VALUE", "");
			e.printStackTrace();
			throw new NonfatalInstallException("Failed to parse the expression.");
		}

		return;

	}



	/**
	 * Same steps as install, run against the uninstaller proxy.
	 */
	public void uninstall(UninstallerProxy ip) throws InstallException {

		String filePath = ip.substitute("$FILE_LOCATION$");
		String isFileOptional = ip.substitute("$IS_PROPERTIES_FILE_OPTIONAL$");
		String searchString = ip.substitute("$SEARCH_STRING$");
		String fileContent = null;

		if (filePath.equals("")) 
			throw new NonfatalInstallException("File not specified");

		if ("".equals(searchString) || searchString==null) 
			throw new NonfatalInstallException("Search expression not specified.");

		if (HandleFiles.isExists(filePath)) {
			ip.setVariable("RS_IS_FILE_EXIST", "true");
			fileContent = HandleFiles.readToString(filePath);
		}
		else {
			ip.setVariable("RS_IS_FILE_EXIST", "false");
			if (isFileOptional.equalsIgnoreCase("true")) return;

			throw new NonfatalInstallException("File not found");
		}

		System.out.println("\nfilePath: " + filePath);
		System.out.println("\nsearchString: " + searchString);

		try {
			Pattern pattern = Pattern.compile(searchString);
			Matcher matcher = pattern.matcher(fileContent);

			if (matcher.find()) 
				ip.setVariable("RS_MATCH_VALUE", matcher.group(1));
			else 
				ip.setVariable("RS_MATCH_VALUE", "");

		} catch (Exception e) {
			ip.setVariable("RS_MATCH_VALUE", "");
			e.printStackTrace();
			throw new NonfatalInstallException("Failed to parse the expression.");
		}

		return;
	}



	/**
	 * Both status messages are empty strings.
	 */
	public String getUninstallStatusMessage() {
		return "";
	}

	public String getInstallStatusMessage() {
		return "";
	}
}
