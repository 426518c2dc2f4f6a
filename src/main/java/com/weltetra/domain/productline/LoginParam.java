package com.weltetra.domain.productline;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import org.xml.sax.SAXException;

/**
 * A LoginParam object represents a protocol specific and product line related
 * characteristic.
 */
public final class LoginParam
{

    /** the sequence number of the login parameter */
    private int _seqNo = -1;

    /** the prompt text for the login parameter */
    private String _prompt = null;
    /** the value of the login parameter */
    private String _value = null;
    /**
     * When true, _value holds encrypted text: get_value decrypts it on every read, while toString
     * writes it out as stored.
     */
    private boolean _hidden = false;

    /**
     * Construct a LoginParam object with empty values
     */
    public LoginParam()
    {
        // The sequence number stays -1 here, so isValid reports this object as invalid until a
        // SeqNo is set.
        this._prompt = "";
        this._value = "";
    }

    /**
     * Construct a LoginParam with given sequence number, prompt and value.
     * 
     */
    public LoginParam(int i_seqNo, String i_prompt, String i_value,
	    boolean i_hidden)
    {
        this._seqNo = i_seqNo;
        this._hidden = i_hidden;
        // A null prompt or value becomes an empty string, so objects built here never hold null in
        // either field.
        if (i_prompt != null)
        {
            this._prompt = i_prompt;
        }
        else
        {
            this._prompt = "";
        }
        if (i_value != null)
        {
            this._value = i_value;
        }
        else
        {
            this._value = "";
        }
    }

    /**
     * The prompt is always empty here; only the sequence number, value and hidden flag are taken
     * from the caller.
     */
    public LoginParam(int i_seqNo, String i_value, boolean i_hidden)
    {
        this._seqNo = i_seqNo;
        this._hidden = i_hidden;
        this._prompt = "";
        if (i_value != null)
        {
            this._value = i_value;
        }
        else
        {
            this._value = "";
        }
    }

    /**
     * Construct a LoginParam from an instance of LoginParam.
     * 
     * @param i_other
     *            the instance of LoginParam
     */
    public LoginParam(LoginParam i_other)
    {
        // Strings are immutable, so sharing the references still gives an independent copy.
        this._seqNo = i_other._seqNo;
        this._prompt = i_other._prompt;
        this._value = i_other._value;
        this._hidden = i_other._hidden;
    }

    /*****************************************************************************************
     * Getters
     ****************************************************************************************/

    public String get_prompt()
    {
        return _prompt;
    }

    public int get_seqNo()
    {
        return _seqNo;
    }

    public String get_value()
    {
        // Decryption happens on each call; the stored field itself stays encrypted.
        if (_hidden)
        {
            return Encrypter.decryptString(_value);
        }
        else
        {
            return _value;
        }
    }

    /**
     * Value and hidden flag are copied together so an encrypted value always keeps the flag that
     * says so. Prompt and sequence number stay as they are.
     */
    protected void mergeValue(LoginParam srcObj)
    {
        this._value = srcObj._value;
        this._hidden = srcObj._hidden;
    }

    /**
     * Only -1 marks an unset sequence number; set_seqNo never stores any other negative.
     */
    public boolean isValid()
    {
        boolean bRes = (_seqNo != -1) && (_prompt != null) && (_value != null);
        if (!bRes)
        {
            Logger.ERROR("Invalid Profile Parameter: SeqNo=" + _seqNo
		    + ", Prompt=" + _prompt + ", Value=" + _value + '.');
        }
        return bRes;
    }

    /*****************************************************************************************
     * Setters
     ****************************************************************************************/

    private void set_prompt(final String new_prompt)
    {
        // Appends rather than replaces, so repeated Prompt callbacks concatenate; null resets the
        // prompt to empty.
        if (new_prompt != null)
        {
            _prompt += new_prompt;
        }
        else
        {
            _prompt = new String();
        }
    }

