// Stand-in for the installer host's proxy handed to custom actions on uninstall
// (com.zerog.ia.api.pub, not served on any registry). StandInHost implements it.
package com.zerog.ia.api.pub;

public interface UninstallerProxy {
	String substitute(String text);

	void setVariable(String name, Object value);
}
