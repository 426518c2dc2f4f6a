package zenmeren;

import com.weltetra.logger.Logger;

import java.util.HashMap;

/**
 * This class represents a session.<br>
 * The class has a HashMap where the data key as String is held, and the data
 * is held in an inner Object.
 */
public class Session
{
    /** The Default Size of the HashMap. */
    private static final int c_DEFAULT_SIZE_OF_HASH_MAP = 3;
    /** This value is used when the size of the Hashmap is Unlimited. */
    public static final int c_UNLIMITED_HASHMAP_SIZE = -1;
    
    /** The maximum number of keys allowed for this session, set in the Constructor. */
    private int _iMaxKeyNumber = 0;
    /** The map between the session keys and the data, of type Object. */
    private HashMap _mKeysMap = null;
    
    
    /**
     * Session Constructor.
     *
     * @param sSessionID      - Session ID
     * @param iMaxKeyNumber   - Maximum number of keys allowed in this session
     */
    public Session ( String sSessionID,
                     int iMaxKeyNumber )
    {
        _iMaxKeyNumber = iMaxKeyNumber;
    }
    
    
    /**
     * Get data from the Session, according to the key passed.
     * 
     * @param sSessionKey  - session data hash key 
     * @return - requested data - an Object.
     */
    public Object getKey ( String sSessionKey ) 
    {   
        SessionData sd = null;
        
        if ( _mKeysMap != null )
        {
            sd = (SessionData)_mKeysMap.get ( sSessionKey );
            if ( sd != null) 
            {   
                return sd.getData ();
            }   
        }   
        return null;
    }   
    
    
    /**
     * Set the data into the Session, given the key value.<br>
     * The data is placed in a SessionData object inside, and is put in the 
     * HashMap.
     * 
     * @param sSessionKey - session data hash key
     * @param oData       - session data as Object
     */
    public void setKey ( String sSessionKey,
                         Object oData )
    {   
        SessionData sd = null;
        if ( _mKeysMap == null )
        {
            _mKeysMap = new HashMap ( c_DEFAULT_SIZE_OF_HASH_MAP );
        }   
        
        if ( ( _iMaxKeyNumber != c_UNLIMITED_HASHMAP_SIZE ) && 
        	 ( _mKeysMap.size() >= _iMaxKeyNumber ) &&
        	 !_mKeysMap.containsKey ( sSessionKey ) )
        {
            Logger.ERROR ("The Session has reached its max number of keys.\n" +
                    "Please remove some of the keys or change the max number " +
                    "of keys allowed.");
            return;
        }   
            
        sd = new SessionData ( oData );
        _mKeysMap.put( sSessionKey, sd );
    }   
    
    
    /** 
     * Remove the data from the Session, given the key value. 
     * 
     * @param sSessionKey
     */
    public void removeKey (String sSessionKey )
    {   
        if ( _mKeysMap == null )
        {
            return;
        }
        SessionData sd = (SessionData)_mKeysMap.remove( sSessionKey );
        if ( sd != null )
        {
            sd.removeData ();
        }
        sd = null;
        if ( _mKeysMap.isEmpty () )
        {
            _mKeysMap = null;
        }   
    }   
    
    
    /** 
     * Removes all the data from the Session. 
     */
    public void clearSession ()
    {
        if ( _mKeysMap != null )
        {
            _mKeysMap.clear ();
        }
        _mKeysMap = null;
    }
    
    
}