    private void set_seqNo(final String new_seqNo)
    {

        try
        {
            // Null keeps the current number and so does a negative one, but text that does not
            // parse resets it to -1. For example, "abc" gives -1, while "-5" keeps the old value.
            if (new_seqNo == null)
            {
                return;
            }

            final int num = Integer.parseInt(new_seqNo);

            if (num >= 0)
            {
                _seqNo = num;
            }
        }
        catch (final Exception ex)
        {
            // provide default value for seqNo
            // in case of incorrect input value
            _seqNo = -1;
        }
    }

    protected void set_value(final String new_value)
    {
        if (new_value == null)
        {
            _value = new String();
        }
        else
        {
            _value = new_value;
        }
    }

    /**
     * Like set_prompt, this concatenates on repeated calls; null clears the value instead of
     * appending.
     */
    protected void appendValue(final String new_value)
    {
        if (new_value == null)
        {
            _value = new String();
        }
        else
        {
            _value += new_value;
        }
    }

    /*****************************************************************************************
     * XML Methods
     ****************************************************************************************/

    /**
     * Returns a XML representation of the object
     * 
     * @return a String representation in XML
     */
    public String toString()
    {
        String strHidden;
        final XMLBuilder builder = new XMLBuilder();

        // the sequence number
        builder.addElement("SeqNo", String.valueOf(_seqNo));

        // the parameter prompt
        builder.addElement("Prompt", false);

        builder.addCDATAElement(_prompt); // as we enclose the prompt in
        // CDATA segment, no need to replace some
        // chars in Prompt with entities
        builder.close();

        // parameter value
        builder.addElement("Value", false);
        builder.addCDATAElement(_value); // as we enclose the value in CDATA
        // segment, no need to replace some chars
        // in Value with entities
        builder.close();

        // parameter hidden
        strHidden = this._hidden ? "1" : "0";
        // Written as "1" or "0"; set_hidden reads only "1" as true.
        builder.addElement("Hidden", strHidden);

        return builder.toString();
    }

    /**
     * Sets the attributes values to the corresponding profile member. It is a
     * "callback" method. While parsing the Profile XML, the parser calls this
     * "callback" method for every attribute-value pair inside a given element
     * section. Unknown names are ignored.
     * 
     * @param i_name
     *            the name of the XML attribute
     * @param i_value
     *            the value of the corresponding attribute
     * @exception SAXException
     *                if an XML error occured
     */
    public void set(final String i_name, final String i_value)
	    throws SAXException
    {

        // Names match case-insensitively. Prompt and Value append, so each parsed element needs a
        // fresh object.
        if (i_name.equalsIgnoreCase("SeqNo"))
        {
            set_seqNo(i_value);
        }
        else if (i_name.equalsIgnoreCase("Prompt"))
        {
            set_prompt(i_value);
        }
        else if (i_name.equalsIgnoreCase("Value"))
        {
            appendValue(i_value);
        }
        else if (i_name.equalsIgnoreCase("Hidden"))
        {
            set_hidden(i_value);
        }
    }

    public boolean is_hidden()
    {
        return _hidden;
    }

    private void set_hidden(String new_hidden)
    {
        if (new_hidden == null)
        {
            return;
        }
        // Null leaves the flag unchanged; any other text than exactly "1", including "true",
        // clears it.
        if (new_hidden.equals("1"))
        {
            this._hidden = true;
        }
        else
        {
            this._hidden = false;
        }
    }

    protected void set_hidden(boolean new_hidden)
    {
        this._hidden = new_hidden;
    }

    /**
     * Replaces the stored value with its decrypted form in place.
     */
    protected void decrypt()
    {
        _value = Encrypter.decryptString(_value);
    }

    /**
     * Checks whether this object is equal to the specified one simply by
     * comparing the sequence numbers and the prompts
     * 
     * @param other
     *            the other LoginParam to compare with
     * 
     * @return true if the sequence numbers and the prompts are equal
     */
    public boolean equalsByPropmt(final LoginParam other)
    {
        // Value and hidden flag are not compared; other must not be null.
        return (_seqNo == other._seqNo) && (_prompt.equals(other._prompt));
    }

}
