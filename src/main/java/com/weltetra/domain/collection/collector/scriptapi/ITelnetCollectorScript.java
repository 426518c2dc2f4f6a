package com.weltetra.domain.collection.collector.scriptapi;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface provided to the telnet and TL1 collection scripts for working with the session.
 */
public interface ITelnetCollectorScript extends ICollectorScript
{
	/**
	 * Opens the telnet session.
	 * @return the initial prompt, the status and the error text.
	 */
	public Vector<String> telnetConnect();

	/**
	 * Runs a command on the open session.
	 * @return the result pages, the status and the error text.
	 */
	public Vector telnetGetCommandResult(String command);

	/**
	 * Runs a command with the advanced command parameters.
	 * @return the result pages, the status and the error text.
	 */
	public Vector telnetGetAdvCommandResult(String command, String EnterReq, String MaxPages, String NextPageKey,
			String ExitKey, String EndIndicator, String TimeOut, String Prompt,
			String AutoWrap, String LenWrap, String IgnorePrompt);

	/**
	 * @return the telnet settings of the profile line.
	 */
	public Hashtable<String, String> telnetGetInfo();

	/**
	 * @return the login prompts and values, in pairs.
	 */
	public Vector<String> telnetGetLoginParams();

	public String telnetGetPrompt();

	/**
	 * Sets the prompt for the current collection routine.
	 * @return the previous prompt.
	 */
	public String telnetSetPrompt(String newPrompt);

	/**
	 * Logs in with the site's login parameters.
	 * @return the initial prompt, the status and the error text.
	 */
	public Vector<String> doDefaultSiteLogin();
}
