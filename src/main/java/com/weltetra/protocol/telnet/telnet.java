/*
 * Holds one public VT100Telnet, built either for a given server, port and charset, or with no
 * arguments.
 */
package com.weltetra.protocol.telnet;

public class
    telnet
{
	public VT100Telnet vt100;

	telnet(String serverName) throws Exception
	{
		this(serverName, 23, null);
	}

	public telnet(String serverName, int port, String charset) throws Exception
	{
		vt100 = new VT100Telnet(serverName, port, charset);
 	}

	public telnet() throws Exception
	{
		vt100 = new VT100Telnet();
 	}

}
