package com.weltetra.domain.productline;

import com.weltetra.common.tool.Encrypter;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 *  Class for storing Telnet/TL1 protocol settings for specific device in Product Line.
 *  Holds: Charset, AgentPort, SpecificData,
 *         Telnet only: ConnectionType
 *  Used for both Telnet and TL1 protocols (holds info about either of them)
 */
public class TelnetDeviceSettings extends ProtocolSettings
{
    /**
     * Initial capacity of the login parameter table.
     */
    private final static int c_VEC_CAPACITY = 7; //The approximate number of login params
    private String port = null;
    private Hashtable<String, LoginParam> profileParams = null;
    protected boolean isTL1 = false;

    private boolean specificData = false;
    private LoginParam curParam = null;
    private short connectionType = 0; //0-undefined 1-Direct 2-ProxyByTelnet

    /**
     *  Constructs new TelnetDeviceSettings with default values.
     */
    public TelnetDeviceSettings()
    {
    }

    /**
     *  Cloning  constructor.
     */
    protected TelnetDeviceSettings(TelnetDeviceSettings other)
    {
        // isTL1 is still false when setConnectionType runs here, so the other object's connection
        // type is copied unchanged, even for TL1.
        if(other != null)
        {
            port = other.port;
            setConnectionType(other.connectionType);
            isTL1 = other.isTL1;
			specificData = other.specificData;
            if(other.profileParams != null)
                copyTableOfLoginParams(other.profileParams);
            setCharset(other.charset);
        }
    }

    protected TelnetDeviceSettings(TelnetDeviceSettings other, boolean bIsTL1)
    {
        // Set first so that setConnectionType forces type 1 when bIsTL1 is true.
        isTL1 = bIsTL1;
        if(other != null)
        {
            port = other.port;
            setConnectionType(other.connectionType);
            specificData = other.specificData;
            if(other.profileParams != null)
                copyTableOfLoginParams(other.profileParams);
            setCharset(other.charset);
        }
    }

    /**
     *  Constructor for Telnet (isTL1 = false) and TL1 (isTL1 = true) protocols.
     *
     *  @param  bIsTL1   boolean  flag indicating the protocol specifity
     */
    public TelnetDeviceSettings(boolean bIsTL1)
    {
        isTL1 = bIsTL1;
    }

    /**
     *  Creates a complete copy of another Hashtable of LoginParams
     */
    private void copyTableOfLoginParams(Map<String, LoginParam>otherTable)
    {
        // Each entry gets a new LoginParam built from the source entry, and null values are
        // skipped.
        if(otherTable == null)
            return;

        profileParams = new Hashtable<String, LoginParam>(otherTable.size());

        Iterator<String> keys = otherTable.keySet().iterator();
        String key;
        LoginParam val;
        while(keys.hasNext())
        {
            key = keys.next();
            val = otherTable.get(key);
            if(val != null)
                profileParams.put(key, new LoginParam(val));
        }
    }

    /**
     *  Informs that some xml element has been fully parsed.
     */
    public boolean end(String i_name)
    {
        boolean bRes = true;
        // Each parameter is keyed by its sequence number as a string. profileParams must already
        // exist from start("LoginParameterList").
        if(i_name.equalsIgnoreCase("LoginParameter"))
        {
            profileParams.put(String.valueOf(curParam.get_seqNo()),
                              curParam);
            curParam = null;
        }
        else
        if(i_name.equalsIgnoreCase("LoginParameterList"))
        {
            // An empty list is stored as null rather than as an empty table.
            if(profileParams != null && profileParams.isEmpty())
                profileParams = null;
        }
        return bRes;
    }

    public boolean isEmpty()
    {
        return false;
    }


    public boolean merge(TelnetDeviceSettings i_modified)
    {
      if(i_modified == null)
        return true;
      
      return update(i_modified);
    }

    /**
     *  Parses one xml element (without children!) based on it's name and value.
     *  @param  i_name  Name  of the xml element that should be parsed
     *  @param  i_value Value of the element that should be parsed
     */
    public void set(String i_name, String i_value) throws SAXException
    {
        if(i_name.equalsIgnoreCase("AgentPort") ||
           i_name.equalsIgnoreCase("AgentPort"))
        {
            set_port(i_value);
        }
        else
        if(i_name.equalsIgnoreCase("SpecificData"))
            set_specificData(i_value);
        else
        if(i_name.equalsIgnoreCase("ConnectionType"))
          setConnectionType(i_value);
        else
        if(curParam != null)
            curParam.set(i_name, i_value);
        else
            super.set(i_name,i_value);
    }

