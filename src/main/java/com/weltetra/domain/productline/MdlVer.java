package com.weltetra.domain.productline;

import com.weltetra.common.tool.Tools;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Hashtable;

/**
 * Holds either a model or a version, chosen by _state. The state decides which keys are read and
 * which element and attribute names are written.
 */
public class MdlVer
{

    /** The unique id for this model or version */
    private int _ID = -1;
    /** The name of this model or version */
    private String _name = null;

    // 1 for a model, otherwise a version
    private int _state = 0;

    /**
     * Default construct
     */
    private MdlVer()
    {
	// Any construct of this class should use the second one
    }

    /**
     * Construct an object with the given state
     * 
     * @param i_state
     *            1 for a model, otherwise a version
     */
    public MdlVer(final int i_state)
    {
        this._state = i_state;
    }

    /**
     * Construct a Version from an instance of Version
     * 
     */
    public MdlVer(final MdlVer i_other)
    {
        // With a null source the copy keeps the defaults: ID -1, name null and state 0, which
        // means a version.
        if (i_other != null)
        {
            this._ID = i_other._ID;
            this._name = i_other._name;
            this._state = i_other._state;
        }
    }

    /**
     * Construct a Version object from a hashtable of a attributes
     * 
     * @param members
     *            a hashtable contains the attributes
     * @param i_state
     *            1 for a model, otherwise a version
     * @exception InvalidPLSettingsException
     */
    public MdlVer(Hashtable members, int i_state)
	    throws InvalidPLSettingsException
    {
        String strErr = "Invalid Element List";
        if (members == null)
        {
            throw new InvalidPLSettingsException(strErr);
        }
        this._state = i_state;
        // Both setters run before the check, so each logs its own error. An ID of -1 or a null
        // name then fails construction.
        this.set_ID(members);
        this.set_name(members);
        if (this._ID != -1 && this._name != null)
        {
            return;
        }
        else
        {
            throw new InvalidPLSettingsException(strErr);
        }
    }

    /**
     * Compares this version to the specified object. The result is true if and
     * only if the argument is not null and is a MdlVer object with the same ID
     * as this object.
     * 
     * @param other
     *            the object to compare this version against.
     * @return true if the given object has the same ID as this version, false
     *         otherwise.
     */
    public boolean equals(final Object other)
    {
        if (other == null)
        {
            return false;
        }
        // The class must match exactly, so a subclass instance is never equal. Only the ID is
        // compared: a model and a version with the same ID are equal.
        if (!other.getClass().equals(MdlVer.class))
        {
            return false;
        }
        final MdlVer le = (MdlVer) other;
        return (this._ID == le._ID);
    }

    /**
     * Gets the name of the version.
     * 
     * @return the name of the version.
     */
    public String get_name()
    {
        return _name;
    }

    /*****************************************************************************************
     * XML Methods
     ****************************************************************************************/

    private Hashtable getParams()
    {
        final Hashtable params = new Hashtable(5);

        // State 1 writes MID and MN; any other state writes VeID and VeN. For example, model 7
        // named "A" gives MID="7" and MN="A".
        if (_state == 1)
        {

            params.put("MID",
                    String.valueOf(this._ID));
            params.put("MN", this._name);
        }
        else
        {

            params.put("VeID",
                    String.valueOf(this._ID));
            params.put("VeN", this._name);
        }

        return params;
    }

    /**
     * Sets the ID from a hashtable of members. This method is to be called
     * directly from the constructor. It reads the model or version ID key
     * depending on the state.
     * 
     * @param i_members
     *            the Hashtable to search for the ID
     * 
     */
    private void set_ID(final Hashtable i_members)
    {
        String tmp = null;
        int num;

        Object obj = null;
        if(_state == 1) obj = i_members.get("MID");
        else obj = i_members.get("VeID");

        if (obj != null)
        {
            tmp = obj.toString();
            // Blank text or a negative number leaves the ID at -1, which the constructor rejects.
            if (!tmp.trim().equals(""))
            {
                try
                {
                    num = Integer.parseInt(tmp);
                }
                catch (NumberFormatException e)
                {
                    num = -1;
                }

                if (num >= 0)
                {
                    this._ID = num;
                }
            }
        }

        if (this._ID == -1)
        {
            String str = _state == 1 ? "Model" : "Version";
            Logger.ERROR("Invalid " + str + ": ID=" + tmp + '.');
        }

    }

    /**
     * Sets the name from a hashtable of attributes
     * 
     * @param i_members
     *            the Hashtable to search for the name
     */
    private void set_name(final Hashtable i_members)
    {
        String tmp = null;
        boolean bRez;

        Object obj = null;
        if(_state == 1) obj = i_members.get("MN");
        else obj = i_members.get("VeN");

        if (obj != null)
        {
            tmp = obj.toString();
            if (!tmp.trim().equals(""))
            {
                // The name is kept only if Tools.checkInvalidSpecialChars accepts it; otherwise it
                // stays null and construction fails.
                bRez = Tools.checkInvalidSpecialChars(tmp, 1);

                if (bRez)
                {
                    this._name = tmp;
                }
            }
        }

        if (this._name == null)
        {
            String str = _state == 1 ? "Model" : "Version";
            Logger.ERROR("Invalid " + str + ": ID=" + _ID + " Name=" + tmp
                    + '.');
        }
    }

    /**
     * Returns a XML representation of the version object
     * 
     * @return a String representation of the version in XML
     */
    public String toString()
    {
        final boolean c_CLOSE_ELEMENT = true;
        String elTag = null;
        if (_state == 1)
            elTag = "Model";
        else
            elTag = "Version";

        final Hashtable atts = this.getParams();

        final XMLBuilder xb = new XMLBuilder();
        // Written as one self-closed element carrying only attributes.
        xb.addElement(elTag, atts, c_CLOSE_ELEMENT);

        return xb.toString();
    }

    public int get_ID()
    {
        return _ID;
    }

    /**
     * Unlike set_name, no blank or character check is done here.
     */
    public void setName(String name)
    {
        this._name = name;
    }

    public int get_state()
    {
        return _state;
    }

    /**
     * Unlike set_ID, any number is accepted here, including -1.
     */
    public void setID(int i_ID)
    {
        this._ID = i_ID;
    }
}
