package com.weltetra.common;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.productline.collectionprofile.CPHeader;
import com.weltetra.domain.productline.collectionprofile.ExecutionType;
import com.weltetra.domain.report.ReportReason;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.SubscriptionBasedProperty;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Data model of a request from the task queue after parsing.
 *
 */
public class SubRequest implements java.lang.Cloneable {

	/**
	 * Seeded with the current time in milliseconds at class load; IDs then count up from it, for
	 * example 1000, 1001, 1002.
	 */
	private static long _counter = System.currentTimeMillis();
	private CPHeader _CPHeader;
	private ActivationReason _activationReason;
	private InstancesForCP _instancesForCP;
	private TaskIdentifier _taskIdentifier;
	private FieldsOfAction _fieldsOfPolicyAction;

	private String _deviceSN, _deviceIP, _executionDateXML;
	private String _deviceName = "";

	// The SubRequest ID that build from the Site Server
	private long _requestID;

	private long _uniqueRequestID;

	// request specification specified by user
	private int _modelID, _versionID;
	private String _modelName, _versionName;
	private TempFile _profileFile;
	/** if 0 - async , if 1 - sync for sn , 2 - report seed for job. */

	private char _isSync;
	private InnerObj _innerObj;

	public SubRequest(long requestID, ActivationReason activationReason,
		CPHeader cph, HashMap addData) throws SiteException, CloneNotSupportedException {

		// Keys read from addData: "InstancesForCPs", "TaskIdentifier", "FieldsForPolicyAction",
		// "ProfileFile", "IsSync" and "CollectionTrail". "FieldsForPolicyAction" must be present
		// because it is cloned without a null check.
		InstancesForCPs instancesForCPs = (InstancesForCPs) addData.get("InstancesForCPs");

		_taskIdentifier = (TaskIdentifier) addData.get("TaskIdentifier");
		FieldsOfAction foa = (FieldsOfAction) addData.get("FieldsForPolicyAction");
		_fieldsOfPolicyAction = (FieldsOfAction) foa.clone();
		_profileFile = (TempFile) addData.get("ProfileFile");

		this._requestID = requestID;
		_uniqueRequestID = generateRequestID();

		// Must come before setCPHeader, which pushes the CP ID onto _instancesForCP's stack. When
		// cph is null this sets nothing and setCPHeader then throws with ID "237".
		setInstancesForCP(instancesForCPs, cph);
		setCPHeader(cph);
		_activationReason = activationReason;

		_deviceSN = null;
		_deviceIP = null;

		_modelID = -1;
		_versionID = -1;
		_modelName = null;
		_versionName = null;

		// A missing "IsSync" entry means '\0', which is async.
		Character c = (Character) addData.get("IsSync");

		if (c == null) {
			_isSync = '\0';

		} else {
			_isSync = c;
		}

		// A trail passed in is shared with the other SubRequests that received it; each one
		// increments its counter here and decrements it in done().
		_innerObj = (InnerObj) addData.get("CollectionTrail");

		if (_innerObj == null) {

			if (cph != null) {
				_innerObj = new InnerObj(cph.get_name(),activationReason);

			} else {
				_innerObj = new InnerObj("",activationReason);
			}

		}

		_innerObj.increaseCounter();

    }


	/**
	 * In case the activation reason is '2' or '3',
	 * removes the CP from the running CP list.
	 */
	public void clearStackOfRunningCPs() {

		// There are no braces: the inner if/else is the whole body, so only reasons '2' and '3'
		// pop the stack, and a null header pops with -1.
		if(this._activationReason.get_reason() == '2' ||
		   this._activationReason.get_reason() == '3')

			if (this._CPHeader != null) {

                _instancesForCP.clearStackOfRunningCP(this._CPHeader.get_cpID());

            } else {
                _instancesForCP.clearStackOfRunningCP(-1);
            }
	}


