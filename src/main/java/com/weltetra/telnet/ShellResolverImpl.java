package com.weltetra.telnet;

/**
 * Resolves the shell a telnet connection gets: the shell program and its attribute, e.g.
 * "cmd.exe" "/Q" or "/bin/sh" "-i".
 */
public class ShellResolverImpl {
	private final String shellName;
	private final String shellAttribute;

	/**
	 * @param shellAttribute may be null or empty for none
	 */
	public ShellResolverImpl(String shellName, String shellAttribute) {
		this.shellName = shellName;
		this.shellAttribute = shellAttribute;
	}

	/** The command line that starts the shell. */
	public String[] getShellCommand() {
		if (shellAttribute == null || shellAttribute.length() == 0) {
			return new String[] {shellName};
		}
		return new String[] {shellName, shellAttribute};
	}
}