    /**
     * Informs that the parsing of some xml element has been started.
     */
    public void start(String i_name)
    {
        if(i_name.equalsIgnoreCase("LoginParameterList"))
            profileParams = new Hashtable<String, LoginParam>(c_VEC_CAPACITY);
        else
        if(i_name.equalsIgnoreCase("LoginParameter"))
            curParam = new LoginParam();
    }

    /**
     *  Generates and returns xml representation of this object.
     */
    public String toString()
    {
        final boolean dontCloseElement = false;
        XMLBuilder builder = new XMLBuilder();

        builder.addElement("Charset", charset);
        
        // ConnectionType is written only for Telnet.
        if(!isTL1)
          builder.addElement("ConnectionType", String.valueOf(getConnectionType()));
        
        if(port != null)
            if(isTL1)
                builder.addElement("AgentPort", port);
            else
                builder.addElement("AgentPort", port);

        // LoginParameterList stays open so that SpecificData and the parameters nest inside it. It
        // is closed at the end.
        builder.addElement("LoginParameterList", dontCloseElement);
        
        String val = specificData ? "1" : "0";
        builder.addElement("SpecificData", val);

        Hashtable<String, LoginParam> params = get_profileParams();
        if(params != null)
        {
          // Hashtable enumeration order is unspecified, so parameters are not written in
          // sequence-number order.
          Enumeration<String> enume = params.keys();
          LoginParam param;

          while(enume.hasMoreElements())
          {
            param = params.get(enume.nextElement());
            if(param != null)
            {
              builder.addElement("LoginParameter", dontCloseElement);
              builder.addNode(param.toString());
              builder.close();
            }
          }
        }
        builder.close(); //close the LoginParameterList element
        return builder.toString();
    }

    /**
     *  Updates the properties of the item on which it is used with the
     *  values contained in the members hashtable. Used when some param
     *  is edited.
     *
     *  @param  members  Hashtable with name-value pairs used for
     *                   updating the item properties.
     *  @return false if members is null or empty, true otherwise.
     */
    public boolean update(Hashtable members)
    {
        Object obj = null;
        String prefix = null;

        // Keys carry a TL1 or Telnet prefix, such as TelnetCharset or TL1TableTotalChange. The
        // port key is AgentTL1Port or AgentTelnetPort.
        if(members == null || members.isEmpty())
            return false;

        if(isTL1)
        {
            prefix = "TL1";
            obj = members.get("AgentTL1Port");
        }
        else
        {
            prefix = "Telnet";
            obj = members.get("AgentTelnetPort");
        }

        setCharset((String)members.get(prefix + "Charset"));

        if(obj != null && !obj.equals(""))
            set_port(obj.toString());

        if(!isTL1)
        {
          obj = members.get("TelnetConnectionType");
          // "true" selects 2 (proxy by Telnet), and any other non-empty value selects 1 (direct).
          if(obj != null && (!obj.equals("")))
            if(obj.toString().equalsIgnoreCase("true"))
              setConnectionType("2"); //pr-by telnet
            else
              setConnectionType("1"); //direct
        }

        obj = members.get(prefix + "TableTotalChange");
        // A TableTotalChange of "1" rebuilds the whole table from Prompt0, Prompt1 and so on.
        // Otherwise only the positions listed in TableUpdatedPositions are read.
        if(obj != null && obj.equals("1"))
            updateAllParams(members, prefix);
        else
        {
            //The Telnet params aren't entirely edited.
            //So, we update only the edit ones
            //No explicit deleting of params is supported
            updateSpecificParams(members, prefix);
        }

        // True for any non-empty table, even when no key matched.
        return true;
    }

    public Hashtable<String, LoginParam> get_profileParams()
    {
        return profileParams;
    }

    public int getProfileParamsNum()
    {
        return profileParams != null ? profileParams.size() : 0;
    }