	/**
	 * Object.clone is shallow, so the header, trail and instances object are shared with the
	 * original.
	 */
	public Object clone(){
		try {

			return super.clone();

        } catch (CloneNotSupportedException ce) {
			Logger.ERROR("can't make clone for SubRequest", ce);
			return null;
        }
    }


	/**
	 * generate the ID for this request
	 *
	 * @return unique ID
	 */
	public static synchronized long generateRequestID() {

        try {

            // Returns the value before incrementing; synchronized so two threads never receive the
            // same ID.
            return _counter ++;

        } catch (Exception ex) {

            _counter = System.currentTimeMillis();
            Logger.WARNING("counter was initialized (current value=" +
                               _counter + ").");

            return _counter;

        }

    }


	public CPHeader get_CPHeader() { return _CPHeader; }


	public String get_executionDateXML(){
	    return _executionDateXML;
    }


	public ActivationReason getActivationReason() {
        return _activationReason;
    }


	public Vector getCollectionProfileStack() {
		return _instancesForCP.getCollectionProfileStack();
	}


	/**
	 * Gets the path to the CP file.
	 *
	 * @return path to the CP file, or NULL if failed
	 */
	public String getCPFilePath() {
	    if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return null;
	    }

		// Reason '6' uses the serial body and '4' uses the "ProfileFile" from addData, which must
		// then be non-null; any other reason picks the body by model and version ID, both -1 until
		// set.
		char reason = _activationReason.get_reason();

		if (reason == '6') {
			return _CPHeader.getSerialCPBodyPath();
		}

		else if (reason == '4') {
			return _profileFile.getAbsolutePath();
		}

