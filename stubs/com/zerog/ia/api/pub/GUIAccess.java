// Stand-in for the installer host's window controls service (com.zerog.ia.api.pub, not served on
// any registry); only the members the project's panel uses or overrides.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {
	Frame getFrame();

	default void setNextButtonEnabled(boolean enabled) {
	}

	default void setNextButtonVisible(boolean visible) {
	}

	default void setPreviousButtonVisible(boolean visible) {
	}

	default void setExitButtonVisible(boolean visible) {
	}

	default void setPreviousButtonEnabled(boolean enabled) {
	}

	default void setExitButtonEnabled(boolean enabled) {
	}

	default void goNext() {
	}

	default void goPrevious() {
	}
}
