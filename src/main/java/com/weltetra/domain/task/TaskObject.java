/*
 * Holds one task read from an XML document, tracks its lifecycle state, and writes it back out as
 * XML for a master server, an originating server or a UI. The file constructor hands parsing to
 * JDocument, which calls start, set and end on this object; until an SSPTask start tag arrives
 * those callbacks go to the superclass, and afterwards they either fill fields here or go to
 * whichever nested tag handler is current until its end tag. The no-argument init then makes the
 * first sub-task current and builds, in that order, the identifier, the executer chosen by task
 * type and the state object for the sub-task's state code. execute, setCurrentState and the
 * approve, reject, finish, abort and stop methods swap state objects, copy the state code into the
 * current sub-task and report with sendToMaster. The inner tag classes each parse and serialize
 * one nested element, and clone and cloneForSplit copy them.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.remoting.MessageType;
import com.weltetra.common.remoting.SendablePackage;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.xml.IClassHandler;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.vpn.VPNMode;
import com.weltetra.domain.task.vpn.VPNService;
import com.weltetra.logger.Logger;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.SAXException;

public class TaskObject extends SSPObjectWrapper implements ITaskConstant, Cloneable
{	
	//private attribute definition	
	private int _id;
	/**
	 * Filled from the N attribute of the SSPTask element and written back under the same
	 * attribute.
	 */
	private String _name = "";
	private short _type;
	private String _vendorID;

	/**
	 * Parsed from ExecutionType and passed to the state object as EXECUTION_TYPE when the next
	 * execution date is computed.
	 */
	private short _executionType; 
	private String _executionDate = "";
	private String _brief = "";
	private String _description = "";
	/**
	 * FN and GFN are stored and written back unchanged; nothing else in this class reads them.
	 */
	private String _fileName = "";
	private String _getFileName = "";
	private String _pliid = "";
	private String _cpiid = "";
	private String _msgId = "";
	private String _case = "";
	private String _attachedData = "";
	/**
	 * Parsed from RAPort and passed to the executer as RA_PORT for task types 10 and 17.
	 */
	private int _raPort;
	/**
	 * createExecutor reads this only for type 17, so it has to be set before init runs for that
	 * executer to receive it; clone keeps the same latch reference.
	 */
	private CountDownLatchWithMessage _countDownLatch;
	/**
	 * Written only into the UI XML of type 10 tasks, as StartConnection.
	 */
	private long _startConnectionTime;
	/**
	 * Written only into the UI XML of type 10 tasks, as RemoteAccessSessionLogFileName.
	 */
	private String _remoteAccessSessionFileName = "";

	private short _destinationType;

	private short _resultCode;
	private short _severity = 0;
	private String _resultMessage = "";
	/**
	 * Holds SubTask objects; init makes the first one current, and addNewSubTask appends one and
	 * makes it current.
	 */
	private Vector _vecOfSubTasks;
	/**
	 * Grows from RP elements and from setMessage, which appends and never clears; every serializer
	 * casts each entry to String.
	 */
	private Vector _vecOfResultParameters;
	/**
	 * Grows by one TaskParameter at each Parameter end tag; executers, the timeout and the VPN
	 * mode lookup all read it.
	 */
	private Vector<TaskParameter> _vecOfParameters;
	private Vector _vecOfCMD;
	
	private TagPL _tagPL;
	private TagPG _tagPG;
	private TagDueDate _tagDueDate;
	/**
	 * Created up front, unlike the other tag fields, so getDateToBeExecuted and
	 * setRuleExpirationDate work even when the document has no RuleExpirationDate element.
	 */
	private TagRuleExpirationDate tagRuleExpirationDate = new TagRuleExpirationDate();
	private TagSource _tagSource;
	private TagCreatedBy _tagCreatedBy;
	private TaskParameter _taskParameter;
	private TagCMD _tagCMD;
	private TagArrivalDate _tagArrivalDate;
	private SubTask _subTask;
	/**
	 * The nested handler that receives every callback until its own end tag; null while callbacks
	 * are handled by this class.
	 */
	private IClassHandler _current;
	/**
	 * Replaced by setCurrentState, createStateObject and execute; it must agree with the state
	 * code stored in the current sub-task.
	 */
	private AbsTaskState _taskState;
	private AbsTaskExecuter _taskExecuter;
	/**
	 * True while the wrapper's own tags are parsed and passed to the superclass; cleared for good
	 * by the first SSPTask start seen with no active handler.
	 */
	private boolean _bHandleSSPObjectTags;
	/**
	 * Built by init from vendor id, task id and current sub-task id; equals compares tasks only
	 * through it.
	 */
	private TaskIdentifier _taskIdentifier;
	/**
	 * Set by finishTask; once true, finished no longer reports to the master.
	 */
	private boolean _isAborted = false;


	/**
	 * Constructs an Object that has the string repesentstion of a 
	 * SSPTask object with null values
	 */
	 TaskObject()
	{
		// Leaves the flag true so a later parse would start by passing tags to the superclass;
		// sub-task, identifier, executer and state stay null until init.
		_vecOfResultParameters = new Vector(1);
		_vecOfParameters = new Vector(1);
		_vecOfSubTasks = new Vector(1);
		_vecOfCMD = new Vector(1);
		_bHandleSSPObjectTags = true;
	}

	/**
	 * Constructs an Object that has the string repesentstion of a 
	 * SSPTask object from a given file
	 */
	protected TaskObject(File file) throws SAXException
	{
		// Only parses the file; the no-argument init is not called here, so the sub-task,
		// identifier, executer and state stay null until a caller runs it.
		_vecOfResultParameters = new Vector(1);
		_vecOfParameters = new Vector(1);
		_vecOfSubTasks = new Vector(1);
		_vecOfCMD = new Vector(1);
		init(file);
	}


	/******** IClassHandler methods ************************/
	/**
	 * startDoc() method as required by IClassHandler
	 */
	public void startDoc() throws SAXException
    {
    }

	/**
	 * endDoc() method as required by IClassHandler
	 */
	public void endDoc() throws SAXException
	{
	}
	
	/**
	 * start(string) method as required by IClassHandler
	 */
	public void start(String name) throws SAXException
    {
        // A new handler is chosen only when none is active, so a PL inside a SubTask reaches the
        // SubTask handler instead of replacing the task's own PL. The flag flips on the first
        // SSPTask start seen with no active handler; from then on the superclass gets no more
        // callbacks.
        if (_current == null)
        {
			//There are two SSPTask tags:
			// 1. contains all the Object XML (including the SSP Object)
			// 2. contains all the TaskObject XML (without the SSP Object)
			//Once the second one is reached, stop delegating to the SSP Object
			if (name.equals("SSPTask"))
				_bHandleSSPObjectTags = false;
			
			//If should break down the SSP Object, invoke it
            if (_bHandleSSPObjectTags)
				super.start(name);
            else if (name.equals("PL"))
            {
               // PL and PG handlers are replaced whenever their element starts, so a repeated
               // element keeps only the last one's values.
               _tagPL = new TagPL();
               _current = _tagPL;
            }
            else if (name.equals("DueDate"))
            {
                // the tag can be multiple times, so we always create a new tag
                _tagDueDate = new TagDueDate();
                _current = _tagDueDate;
            }
			else if (name.equals("RuleExpirationDate"))
			{
				// the tag can be multiple times, so we always create a new tag
				tagRuleExpirationDate = new TagRuleExpirationDate();
				_current = tagRuleExpirationDate;
			}
            else if (name.equals("CreatedBy"))
            {
                // this tag can be multiple times, so we always create a new tag
                _tagCreatedBy = new TagCreatedBy();
                _current = _tagCreatedBy;
            }
            else if (name.equals("Source"))
            {
                // the tag can be multiple times, so we always create a new tag
                _tagSource = new TagSource();
                _current = _tagSource;
            }
			else if (name.equals("Parameter"))
            {
                  // this tag can be multiple times, so we always create a new tag
                  _taskParameter = new TaskParameter();
                // The new parameter becomes part of the list only at its end tag, where end
                // appends it.
                _current = _taskParameter;
            }
            else if (name.equals("CMD"))
            {
               // this tag can be multiple times, so we always create a new tag
               _tagCMD = new TagCMD();
               _current = _tagCMD;
            }
            else if (name.equals("SubTask"))
            {
               // this tag can be multiple times, so we always create a new tag
               _subTask = new SubTask();
               // Sub-task elements collect their inner PL and other children while current; end
               // appends the finished sub-task to the list.
               _current = _subTask;
            }
            else if (name.equals("ArrivalDate"))
            {
               // this tag can be multiple times, so we always create a new tag
               _tagArrivalDate = new TagArrivalDate();
                _current = _tagArrivalDate;
            }
			else if (name.equals("PG"))
			{
				_tagPG = new TagPG();
				_current = _tagPG;
			}
        }

        // The chosen handler also gets the start of its own element, and every later start while
        // it is active is forwarded to it unchanged.
        if (_current != null)
            _current.start(name);
    }


	/**
	 * end(string,boolean) method as required by IClassHandler
	 */
	public void end(String name, boolean bFinished) throws SAXException
    {
		//If should break down the SSP Object, invoke it
        if (_bHandleSSPObjectTags)
			super.end(name, bFinished);
        else if (name.equals("PG"))
		{
			// Clearing the handler here means the handler itself never receives the end call of
			// its own element; it only sees ends of inner elements.
			_current = null;
		}
        else if (name.equals("PL")
			&& !(_current instanceof SubTask))
        {
            // The SubTask check keeps a PL end inside a SubTask from ending the sub-task handler
            // early; that end falls through to the forward below.
            _current = null;
        }
        else if (name.equals("DueDate"))
        {
            _current = null;
        }
		else if (name.equals("RuleExpirationDate"))
		{
			_current = null;
		}
        else if (name.equals("CreatedBy"))
        {
            _current = null;
        }
        else if (name.equals("ArrivalDate"))
		{
			_current = null;
		}
		else if (name.equals("Source"))
        {
            _current = null;
        }
		else if (name.equals("Parameter") )
        {
            // The parameter handler object itself is kept, so the next Parameter start must create
            // a fresh one, which start does.
            _vecOfParameters.add(_taskParameter);
            _current = null;
        }
		else if (name.equals("CMD") )
		{
			// Each CMD element adds its handler in document order; toXml writes them back in that
			// order.
			_vecOfCMD.add(_tagCMD);
			_current = null;
		}
        else if (name.equals("SubTask") )
        {
            // Sub-tasks are listed in document order, which matters because init makes the first
            // one current.
            _vecOfSubTasks.add(_subTask);
            _current = null;
        }

        // Reached for nested elements only; end tags of the handler's own element have already
        // cleared it above.
        if (_current != null)
            _current.end(name, bFinished);
    }


	/**
	 * set(String,String) method as required by IClassHandler
	 */
	public void set(String name, String value) throws SAXException
    {
		//If should break down the SSP Object, invoke it
        if (_bHandleSSPObjectTags)
			super.set(name, value);
        else if (_current != null)
			_current.set(name, value);
        else if (name.equals("ExecutionType"))
            _executionType = Short.parseShort(value);
        else if (name.equals("ExecutionDate"))
            _executionDate = value;
        else if (name.equals("Brief"))
            _brief = _brief + value + System.getProperty("line.separator");
        else if (name.equals("Dsc"))
            _description = _description + value + System.getProperty("line.separator");
        else if (name.equals("DestinationType"))
            _destinationType = Short.parseShort(value);
        else if (name.equals("RC"))
            _resultCode = Short.parseShort(value);
        else if (name.equals("SE"))
            _severity = Short.parseShort(value);
        else if (name.equals("RM"))
            _resultMessage = value;
        else if (name.equals("RP"))
            _vecOfResultParameters.add(value);
        else if (name.equals("FN"))
            _fileName = value;
       else if (name.equals("GFN"))
            _getFileName = value;
        else if (name.equals("PLIID"))
            _pliid = value;
        else if (name.equals("CPIID"))
            _cpiid = value;
		else if (name.equals("MsgID"))
			_msgId = value;
		else if (name.equals("CaseId"))
			_case = value;
		else if (name.equals("AttachHistoryData"))
			_attachedData = value;
		else if (name.equals("RAPort"))
			_raPort = Integer.parseInt(value);
    }


	/**
	 * getSearchResult() method as required by IClassHandler
	 */
	public Object getSearchResult()
    {
        // This handler produces no search result; the nested tag handlers return themselves
        // instead.
        return null;
    }


	/**
	 * getTagName() method as required by IClassHandler
	 */
	public String getTagName()
    {
        return null;
    }


	/**
	 * set(String,Hashtable) method as required by IClassHandler
	 */
	public void set(String name, Hashtable attrs) throws SAXException
    {
		//If should break down the SSP Object, invoke it
        if (_bHandleSSPObjectTags)
			super.set(name, attrs);
        else if (_current != null)
			_current.set(name, attrs);
		else if (name.equals("SSPTask"))
		{
			// A missing ID or Type attribute makes the parse throw NumberFormatException, which
			// stops the document read.
			_id = Integer.parseInt((String)attrs.get("ID"));
			_vendorID	= (String)attrs.get("VSID");
			_name	= (String)attrs.get("N");
			_type = Short.parseShort((String)attrs.get("Type"));
		}
    }
	
	
	//Returns the date on which the task should be executed
	protected Date getDateToBeExecuted()
	{
         // a finished task of type 17 is due five minutes from now
         if (_taskState instanceof StateFinished && _type == 17)
         {
              // Finished type 17 tasks skip the state object: 5 × 60 × 1000 = 300,000 ms, so the
              // due time is five minutes after the call.
              return new Date(System.currentTimeMillis()+(5*60*1000));
        }
        // Reads the current sub-task, so init must have run; the state object computes the date
        // from these values plus the parameter list.
        HashMap params = new HashMap();
        params.put("LAST_UPDATE_DATE", _subTask.getUpdateDate());
        params.put("EXECUTION_TYPE", new Short(_executionType));
        params.put("EXECUTION_DATE", _executionDate);
        params.put("TaskType", new Short(_type));
		params.put("RULE_EXPIRATION_DATE", tagRuleExpirationDate.ruleExpirationDate);
        // TASK_TIMEOUT is passed in milliseconds, already converted from hours by getTimeOut.
        params.put("TASK_TIMEOUT", new Long(getTimeOut()));
        return _taskState.getDateToBeExecuted(params, _vecOfParameters);
	}

	//Returns the task timeout in milliseconds
	long getTimeOut()
	{
		// Stays 0 when no TASK_TIMEOUT parameter exists.
		long timeout = 0;
		for (int i = 0; i < _vecOfParameters.size(); i++)
		{
			TaskParameter tp = _vecOfParameters.get(i);
			String name = tp.getName();
			if(name.equals("TASK_TIMEOUT"))
			{
				// The value is taken as hours, for example "2" gives 2 × 60 × 60 × 1000 =
				// 7,200,000 ms; a non-numeric value throws NumberFormatException. The first
				// matching parameter wins.
				timeout = Long.parseLong(tp.getValue())*60*60*1000; //convert hours
				break;
			}
		}
		return timeout;
	}

	
	public short getCurrentState()
	{
		// Reads the current sub-task, so after addNewSubTask it reflects the newest sub-task, not
		// the whole list.
		return _subTask.getState();
	}
	
	
	String getTaskDescription()
	{
		return _description;
	}

	
	protected short getExecutionType()
	{
		return _executionType;
	}

	
	protected String getExecutionDate()
	{
		return _executionDate;
	}

	
	protected String getPLId()
	{
		// Reads the task-level PL handler, which exists only if a PL element was parsed outside
		// any sub-task.
		return _tagPL.getID();
	}
	
	
	protected String getTaskSubmitter()
	{
      // Joins first and last name with one space, so empty names give a single space.
      return _tagCreatedBy._firstName+" "+_tagCreatedBy._lastName;
	}


	protected int getTaskId()
	{
		return _id;
	}

	public String getVendorId()
	{
		return _vendorID;
	}
	
	protected String getPLName()
	{
		return _subTask.getPLName();
	}
	
	
	protected String getCPName()
	{
		return _subTask.getCPName();
	}


	protected String getFileName()
	{
		return _fileName;
	}


	protected String getGFileName()
	{
		return _getFileName;
	}


	protected short getDestinationType()
	{
		return _destinationType;
	}


	public TaskIdentifier getTaskIdentifier()
	{
		return _taskIdentifier;
	}


	protected short getType()
	{
		return _type;
	}


	/**
	 * Returns the live list; changes made by the caller change this task.
	 */
	protected Vector getVecOfSubTasks()
	{
		return _vecOfSubTasks;
	}


	public Vector getVecOfParameters()
	{
		// Returns the live list that the executer and timeout lookups also read.
		return _vecOfParameters;
	}
	

	protected String getDeviceSN()
	{
		return _subTask.getDeviceSN();
	}
	
	
	protected String getDeviceName()
	{
		return _subTask.getDeviceName();
	}
	
	
	protected String getDeviceIP()
	{
		return _subTask.getDeviceIP();
	}
    
    
    public String getUsername()
    {
        return _tagCreatedBy.getUsername();
    }


	/**
	 * Changes only the current sub-task; the other sub-tasks keep their values.
	 */
	protected void updateDeviceParams(String sn, 
					String deviceId,
					String ip,
					String name,
                    String modelName,
                    String modelId,
                    String versionName,
                    String versionId,
                    String plid,
                    String plName,
                    String plVn)
    {
		_subTask.updateDeviceParams(
					sn,
					deviceId,
					ip,
					name,
					modelName,
                    modelId,
                    versionName,
                    versionId,
                    plid,
                    plName,
                    plVn);
	}
	
	

	//Equals only on TaskIdentifier
	public boolean equals(Object obj)
	{
		// A task equals either a TaskIdentifier or another task whose identifier matches; the
		// comparison runs through the argument's equals.
		if (obj instanceof TaskIdentifier)
		{
			TaskIdentifier other = (TaskIdentifier)obj;
			return other.equals(_taskIdentifier);
		}
		else if (obj instanceof TaskObject)
		{
			TaskIdentifier other = ((TaskObject)obj).getTaskIdentifier();
			return other.equals(_taskIdentifier);
		}
		else
			return false;
	}

	/**
	 * Filter match used by searches: every one of the keys Device, State, Type and From must be
	 * present. "Any Device", state "0" and a type list containing -1 each match everything for
	 * their criterion.
	 */
	protected boolean same(HashMap params)
	{
		String value = (String)params.get("Device");
		if (!value.equals("Any Device")
			&& !value.equals(_subTask.getDeviceSN()))
			return false;

		value = (String)params.get("State");
		if (!value.equals("0")
			&& Short.parseShort(value) != _subTask.getState())
			return false;
		
		List<Short> typeValues = (List)params.get("Type");
		if (!typeValues.contains(new Short(_type))
		    && !typeValues.contains((short)-1)
		)
			return false;

		Date from = (Date)params.get("From");
		// Arrival on or after From passes; for example From at 10:00 and arrival at 09:59 gives
		// compareTo > 0 and the task is excluded.
		if (from.compareTo(_tagArrivalDate._arrivalDate) > 0)
			return false;

		return true;
	}

	
	protected void approved(HashMap params)
	{
		// Code 5 is mapped by setCurrentState to StateScheduled; who approved is recorded in the
		// current sub-task before the report.
		setCurrentState((short) 5);
		_subTask.setChangedBy(
					(String)params.get("Username"),
					(String)params.get("FirstName"),
					(String)params.get("LastName"));
		sendToMaster();
	}


	protected void rejected(HashMap params, Message msg)
	{
		// Code 7 ends the task through StateFinished; the rejection message and the person who
		// rejected are stored before reporting.
		setCurrentState((short) 7);
		_subTask.setChangedBy(
					(String)params.get("Username"),
					(String)params.get("FirstName"),
					(String)params.get("LastName"));
		_subTask.setMessage(msg);
		sendToMaster();
	}


	protected void finished(boolean sendToMaster, Message msg)
	{
		setCurrentState((short) 7);
		_subTask.setMessage(msg);
		// A task already ended by finishTask is not reported a second time by this call.
		if (!_isAborted && sendToMaster)
			sendToMaster();
	}
    
    
    protected boolean abort(Map params, Message msg)
    {
          // Only a task in code 6 or code 5 can be aborted; any other state returns false without
          // reporting.
          if (getCurrentState() != 6
                && getCurrentState() != 5)
                return false;

		// The guard above rules out code 7, so finishTask proceeds; the master is then told
		// whatever the result.
		boolean done = finishTask(params, msg);		
		sendToMaster();
		return done;
    }
	
	
	protected boolean finishTask(Map params, Message msg)
	{
		// Already finished tasks are left untouched and false tells the caller nothing was done.
		if (getCurrentState() == 7)
			return false;
		
		// Marked as aborted before the state change so a later finished call does not report
		// again.
		_isAborted = true;
		setCurrentState((short) 7);
		if (msg != null)
			_subTask.setMessage(msg);
		if (params != null)
		{
			_subTask.setChangedBy(
					(String)params.get("Username"),
					(String)params.get("FirstName"),
					(String)params.get("LastName"));
		}
        // Stops the executer with code 3; the return value is ignored here, unlike in stop.
        _taskExecuter.stop((short) 3);
		return true;
	}
	

	protected TaskObject execute()
	{
		// The state object runs the executer and returns the next state, or null, in which case
		// this method returns null too.
		_taskState = _taskState.execute(_taskExecuter);
		if (_taskState != null)
		{
			// The executer's message goes to the current sub-task and the state code is copied
			// from the new state object before reporting.
			_subTask.setMessage(_taskExecuter.getMessage());
			updateState();
			// A type 10 task that has just moved to StateExecuted is not reported at this step.
			if (!(_taskState instanceof StateExecuted && _type == 10) ){
				sendToMaster();
			}
			return this;
		}
		else
			return null;
	}


	void setCurrentState(short state)
	{
		// Keeps the sub-task state code and the state object in step; codes 4 to 7 map to waiting
		// for approval, scheduled, executed and finished.
		switch (state)
		{
		case 4:
			_subTask.setState((short) 4);
			_taskState = new StateWaitingForApproval();
			break;
			
		case 5:
			_subTask.setState((short) 5);
			_taskState = new StateScheduled();
			break;
			
		case 6:
			_subTask.setState((short) 6);
			_taskState = new StateExecuted();
			break;

        case 7:
			// Leaving the executed state also drops the task's recorded telnet activity, and its
			// VPN activity when the VPN mode is above NONE.
			if(_taskState instanceof StateExecuted){
				try{
					TelnetDaemonManager.getInstance().removeRecordedActivity(_taskIdentifier);
					if(getVPNVpnMode().compareTo(VPNMode.NONE) > 0 ){
						VPNService.removeActivity(_taskIdentifier);
					}
				}catch (Exception e) {
					// Cleanup failures are only logged, so the state still becomes finished.
					Logger.LOG("Task identifier " + _taskIdentifier + " cannot be removed from the telnet daemon list: " + e);
				}
			}
			_subTask.setState((short) 7);
		    _taskState = new StateFinished();
		    break;

		default:
			// An unknown code changes neither the sub-task nor the state object.
			Logger.SYSTEM("Unknown State: " + state);
		}
	}


	private void updateState()
	{
		// Copies the code of the state object returned by execute into the current sub-task.
		_subTask.setState(_taskState.getState());
	}


   protected void setArrivalDate(Date arrivalDate)
	{
		// The arrival date is what same compares against its From filter.
		_tagArrivalDate.setUpdateDate(arrivalDate);
	}

   protected Date getArrivalDate()
    {
	  return _tagArrivalDate._arrivalDate;
    }

    protected void setRuleExpirationDate(Date newDate)
	{
		tagRuleExpirationDate.setRuleExpirationDate(newDate);
	}


	/**
	 * Fills the task-level result fields from a message; setSubTaskMessage stores a message on the
	 * current sub-task instead.
	 */
	protected void setMessage(Message msg)
	{
		_severity = msg.getSeverity().get_severity();
		_resultMessage = msg.getText();
		// The message id must be numeric or Short.parseShort throws NumberFormatException.
		_resultCode = Short.parseShort(msg.get_messageID());
		Object[] params = msg.getParams();
		if (params != null)
		{
			// Parameters are appended after any existing ones, with nulls turned into empty
			// strings; for example {"a", null} adds "a" and "".
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
					_vecOfResultParameters.add(params[i]);
				else
					_vecOfResultParameters.add("");
			}
		}
	}
	
	protected void setProtocolError(StringBuffer protocolError){
		_subTask.setProtocolError(protocolError);
	}
	
	
	protected void setStartConnectionTime(long startConnectionTime){
		_startConnectionTime = startConnectionTime;
	}

	protected void setRemoteAccessSessionAbsoluteFilePath(String remoteAccessSessionAbsoluteFilePath){
		_remoteAccessSessionFileName = remoteAccessSessionAbsoluteFilePath;
	}

	
	
	protected void setSubTaskMessage(Message msg)
	{
		_subTask.setMessage(msg);
	}
	
	
	protected void addFile(String fileName,
							Date startCollectedDate,
							Date endCollectedDate)
	{ 
		_subTask.addFile(fileName, startCollectedDate, endCollectedDate);
	}
		

	protected String getCollectedFileName()
	{
		// Only types 8 and 9, which createExecutor builds with ExecuterADHoc, have a collected
		// file name; other types get null.
		if (_type != 9
			&& _type != 8)
			return null;
			
		return _subTask.getCollectedFileName();
    }
	

	protected void clearAllDataFiles()
	{
		_subTask.clearAllDataFiles();
	}
	
	
	protected void applyToAllSubTasks(Date updateDate)
	{
		// Applies to every sub-task, unlike most methods here, which touch only the current one.
		for (int i = 0; i < _vecOfSubTasks.size(); i++)
        {
            SubTask subTask = (SubTask)_vecOfSubTasks.get(i);
			subTask.setUpdateDate(updateDate);
        }
	}


	protected boolean hasGeneralError()
	{
		// Any nonzero result code, parsed from RC or set by setMessage, counts as an error.
		return _resultCode != 0;
	}
	
	
	protected void stop()
	{
		// The executer is stopped before the state change, and its return value decides whether
		// the master is told.
		boolean updateMaster = _taskExecuter.stop((short) 2);
		// If the task was in StateExecuted, this also removes its telnet and VPN activity through
		// setCurrentState.
		setCurrentState((short) 7);
		Message msg = new Message(false, IMessageConstants.c_TASK_ABORTED_ON_INIT_STOP_AT_EXEC, new Object[0]);
		_subTask.setMessage(msg);
		if (updateMaster)
			sendToMaster();
	}


	protected Object cloneForSplit() throws CloneNotSupportedException
	{
		// Like clone but with an empty sub-task list and no init, so the copy has no identifier,
		// executer or state yet. init on it would throw NoSuchElementException until addNewSubTask
		// adds a sub-task and makes it current.
		TaskObject task = (TaskObject)super.clone();
		task._current = null;
		task._taskState = null;
		task._taskExecuter = null;
		task._taskIdentifier = null;
		task._vecOfSubTasks = new Vector(1);
		// Vector.clone copies only references, so both tasks share the same parameter, result and
		// CMD objects.
		task._vecOfResultParameters = (Vector)_vecOfResultParameters.clone();
		task._vecOfParameters = (Vector)_vecOfParameters.clone();
		task._vecOfCMD = (Vector)_vecOfCMD.clone();
		// All six tag handlers and the current sub-task must be non-null here, so the task must
		// have been parsed with those elements.
		task._tagPL = (TagPL)_tagPL.clone();
		task._tagDueDate = (TagDueDate)_tagDueDate.clone();
		task.tagRuleExpirationDate = (TagRuleExpirationDate)tagRuleExpirationDate.clone();
		task._tagSource = (TagSource)_tagSource.clone();
		task._tagCreatedBy = (TagCreatedBy)_tagCreatedBy.clone();
		task._tagArrivalDate = (TagArrivalDate)_tagArrivalDate.clone();
		task._subTask = (SubTask)_subTask.clone();
		task._tagPG = (TagPG)_tagPG.clone();
		return task;
	}


	/**
	 * Clones a taskObject.
	 * 1. _current Iclass - shold be null.
	 * 2. _taskState 
	 * 3. _taskExecuter
	 */
	protected Object clone() throws CloneNotSupportedException
    {
		// The runtime and identifier fields are reset so the copy does not share the original's
		// executer or state; init rebuilds them below.
		TaskObject task = (TaskObject)super.clone();
		task._current = null;
		task._taskState = null;
		task._taskExecuter = null;
		task._taskIdentifier = null;
		// Each sub-task is cloned so the copy's sub-tasks change independently of the original's.
		task._vecOfSubTasks = new Vector(_vecOfSubTasks.size());
		Iterator iter = _vecOfSubTasks.iterator();
		while (iter.hasNext())
		{
			SubTask subTask = (SubTask)iter.next();
			task._vecOfSubTasks.add((SubTask)subTask.clone());
		}
		task._vecOfResultParameters = (Vector)_vecOfResultParameters.clone();
		task._vecOfParameters = (Vector)_vecOfParameters.clone();
		task._vecOfCMD = (Vector)_vecOfCMD.clone();
		task._tagPL = (TagPL)_tagPL.clone();
		task._tagDueDate = (TagDueDate)_tagDueDate.clone();
		task.tagRuleExpirationDate = (TagRuleExpirationDate)tagRuleExpirationDate.clone();
		task._tagSource = (TagSource)_tagSource.clone();
		task._tagCreatedBy = (TagCreatedBy)_tagCreatedBy.clone();
		task._tagArrivalDate = (TagArrivalDate)_tagArrivalDate.clone();
		// This separate clone is replaced when init sets the current sub-task to the first element
		// of the copied list.
		task._subTask = (SubTask)_subTask.clone();
		task._tagPG = (TagPG)_tagPG.clone();
		
		// Rebuilds identifier, executer and state from the copy's first sub-task, which throws
		// NoSuchElementException when the list is empty.
		task.init();
		
		return task;
    }


    
    /**
     * The method puts the content of the object into a SmartString.
     */
	public SmartString toSmartString()
    {
      // Builds the task body, hands it to the superclass as body XML to get the wrapped form, then
      // clears the body.
      XMLBuilder xbSSPTask = new XMLBuilder();

	  Hashtable ht = new Hashtable (4);
	  ht.put("ID", String.valueOf(_id));
	  ht.put("VSID", _vendorID);
	  ht.put("Type", String.valueOf(_type));
	  ht.put("N", _name);
	  // The SSPTask element is left open here and closed after the last field, so every element
	  // below is nested inside it.
	  xbSSPTask.addElement("SSPTask", ht, false);
	  
	  xbSSPTask.addElement("ExecutionType", String.valueOf(_executionType));
      xbSSPTask.addElement("ExecutionDate", _executionDate);
      // Brief and Dsc were built up during parsing with a line separator after each piece, and are
      // written back as stored.
      xbSSPTask.addElement("Brief", _brief);

      // The description goes in a CDATA section inside Dsc so its text is not parsed as markup.
      xbSSPTask.addElement("Dsc", false);
      xbSSPTask.addCDATAElement(_description);
      xbSSPTask.close();

	  xbSSPTask.addElement("DestinationType", String.valueOf(_destinationType));
	  xbSSPTask.addElement("RAPort", String.valueOf(_raPort));
      xbSSPTask.addElement("RC", String.valueOf(_resultCode));
      xbSSPTask.addElement("SE", String.valueOf(_severity));
      xbSSPTask.addElement("RM", _resultMessage);

      xbSSPTask.addElement("RPL", false);
      // Each result parameter becomes one RP element inside RPL, in list order.
      for (int i = 0; i < _vecOfResultParameters.size(); i++)
        xbSSPTask.addElement("RP", (String)_vecOfResultParameters.get(i));
      xbSSPTask.close();
	 
		xbSSPTask.addElement("SubTaskList", false);
      for (int i = 0; i < _vecOfSubTasks.size(); i++)
        xbSSPTask.addNode(((SubTask)_vecOfSubTasks.get(i)).toXml());
      xbSSPTask.close();
      
		xbSSPTask.addElement("ParameterList", false);
      for (int i = 0; i < _vecOfParameters.size(); i++)
        xbSSPTask.addNode((_vecOfParameters.get(i)).toXml());
      xbSSPTask.close();

		xbSSPTask.addElement("CMDL", false);
      for (int i = 0; i < _vecOfCMD.size(); i++)
        xbSSPTask.addNode(((TagCMD)_vecOfCMD.get(i)).toXml());
      xbSSPTask.close();
      
      
		// Each tag handler writes its own element, so these handlers must be non-null, as in
		// clone.
		xbSSPTask.addNode(_tagPL.toXml());
		xbSSPTask.addNode(_tagPG.toXml());
      xbSSPTask.addNode(_tagDueDate.toXml());
	  xbSSPTask.addNode(tagRuleExpirationDate.toXml());
      xbSSPTask.addNode(_tagSource.toXml());
	  xbSSPTask.addNode(_tagCreatedBy.toXml());
      xbSSPTask.addNode(_tagArrivalDate.toXml());
		xbSSPTask.addElement("FN", _fileName);
		xbSSPTask.addElement("GFN", _getFileName);
		xbSSPTask.addElement("PLIID", _pliid);
		xbSSPTask.addElement("CPIID", _cpiid);
		xbSSPTask.addElement("MsgID", _msgId);
		xbSSPTask.addElement("CaseId", _case);
		xbSSPTask.addElement("AttachHistoryData", _attachedData);
      xbSSPTask.close();
      
      
      // The superclass reads the body from the field set here, so the body must be set before
      // super.toSmartString is called.
      set_bodyXML(xbSSPTask.toSmartString());
      SmartString smartStr = super.toSmartString();
      
      //reset the _bodyXML to empty
      set_bodyXML(new SmartString(""));
      
      return smartStr;
   }

	/**
	 * Same layout as toSmartString without the superclass wrapper or CaseId; type 10 adds
	 * connection details, and isForView appends the executer's UI XML.
	 */
	public SmartString toSmartStringForUI(boolean isForView) {
		XMLBuilder xbSSPTask = new XMLBuilder();

		Hashtable ht = new Hashtable(4);
		ht.put("ID", String.valueOf(_id));
		ht.put("VSID", _vendorID);
		ht.put("Type", String.valueOf(_type));
		ht.put("N", _name);
		xbSSPTask.addElement("SSPTask", ht, false);

		xbSSPTask.addElement("ExecutionType", String
				.valueOf(_executionType));
		xbSSPTask
				.addElement("ExecutionDate",
						_executionDate);
		xbSSPTask.addElement("Brief", _brief);

		xbSSPTask.addElement("Dsc", false);
		xbSSPTask.addCDATAElement(_description);
		xbSSPTask.close();

		xbSSPTask.addElement("DestinationType", String
				.valueOf(_destinationType));
		xbSSPTask
				.addElement("RAPort", String.valueOf(_raPort));
		xbSSPTask.addElement("RC", String
				.valueOf(_resultCode));
		xbSSPTask
				.addElement("SE", String.valueOf(_severity));
		xbSSPTask.addElement("RM", _resultMessage);

		xbSSPTask.addElement("RPL", false);
		for (int i = 0; i < _vecOfResultParameters.size(); i++)
			xbSSPTask.addElement("RP",
					(String) _vecOfResultParameters.get(i));
		xbSSPTask.close();

		xbSSPTask.addElement("SubTaskList", false);
		for (int i = 0; i < _vecOfSubTasks.size(); i++)
			xbSSPTask.addNode(((SubTask) _vecOfSubTasks.get(i)).toXml());
		xbSSPTask.close();

		xbSSPTask.addElement("ParameterList", false);
		for (int i = 0; i < _vecOfParameters.size(); i++)
			xbSSPTask.addNode((_vecOfParameters.get(i)).toXml());
		xbSSPTask.close();

		xbSSPTask.addElement("CMDL", false);
		for (int i = 0; i < _vecOfCMD.size(); i++)
			xbSSPTask.addNode(((TagCMD) _vecOfCMD.get(i)).toXml());
		xbSSPTask.close();

		xbSSPTask.addNode(_tagPL.toXml());
		xbSSPTask.addNode(_tagPG.toXml());
		xbSSPTask.addNode(_tagDueDate.toXml());
		xbSSPTask.addNode(tagRuleExpirationDate.toXml());
		xbSSPTask.addNode(_tagSource.toXml());
		xbSSPTask.addNode(_tagCreatedBy.toXml());
		xbSSPTask.addNode(_tagArrivalDate.toXml());
		xbSSPTask.addElement("FN", _fileName);
		xbSSPTask.addElement("GFN", _getFileName);
		xbSSPTask.addElement("PLIID", _pliid);
		xbSSPTask.addElement("CPIID", _cpiid);
		xbSSPTask.addElement("MsgID", _msgId);
		xbSSPTask.addElement("AttachHistoryData", _attachedData);

		// Type 10 tasks also report the connection start, the due time and the session log file
		// name.
		if (_type == 10) {
			DateParser dp = DateParser.getInstance();
			XMLBuilder xb = new XMLBuilder();
			xb.addElement("StartConnection", false);
			xb.addNode(dp.toXml(_startConnectionTime));
			xb.close();
			xbSSPTask.addNode(xb.toString());
			xb = new XMLBuilder();
			xb.addElement("ConnectionDueTime", false);
			// Calls getDateToBeExecuted, so the state object and current sub-task must exist.
			xb.addNode(dp.toXml(getDateToBeExecuted().getTime()));
			xb.close();
			xbSSPTask.addNode(xb.toString());
			xb = new XMLBuilder();
			xb.addElement("RemoteAccessSessionLogFileName", false);
			xb.addNode(_remoteAccessSessionFileName);
			xb.close();
			xbSSPTask.addNode(xb.toString());
		}

		xbSSPTask.close();

		SmartString smart1 = xbSSPTask.toSmartString();

		if (isForView) {
			// Requires an executer, which createExecutor leaves null for types it has no case for.
			smart1.append(_taskExecuter.toSmartStringForUI(_tagPL.getID()));
		}

		return smart1;
	}


	/**
	 * Same body as toSmartString, including CaseId, but returned as a plain string without the
	 * superclass wrapper.
	 */
	public String toString()
	  {
		 XMLBuilder xbSSPTask = new XMLBuilder();

		 Hashtable ht = new Hashtable (4);
		 ht.put("ID", String.valueOf(_id));
		 ht.put("VSID", _vendorID);
		 ht.put("Type", String.valueOf(_type));
		 ht.put("N", _name);
		 xbSSPTask.addElement("SSPTask", ht, false);
		 
		 xbSSPTask.addElement("ExecutionType", String.valueOf(_executionType));
		 xbSSPTask.addElement("ExecutionDate", _executionDate);
		 xbSSPTask.addElement("Brief", _brief);

		 xbSSPTask.addElement("Dsc", false);
		 xbSSPTask.addCDATAElement(_description);
		 xbSSPTask.close();

		 xbSSPTask.addElement("DestinationType", String.valueOf(_destinationType));
		  xbSSPTask.addElement("RAPort", String.valueOf(_raPort));
		 xbSSPTask.addElement("RC", String.valueOf(_resultCode));
		 xbSSPTask.addElement("SE", String.valueOf(_severity));
		 xbSSPTask.addElement("RM", _resultMessage);

		 xbSSPTask.addElement("RPL", false);
		 for (int i = 0; i < _vecOfResultParameters.size(); i++)
		   xbSSPTask.addElement("RP", (String)_vecOfResultParameters.get(i));
		 xbSSPTask.close();
		
		xbSSPTask.addElement("SubTaskList", false);
		 for (int i = 0; i < _vecOfSubTasks.size(); i++)
		   xbSSPTask.addNode(((SubTask)_vecOfSubTasks.get(i)).toXml());
		 xbSSPTask.close();
		 
		xbSSPTask.addElement("ParameterList", false);
		 for (int i = 0; i < _vecOfParameters.size(); i++)
		   xbSSPTask.addNode((_vecOfParameters.get(i)).toXml());
		 xbSSPTask.close();

		xbSSPTask.addElement("CMDL", false);
		 for (int i = 0; i < _vecOfCMD.size(); i++)
		   xbSSPTask.addNode(((TagCMD)_vecOfCMD.get(i)).toXml());
		 xbSSPTask.close();
		 
		 
		xbSSPTask.addNode(_tagPL.toXml());
		xbSSPTask.addNode(_tagPG.toXml());
		 xbSSPTask.addNode(_tagDueDate.toXml());
		xbSSPTask.addNode(tagRuleExpirationDate.toXml());
		 xbSSPTask.addNode(_tagSource.toXml());
		xbSSPTask.addNode(_tagCreatedBy.toXml());
		 xbSSPTask.addNode(_tagArrivalDate.toXml());
		xbSSPTask.addElement("FN", _fileName);
		xbSSPTask.addElement("GFN", _getFileName);
		xbSSPTask.addElement("PLIID", _pliid);
		xbSSPTask.addElement("CPIID", _cpiid);
		xbSSPTask.addElement("MsgID", _msgId);
		xbSSPTask.addElement("CaseId", _case);
		xbSSPTask.addElement("AttachHistoryData", _attachedData);

		 xbSSPTask.close();


		return xbSSPTask.toString();
	 }


	protected String generalInfo()
	{
		// For example type 10 and id 42 give "Task Type: 10 , ID: 42", used in the send log lines.
		return	"Task Type: "
				+ getType()
				+ " , ID: "
				+ getTaskId();
	}


	private void init(File file) throws SAXException
	{
		// Reset first so the wrapper's own tags at the top of the file go to the superclass before
		// the SSPTask element is reached.
		_bHandleSSPObjectTags = true;
		JDocument doc = new JDocument(file);
		// Reading drives the start, set and end callbacks on this object for the whole file.
		doc.read(this);
	}
	
	
	protected void init()
	{
		// Order matters: the identifier needs the sub-task, the executer needs the identifier, and
		// the state needs the sub-task's state code.
		_subTask = (SubTask)_vecOfSubTasks.firstElement();
		createIdentifier(); 
		createExecutor(); 
		createStateObject(); 
	}
	
	
	private void createIdentifier()
	{
		// Uses the current sub-task's id, so copies that get a new sub-task get a different
		// identifier.
		_taskIdentifier = new TaskIdentifier(_vendorID, _id,
											_subTask.getId());
	}
	
	
	private void createExecutor()
	{
		// These values are shared by every executer type; the switch adds type-specific ones.
		HashMap params = new HashMap(11);
		params.put("TaskIdentifier", _taskIdentifier);
		
        //SubTask	 	
		params.put("DeviceSN", _subTask.getDeviceSN());
		params.put("DeviceIP", _subTask.getDeviceIP());
		params.put("DeviceName", _subTask.getDeviceName());
		params.put("PLID", _subTask.getPLID());	
		params.put("Username", _tagCreatedBy.getUsername());	
		
		params.put("TaskType", new Short(_type));
		
		// Types without a case leave the executer unset, which is null right after clone or
		// cloneForSplit.
		switch (_type)
		{
		case 1:
            _taskExecuter = new ExecuterDistributePL(params, _vecOfParameters);
			break;
            
		case 2:
			params.put("DestType", new Short(_destinationType));
			_taskExecuter = new ExecuterDistributeFile(params, _vecOfParameters);
			break;
	    case 3:
		case 12:
            {
                String cpId = _subTask.getCPId();
                // CPID and CPName are passed only when the sub-task has a non-empty id; a
                // non-numeric id throws NumberFormatException.
                if (cpId != null && !cpId.equals(""))
                {
                    params.put("CPID", new Integer(cpId));
                    params.put("CPName", _subTask.getCPName());
                }
                // The PG group id defaults to "0" when the document has no PG element and upgrade
                // was not called.
                params.put("ProfileType", _tagPG._groupId);
                _taskExecuter = new ExecuterExecuteCP(params, _vecOfParameters);
            }
            break;
            
		case 6:
			_taskExecuter = new ExecuterBroadcastPL(params, _vecOfParameters);
			break;
			
		case 7:
			_taskExecuter = new ExecuterBroadcastFile(params, _vecOfParameters);
			break;
				
		case 8:
		case 9:
			_taskExecuter = new ExecuterADHoc(params, _vecOfParameters);
			break;
		
		case 10:
			params.put("DestType", new Short(_destinationType));
			params.put("RA_PORT", new Integer(_raPort));
			_taskExecuter = new ExecuterRemoteAccess(params, _vecOfParameters);
			break;

		case 11:
			params.put("DestType", new Short(_destinationType));
			_taskExecuter = new ExecuterDistributeSW(params, _vecOfParameters);
			break;
			
		case 15:
			params.put("DestType", new Short(_destinationType));
			_taskExecuter = new ExecuterSiteUpgrade(params, _vecOfParameters);
			break;
			
		case 16:
			params.put("DestType", new Short(_destinationType));
            // The vendor id is passed as the source for type 16 and as the destination for type
            // 17.
            params.put("SourceId",_vendorID); 
			_taskExecuter = new ExecuterTransferFile(params, _vecOfParameters);
			break;
		case 17:
			params.put("RA_PORT", new Integer(_raPort));
            params.put("DESTINATION_ID", _vendorID); 
            // The latch must have been set through setCountDownLatch before init, or the executer
            // receives null.
            _taskExecuter = new ExecuterReverseremoteAccess(params, _vecOfParameters, getCountDownLatch());
            break;
		default:
			//Do nothing
		}
	}
	
	
	private void createStateObject()
	{
		// Mirrors setCurrentState's mapping but only builds the state object, without touching the
		// sub-task or doing cleanup.
		short state = _subTask.getState();
		switch ( state )
		{
		case 4:
			_taskState = new StateWaitingForApproval();
			break;
			
		case 5:
			_taskState = new StateScheduled();
			break;
			
		case 6:
			_taskState = new StateExecuted();
			break;
	
        case 7:
			_taskState = new StateFinished();
		    break;
	
		default:
			// An unknown code leaves the state object unchanged and only logs a warning.
			Logger.WARNING("Unknown State: " + state);
		}
	}
    
    
    //Adds new sub-task, and change the current sub-task
    protected void addNewSubTask(SubTask subTask)
    {
	  // For type 1, the new sub-task is filled with this site server's name and id, the loopback
	  // address and the task's PL; for example name "North" and id "7" give "SITE SERVER North
	  // ID=7".
	  if(_type==1)
	  {
		  String siteId = ConfigurationParameters.getInstance().getSiteID();
		  String siteName = ConfigurationParameters.getInstance().getFriendlyName();
		  
		  subTask.setPLParams("SITE SERVER "+siteName+" ID="+siteId, 
				  			  "127.0.0.1",
			  				  "SITE SERVER "+siteName,
			  				  _tagPL.getID(), 
			  				  _tagPL.getName(), 
			  				  _tagPL.getVnName());
	  }
	  
      // The new sub-task becomes current, so later state changes, messages and device updates go
      // to it.
      _vecOfSubTasks.add(subTask);
      _subTask = subTask;
    }


	protected void sendToMaster()
	{
		// Types 16 and 17 are never reported to the master; sendToOriginator still sends type 17.
		if (_type == 16)
			return;
		if (_type == 17) {
			return;
		}
	    try
		{
			// -1 appears in the log when there is no current sub-task.
			short state = (_subTask != null)? _subTask.getState() : -1;

			Logger.SYSTEM("Send To Master " + generalInfo()
					+ " State: " + state);
			SendablePackage packageToSend = new SendablePackage(MessageType.TASK_STATUS, 
	  				this, null);
		  	// Failures are logged and not thrown, so state changes stay in place even when the
		  	// report is lost.
		  	RemoteServerFacadeFactory.getRemoteServers()
					  	.sendMessageToMaster(packageToSend);
	    }
		catch (Exception e)
		{
	        Logger.ERROR("Send To Master " + generalInfo()
					+ " failed.", e);
	    }
	}


	protected void sendToOriginator(String sourceId)
	{
		// Only type 16 is skipped here; the package goes to the given source id instead of the
		// master.
		if (_type == 16)
			return;
		
		try
		{
			short state = (_subTask != null)? _subTask.getState() : -1;

	        Logger.SYSTEM("Send To Originator " + generalInfo()
					+ " State: " + state);
	        SendablePackage packageToSend = new SendablePackage(MessageType.TASK_STATUS,
	  				this, null);
		  	RemoteServerFacadeFactory.getRemoteServers()
					.sendMessage(sourceId, packageToSend);
		}
		catch (Exception e)
		{
			// Failures are logged as warnings only; the caller is not told.
			Logger.WARNING("Failure during send task to originator", e);
		}
	}

	public String getAttchedData()
	{
		return _attachedData;
	}
	
	public boolean isAborted()
	{
		return _isAborted;
	}

    
	/**
	 *	Upgrade the task according to the site-server version.
	 */
    protected void upgrade(String fromVersion)
    {
         // Any version string starting with "3.0", such as "3.0.2", gets a fresh PG with empty
         // name and group id "0".
         if (fromVersion.startsWith("3.0"))
         {
	        _tagPG = new TagPG();
         }        
    }

	
	
	// tagPLTag
	private class TagPL implements IClassHandler, Cloneable {
		/**
		 * All three values come from the PL element's attributes and default to empty strings.
		 */
		private String _vendorName = "";
		private String _plName = "";
		private String _plId = "";
		
		public void set(String name, String value)
    	{}
		
	
		public void set(String name, Hashtable attrs)
    	{
        	// Every attribute set while this handler is current overwrites all three fields; a
        	// missing attribute gives null.
        	_plId = (String)attrs.get("ID");
			_plName = (String)attrs.get("N");
			_vendorName = (String)attrs.get("Vn");
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		/**
		 * Written as an element without children, carrying the vendor name, id and name
		 * attributes.
		 */
		public String toXml()
    	{
        	XMLBuilder xb = new XMLBuilder();
        	Hashtable ht = new Hashtable (3);
        	ht.put("Vn", _vendorName);
        	ht.put("ID", _plId);
        	ht.put("N", _plName);

        	xb.addElement("PL", ht, true);
        	return xb.toString();
    	}


		private String getID()
		{
			return _plId;
		}
		
		
		private String getName() {
			return _plName;
		}

		private String getVnName() {
			return _vendorName;
		}
	
	/**
	 * A shallow copy is enough because every field is an immutable String.
	 */
	protected Object clone() throws CloneNotSupportedException
        {
        	TagPL tagPL = (TagPL)super.clone();
        	return tagPL;
    	}

	}


	// tagPGTag
	private class TagPG implements IClassHandler, Cloneable {
		private String _groupName = "";
		/**
		 * "0" is what createExecutor passes as ProfileType when no PG element was parsed.
		 */
		private String _groupId = "0";
		
		
		public void set(String name, String value)
    	{
			// Only the text of an N child is kept; other child values are ignored.
			if (name.equals("N"))
				_groupName = value;
		}
		
	
		public void set(String name, Hashtable attrs)
    	{
        	_groupId = (String)attrs.get("ID");
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
        	XMLBuilder xbSSPTask = new XMLBuilder();
        	
	    	Hashtable ht = new Hashtable (1);
		  	ht.put("ID", String.valueOf(_groupId));
		  	// Writes PG with an ID attribute and an N child holding the group name.
		  	xbSSPTask.addElement("PG", ht, false);
		  	xbSSPTask.addElement("N", _groupName);
		  	xbSSPTask.close();
		  	
        	return xbSSPTask.toString();
    	}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagPG tagPG = (TagPG) super.clone();
        	return tagPG;
    	}

	}

	// tagRuleExpirationDate
	private class TagRuleExpirationDate implements IClassHandler, Cloneable {
		/**
		 * Null until an element is parsed or setRuleExpirationDate is called; getDateToBeExecuted
		 * passes it on as it is, null included.
		 */
		private Date ruleExpirationDate = null;

		public void set(String name, String value)
		{}


		public void set(String name, Hashtable attrs)
		{
			try
			{
				DateParser dp = DateParser.getInstance();
				// A parse error leaves the previous value in place.
				ruleExpirationDate = dp.toDate(attrs).getTime();
			}
			catch (ParseException pe)
			{
				// on a parse error the date is left unchanged
			}
		}


		public void start(String name)
		{}


		public void end(String name, boolean bFinished)
		{}


		public void endDoc() throws SAXException
		{}


		public Object getSearchResult()
		{
			return this;
		}


		public String getTagName()
		{
			return null;
		}


		public void startDoc()
		{}


		public String toXml()
		{
			DateParser dp = DateParser.getInstance();

			XMLBuilder xb = new XMLBuilder();
			xb.addElement("RuleExpirationDate", false);
			// A null date gives an empty RuleExpirationDate element.
			if (ruleExpirationDate != null)
				xb.addNode(dp.toXml(ruleExpirationDate.getTime()));
			xb.close();
				return xb.toString();
		}

		private void setRuleExpirationDate(Date newExpirationDate)
		{
			ruleExpirationDate = newExpirationDate;
		}
	protected Object clone() throws CloneNotSupportedException
    {
    	TagRuleExpirationDate tagRuleExpirationDate = (TagRuleExpirationDate)super.clone();
		// Date is mutable, so it is copied and the clone can be changed without affecting the
		// original.
		if ( ruleExpirationDate != null )
			tagRuleExpirationDate.ruleExpirationDate = (Date)ruleExpirationDate.clone();
		return tagRuleExpirationDate;
	}

	}

	// tagDueDate
	private class TagDueDate implements IClassHandler, Cloneable {
		private short _dueDateZone;
		private String _dueDate = "";

		
		public void set(String name, String value)
    	{}
		
	
		public void set(String name, Hashtable attrs)
    	{
        	// Both attributes are expected; a missing or non-numeric Z throws
        	// NumberFormatException.
        	_dueDate = (String)attrs.get("V");
			_dueDateZone = Short.parseShort((String)attrs.get("Z"));
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
			XMLBuilder xb = new XMLBuilder();
        	xb.addElement("DueDate", false);
        	Hashtable ht = new Hashtable (2);
        	ht.put("V", _dueDate);
        	ht.put("Z", String.valueOf(_dueDateZone));
        	// The due date is written as a D child carrying the V and Z attributes.
        	xb.addElement("D", ht, true);
        	xb.close();
        	return xb.toString();
    	}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagDueDate tagDueDate = (TagDueDate) super.clone();
        	return tagDueDate;
    	}

	}

    // tagSource tag
	private class TagSource implements IClassHandler, Cloneable
	{
		private String _id;
		private String _type = "";
        private String _version = "";


		
		public void set(String name, String value)
    	{}
		
	
		public void set(String name, Hashtable attrs)
    	{
        	// Every attribute set while current overwrites all three fields; a missing attribute
        	// gives null.
        	_type = (String)attrs.get("Type");
			_id = (String)attrs.get("ID");
			_version = (String)attrs.get("Version");
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
        	XMLBuilder xb = new XMLBuilder();

        	Hashtable ht = new Hashtable (3);
        	ht.put("Type", _type);
        	ht.put("Version", _version);
        	ht.put("ID", _id);

        	xb.addElement("Source", ht, true);
        	return xb.toString();
    	}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagSource tagSource = (TagSource)super.clone();
        	return tagSource;
    	}

	}

	// tagCreatedBy
	private class TagCreatedBy implements IClassHandler, Cloneable
	{
		private String _id;
		private String _username = "";
		private String _firstName = "";
		private String _lastName = "";

		
		public void set(String name, String value)
    	{
			// Child text values are matched by name; any other name is ignored.
			if (name.equals("Username"))
				_username = value;
			if (name.equals("FirstName"))
				_firstName = value;
			if (name.equals("LastName"))
				_lastName = value;
    	}
		
	
		public void set(String name, Hashtable attrs)
    	{
        	// Only the ID attribute is read; the names come from child text values.
        	_id = (String)attrs.get("ID");
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
        	XMLBuilder xb = new XMLBuilder();

        	Hashtable ht = new Hashtable (2);
        	ht.put("ID", _id);
        	xb.addElement("CreatedBy", ht, false);
        	xb.addElement("Username", _username);
			xb.addElement("FirstName", _firstName);
			xb.addElement("LastName", _lastName);
        	xb.close();

        	return xb.toString();
    	}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagCreatedBy tagCreatedBy = (TagCreatedBy)super.clone();
        	return tagCreatedBy;
    	}
		
	
	private String getUsername()
	{
		return _username;
	}

	}

	
	// tagArrivalDate
	private class TagArrivalDate implements IClassHandler, Cloneable
	{
		/**
		 * Null until parsed or set with setUpdateDate; toXml and clone both call methods on it, so
		 * it must be set first.
		 */
		private Date _arrivalDate;

		
		public void set(String name, String value)
    	{}
		
	
		public void set(String name, Hashtable attrs)
    	{
			try
			{
				DateParser dp = DateParser.getInstance();
            	// A parse error is ignored and the previous date, possibly null, is kept.
            	_arrivalDate = dp.toDate(attrs).getTime();
			}
			catch (ParseException pe)
			{
			}
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
        	DateParser dp = DateParser.getInstance();

        	XMLBuilder xb = new XMLBuilder();

        	xb.addElement("ArrivalDate", false);
        	xb.addNode(dp.toXml(_arrivalDate.getTime()));
        	xb.close();

        	return xb.toString();
    	}


        private void setUpdateDate(Date arrivalDate)
		{
			_arrivalDate = arrivalDate;
		}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagArrivalDate tagArrivalDate = (TagArrivalDate)super.clone();
        	tagArrivalDate._arrivalDate = (Date)_arrivalDate.clone();
			return tagArrivalDate;
    	}

	}
	
	
	private class TagCMD implements IClassHandler, Cloneable
	{
		private String _command = "";
		
		
	
		public void set(String name, String value)
    	{
			// Every text value inside a CMD element replaces the command, so the last one wins.
			_command = value;
    	}
		
	
		public void set(String name, Hashtable attrs)
    	{
    	}


		public void start(String name)
    	{}


     	public void end(String name, boolean bFinished)
    	{}
		
		
		public void endDoc() throws SAXException
    	{}

		
	    public Object getSearchResult()
    	{
        	return this;
    	}


    	public String getTagName()
    	{
        	return null;
    	}


		public void startDoc()
    	{}

	  
		public String toXml()
    	{
        	XMLBuilder xb = new XMLBuilder();
        	xb.addElement("CMD", _command);
        	return xb.toString();
    	}
		
		
		protected Object clone() throws CloneNotSupportedException
        {
        	TagCMD tagCMD = (TagCMD) super.clone();
        	return tagCMD;
    	}

	}

    /**
     * Read by createExecutor only for type 17.
     */
    public CountDownLatchWithMessage getCountDownLatch() {
        return _countDownLatch;
    }
    
    public void setCountDownLatch(CountDownLatchWithMessage countDownLatch) {
        _countDownLatch = countDownLatch;
    }

	/**
	 * The first DAEMON_TYPE parameter decides the mode; without one the mode is NONE, which makes
	 * setCurrentState skip VPN cleanup.
	 */
	public VPNMode getVPNVpnMode(){
		for (TaskParameter parameter : _vecOfParameters) {
			if(parameter.getName().equals("DAEMON_TYPE")){
				return parameter.getVPNMode();
			}
		}
		return VPNMode.NONE;
	}
	
}
