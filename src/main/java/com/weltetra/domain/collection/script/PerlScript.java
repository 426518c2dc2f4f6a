/*
 * Runs a Perl script: the suffix is set to .pl, and createProcess launches the configured Perl
 * interpreter with the script file as its one argument.
 */
package com.weltetra.domain.collection.script;

import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.management.ConfigurationParameters;

import java.io.IOException;

/**
 * Class to support Perl scripting.
 */
public class PerlScript extends StdScript {

	public PerlScript(String activation,ICollectorScript cIfsClass,String newCharset) {
		super(activation, cIfsClass,newCharset);
		this.scriptTypeSuffix = ".pl";
	}

	@Override
    protected void createProcess(String fName) throws IOException{
        // command line: <perl interpreter> <script file>
        String[] params = new String[2];
		params[0] = ConfigurationParameters.getInstance().getPerlPath();
		params[1] = fName;
		// A path that contains a space after its first character is wrapped in double quotes.
		if (params[0].indexOf(" ") > 0) {
			params[0] = "\"" + params[0] + "\"";
		}
		if (params[1].indexOf(" ") > 0) {
			params[1] = "\"" + params[1] + "\"";
		}
        Runtime r = Runtime.getRuntime();

        scriptProc = launchProcess(r, params);
        params = null;
    }
}
