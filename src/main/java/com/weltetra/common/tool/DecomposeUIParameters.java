package com.weltetra.common.tool;

import com.weltetra.domain.device.DeviceSN;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Decomposes the ID parameters received from a UI page.
 */
public class DecomposeUIParameters {
                                               
    public static final String c_DEVICE_ID_KEY = "Dev";
    public static final String c_TEMPLATE_ID_KEY = "Tmp";
        
/**
 * Groups the values of the second keys by the values of the matching first keys.
 * For every key starting with firstIDKeys, the key with the same suffix and the
 * secondIDKeys prefix is looked up; the result maps each first value to a vector
 * of all second values paired with it.
 * @param params java.util.Hashtable
 * @param firstIDKeys java.lang.String
 * @param secondIDKeys java.lang.String
 */
    public static Hashtable getIDsListPerSuitableIDs(Hashtable params,         
                                                     String firstIDKeys,
                                                     String secondIDKeys)
    {
        try 
        {
            Hashtable ListOfSuitableIDs = new Hashtable();
            Vector IDsListForSuitableID;
                    
            String valueOffirstIDKey = new String();
            String valueOfsecondIDKey = new String();
            String firstIDKey = new String();
            String secondIDKey = new String();
                    
            Enumeration keys = params.keys();   //Enumerate the Hashtable to get key,value pairs
            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                if ((key.length()>=firstIDKeys.length()) && (key.substring(0, firstIDKeys.length()).equals(firstIDKeys)) )
                {
                    firstIDKey = key;
                    secondIDKey = secondIDKeys + key.substring(firstIDKeys.length());
                    valueOffirstIDKey = (String)params.get(firstIDKey);
                    valueOfsecondIDKey = (String)params.get(secondIDKey);

                    //Put only if two IDs are exist - First and Second and they both aren't null
                    if (valueOffirstIDKey != null && valueOfsecondIDKey != null)
                    {
                        if (ListOfSuitableIDs.containsKey(valueOffirstIDKey)) 
                        {                                                              
                            // Suitable value for given key. Key with such value exist more than 1 time. Therefore - fill its vector
                            IDsListForSuitableID = (Vector)ListOfSuitableIDs.get(valueOffirstIDKey);
                            IDsListForSuitableID.addElement(valueOfsecondIDKey);
                    }
                        else
                        {
                            // Suitable value for given key doesn't exist, therefore create new vector 
                            IDsListForSuitableID = new Vector();
                            IDsListForSuitableID.addElement(valueOfsecondIDKey);
                            ListOfSuitableIDs.put(valueOffirstIDKey, IDsListForSuitableID);
                        }
                    }
                }      

            }            
                                
            return ListOfSuitableIDs;
        }
        catch (Exception e)
        {
            Logger.ERROR("Error in getIDsListPerSuitableIDs ",e);
            return null;
        }
    }
    
/**
 * Collects the values of the keys IDKey1, IDKey2, ... until the first missing one.
 * @return List of DeviceSN, or null if there is none
 * @param params java.util.Hashtable
 * @param IDKey java.lang.String
 */
    public static List<DeviceSN> getIDsVector(Hashtable params,         
                                                     String IDKey)
    {
        
        try 
        {
            int i=0;
            
            boolean thereIsNoIDs=false;
            
            String key = new String();
            String value = new String();
            List<DeviceSN> valueList = null;

            while(!thereIsNoIDs)
            {
                i++;
                key = IDKey+String.valueOf(i);
                value = (String) params.get(key); 
                
                if (value == null)  
                {   
                    thereIsNoIDs = true;
                    break;
                }
                if (valueList == null)
                {
                    valueList = new ArrayList<DeviceSN>();
                }
                valueList.add(new DeviceSN( value ));
                
           } 
            return valueList;
        }

        catch (Exception e)
        {
            Logger.ERROR("Error in getIDsListPerSuitableIDs ", e);
            return null;
        }
    }
}
