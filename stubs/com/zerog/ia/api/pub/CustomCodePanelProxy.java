// Stand-in for the installer host's proxy handed to custom panels (com.zerog.ia.api.pub, not
// served on any registry). StandInHost implements it.
package com.zerog.ia.api.pub;

public interface CustomCodePanelProxy {
	String substitute(String text);

	void setVariable(String name, Object value);

	/** GUIAccess.class gives the host's window controls. */
	Object getService(Class<?> type);
}
