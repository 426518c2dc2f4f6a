package org.apache.regexp;

/**
 * An exception that represents a syntax error in a regular expression.
 */
public class RESyntaxException
    extends Exception
{
	private static final long serialVersionUID = -6590978403391857152L;

/**
     * Construct a RESyntaxException with the specified message.
     *
     * @param message the error message associated with the exception
     */
    public RESyntaxException(String message)
    {
        // Every message gets this prefix, so getMessage never returns the argument alone.
        super("Syntax error: " + message);
    }
}
