/*
 * Signals that an I/O operation ran out of time, as a checked IOException with an optional
 * message.
 */
package com.weltetra.protocol.telnet;

import java.io.IOException;

public class
    TimedOutException
extends
    IOException
{
    private static final long serialVersionUID = -5717385345413280739L;

    public
    TimedOutException()
    {
        super();
    }
    
    public
    TimedOutException(String i_message)
    {
        super(i_message);
    }
}
