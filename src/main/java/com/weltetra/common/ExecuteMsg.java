/*
 * Collects the reasons a collection-profile run failed as bit flags in one short, then fills a
 * Message from them. Callers first add codes with addErrorCode and then call setMessage. A zero
 * code gives a success message that is logged. Any other code gives a failure headline with one
 * line added for each flag that is set, and the result is logged as an error.
 */
package com.weltetra.common;

import com.weltetra.common.tool.Message;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

public class ExecuteMsg {

    public static final short c_SUCCESS_STATUS = 0;    
    /**
     * Each failure code is a distinct power of two, so several can sit in _errCode together. For
     * example, 8 and 16 give 24.
     */
    public static final short c_FAIL_BIND_THE_PORT_STATUS = 1;
	public static final short c_MISSING_OID_TRAPS_STATUS = 2;
	public static final short c_OPC_SUBSCRIPTION_LIST_MISSING = 4;
	public static final short c_OPC_CONNECTION_FAILUER = 8;
    public static final short c_OPC_AUTHENTICATION_FAILUER = 16;
    public static final short c_OPC_SCHEDULING_FAILUER = 32;
    public static final short c_OPC_SUBSCRIPTION_PROFILE_RUN_FAILUER = 64;
    public static final short c_OPC_CONFIGURATION_FAILUER = 128;
    public static final short c_GENERAL_ERROR_STATUS = 256;
    
    private short _errCode = c_SUCCESS_STATUS;
    
    public void addErrorCode( short errCode ) {
    	// Adds the code only if none of its bits are already set, so repeating a flag does not
    	// change the sum. Adding 8 twice leaves 8. A combined code that shares any bit with what
    	// is already stored is skipped whole.
    	if( (errCode & _errCode) == 0 ){
    		_errCode += errCode;
    	}
    }
    
    public void setMessage(Message message){
        if (message == null){ 
            return;
        }
        
    	// Success is exactly zero, so any stored flag makes this a failure message.
    	if ( _errCode == c_SUCCESS_STATUS ) {
            message.setMessage(true,IMessageConstants.c_MSG_ID_EXECUTE_COLLECTION_SUCCEDED,null );
    		Logger.LOG(message.getText());
    	}
    	else
    	{
            message.setMessage(false,IMessageConstants.c_MSG_ID_EXECUTE_CP_FAIL_REASON,null );
            
    		// The extra lines follow this fixed order, not the numeric order of the bits.
    		if( (_errCode & c_MISSING_OID_TRAPS_STATUS) != 0 )
    				message.appendMessage(false,IMessageConstants.c_MSG_ID_SNMP_TRAP_OID_MISSING,null);
    		
    		if( (_errCode & c_FAIL_BIND_THE_PORT_STATUS) != 0 )
            {
    			SiteManagerFactory.getSiteManager();
    			// The busy-port line takes the configured SNMP event port as its single argument,
    			// written as a decimal string.
    			Object[] args = { Integer.toString(ConfigurationParameters.getInstance().getSnmpEventPort()) };
                message.appendMessage(false,IMessageConstants.c_MSG_ID_SNMP_TRAP_PORT_BUSY, args);
            }
    		
            if( (_errCode & c_OPC_SUBSCRIPTION_LIST_MISSING) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_SUBSCRIPTION_LIST_MISSING,null);
            
            
    		if( (_errCode & c_OPC_SUBSCRIPTION_PROFILE_RUN_FAILUER) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_SUBSCRIPTION_PROFILE_RUN_FAILUER,null);
            
            if( (_errCode & c_OPC_AUTHENTICATION_FAILUER) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_AUTHENTICATION_FAILUER,null);
            
            if( (_errCode & c_OPC_CONFIGURATION_FAILUER) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_CONFIGURATION_FAILUER,null);
            
    		if( (_errCode & c_OPC_CONNECTION_FAILUER) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_CONNECTION_FAILUER,null);
            
    		if( (_errCode & c_OPC_SCHEDULING_FAILUER) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_OPC_SCHEDULING_FAILUER,null);
            
    		if( (_errCode & c_GENERAL_ERROR_STATUS) != 0 )
                message.appendMessage(false,IMessageConstants.c_MSG_ID_EXECUTE_CP_GENERAL_ERR,null);
    		
            Logger.ERROR(message.getText());
    	}
    }
}
