// Stand-in for the installer host's custom panel base class (com.zerog.ia.api.pub, not served on
// any registry): a Swing container the host shows; only the members the project's panel uses.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public abstract class CustomCodePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Runs before each display; true shows the panel. */
	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	/** Runs after the panel is shown. */
	public abstract void panelIsDisplayed();

	/** Runs on Next; true moves on. */
	public abstract boolean okToContinue();
}
