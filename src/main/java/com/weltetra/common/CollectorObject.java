/*
 * Wraps a sub request together with its product-line settings and a deleted flag. Its predicates
 * compare the sub request's fields with a given value, so a caller can test a stored collector
 * against a device, profile, reason, request, version or task.
 */
package com.weltetra.common;

import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.task.TaskIdentifier;

import java.util.Vector;

public class CollectorObject {
	
	private SubRequest _subRequest = null;
	private PLSettings _plSettings = null;
	/**
	 * Only markAsDelete changes this flag, and it never turns it back to false.
	 */
	private boolean _deleted = false;
	
	public CollectorObject(PLSettings plSettings,SubRequest subRequest) {
		_subRequest = subRequest;
		_plSettings = plSettings;
	}

	/**
	 * @return Returns the plSettings.
	 */
	public PLSettings getPLSettings() {
		return _plSettings;
	}
	
	/**
	 * @return Returns whether the sub request is marked as deleted.
	 */
	public boolean isDeleted() {
		return _deleted;
	}
	
	/**
	 * Marks the sub request as deleted.
	 */
	public void markAsDelete() {
		_deleted = true;
	}
	
	public void newMethod(){
		
	}
	
	public boolean sameDeviceID(String devID)
	{
		// Uses equals on the sub request's serial, so a null serial on the sub request throws a
		// NullPointerException.
		if( _subRequest.getDeviceSN().equals(devID) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean sameCpId(int cpId)
	{
		if( _subRequest.getCPID() == cpId )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean sameModelID(int ModelID)
	{
		if( _subRequest.getModelID() == ModelID )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean samePLId(String plID)
	{
		return _subRequest.getPLID().equals(plID);
	}
	
	/**
	 * Returns true if any element equals the sub request's reason. An empty vector gives false.
	 * Every element up to the first match must be an ActivationReason, or the cast throws.
	 */
	public boolean sameReason(Vector vecOfReason)
	{
		ActivationReason reason = _subRequest.getActivationReason(); 
		for ( int i = 0 ; i < vecOfReason.size(); i++)
		{
			if ( ((ActivationReason )vecOfReason.get(i)).equals(reason))
				return true;
		}
		return false;
	}
	
	public boolean sameReason(ActivationReason reason)
	{
		ActivationReason  myReason = _subRequest.getActivationReason();
		if ( myReason.equals(reason))
		{
			return true;
		}
		return false;
	}
	
	public boolean sameRequestID( long requestID)
	{
		if ( _subRequest.getRequestID() == requestID)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The template id is matched against getCPID, the same value sameCpId checks, and that value
	 * is widened to long for the comparison.
	 */
	public boolean sameTemplateID( long templateID)
	{
		if ( _subRequest.getCPID()== templateID)
		{
			return true;
		}
		return false;
	}
    
    public boolean sameVersionID(int versionID){    	
    	if (_subRequest.getVersionID() == versionID){    		
    		return true;
    	}
    	return false;
    }
	
	
	public boolean sameTaskId ( TaskIdentifier taskIdentifier)
	{
		return _subRequest.getTaskIdentifier().equals( taskIdentifier);
	}
	
	public SubRequest getSubRequest()
	{
		return _subRequest;
	}
	
	/**
	 * A collection counts as synchronous only when the reason character is 'X' or '6'.
	 */
	public boolean isSyncCollection()
	{
		char reason = _subRequest.getActivationReason().get_reason();
		if ( reason == 'X' || reason == '6')
		{
			return true;
		}
		return false;
	}
}