    /**
     *  Performs an additive update of the contents of current instance from
     *  the values (properties) of the given i_other object.
     *
     *  @param  i_other  Object whose properties are used for the update.
     *  @return true if the update was successful, false if some problem occurs.
     */
    public boolean update(ProtocolSettings i_other)
    {
        String tmp = null;

        if(i_other == null)
            return false;

        // i_other must be a TelnetDeviceSettings, or the cast throws ClassCastException.
        TelnetDeviceSettings other = (TelnetDeviceSettings)i_other;

        //Charset
        charset = other.charset;

        //Agent port
        tmp = other.get_port();
        // A null or empty port in the other object keeps the current port.
        if(tmp != null && !tmp.equals(""))
            port = tmp;
        
        // Adopt the other object's type when ours is undefined, or when the other's is defined and
        // different. An undefined 0 in the other object never clears a defined type: ours 1 and
        // other 0 stays 1, while ours 1 and other 2 becomes 2.
        if(connectionType == 0 ||  //For now a defined Connection type can't be changed on 0
           (connectionType != other.getConnectionType() && other.getConnectionType() != 0)
          )
          setConnectionType(other.getConnectionType());
        
        //Profile params
        specificData = specificData || other.specificData;
        if(other.profileParams != null)
        {
          int len = other.profileParams.size();
          if(len > 0)
            if(profileParams != null)
              if(other.specificData)
              {
                profileParams.clear();
                profileParams.putAll(other.profileParams);
              }
              else
              {
                Iterator<String> srcKeys = other.profileParams.keySet().iterator();
                String key;
                LoginParam src, dst;
                while(srcKeys.hasNext())
                {
                  key = srcKeys.next();
                  src = other.profileParams.get(key);
                  dst = profileParams.get(key);
                  if(dst != null)
                    dst.mergeValue(src);
                  else
                    profileParams.put(key, new LoginParam(src));
                }
              }
            else
              profileParams = new Hashtable<String, LoginParam>(other.profileParams);
        }
        else
          if(other.specificData)
            if(profileParams != null)
              profileParams = null;

        return true;
    }

    private void set_port(String new_port)
    {
        // Null or blank stores "0". A negative number leaves the port unchanged. Non-integer text,
        // including padded text like " 23", throws NumberFormatException.
        if(new_port == null || new_port.trim().equals(""))
            port = "0";
        else
        {
            int num = Integer.parseInt(new_port);
            if(num >= 0)
              port = new_port;
        }
    }

    public String get_port()
    {
        return port;
    }

    /**
     *  Deletes all existing LoginParams after the given index.
     *
     *  @param last  Int   the last LoginParam to stay, others should be deleted
     */
    public void deleteLoginParams(int last)
    {
        if(profileParams == null)
            return;

        try
        {
            Iterator<String> itr = profileParams.keySet().iterator();
            int seqNo;
            while((itr.hasNext()))
            {
              // Keys are parsed as integers, so keys 0 to 4 with last 2 leave 0, 1 and 2. A
              // non-numeric key stops the loop and is logged, and removals already done stay.
              seqNo = Integer.parseInt(itr.next());
              if(seqNo > last)
                itr.remove();
            }
            if(profileParams.isEmpty())
              profileParams = null;
        }
        catch(Exception ex)
        {
          Logger.ERROR("Failed to update the Login parameters.", ex);
        }
    }
    
    public void deleteLoginParams()
    {
        profileParams = null;
        specificData = false;
    }

    public boolean is_specificData()
    {
        return specificData;
    }

    private void set_specificData(String new_specificData)
    {
        // Only "1" means true, and a null argument throws NullPointerException.
        specificData = new_specificData.equals("1");
    }

    private boolean updateAllParams(Hashtable members, String c_PREFIX)
    {
        boolean bRez2 = false;
        boolean moreParams = true;
        boolean hidden = false;
        int counter = 0;
        Object obj = null;
        String prompt = null;
        String value = null;
        LoginParam lp;

        profileParams = new Hashtable<String, LoginParam>(c_VEC_CAPACITY);

        while (moreParams)
        {
            // Indices are read from 0 upward until the first missing Prompt, so a gap ends the
            // scan and later entries are not read.
            obj = members.get(c_PREFIX+"Prompt"+counter);
            if (obj == null)
                moreParams = false;
            else
            {
                prompt = (String)obj;
                value = (String)members.get(c_PREFIX+"Value"+counter);

                if(value == null)
                {
                    value = retrieveHiddenValue(c_PREFIX, counter, members);
                    hidden = true;
                }
                else
                    hidden = false;

                lp = new LoginParam(counter, prompt, value, hidden);

                // Invalid parameters are skipped but still consume their index.
                if(lp.isValid())
                {
                    profileParams.put(String.valueOf(counter), lp);
                    bRez2 = true;
                }
            }
            counter++;
        } // while (moreParams)

        if(!bRez2)
            profileParams = null;

        // Marks the data as specific. Returns true whenever specificData was false before, even if
        // no parameter was valid.
        if(!specificData)
        {
            specificData = true;
            bRez2 = true;
        }

        return bRez2;
    }

