/*
 * Contract for running collections. receiveDataCollection takes a finished sub request's status,
 * and executeCollectionProfileForViolation starts a collection profile on a device for a given
 * activation reason with extra parameters. The string constants hold fixed key names.
 */
package com.weltetra.common;

import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.device.Device;

import java.util.HashMap;

public interface ICollectionExecution {

	/**
	 * Fields in an interface are implicitly public, static and final, so these are constants even
	 * without the keyword.
	 */
	public static String c_TASK_IDENTIFIER_KEY = "TaskIdentifier";
	public static String c_INSTANCES_FOR_CPS_KEY = "InstancesForCPs";
	public static String c_COLL_TRAIL_KEY = "CollectionTrail";
	public static String c_IS_SYNC_KEY = "IsSync";
	public static String c_REQUEST_ID_KEY = "RequestId";
	public static String c_FIELDS_FOR_POLICY_ACTION = "FieldsForPolicyAction";
	public static String c_POLICY_ACTION_KEY = "PolicyActionKey";
	public static String c_POLICY_MNGR_ORIGINATOR_TYPE = "PMOriginatorType";
	public static String c_POLICY_MNGR_ORIGINATOR_NAME = "PMOriginatorName";
	public static String c_PROFILE_FILE = "ProfileFile";

	public void receiveDataCollection(SubRequestStatus subRequestStatus);

	/**
	 * params is a raw HashMap, so nothing here fixes its key or value types.
	 */
	public void executeCollectionProfileForViolation(Device device, 
													ActivationReason activationReason,
													HashMap params);
}
