package com.weltetra.domain.productline;

import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.handler.CollectionRoutineScript;

import java.util.Hashtable;

public final class LoginScript extends CollectionRoutineScript
{

    /**
     * These element and attribute names are used both when the script is written here and when
     * OPCPLSettings parses it.
     */
    public static final String c_LOGIN_SCR = "LogInScript";
    public static final String c_LOGOUT_SCR = "LogOutScript";
    public static final String c_TIMEOUT = "TO";
    public static final String c_SCRIPT = "Scr";
    public static final String c_VALUE = "V";

    private boolean _in = true; // true for a login script, false for a logout script

    private LoginScript()
    {
	// Any construct of this class should use the second one
    }

    /**
     * Construct a LoginScript object from a hashtable of a attributes.
     * 
     * @param attrs
     *            a hashtable contains the attributes
     * @param isLogin
     *            boolean, which serves to identify if it is Login or Logout
     *            script.
     */
    public LoginScript(final Hashtable attrs, final boolean isLogin)
    {
        set(null, attrs);
        // The direction comes from the caller, not from the parsed attributes.
        this._in = isLogin;
    }

    /**
     * Compares this script to the specified object. The result is true if and
     * only if the argument is not null and is a LoginScript that represents
     * the same script as this object.
     * 
     * @param obj
     *            the object to compare this script against.
     * @return true if the given object represents a script equivalent to this
     *         script, false otherwise.
     */
    public boolean equals(final Object obj)
    {
        boolean bRes = false;
        if (obj != null && obj instanceof LoginScript)
        {
            LoginScript other = (LoginScript) obj;
            // The direction is part of equality, so a login and a logout script with the same
            // content are not equal.
            bRes = super.equals(obj) && this._in == other._in;
        }
        return bRes;
    }

    /**
     * Returns a string representation of the object in XML format.
     * 
     * @return a string representation of the object in XML format.
     */
    public String toString()
    {
        final XMLBuilder xb = new XMLBuilder();

        addToXMLBuilder(xb);

        return xb.toString();
    }

    /**
     * Checks whether this script is empty respecting the value
     * 
     * @return true if the script has no value
     */
    public boolean isEmpty()
    {
        // Only the script text decides emptiness; the timeout is not considered.
        return (this._Value == null) || (this._Value.length() == 0);
    }

    // -------------------- I N T E R N A L ------------------------------------

    /**
     * Appends an XML formated representation of this objet to the specified
     * XMLBuilder object
     * 
     * @param xb
     *            the XMLBuilder to add this object to
     */
    public void addToXMLBuilder(final XMLBuilder xb)
    {
        final boolean DONT_CLOSE = false;
        final Hashtable att = new Hashtable(3);

        // Writes LogInScript or LogOutScript, nested inside it Scr with the timeout as attribute
        // TO, and inside that V holding the script text as CDATA.
        final String elName = this._in ? c_LOGIN_SCR : c_LOGOUT_SCR;

        // Each element is opened unclosed. The three closes at the end unwind them innermost
        // first, so any added element needs one more close.
        xb.addElement(elName, DONT_CLOSE);

        att.put(c_TIMEOUT, String.valueOf(this._TO));

        xb.addElement(c_SCRIPT, att, DONT_CLOSE);

        xb.addElement(c_VALUE, DONT_CLOSE);

        xb.addCDATAElement(this._Value); // as we enclose the value in CDATA
        // segment, no need to replace some chars
        // in Value with entities

        // close the value, script and login/logout elements
        xb.close();
        xb.close();
        xb.close();
    }

}
