// Stand-in for the installer host's window controls service (com.zerog.ia.api.pub, not served on
// any registry); only the members the project's panel uses or overrides.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {
	Frame getFrame();

	default void setNextButtonEnabled(boolean enabled) {
	}

	void setNextButtonVisible(boolean visible);

	void setPreviousButtonVisible(boolean visible);

	void setExitButtonVisible(boolean visible);

	void setPreviousButtonEnabled(boolean enabled);

	void setExitButtonEnabled(boolean enabled);

	void goNext();

	void goPrevious();
}