		else {
			return _CPHeader.getCPBodyPath(_modelID, _versionID);
		}

    }


	public String getCPHXml(ExecutionType executionType) {
		return _CPHeader.toString(_modelID, _versionID, executionType);
	}


	public int getCPID() {

	    if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return -1;
	    }

		return this._CPHeader.get_cpID();

    }


	public String getCPName() {
	    if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return null;
	    }

		return _CPHeader.get_name();
    }


	/**
	 * Gets the header of the CP as string
	 * @return The header of the CP as string or
	 * null in case of failing
	 */
	public String getCPSmallHeader() {

	    if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return null;
	    }

		return _CPHeader.toHeaderOnlyString();
    }


	/**
	 * This getter and the start and end hour and minute getters dereference the header without a
	 * null check.
	 */
	public String getDays()		{ return String.valueOf(this._CPHeader.get_execLOD()); }


	public String getDeviceIP() { return _deviceIP; }


	public String getDeviceSN() { return _deviceSN; }


	public String getDeviceName() { return _deviceName; }


	public int getEndHour() { return _CPHeader.get_execETH();}


	public int getEndMin () { return _CPHeader.get_execETM();}


	/**
	 * Getting the execution type of the subRequest. If the subrequest should
	 * run only once, the execution type will be set as execute-once (1).
	 *
	 * @return execution type
	 */
	public ExecutionType getExecutionType() {

		// Reasons that execute once get type 1 whatever the header says.
		if (isExecuteOnce())
			return new ExecutionType((short) 1);

		if (_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return new ExecutionType((short) 1);
	    }

		return _CPHeader.get_execType();

    }


	public int getIntervalTime() {

		if(isExecuteOnce())
			return 1;

		if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return -1;
	    }

		return this._CPHeader.get_execInterval();
	}


	/**
	 * Gets the list of protocols which this CP can run with.
	 *
	 * @return list of protocols
	 */
	public int getListOfProtocols() {

		if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return -1;
	    }

		return this._CPHeader.getListOfProtocols(_modelID, _versionID);

    }


	public int getModelID() { return _modelID; }


	public String getModelName() { return _modelName;}

	public String getPLID() {

	    if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
	        return null;
	    }

	    return _CPHeader.get_PLID();
    }


	/**
	 * gets the number of repetition for the executing of this CP
	 *
	 * @return the number of repetition
	 */

	public int getRepetitionNumber() {

		// With a null header getExecutionType already reports type 1, so this returns 1 in that
		// case.
		if (getExecutionType().getExecType() == 1 ||
			getExecutionType().getExecType() == 2)

			return 1;

		if (_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return 0;
		}

		return _CPHeader.get_execRepNum();

	}


	public long getRequestID() { return _requestID; }


	public long getUniqueRequestID() { return _uniqueRequestID; }

	public Vector<String> getSNMPTraps() {

		if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return null;
		}

		return this._CPHeader.getOIDs();

	}


	public Set<SubscriptionBasedProperty> getOPCSubscription() {

		if (_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return null;
		}

		return this._CPHeader.getOpcSubscriptions();

	}


	public int getStartHour() { return _CPHeader.get_execSTH();}


	public int getStartMin () { return _CPHeader.get_execSTM();}


	/**
	 * Gets the vendor server ID of the CP.
	 *
	 * @return vendor server ID, or null if the CP header is missing
	 */
	public String getVendorServerID() {

		if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return null;
		}

		return this._CPHeader.get_vendorID();

	}


	public int getVersionID() { return _versionID; }


	public String getVersionName() { return _versionName; }


	/**
	 * Checks if this SubRequest is corresponds to the trap OID.
	 *
	 * @param oidTrap The string that represent the received trap
	 * @return 'true' if this SubRequest is corresponding to the trap,
	 *          false otherwise
	 */
	public boolean hasThisOIDTrap(String oidTrap) {

		if(_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return false;
		}

		return (this._CPHeader.getOIDs().contains(oidTrap));

	}


	public boolean isAutoSend()	{

		if (_CPHeader == null) {
			Logger.ERROR("The CPHeader in the SubRequest is null");
			return false;
		}

		return this._CPHeader.isSendCollectedData();

	}


	/**
	 * Checks if the subrequest should run only once based on the activation
	 * reason.
	 *
	 * @return 'true' if the subrequest execute once or false otherwise
	 */
	private boolean isExecuteOnce() {

		// Reasons X, 1, 4, 6, 7 and 9 run once; any other reason follows the header's schedule.
		if ((_activationReason.get_reason() != 'X') &&
			(_activationReason.get_reason() != '1')		&&
			(_activationReason.get_reason() != '6')		&&
			(_activationReason.get_reason() != '9')	&&
			(_activationReason.get_reason() != '4')&&
			(_activationReason.get_reason() != '7'))

			return false;

		return true;

	}


	/**
	 * Gets the sync indicator of the subrequest.
	 *
	 * @return 'true' if the sync indicator is set or
	 *          false otherwise
	 */
	public boolean isSync() {

		// Any nonzero indicator counts as sync, including values above '\2' such as '\4'.
		if (_isSync > '\0')
			return true;

		return false;

	}


	/**
	 * Gets the sync indicator of the subrequest.
	 *
	 * @return 'true' if the subrequest is sync for sn or false otherwise
	 */
	public boolean isSyncForSN() {

		if (_isSync == '\1')
			return true;

		return false;

	}


	public boolean isAllowSendReport() {

		// Indicators '\1', '\2' and '\4' suppress the report; '\0' and any other value allow it.
		if ((_isSync == '\1') || (_isSync == '\2') || (_isSync == '\4'))
            return false;

        return true;
	}


	public void set_executionDateXML(){
	    _executionDateXML = DateParser.getInstance().toXml(DateParser.getCalendar());
	}


	public void set_executionDateXML(String new_executionDateXML){
		    _executionDateXML = new_executionDateXML;
	}


	/**
	 * set the new CPHeader for the subRequest, and add the new CP ID to the
	 * stack of running CPs.
	 *
	 * @param newCPHeader
	 * @throws SiteException - if the CP was in the stack and ask to run again
	 */
	private boolean setCPHeader(CPHeader newCPHeader) throws SiteException {

		// Throws ID "236" when the CP ID is already on the running stack, and "237" when the
		// header is null; when it returns, it returns true.
		if (newCPHeader != null) {

			_CPHeader = newCPHeader;
	        boolean success = _instancesForCP.addCollectionProfileIDtoStack(
					this._CPHeader.get_cpID());

			if (!success) {

				    throw new SiteException(
                        "the collection profile allready run in this session",
                        IMessageConstants.c_MSG_ID_COLLECTION_ID_IN_THE_STACK);

			}

			return true;

		} else
			throw new SiteException(
                        "the collection profile is empty",
                        IMessageConstants.c_MSG_ID_CP_HEADER_IS_EMPTY);

    }


	public void setDeviceIP(String deviceIP) { _deviceIP = deviceIP; }


	public void setDeviceSN(String deviceSN) { _deviceSN = deviceSN; }


	public void setDeviceName(String deviceName) {_deviceName = deviceName; }


    /**
     * set the isSync value in the SubRequest.
     *
     * @param isSync - if 0 - async , if 1 - sync for sn , 2 - report seed for job
    */
	public void setIsSync(char isSync) { _isSync = isSync; }


	/**
	 * The model and version IDs stay at -1 until set and select the CP body, the header XML and
	 * the protocol list.
	 */
	public void setModelID(int newModelID) {_modelID = newModelID; }


	public void setModelName(String newModelName) { _modelName = newModelName; }


	public void setVersionID(int newVersionID) { _versionID = newVersionID; }


	public void setVersionName(String newVersionName){ _versionName = newVersionName; }


	public InstancesForCP getInstancesForCP()
	{
		return _instancesForCP;
	}


	private void setInstancesForCP(InstancesForCPs instancesForCPs, CPHeader cph)
	{

		if(cph != null)
		{
			if(instancesForCPs == null)
			{
				_instancesForCP = new InstancesForCP(cph.get_cpID(),false);
			}
			else
			{
				// Takes this CP's entry out of the shared InstancesForCPs.
				_instancesForCP = instancesForCPs.removeInstancesForCP(cph.get_cpID());
			}

		}
	}


	public TaskIdentifier getTaskIdentifier()
	{
		return _taskIdentifier;
	}


	public void addDCToTrail(String deviceSN, String dcID)
	{
		_innerObj.addDataCollectionID(deviceSN, dcID);
	}


	public void done()
	{
		_innerObj.reduceCounter();
	}


	public InnerObj getTrailObject()
	{
		return _innerObj;
	}


	public boolean isDoneAllExecutions()
	{
		return _innerObj.isDone();
	}


	public void updateTrailActivationReason(ActivationReason newReason)
	{

		_innerObj.updateActivationReason(newReason);

	}


	public void addSender(Hashtable htOfParams, ReportReason reason)
	{

		_innerObj.addSender(htOfParams, reason);

	}


	public void addAlarm(AbsAlarmEntity alarm)
	{

		_innerObj.addAlarm(alarm);

	}


	public void sendReport()
	{

		_innerObj.send();

	}


    //When resend occurred, the DCs can appear few times
    //and we need to preserve this list for repeated runs,
    //but the senders should be resetted because the report
    //will create again.
	public void resetReportSenders()
	{

		String cpName = _innerObj.getOriginatorCPName();
        ActivationReason reason = _innerObj.getActivationReason();
        _innerObj.reduceCounter();
        // Only this request switches to the new trail; other SubRequests still holding the old
        // trail keep it.
        _innerObj = new InnerObj(cpName,reason);
        _innerObj.increaseCounter();
	}


	public FieldsOfAction getFieldsOfPolicyAction()
	{
		return _fieldsOfPolicyAction;
	}

	/**
	 * Gets the sync indicator attached to this SubRequest.
	 *
	 * @return the sync indicator char
	 */
	public char getSyncIndicator()
	{
		return _isSync;
	}
}