    private boolean updateSpecificParams(Hashtable members, String c_PREFIX)
    {
        boolean bRez2 = false;
        boolean hidden = false;
        int index = 0;
        Object obj = null;
        String  value = null;
        Vector<Object> vecParamPos = decomposeParamsPositions(members, c_PREFIX);

        if(vecParamPos == null || vecParamPos.size() == 0)
            return false;

        int len = vecParamPos.size();
        // Replaces the whole table, which then holds only listed positions that have a Prompt.
        // With no listed positions the method has already returned, and the table is left
        // untouched.
        profileParams = new Hashtable<String, LoginParam>(mapHashCapacity(len));

        for(int i = 0; i < len; i++)
        {
            try
            {
                index = Integer.parseInt((String)vecParamPos.elementAt(i));
                obj = members.get(c_PREFIX+"Prompt"+index);

                if(obj != null)
                {
                    value = (String)members.get(c_PREFIX+"Value"+index);

                    if(value == null)
                    {
                        value = retrieveHiddenValue(c_PREFIX, index, members);
                        hidden = true;
                    }
                    else
                        hidden = false;

                    // Built without the prompt, unlike in updateAllParams.
                    LoginParam lp = new LoginParam(index, value, hidden);
                    profileParams.put(String.valueOf(index), lp);

                    bRez2 = true;
                } // if(obj != null)
            } // try
            catch(Exception ex)
            {
                // A bad position is logged and skipped, and the remaining positions are still
                // processed.
                Object ind = vecParamPos.elementAt(i);
                ind = ind == null ? "Null" : ind;
                Logger.ERROR("Illegal index for profile param: Index=" + ind + '.');
            }
        } // for

        if(!bRez2)
            profileParams = null;

        return bRez2;
    }

    /**
     *  Retrieves the positions (indexes) of the profile parameters that are changed
     *  during the current update and places them in the Vector of Strings.
     *
     *  @param params Hashtable  The Hashtable from which the values are retrieved
     *  @param c_PREFIX String  The prefix before the service name (TelnetXXX or TL1XXX)
     *  @return Vector  Vector of Strings representing the positions of the changed params
     */
    private Vector<Object> decomposeParamsPositions(Hashtable params, String c_PREFIX)
    {
      Vector<Object> pos = null;

      Object obj = params.get(c_PREFIX + "TableUpdatedPositions");

      if(obj != null)
  		{
    			// Positions are separated by "_", so "0_2_5" gives "0", "2" and "5". Returns null
    			// when the key is absent.
    			StringTokenizer tokens = new StringTokenizer((String)obj, "_", false);
    			pos = new Vector<Object>(tokens.countTokens());

    			while(tokens.hasMoreTokens())
    				pos.addElement(tokens.nextToken());
      }

      return pos;
    }

    protected boolean equalsWithoutParams(TelnetDeviceSettings tds)
    {
      // Login parameters and specificData are not compared, and the base part goes through
      // super.equals.
      return isTL1 == tds.isTL1 &&
             ((port == null && tds.port == null)||
              (port != null && port.equals(tds.port))) &&
             connectionType == tds.connectionType &&
             super.equals(tds);
    }

    private String retrieveHiddenValue(String c_PREFIX, int index, Hashtable members)
    {
        String value = null;

        //If the LoginParam is not modified, it is passed as *Hidden
        value = (String)members.get(c_PREFIX + "HiddenValue" + index);
        // An unchanged hidden value arrives under HiddenValue and is used as is. A new one arrives
        // under HiddenValueNew and is encrypted here.
        if(value == null)  //otherwise it is passed as *HiddenNew*
        {
            value = (String)members.get(c_PREFIX + "HiddenValueNew" + index);
            value = Encrypter.encryptString(value);
        }

        return value;
    }

    public void set_specificData(boolean new_specificData)
    {
        specificData = new_specificData;
    }
    
    public short getConnectionType()
    {
      return connectionType;
    }
    
    private void setConnectionType(String connectionType)
    {
      // Null or blank leaves the type unchanged, and non-numeric text throws
      // NumberFormatException.
      if(connectionType != null && !connectionType.trim().equals(""))
        setConnectionType(Short.parseShort(connectionType));
    }
    
    private void setConnectionType(short newConnectionType)
    {
      // TL1 always gets type 1, whatever value is passed.
      connectionType = isTL1 ? (short) 1 : newConnectionType;
    }
}
