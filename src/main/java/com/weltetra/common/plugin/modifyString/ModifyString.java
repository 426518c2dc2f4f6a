/*
 * Derives installer variables from the value of MS_STRING_TO_CONVERT and stores each result under
 * its own MS_ variable, running the same steps on install and uninstall. The trim, case and length
 * results are set first. Next, one try block computes the backslash forms and the user's
 * search-and-replace result. Last, the parent and root directory values are set when the string is
 * an absolute file path.
 */
package com.weltetra.common.plugin.modifyString;

import org.apache.regexp.RE;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/*
This program takes the given string and modifies it in the following ways:
creates a trimmed copy
creates a lowercase copy
creates an uppercase copy
reports the string length
creates a double backslashed copy (for properties files)
creates a forward slashed copy
creates a "search and replace" copy (replaces all, or replaces the first occurrance)

It takes a variable, modifies it, and sets the result to a new [different] variable.
*/

public class ModifyString extends CustomCodeAction {

	public void install(InstallerProxy ip) throws InstallException {

		// substitute resolves each $...$ reference, so every local holds that variable's current
		// value.
		String path = ip.substitute("$MS_STRING_TO_CONVERT$");
		String searchAndReplace = ip.substitute("$MS_SEARCH_AND_REPLACE$");
		String searchString = ip.substitute("$MS_SEARCH_STRING$");
		String replaceString = ip.substitute("$MS_REPLACE_STRING$");

		System.out.println("\nsearchString: " + searchString);
		System.out.println("\nreplaceString: " + replaceString);

		System.out.println("\npath: " + path);
		ip.setVariable("MS_STRING_TRIM", path.trim());
		ip.setVariable("MS_STRING_LOWERCASE", path.toLowerCase());
		ip.setVariable("MS_STRING_UPPERCASE", path.toUpperCase());
		ip.setVariable("MS_STRING_LENGTH", Integer.toString(path.length()));
			
		try {
			// The Java literal is two backslashes, which the regex engine reads as one literal
			// backslash, so each single backslash in path is a match.
			RE doubleBackslashExpression = new RE("\\\\");
			// subst without flags replaces every match and takes the replacement text literally,
			// so C:\a\b becomes C:\\a\\b here and C:/a/b on the next line.
			ip.setVariable("MS_STRING_DBS", doubleBackslashExpression.subst(path, "\\\\"));
			ip.setVariable("MS_STRING_FS", doubleBackslashExpression.subst(path, "/"));
		
			// The two backslash results are already set before the user pattern is compiled, so a
			// bad MS_SEARCH_STRING, caught below, still leaves them in place.
			RE userSearchExpression = new RE(searchString);
			// Flag 0 replaces every match and flag 1 only the first; any other
			// MS_SEARCH_AND_REPLACE value leaves MS_NEW_SAR_STRING unset.
			if (searchAndReplace.equals("all")) {
				ip.setVariable("MS_NEW_SAR_STRING", userSearchExpression.subst(path, replaceString, 0));
			} else if (searchAndReplace.equals("first")) {
				ip.setVariable("MS_NEW_SAR_STRING", userSearchExpression.subst(path, replaceString, 1));
			}
			
		} catch (Exception e) {
			// Errors from compiling or applying either pattern are only printed, and the method
			// goes on to the path step.
			e.printStackTrace();
		}
		
		
		File f = new File(path);
		// Only an absolute path sets the directory variables, e.g. C:\a\b.txt gives parent C:\a
		// and root C:\.
		if (f.isAbsolute()) {
			ip.setVariable("MS_PARENT_DIR", f.getParent());
			File root = f;
			// getParentFile returns null at the top of the path, so the loop ends on the root.
			while (root.getParentFile() != null) {
				root = root.getParentFile();
			}
			ip.setVariable("MS_ROOT_DIR", root);
		};
		return;
	}



	/**
	 * Repeats install step for step against the uninstaller proxy and sets the same variables.
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {

		String path = up.substitute("$MS_STRING_TO_CONVERT$");
		String searchAndReplace = up.substitute("$MS_SEARCH_AND_REPLACE$");
		String searchString = up.substitute("$MS_SEARCH_STRING$");
		String replaceString = up.substitute("$MS_REPLACE_STRING$");

		System.out.println("\nsearchString: " + searchString);
		System.out.println("\nreplaceString: " + replaceString);

		System.out.println("\npath: " + path);
		up.setVariable("MS_STRING_TRIM", path.trim());
		up.setVariable("MS_STRING_LOWERCASE", path.toLowerCase());
		up.setVariable("MS_STRING_UPPERCASE", path.toUpperCase());
		up.setVariable("MS_STRING_LENGTH", Integer.toString(path.length()));
			
		try {
			RE doubleBackslashExpression = new RE("\\\\");
			up.setVariable("MS_STRING_DBS", doubleBackslashExpression.subst(path, "\\\\"));
			up.setVariable("MS_STRING_FS", doubleBackslashExpression.subst(path, "/"));
		
			RE userSearchExpression = new RE(searchString);
			if (searchAndReplace.equals("all")) {
				up.setVariable("MS_NEW_SAR_STRING", userSearchExpression.subst(path, replaceString, 0));
			} else if (searchAndReplace.equals("first")) {
				up.setVariable("MS_NEW_SAR_STRING", userSearchExpression.subst(path, replaceString, 1));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		File f = new File(path);
		if (f.isAbsolute()) {
			up.setVariable("MS_PARENT_DIR", f.getParent());
			File root = f;
			while (root.getParentFile() != null) {
				root = root.getParentFile();
			}
			up.setVariable("MS_ROOT_DIR", root);
		};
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
