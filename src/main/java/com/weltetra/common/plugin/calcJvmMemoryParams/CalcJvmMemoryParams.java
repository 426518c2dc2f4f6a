/*
 * Installer custom action that computes JVM heap sizes in megabytes from a total memory figure.
 * install reads the total plus optional percentage and limit variables, fills defaults for any
 * left empty, derives the maximum and initial heap, and stores both rounded as JVM_MAX_MEMORY and
 * JVM_INITIAL_MEMORY; uninstall does nothing.
 */
package com.weltetra.common.plugin.calcJvmMemoryParams;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

public class CalcJvmMemoryParams extends CustomCodeAction {

	public void install(InstallerProxy ip) throws InstallException {
		final String totalMemoryStr = ip.substitute("$TOTAL_MEMORY_MB$");
		String jvmMaxMemoryPercentStr = ip.substitute("$JVM_MAX_MEMORY_PERCENT$");
		String jvmMaxMemoryLimitStr = ip.substitute("$JVM_MAX_MEMORY_LIMIT_MB$");
		String jvmInitMemoryPercentStr = ip.substitute("$JVM_INIT_MEMORY_PERCENT$");
		String noJvmMinMemoryLimitStr = ip.substitute("$MIN_MEMORY_LIMIT_NON_JVM_MB$");
		
		// Only the total is required; without it the action stops with a nonfatal install error,
		// while the other variables fall back to defaults.
		if ("".equals(totalMemoryStr) || totalMemoryStr == null) {
			throw(new NonfatalInstallException("Total Memory not specified"));
		}
		if ("".equals(jvmMaxMemoryPercentStr) || jvmMaxMemoryPercentStr == null) {
			jvmMaxMemoryPercentStr = "70"; // 70%
		}
		if ("".equals(jvmMaxMemoryLimitStr) || jvmMaxMemoryLimitStr == null) {
			jvmMaxMemoryLimitStr = "1433"; // 1433MB
		}
		if ("".equals(jvmInitMemoryPercentStr) || jvmInitMemoryPercentStr == null) {
			jvmInitMemoryPercentStr = "50"; // 50%
		}
		if ("".equals(noJvmMinMemoryLimitStr) || noJvmMinMemoryLimitStr == null) {
			noJvmMinMemoryLimitStr = "300"; // 300MB
		}
		try {
			final float totalMemory = Float.parseFloat(totalMemoryStr);
			final float jvmMaxMemoryPercent = Float.parseFloat(jvmMaxMemoryPercentStr);
			final float jvmMaxMemoryLimit = Float.parseFloat(jvmMaxMemoryLimitStr);
			final float jvmInitMemoryPercent = Float.parseFloat(jvmInitMemoryPercentStr);
			final float noJvmMinMemoryLimit = Float.parseFloat(noJvmMinMemoryLimitStr);
			float jvmMaxMemory = totalMemory * (jvmMaxMemoryPercent / 100);
			// Keeps at least noJvmMinMemoryLimit megabytes outside the JVM: a total of 1000 at 70%
			// gives 700, leaving exactly 300, so the max becomes 1000 - 300 = 700.
			if (totalMemory - jvmMaxMemory <= noJvmMinMemoryLimit) {
				jvmMaxMemory = totalMemory - noJvmMinMemoryLimit;
			}
			// Then caps the max: a total of 4096 gives 2867.2 at 70%, cut to 1433, and the initial
			// heap at 50% is 716.5, which rounds to 717.
			jvmMaxMemory = Math.min(jvmMaxMemory, jvmMaxMemoryLimit);
			final float jvmInitMemory = jvmMaxMemory * (jvmInitMemoryPercent / 100);
			ip.setVariable("JVM_MAX_MEMORY", Math.round(jvmMaxMemory));
			ip.setVariable("JVM_INITIAL_MEMORY", Math.round(jvmInitMemory));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw(new NonfatalInstallException("Failed calculating the JVM parameters. ERROR: " + e.toString()));
		}		
	}

	public void uninstall(UninstallerProxy arg0) throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}
}
