package com.weltetra.domain.propertiesknowledge;

import com.weltetra.common.SiteException;

/**
 * Signals that a method has been passed an illegal or inappropriate
 * argument.
 *
 */
public class ARIllegalArgumentException  extends SiteException{

	private static final long serialVersionUID = -8174090682101648812L;

	public  ARIllegalArgumentException(){
		super();
	}
	
	public  ARIllegalArgumentException(String s){
		super(s);
	}
	
	/**
	 * errMsgID and msgParams go unchanged to SiteException; this exception adds no state of its
	 * own.
	 */
	public  ARIllegalArgumentException(String s, String errMsgID){
		super(s, errMsgID);
	}
		
    public  ARIllegalArgumentException(String s, String errMsgID, Object[] msgParams){
    	super(s, errMsgID, msgParams);
    }
}
