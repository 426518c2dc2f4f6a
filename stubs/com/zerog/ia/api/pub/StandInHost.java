// Stand-in installer host (the real one is not served on any registry): loads a custom action or
// panel by class name, holds the installer variables, and does the host's part.
//   java com.zerog.ia.api.pub.StandInHost <class> [-u] [-next] [-p vars.properties] [NAME=value ...]
// Action: install (or uninstall with -u), then prints the variables. Panel: shows it in a window;
// Next (or -next, which presses it at once) calls okToContinue, then prints the variables.
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StandInHost implements InstallerProxy, UninstallerProxy, CustomCodePanelProxy, GUIAccess, CustomError {
	private static final Pattern VAR = Pattern.compile("\\$([^$\\s]+)\\$");
	final Map<String, Object> variables = new TreeMap<String, Object>();
	private JFrame frame;
	private JButton next;
	private final StringBuilder error = new StringBuilder();

	public static void main(String[] args) throws Exception {
		int rc = new StandInHost().run(args, System.out);
		// The installer stays open after an action; its background log writers get the same time here.
		Thread.sleep(1000);
		System.exit(rc);
	}

	/** Returns 0 when the action ran or the panel moved on, 1 otherwise. */
	public int run(String[] args, PrintStream out) throws Exception {
		boolean uninstall = false, pressNext = false;
		for (int i = 1; i < args.length; i++) {
			if ("-u".equals(args[i])) uninstall = true;
			else if ("-next".equals(args[i])) pressNext = true;
			else if ("-p".equals(args[i])) {
				Properties p = new Properties();
				try (FileInputStream in = new FileInputStream(args[++i])) { p.load(in); }
				for (String k : p.stringPropertyNames()) setVariable(k, p.getProperty(k));
			} else {
				int eq = args[i].indexOf('=');
				setVariable(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		Object code = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		int rc = code instanceof CustomCodePanel ? showPanel((CustomCodePanel) code, pressNext, out) : runAction((CustomCodeAction) code, uninstall, out);
		for (Map.Entry<String, Object> e : variables.entrySet()) out.println(e.getKey() + "=" + e.getValue());
		return rc;
	}

	private int runAction(CustomCodeAction action, boolean uninstall, PrintStream out) throws InstallException {
		try {
			if (uninstall) action.uninstall(this); else action.install(this);
		} catch (NonfatalInstallException e) {
			out.println("Nonfatal: " + e.getMessage());
		}
		out.println("Status: " + (uninstall ? action.getUninstallStatusMessage() : action.getInstallStatusMessage()));
		return 0;
	}

	private int showPanel(final CustomCodePanel panel, boolean pressNext, PrintStream out) throws Exception {
		final boolean[] moved = new boolean[1];
		final Object done = new Object();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			next = new JButton("Next");
			next.addActionListener(e -> {
				if (panel.okToContinue()) {
					moved[0] = true;
					frame.dispose();
					synchronized (done) { done.notifyAll(); }
				}
			});
			if (!panel.setupUI(this)) return;
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.getContentPane().add(next, BorderLayout.SOUTH);
			frame.setSize(panel.getWidth(), panel.getHeight() + 60);
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.setVisible(true);
			panel.panelIsDisplayed();
		});
		if (pressNext) {
			SwingUtilities.invokeAndWait(() -> { out.println("Next enabled: " + next.isEnabled()); next.doClick(); frame.dispose(); });
		} else {
			synchronized (done) { while (frame.isDisplayable()) done.wait(500); }
		}
		return moved[0] ? 0 : 1;
	}

	public String substitute(String text) {
		Matcher m = VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
		}
		return m.appendTail(sb).toString();
	}

	/** A name given as $NAME$ is stored as NAME. */
	public void setVariable(String name, Object value) {
		variables.put(name.startsWith("$") && name.endsWith("$") && name.length() > 1 ? name.substring(1, name.length() - 1) : name, value);
	}

	public Object getService(Class<?> type) {
		return type.isInstance(this) ? this : null;
	}

	public Frame getFrame() { return frame; }
	public void setNextButtonEnabled(boolean enabled) { next.setEnabled(enabled); }

	public void appendError(String text, int type) { error.append(text).append(" (").append(type).append(")\n"); }
	public void setLogDescription(String text) { error.insert(0, text + "\n"); }
	public void setRemedialText(String text) { error.append(text).append('\n'); }
	public void log() { System.err.print(error); error.setLength(0); }
}
