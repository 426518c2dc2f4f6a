package com.weltetra.domain.task;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.policy.IPolicyConstant;

import java.util.HashMap;
import java.util.Vector;

/**
 * This task executer is responsible for copying modules to the destination
 * directory given in the task parameters, or otherwise to the incoming
 * transfer directory of the task's Source Id.
 */
public class ExecuterTransferFile extends ExecuterDistribute {
        
    protected ExecuterTransferFile(HashMap params, Vector vecOfParameters){
        super(params, vecOfParameters);
    }    
    
    /**
     * {@inheritDoc}
     */
    public void run() {
        short destinationType = ((Short)_params.get ("DestType")).shortValue();
        if (destinationType == 1) {
            super.execute();
        }
        else {
            super.executeToDevice();
        }
        updateQ();
    }

    /**
     * {@inheritDoc}
     */
    protected int getSecurityAction() {
        return IPolicyConstant.c_ACTION_FILE_TRANSFER;
    }
    
    /**
     * {@inheritDoc}
     */
    protected String getDistributionDir() {
    	if (_vecOfParameters != null) {
	    	for (int i=0;i<_vecOfParameters.size();i++) {
	        TaskParameter tp = (TaskParameter)_vecOfParameters.get(i);
	        String name = tp.getName();
	    		if (name.equals("DESTINATION_DIRECTORY")) {
	    				return tp.getValue();
	    		}
	    	}    	
    	}
        return ConfigurationParameters.getInstance().getTransferFileIncomingDir()+_params.get("SourceId");
    }
}
