// Stand-in for the installer host's proxy handed to custom actions (com.zerog.ia.api.pub, not
// served on any registry). StandInHost implements it.
package com.zerog.ia.api.pub;

public interface InstallerProxy {
	/** Replaces each $NAME$ in text by the variable's value ("" when unset). */
	String substitute(String text);

	void setVariable(String name, Object value);

	Object getService(Class<?> type);
}
