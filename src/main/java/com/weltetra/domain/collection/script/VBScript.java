package com.weltetra.domain.collection.script;

import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.management.SiteManagerFactory;

import java.io.IOException;

/**
 * An implementation of the abstract class StdScript.
 * Each script has overrides for:
 *  createProcess() - for the script start
 */
public class VBScript extends StdScript {

    /**
     * The suffix is set after super(), which works because only init() uses it.
     */
    public VBScript(String activation, ICollectorScript cIfsClass, String newCharset) {
        super(activation, cIfsClass, newCharset);
        scriptTypeSuffix = ".vbs";
    }

    /**
     * Start the activation process that takes activation files
     */
    @Override
    protected void createProcess(String fileName) throws IOException {
        String params[] = new String[3];
        params[0] = "cscript";
        params[1] = "/NoLogo";
        params[2] = fileName;

        if (params[1].indexOf(" ") > 0) {
            params[1] = "\"" + params[1] + "\"";
        }
        Runtime r = Runtime.getRuntime();

        // On Unix no process is started. init then fails when reading the process streams and
        // records a launch error.
        if (SiteManagerFactory.getSiteManager().isUnix()) {
            scriptProc = null;
        } else {
            scriptProc = launchProcess(r, params);
        }

        params = null;
    }
}
