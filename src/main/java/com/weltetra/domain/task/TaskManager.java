/*
 * Keeps imported tasks in one in-memory queue keyed by execution date, writes task changes through
 * to the task repository, and drives execution from a single timer whose events call
 * actionPerformed. Remote tasks enter through importTask, which checks the license, the master
 * origin, duplicates and the file version, then gets a first state from the policy check, adds the
 * task and raises a system alarm. UI requests approve, reject, abort, list or view tasks using
 * identifiers parsed from request maps. Most changes that alter a task remove it, let it update
 * its own state, put it back under its new date and restart the timer so the next scan sees it.
 */
package com.weltetra.domain.task;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SSPMessage;
import com.weltetra.common.SSPMessageWrapper;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.JInteger;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.SortedQ;
import com.weltetra.common.tool.Stats;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.ThreadPool;
import com.weltetra.common.tool.ThreadPoolImpl;
import com.weltetra.common.tool.Timer;
import com.weltetra.common.tool.ZipUtil;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.JElement;
import com.weltetra.domain.alarm.correlation.CorrelationHandler;
import com.weltetra.domain.collection.data.DataCollectionDB;
import com.weltetra.domain.collection.data.DataCollectionDBFactory;
import com.weltetra.domain.device.Device;
import com.weltetra.domain.device.DeviceFacade;
import com.weltetra.domain.device.DeviceFacadeFactory;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.management.policy.FieldsOfAction;
import com.weltetra.domain.management.policy.IPolicyConstant;
import com.weltetra.domain.management.policy.PermissionState;
import com.weltetra.domain.management.policy.PolicyManagement;
import com.weltetra.domain.remoteaccess.ChannelSnifferListener;
import com.weltetra.domain.remoteaccess.TunnelingClient;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.task.repository.TaskDBLayer;
import com.weltetra.domain.toolkit.ToolkitNotSupportedException;
import com.weltetra.domain.toolkit.ToolkitService;
import com.weltetra.logger.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.SAXException;

/**
 * Manages All the Tasks, and handle all request to do anything with the Tasks.
 * 
 */
public class TaskManager implements ActionListener, ITaskConstant
{
	//**************************
	//Attributes
	//**************************
	//Option on a Task
	private static final Integer c_APPROVE_OPTION = new Integer(1);
	/**
	 * Option codes passed as the argument of the success and partial-result messages, so one
	 * message text serves approve (1), reject (2) and abort (3).
	 */
	private static final Integer c_REJECT_OPTION = new Integer(2);
	private static final Integer c_ABORT_OPTION = new Integer(3);
	/**
	 * Thread pool built by the constructor from the configured size; getPoolStats reports its
	 * statistics.
	 */
	protected ThreadPool pool;
	/**
	 * Shared instance, created lazily by getInstance; volatile so the unlocked null check in
	 * getInstance reads the assigned reference.
	 */
	private static volatile TaskManager _taskManager;
	/**
	 * Tasks keyed by execution date, each key mapping to a LinkedList of tasks due at that date.
	 * actionPerformed relies on keys coming back in ascending date order, since it stops at the
	 * first future key and arms the timer from firstKey. Access is guarded by this object's
	 * monitor.
	 */
	private SortedQ _queue = new SortedQ();
	/**
	 * The one timer for all tasks; it is rearmed to the earliest key after each scan and stopped
	 * when the queue empties or stopAll runs.
	 */
	private Timer _timer;
	/**
	 * Repository that persists each task; queue changes are followed by add, update or remove here
	 * so init can rebuild the queue after a restart.
	 */
	private TaskDBLayer _taskDB = TaskDBLayer.getInstance();

	//**************************
	//Construcot
	//**************************
	public TaskManager(String maxNumOfThreads)
	{
		// Default pool size, kept when the argument is null, not a number, or not greater than 1.
		// For example "8" gives 8 threads, while "1" or "x" keep 5.
		String MAX_THREADS_VALUE = "5";
		if (maxNumOfThreads != null)
		{
			try
			{
				// validate number of threads value
				int i = Integer.parseInt(maxNumOfThreads);
				if (i > 1)
				{
					MAX_THREADS_VALUE = maxNumOfThreads;
				}

			}
			catch (NumberFormatException nfe)
			{
				Logger.ERROR("Wrong configuration value for the Task thread pool ["+maxNumOfThreads+"]. Use "+MAX_THREADS_VALUE+" as the thread pool size");
			}
		}
		Logger.SYSTEM("Use "+MAX_THREADS_VALUE+" as the thread pool size");
		Properties props = new Properties();
		// Whatever maximum was chosen, the pool is given a minimum of 2 threads and an idle time
		// of 10000.
		props.setProperty("maxThreads", MAX_THREADS_VALUE);
		props.setProperty("minThreads", "2");
		props.setProperty("maxIdleTime", "10000");
		// Any value of the threadPool system property turns on the pool's debug option; only its
		// presence is checked.
		String debug = System.getProperty("threadPool");
		if (debug != null)
		{
			props.setProperty("debug", "please debug...");
		}
		pool = new ThreadPoolImpl(props);
	}

	/**
	 * Returns the shared instance, building it from the configured task pool size and loading
	 * stored tasks through init on first use; the class lock stops two threads from building it
	 * twice.
	 */
	public static TaskManager getInstance()
	{
		if (_taskManager == null)
		{
			synchronized (TaskManager.class)
			{
				if (_taskManager == null)
				{
					_taskManager = new TaskManager(ConfigurationParameters.getInstance().getTaskMaxThreadPoolSize());
					_taskManager.init(); 
				}
			}
		}
		return _taskManager;
	}

	//**************************
	//Methods
	//**************************
	/**
	 * The Timer has been expired, so check the queue, and start 
	 * the Task that(s) should be executed.
	 */
	public synchronized void actionPerformed(ActionEvent ae)
	{
		Date now = new Date(); //Use the same date during the method
		Logger.LOG("Start go over the Queue at " + now);
		try
		{
			// Keys are visited in order; for each key at or before now, every task in its list is
			// executed and removed from that list. A null result from execute means the task is
			// deleted from the repository and its data files cleared; any other result is saved
			// and queued again.
			Set enumKeys = _queue.keySet();
			Iterator iKey = enumKeys.iterator();
			LinkedList keysToDelete = new LinkedList();
			//Use temp queue for any task that should be put again in the queue
			SortedQ tempQueue = new SortedQ();
			boolean bContinue = true;
			// bContinue turns false at the first key later than now, so no later keys are
			// examined; this is correct only because the keys are sorted by date.
			while ((iKey.hasNext()) && (bContinue))
			{
				Date dKey = (Date) iKey.next();
				if (dKey.compareTo(now) <= 0)
				{
					LinkedList list = _queue.get(dKey);
					Iterator iTask = list.iterator();
					while (iTask.hasNext())
					{
						TaskObject task = (TaskObject) iTask.next();
						TaskObject newTask = task.execute();
						iTask.remove();
						if (newTask == null)
						{
							_taskDB.remove(task.getTaskIdentifier());
							task.clearAllDataFiles();
						}
						else
						{
							// Rescheduled tasks go into tempQueue rather than _queue because the
							// iterator over _queue's keys is still open; adding keys now could
							// disturb that iteration or run the same task twice in one scan if its
							// new date is also due.
							tempQueue.put(newTask.getDateToBeExecuted(), newTask);
							_taskDB.update(newTask);
						}
					}
					// Emptied keys are collected and removed after the loop, not during it, so the
					// key set is not changed while it is being walked.
					if ((list.isEmpty()))
					{
						keysToDelete.add(dKey);
					}
				}
				else
				{
					bContinue = false;
				}
			}
			for (int i = 0; i < keysToDelete.size(); i++)
			{
				Date delKey = (Date) keysToDelete.get(i);
				_queue.removeKey(delKey);
			}
			//Add all tasks to be executed again
			if (!_queue.putAll(tempQueue))
			{
				Logger.ERROR("Error while adding the queue to the real queue");
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("FATAL ERROR SHOULD NOT HAPPEN!! " + e);
		}

		//Start the timer for the next task
		try
		{
			if (!_queue.isEmpty())
			{
				long time = ((Date) _queue.firstKey()).getTime();
				long now1 = new Date().getTime();
				// Delay to the earliest remaining key; a key already past gives a negative value,
				// which the 1000 ms floor below raises. For example a first key 300 ms away yields
				// 1000 ms, and one 5 s away yields about 5000 ms.
				long delay = time - now1;
				//we assume that its impossible to execute any task in 
				//less then 1 second
				if (delay < 1000)
					delay = 1000;
				Logger.LOG("Set the delay to " + delay + " ms.");
				// The existing timer is stopped before its delay changes and then started again; a
				// new timer is created only while none exists, so one timer instance fires this
				// listener.
				if (_timer != null)
				{
					_timer.stop();
					//Set the timer again
					_timer.setDelay(delay);
					Logger.LOG("Set next timer to:" + ((Date) _queue.firstKey()));
				}
				else
				{
					_timer = new Timer(delay, this, "TasksTimer");
				}
				_timer.start();
			}
			else if (_timer != null)
			{
				// With no tasks left the timer is stopped; addTask does not start it again, so
				// code that adds tasks calls startTimer afterwards.
				_timer.stop();
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Exception setting the timer", e);
		}
	}

	/**
	 * This method is called at the Site Server startup.
	 * Read all the task from the DB, and put them in the queue.
	 * Tasks in state 6, and tasks in state 5 whose execution date has passed,
	 * are finished and their state is sent.
	 */
	public void init()
	{
		init(null);
	}

	/**
	 * Rebuilds the queue from the repository in two passes, over start(true) and then
	 * start(false). When fromVersion is given, each stored task is upgraded from that version and
	 * written back with add before it is queued. A file that fails with SAXException is logged and
	 * skipped, and the rest still load. The final startTimer arranges a scan 50 ms later, which
	 * executes anything already due and sets the real delay.
	 */
	public synchronized void init(String fromVersion)
	{
		boolean isUpgrade = (fromVersion != null);
		_taskDB.start(true);
		while (_taskDB.hasNext())
		{
			File f = _taskDB.getNext();
			try
			{
				TaskObject taskObj = new TaskObject(f);
				if (isUpgrade)
				{
					taskObj.upgrade(fromVersion);
				}
				taskObj.init();
				if (isUpgrade)
				{
					_taskDB.add(taskObj);
				}
				_queue.put(taskObj.getDateToBeExecuted(), taskObj);
			}
			catch (SAXException e)
			{
				Logger.ERROR("Failed init Activity " + f);
			}
		}

		// Only this second pass closes out tasks: state 6, and state 5 whose date has passed, are
		// finished with the aborted-on-init message and saved, and they are still put in the queue
		// afterwards.
		_taskDB.start(false);
		Date now = new Date();
		while (_taskDB.hasNext())
		{
			File f = _taskDB.getNext();
			try
			{
				TaskObject taskObj = new TaskObject(f);
				if (isUpgrade)
				{
					taskObj.upgrade(fromVersion);
				}
				taskObj.init();
				if (isUpgrade)
				{
					_taskDB.add(taskObj);
				}
				if (taskObj.getCurrentState() == 6)
				{
					Message msg = new Message(false, IMessageConstants.c_TASK_ABORTED_ON_INIT_STOP_AT_EXEC, new Object[0]); 
					Logger.LOG(msg.getText());
					taskObj.finished(true, msg);
					_taskDB.update(taskObj); //Update the taskDB
				}
				else if (taskObj.getCurrentState() == 5)
				{
					// Expired tasks are finished, except types 11 and 15
					// whose destination type is the site server.
					if (taskObj.getDateToBeExecuted().before(now) && !((taskObj.getType() == 15 || taskObj.getType() == 11) && taskObj.getDestinationType() == 1))
					{
						Message msg = new Message(false, IMessageConstants.c_TASK_ABORTED_ON_INIT_STOP_AT_EXEC, new Object[0]); 
						Logger.LOG(msg.getText());
						taskObj.finished(true, msg);
						_taskDB.update(taskObj); //Update the taskDB
					}
				}
				_queue.put(taskObj.getDateToBeExecuted(), taskObj);
			}
			catch (SAXException e)
			{
				Logger.ERROR("Failed init task " + f);
			}
		}
		startTimer();
	}

	/**
	 * Forces a scan about 50 ms from now, stopping the running timer before changing its delay;
	 * actionPerformed then replaces this short delay with the delay to the earliest task. Called
	 * after changes that may put a due task at the front of the queue.
	 */
	private void startTimer()
	{
		if (_timer != null)
		{
			_timer.stop();
			_timer.setDelay(50L);
		}
		else
		{
			_timer = new Timer(50L, this, "TasksTimer");
		}
		_timer.start();
	}

	/**
	 * Stops the timer without clearing the field, so a later startTimer reuses the same instance.
	 */
	private void stopTimer()
	{
		if (_timer != null)
		{
			_timer.stop();
		}
	}

	/**
	 * Registers a new task: init runs before its identifier and execution date are read, the
	 * optional external file is stored under the task identifier for later reads such as
	 * viewCPDetail, the task is saved, and only then is it queued. The method is not synchronized,
	 * so the queue put takes the monitor itself; it does not restart the timer.
	 */
	public void addTask(TaskObject task, File file)
	{
		task.init();
		if (file != null)
		{
			_taskDB.addExternalFile(task.getTaskIdentifier(), file);
		}
		_taskDB.add(task);
		synchronized (this)
		{
			_queue.put(task.getDateToBeExecuted(), task);
		}
	}

	/**
	 * Handles a task arriving in an SSP message. The Task pointer entry is removed from the
	 * wrapper's table and its first element names the file inside the message that holds the task.
	 * Checks run in order: license, origin from the master, an existing task with the same vendor
	 * and task id, then the file version. License, origin and version refusals send a message
	 * back, while a duplicate is only logged. Accepted tasks are routed by type, and an unknown
	 * type returns without restarting the timer.
	 */
	public void importTask(SSPMessage message, boolean isFromMaster, boolean isRightVersion)
			throws SAXException, CloneNotSupportedException, SiteException
	{
		SSPMessageWrapper msgWrapper = message.getSSPMessageWrapper();
		Hashtable ht = msgWrapper.get_sspObjectPointers();
		Vector tasks = (Vector) ht.remove("Task");
		TempFile taskFile = message.getFile((String) tasks.get(0));
		TaskObject task = new TaskObject(taskFile);
		if (!isTaskAllowedByLicense(task))
		{
			Message msg = new Message(false, "2058", null);
			Logger.SYSTEM("The remote activity was not received due to Site Server license restriction. Task type: " + task.getType());
			task.setArrivalDate(new Date());
			task.setMessage(msg);
			task.sendToOriginator(msgWrapper.get_sourceId());
		}
		else if (isFromMaster)
		{
			// The identifier is built from vendor and task id only, without a subtask id.
			TaskObject temp = getTask(
				new TaskIdentifier(task.getVendorId(), task.getTaskId()));
			if (temp != null)
			{
				String msg =
					task.generalInfo() + " already exist at the Site Server. Ignored";
				Logger.SYSTEM(msg);
			}
			else
			{
				if (!isRightVersion)
				{
					Message msg = new Message(false, IMessageConstants.c_IMPORT_WRONG_FILE_VERSION, null);
					Logger.WARNING(msg.getText() + " Task Type: " + task.getType());
					task.setArrivalDate(new Date());
					task.setMessage(msg);
					task.sendToMaster();
				}
				else
				{
					short type = task.getType();
					boolean hasValidTasks = true;
					switch (type)
					{
						// Type 1 always runs on the site server as one subtask numbered 1; the
						// whole SSP message is stored as its external file so viewCPDetail can
						// later pick a named file from it.
						case 1 :
							{
								fetchToolkit();
								// The arrival date is set one second back, and the same value is
								// used for the subtask, the policy check and applyToAllSubTasks.
								Date now = new Date(System.currentTimeMillis() - 1000); //Before now
								task.setArrivalDate(now);
								SubTask subTask = new SubTask(1, now);
								task.addNewSubTask(subTask);
								// A state of 7 means the policy forbade the task and taskForbidden
								// has already reported it, so the task is not added.
								short state = getStatePolicy(task, now);
								if (state != 7)
								{
									subTask.setState(state);
									task.applyToAllSubTasks(now);
									addTask(task, message.getSSPMessageAsTempFile());
									task.sendToMaster();
									createSysAlarm(task, state);
								}
								else
								{
									hasValidTasks = false;
								}
								break;
							}
						case 2 :
						case 6 :
						case 7 :
						case 8 :
						case 9 :
						case 11 :
						case 15 :
						case 16 :
							{
								// These types share the file distribution path; the whole SSP
								// message is passed along so each added task keeps it as its
								// external file.
								hasValidTasks = importDistributeFile(task, message.getSSPMessageAsTempFile());
								break;
							}
						case 3 :
						case 12 :
							{
								// Types 3 and 12 accept only device destinations; see
								// importExceuteCP.
								hasValidTasks = importExceuteCP(task);
								break;
							}
						case 10 :
							{
								fetchToolkit();
								hasValidTasks = importGrantRemote(task);
								break;
							}
						default :
							{
								String msg =
									task.generalInfo()
										+ " ignored. Unknown type "
										+ type;
								Logger.ERROR(msg);
								return;
							}
					}
					// The master polling interval is refreshed only when at least one task was
					// added, and updateMasterPollingInterval acts only for types 8, 9 and 10.
					if (hasValidTasks)
					{
						updateMasterPollingInterval(task.getType());
					}
					// startTimer runs even when no task was added; the scan then simply rearms the
					// timer for the current queue.
					startTimer();
				}
			}
		}
		else
		{
			// A task from a server that is not the master is answered with the not-master message,
			// sent to the message source rather than to the master.
			Message msg = new Message(false, IMessageConstants.c_VENDOR_SERVER_NOT_MASTER, null);
			Message msg1 = new Message(false, IMessageConstants.c_TASK_NOT_FROM_MASTER_VENDOR, new Object[] { new Short(task.getType())});
			Logger.SYSTEM(msg1.getText());
			task.setArrivalDate(new Date());
			task.setMessage(msg);
			task.sendToOriginator(msgWrapper.get_sourceId());
		}
	}

	private boolean importGrantRemote(TaskObject task)
		throws CloneNotSupportedException, SiteException
	{
		Date now = new Date(System.currentTimeMillis() - 1000); //Before now
		task.setArrivalDate(now);
		if (task.getDestinationType() == 1)
		{
			SubTask subTask = new SubTask(1, now);
			ConfigurationParameters configurationParameters = 
				ConfigurationParameters.getInstance();
			String siteId = configurationParameters.getSiteID();
			String siteName = configurationParameters.getFriendlyName();
			subTask.setDeviceParams( 
				"SITE SERVER " + siteName + " ID=" + siteId,
				"127.0.0.1",
				"SITE SERVER " + siteName,
				"",
				"",
				"",
				"",
				"",
				"",
				"");
			task.addNewSubTask(subTask);
			short state = getStatePolicy(task, now);
			if (state != 7)
			{
				subTask.setState(state);
				task.applyToAllSubTasks(now);
				addTask(task, null);
				task.sendToMaster();
				createSysAlarm(task, state);
				return true;
			}

			return false;
		}
		return handleImport(task, null, now);
	}

	/**
	 * Adds a reverse access task without policy check, license check or alarm: one blank subtask
	 * is forced to state 5, the task is added and a scan is scheduled. Nothing is sent to the
	 * master here.
	 */
	public void importReverseRemoteAccessTask(TaskObject task)
	{
		Date now = new Date(System.currentTimeMillis() - 1000); //Before now
		task.setArrivalDate(now);
		SubTask subTask = new SubTask(1, now);
		subTask.setUpdateDate(now);
		subTask.setDeviceParams("", "", "", "", "", "", "", "", "", "");
		task.addNewSubTask(subTask);
		subTask.setState((short) 5);
		task.applyToAllSubTasks(now);
		addTask(task, null);
		startTimer();
	}

	/**
	 * Same flow as importGrantRemote, except that the given file, the whole SSP message, is stored
	 * as the external file of each added task.
	 */
	private boolean importDistributeFile(TaskObject task, File file)
		throws CloneNotSupportedException, SiteException
	{
		Date now = new Date(System.currentTimeMillis() - 1000); //Before now
		task.setArrivalDate(now);
		if (task.getDestinationType() == 1)
		{
			SubTask subTask = new SubTask(1, now);
			ConfigurationParameters configurationParameters = 
				ConfigurationParameters.getInstance();
			String siteId = configurationParameters.getSiteID();
			String siteName = configurationParameters.getFriendlyName();
			subTask.setDeviceParams("SITE SERVER " + siteName + " ID=" + siteId, "127.0.0.1", "SITE SERVER " + siteName, "", "", "", "", "", "", "");
			task.addNewSubTask(subTask);
			short state = getStatePolicy(task, now);
			if (state != 7)
			{
				subTask.setState(state);
				task.applyToAllSubTasks(now);
				addTask(task, file);
				task.sendToMaster();
				createSysAlarm(task, state);
				return true;
			}

			return false;
		}
		return handleImport(task, file, now);
	}

	/**
	 * Types 3 and 12 go through handleImport only when the destination type is 2; any other
	 * destination logs an error and returns false, so no task is added and the polling interval is
	 * left alone.
	 */
	private boolean importExceuteCP(TaskObject task)
		throws SAXException, CloneNotSupportedException, SiteException
	{
		Date now = new Date(System.currentTimeMillis() - 1000); //Before now
		task.setArrivalDate(now);
		if (task.getDestinationType() == 2)
		{
			return handleImport(task, null, now);
		}
		//Incorrect task
		Logger.ERROR("COLLECT DATA TASK CAN'T USE DESTINATION TYPE 'SITE'");
		return false;
	}

	/**
	 * Splits the task into one task per subtask and admits each separately, counting those added.
	 * For destination type 2 a task is dropped when its device serial is unknown or the policy
	 * answers 7; for other destinations only the policy can drop it. For example three subtasks
	 * with one unknown device and one forbidden add one task and return true; an empty subtask
	 * list returns false. Each admitted task gets its state and update date, is reported to the
	 * master and alarmed, and is then added.
	 */
	private boolean handleImport(TaskObject task, File file, Date updateDate)
		throws CloneNotSupportedException, SiteException
	{
		int validTasks = 0;
		Vector vecOfNewTasks = splitTask(task);
		for (int i = 0; i < vecOfNewTasks.size(); i++)
		{
			TaskObject newTask = (TaskObject) vecOfNewTasks.get(i);
			if (task.getDestinationType() == 2)
			{
				boolean success = updateDeviceMV(newTask);
				if (success)
				{
					short state = getStatePolicy(newTask, updateDate);
					if (state == 7)
					{
						continue;
					}

					SubTask subTask = (SubTask) newTask.getVecOfSubTasks().get(0);
					subTask.setState(state);
					subTask.setUpdateDate(updateDate);
					newTask.sendToMaster();
					createSysAlarm(newTask, state);
				}
				else
				{
					continue;
				}
			}
			else
			{
				//SITES
				short state = getStatePolicy(newTask, updateDate);
				if (state == 7)
				{
					continue;
				}                
				SubTask subTask = (SubTask) newTask.getVecOfSubTasks().get(0);
				subTask.setState(state);
				subTask.setUpdateDate(updateDate);
				newTask.sendToMaster();
				createSysAlarm(newTask, state);            
			}
			validTasks ++;
			addTask(newTask, file);
		}
		return validTasks != 0;
	}

	/**
	 * Refreshes the task's device fields from the current device record found by serial number.
	 * When no device has that serial, the subtask and task are finished with the device-not-exist
	 * message and false is returned, so handleImport skips the task without adding it.
	 */
	private boolean updateDeviceMV(TaskObject task) throws SiteException
	{
		DeviceFacade deviceDB = DeviceFacadeFactory.getDeviceFacade();
		Device dev = deviceDB.getClonedDevice(task.getDeviceSN());
		if (dev != null)
		{
			task.updateDeviceParams(
				dev.getSN(),
				dev.get_id(),
				dev.getIP(),
				dev.getName(),
				dev.get_model().get_name(),
				String.valueOf(dev.get_model().get_ID()),
				dev.get_version().get_name(),
				String.valueOf(dev.get_version().get_ID()),
				dev.getPLEntity().get_ID(),
				dev.getPLEntity().get_name(),
				dev.getPLEntity().get_vendor());
		}
		else
		{
			Message msg =
				new Message(
					false,
					IMessageConstants.c_SPECIFIC_DEVICE_NOT_EXIST,
					new Object[] {
						task.getDeviceName(),
						task.getDeviceSN(),
						task.getDeviceIP()});
			Logger.LOG(msg.getText());
			task.setSubTaskMessage(msg);
			task.finished(true, msg);
			return false;
		}
		return true;
	}

	/**
	 * Makes one clone per subtask with cloneForSplit and adds that subtask to it; the result has
	 * as many tasks as the input has subtasks, and none for an empty list.
	 */
	private Vector splitTask(TaskObject task) throws CloneNotSupportedException
	{
		Vector vecOfNewTasks = new Vector();
		Vector vecOfSubTasks = task.getVecOfSubTasks();
		for (int i = 0; i < vecOfSubTasks.size(); i++)
		{
			TaskObject newTask = (TaskObject) task.cloneForSplit();
			newTask.addNewSubTask((SubTask) vecOfSubTasks.get(i));
			vecOfNewTasks.add(newTask);
		}
		return vecOfNewTasks;
	}

	/**
	 * Approve a given Task and remove it from the Waiting For Approval tasks.
	 * @param params Task details
	 * @return Message
	 */
	public synchronized Message approveTask(HashMap params)
	{
		// TasksList holds underscore-separated triplets of vendor id, task id and subtask id; for
		// example V1_12_3_V1_13_1 yields two identifiers. A token count that is not a multiple of
		// three makes the loop read past the array end, and non-numeric ids throw
		// NumberFormatException; neither is caught here.
		String[] identifiers = extractIdentifiers(params);
		//Extract the user details
		extractUserDetails(params);
		TaskIdentifier taskIdentifier;
		boolean errOccur = false;
		for (int i = 0; i < identifiers.length; i += 3)
		{
			taskIdentifier =
				createIdentifier(
					identifiers[i],
					Integer.parseInt(identifiers[i + 1]),
					Integer.parseInt(identifiers[i + 2]));
			// Only a task found under the waiting-for-approval key, or found elsewhere in state 4,
			// is returned; any other task stays queued and counts as a failure. The approved task
			// is queued under its new date and saved.
			TaskObject task = removeWFATask(taskIdentifier);
			if (task != null)
			{
				task.approved(params);
				_queue.put(task.getDateToBeExecuted(), task);
				_taskDB.update(task);
			}
			else
			{
				errOccur = true;
				Logger.WARNING(
					"Fail Approve Task: [vendorID:"
						+ identifiers[i]
						+ "] [TaskId:"
						+ identifiers[i + 1]
						+ "] [SubTaskId:"
						+ identifiers[i + 2]
						+ "]");
			}
		}
		// The timer is restarted even when nothing was approved; a single failure turns the reply
		// into the partial message.
		startTimer();
		if (!errOccur)
		{
			return new Message(true, IMessageConstants.c_TASKS_ARE_XXX_SUCCESS, new Object[] { c_APPROVE_OPTION });
		}
		return new Message(false, IMessageConstants.c_TASKS_ARE_XXX_PARTIALLY, new Object[] { c_APPROVE_OPTION });
	}

	/**
	 * Abort Task.
	 * @param params Task details
	 * @return Message
	 */
	public synchronized Message abortTask(HashMap params)
	{
		// Same triplet format as approveTask; here a short triplet is caught below and answered
		// with the invalid-tunnel-id message, without restarting the timer.
		String[] identifiers = extractIdentifiers(params);
		//Extract the user details
		extractUserDetails(params);
		TaskIdentifier taskIdentifier;
		boolean errOccur = false;

		try
		{
			for (int i = 0; i < identifiers.length; i += 3)
			{
				taskIdentifier =
					createIdentifier(
						identifiers[i],
						Integer.parseInt(identifiers[i + 1]),
						Integer.parseInt(identifiers[i + 2]));
				// Unlike approve and reject, abort searches the whole queue, so a task in any
				// state can be aborted.
				TaskObject task = getTask(taskIdentifier);
				if (task != null)
				{
					Message msg =
						new Message(
							false,
							IMessageConstants.c_ABORT_TASK,
							new Object[] {
								params.get("FirstName"),
								params.get("LastName")});
					Logger.LOG(msg.getText());
					// When abort returns false the task is not saved and a failure is reported,
					// but it is still removed and queued again below.
					if (!task.abort(params, msg))
					{
						errOccur = true;
					}
					else
					{
						_taskDB.update(task);
					}
					// Removing and putting back lands the task under the date it has after
					// aborting, since removeTask finds it under its old key.
					removeTask(taskIdentifier);
					_queue.put(task.getDateToBeExecuted(), task);
				}
				else
				{
					errOccur = true;
					Logger.WARNING(
						"Fail Abort Task: [vendorID:"
							+ identifiers[i]
							+ "] [TaskId:"
							+ identifiers[i + 1]
							+ "] [SubTaskId:"
							+ identifiers[i + 2]
							+ "]");
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException eArrOutOfBounds)
		{
			return new Message(false, IMessageConstants.c_MSG_RRA_INVALID_TUNNEL_ID, null);
		}
		startTimer();
		if (!errOccur)
		{
			return new Message(true, IMessageConstants.c_TASKS_ARE_XXX_SUCCESS, new Object[] { c_ABORT_OPTION });
		}
		return new Message(false, IMessageConstants.c_TASKS_ARE_XXX_PARTIALLY, new Object[] { c_ABORT_OPTION });
	}
	
	/**
	 * Closes a local forwarding task when its connection ends by calling finishTask with no
	 * parameters or message, then requeuing it as abortTask does. The reply reuses the abort
	 * option code.
	 */
	public synchronized Message notifyLocalConnectionEnded(TaskIdentifier taskIdentifier)
	{
		Logger.LOG("Task for local forwarding should be marked as finished: "+ taskIdentifier.toString());
		boolean errOccur = false;
		TaskObject task = getTask(taskIdentifier);
		if (task != null) 
		{					
			if (!task.finishTask(null, null))
			{
				errOccur = true;
			}
			else
			{
				_taskDB.update(task);
			}
			removeTask(taskIdentifier);
			_queue.put(task.getDateToBeExecuted(), task);
		} 
		else
		{
			errOccur = true;
			Logger.WARNING(
					"Failed to close task after connection ended. task: " 
						+ taskIdentifier.toString());
		}
		startTimer();
		if (!errOccur)
		{
			return new Message(true, IMessageConstants.c_TASKS_ARE_XXX_SUCCESS, new Object[] { c_ABORT_OPTION });
		}
		return new Message(false, IMessageConstants.c_TASKS_ARE_XXX_PARTIALLY, new Object[] { c_ABORT_OPTION });
	}

	/**
	 * Reject Task.
	 * @param params Task details
	 * @return Message
	 */
	public synchronized Message rejectTask(HashMap params)
	{
		// Same triplet handling as approveTask, with the user's names from extractUserDetails put
		// into the rejection message.
		String[] identifiers = extractIdentifiers(params);
		//Extract the user details
		extractUserDetails(params);
		TaskIdentifier taskIdentifier;
		boolean errOccur = false;
		for (int i = 0; i < identifiers.length; i += 3)
		{
			taskIdentifier =
				createIdentifier(
					identifiers[i],
					Integer.parseInt(identifiers[i + 1]),
					Integer.parseInt(identifiers[i + 2]));
			// Rejection applies only to tasks that removeWFATask returns, those awaiting approval.
			TaskObject task = removeWFATask(taskIdentifier);
			if (task != null)
			{
				Message msg =
					new Message(
						false,
						IMessageConstants.c_REJECT_TASK,
						new Object[] {
							params.get("FirstName"),
							params.get("LastName")});
				Logger.LOG(msg.getText());
				task.rejected(params, msg);
				_queue.put(task.getDateToBeExecuted(), task);
				_taskDB.update(task);
			}
			else
			{
				errOccur = true;
				Logger.WARNING(
					"Fail Reject Task: [vendorID:"
						+ identifiers[i]
						+ "] [TaskId:"
						+ identifiers[i + 1]
						+ "] [SubTaskId:"
						+ identifiers[i + 2]
						+ "]");
			}
		}
		startTimer();
		if (!errOccur)
		{
			return new Message(true, IMessageConstants.c_TASKS_ARE_XXX_SUCCESS, new Object[] { c_REJECT_OPTION });
		}
		return new Message(false, IMessageConstants.c_TASKS_ARE_XXX_PARTIALLY, new Object[] { c_REJECT_OPTION });
	}

	/**
	 * 
	 * Remove the Waiting For Approval tasks.
	 * @param taskIdentifier Task identifier
	 * @return Task object
	 */
	private synchronized TaskObject removeWFATask(TaskIdentifier taskIdentifier)
	{
		// Looks first in the list under the fixed waiting-for-approval date, then across the whole
		// queue. A task found in that list is removed and returned, dropping the key when its list
		// empties. A task found elsewhere is returned only when its state is 4; otherwise it is
		// put back under its date and null is returned, so approve and reject never act on it.
		// Exceptions are logged rather than thrown.
		TaskObject task = null;
		try
		{
			Date date = new Date(StateWaitingForApproval.c_WAITING_FOR_APPROVAL_DATE);
			boolean bFound = false;
			LinkedList list = _queue.get(date);
			if (list != null)
			{
				Iterator iTask = list.iterator();
				while ((iTask.hasNext()) && (!bFound))
				{
					task = (TaskObject) iTask.next();
					if (task.equals(taskIdentifier))
					{
						Logger.LOG("Remove Task " + taskIdentifier.toString());
						bFound = true;
						iTask.remove();
					}
				}
				if ((list.isEmpty()))
				{
					_queue.removeKey(date);
				}
			}
			if (!bFound)
			{
				task = removeTask(taskIdentifier);
				if (task != null)
					if (task.getCurrentState() != 4)
					{
						_queue.put(task.getDateToBeExecuted(), task);
						task = null;
					}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Fail remove Task " + taskIdentifier.toString(), e);
		}
		return task;
	}

	/**
	 * Remove the task including running task.
	 * @param taskIdentifier Task identifier
	 * @return Task object
	 */
	private synchronized TaskObject removeTask(TaskIdentifier taskIdentifier)
	{
		// Linear search over every key and list for the first task matching the identifier by
		// TaskObject.equals; the match is removed, and a list left empty has its key removed
		// through the key iterator. Returns null when nothing matched. Callers that change a
		// task's date remove it here first and put it back afterwards, because its key is still
		// the old date.
		TaskObject task = null;
		boolean bContinue = true;
		Set enumKeys = _queue.keySet();
		Iterator iKey = enumKeys.iterator();
		try
		{
			while ((iKey.hasNext()) && (bContinue))
			{
				Object key = iKey.next();
				List list = (List) _queue.get(key);
				Iterator iTask = list.iterator();
				while ((iTask.hasNext()) && (bContinue))
				{
					task = (TaskObject) iTask.next();
					if (task.equals(taskIdentifier))
					{
						bContinue = false;
						iTask.remove();
					}
				}
				if (list.isEmpty())
				{
					iKey.remove();
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Task: " + taskIdentifier.toString(), e);
		}
		if (bContinue)
			return null;
		return task;
	}

	/**
	 * Get the task from the queue.
	 * @param taskIdentifier Task identifier.
	 * @return Task Object.
	 */
	public synchronized TaskObject getTask(TaskIdentifier taskIdentifier)
	{
		// Linear scan of all keys for the first task whose equals accepts the identifier. The task
		// stays in the queue and the queue's own object is returned, not a copy, so callers that
		// change it must also save it.
		TaskObject task = null;
		boolean bFound = false;
		Set enumKeys = _queue.keySet();
		Iterator iKey = enumKeys.iterator();
		try
		{
			while ((iKey.hasNext()) && (!bFound))
			{
				Object key = iKey.next();
				List list = (List) _queue.get(key);
				Iterator iTask = list.iterator();
				while ((iTask.hasNext()) && (!bFound))
				{
					task = (TaskObject) iTask.next();
					if (task.equals(taskIdentifier))
					{
						bFound = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Task: " + taskIdentifier.toString(), e);
		}
		if (bFound)
			return task;
		return null;
	}

	/**
	 * When exiting the Site Server, we should stop the tasks.
	 * Stops every task in state 6, except types 11 and 15 whose
	 * destination type is the site server.
	 */
	public synchronized void stopAll()
	{
		Logger.LOG("Stop all tasks");
		// The timer is stopped first so no scan runs while tasks are being stopped; tasks stay in
		// the queue and each stopped one is saved.
		stopTimer();
		TaskObject task = null;
		Set enumKeys = _queue.keySet();
		Iterator iKey = enumKeys.iterator();
		try
		{
			while (iKey.hasNext())
			{
				Object key = iKey.next();
				LinkedList list = _queue.get(key);
				Iterator iTask = list.iterator();
				while (iTask.hasNext())
				{
					task = (TaskObject) iTask.next();
					if ((task.getCurrentState() == 6) 
							&& !((task.getType() == 15 || task.getType() == 11) 
									&& task.getDestinationType() == 1))										
						{
						task.stop();
						_taskDB.update(task);
					}
				} // while
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Fail stop Activity", e);
		}
	}

	/**
	 * Let the WEB UI, to Stop some or all Activities
	 * @param params parameters passed to the activities that are stopped.
	 * @param msg Message to send to the Master Server, as the reason
	 */
	public synchronized void stopAllActivities(Map params, Message msg)
	{
		// Each matching task is finished in place and saved with the given parameters and message;
		// it is not moved to a new key and the timer is not restarted, so it waits for the next
		// scheduled scan.
		Logger.LOG("Stop all Activities");
		TaskObject task = null;
		Set enumKeys = _queue.keySet();
		Iterator iKey = enumKeys.iterator();
		try
		{
			while (iKey.hasNext())
			{
				Object key = iKey.next();
				LinkedList list = _queue.get(key);
				Iterator iTask = list.iterator();
				while (iTask.hasNext())
				{
					task = (TaskObject) iTask.next();
					//Only unfinished tasks of type 10 or 17 are stopped.
					if ((task.getCurrentState() != 7) && (task.getType() == 10 || task.getType() == 17))
					{
						task.finishTask(params, msg);
						_taskDB.update(task);
					}
				} // while
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Fail stop Activity", e);
		}
	}

	/**
	 * Is called when the Task Execution Completed. 
	 * Remove the task from the Queue and send to the Master Server the 
	 * Task state.
	 * @param sendToMaster Should be true, if the Task Progress state is sent to the Master Server by the task.
	 * @param taskIdentifier Task identifier
	 * @param msg Message
	 */
	public void taskFinished(
		boolean sendToMaster,
		TaskIdentifier taskIdentifier,
		Message msg)
	{
		// Removes the task before finished runs so it can be queued under the date it has
		// afterwards; an identifier not in the queue is ignored. The queue put takes the monitor
		// because this method is not synchronized.
		TaskObject task = removeTask(taskIdentifier);
		if (task != null)
		{
			task.finished(sendToMaster, msg);
			synchronized (this)
			{
				_queue.put(task.getDateToBeExecuted(), task);
			}
			_taskDB.update(task);
			startTimer();
		}
	}

	/**
	 * Send the Task state to the Master Server.
	 * @param taskIdentifier Task identifier
	 */
	public void sendTaskState(TaskIdentifier taskIdentifier)
	{
		// Does nothing when the identifier is not queued.
		TaskObject task = getTask(taskIdentifier);
		if (task != null)
		{
			//Send to Master
			task.sendToMaster();
		}
	}

	/**
	 * Get List of Requsts that match the HashMap params
	 * @param params : HashMap contains search params
	 * @return SmartString of Requests found.
	 */
	public SmartString getTaskList(HashMap params)
	{
		// Wraps the UI form of each matching task in an SSPTaskList element; no match gives just
		// the empty wrapper.
		SmartString smart = new SmartString("<SSPTaskList>");
		Vector vecOfTasks = getList(params);
		for (int i = 0; i < vecOfTasks.size(); i++)
		{
			TaskObject task = (TaskObject) vecOfTasks.get(i);
			//Convert the Task to SmartString
			smart.append(task.toSmartStringForUI(false));
		}
		smart.append("</SSPTaskList>");
		return smart;
	}

	/**
	 * Get List of Active Connections that match the HashMap params
	 * @param params : HashMap contains search params
	 * @return SmartString of Connections found.
	 */
	public SmartString getActiveConnections(HashMap params)
	{
		// Lists only tasks that both match the search and own an active tunnel, copying the
		// tunnel's start time and session file path onto each task before it is rendered. Output
		// order follows the tunnel list, and each tunnel adds at most one task. If the tunnels
		// cannot be fetched, the empty list leaves only the wrapper.
		SmartString smart = new SmartString("<SSPTaskList>");
		Vector vecOfTasks = getList(params);

		ArrayList activeTunnels = new ArrayList(5);
		// bring list of active channel listeners from tunneling-client
		try{
			activeTunnels = TunnelingClient.getInstance().getActiveTunnels();
		}catch (Exception e) 
		{
			Logger.ERROR("Unexpected Failure while tring to get list of active tunnels", e);
		}

		Iterator iter = activeTunnels.iterator();
		while (iter.hasNext()) {
        	ChannelSnifferListener channelSnifferListener = (ChannelSnifferListener)iter.next();
        	TaskIdentifier taskIden = channelSnifferListener.getTaskIdentifier();
			for (int i = 0; i < vecOfTasks.size(); i++)
			{
				TaskObject task = (TaskObject) vecOfTasks.get(i);
				if (task.equals(taskIden))
				{
					task.setStartConnectionTime(channelSnifferListener.getStartConnectionTime());
					task.setRemoteAccessSessionAbsoluteFilePath(channelSnifferListener.get_sessionFileName());
					//Convert the Task to SmartString
					smart.append(task.toSmartStringForUI(false));
					break;
				}
			}
		}

		smart.append("</SSPTaskList>");
		return smart;
	}
	/**
	 * Search for tasks that matches the search param.
	 * @param params Search Param to look for.
	 * @return Vector of Tasks.
	 */
	private synchronized Vector getList(HashMap params)
	{
		// Collects every queued task whose same accepts the filter. extractSearchParams runs first
		// and rewrites params in place, so the caller's map loses LastValue and LastType and gains
		// From and perhaps Device. Any exception is logged; a missing LastValue fails before the
		// loop and yields an empty vector.
		Vector vecOfTasks = new Vector();
		Set enumKeys = _queue.keySet();
		Iterator iKey = enumKeys.iterator();
		try
		{
			extractSearchParams(params);
			while (iKey.hasNext())
			{
				Object key = iKey.next();
				List list = (List) _queue.get(key);
				Iterator iTask = list.iterator();
				while (iTask.hasNext())
				{
					TaskObject task = (TaskObject) iTask.next();
					if (task.same(params))
					{
						vecOfTasks.add(task);
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Exception: ", e);
		}
		return vecOfTasks;
	}

	/**
	 * Extract the LastValue and LastType fields from the Search Criteria.
	 * Calculate the From param, and put it instead.
	 */
	private void extractSearchParams(HashMap params)
	{
		//Calculate the From Date using the LastValue param
		long last = Long.parseLong((String) params.remove("LastValue"));
		// LastValue counts units and LastType gives the unit length in minutes; for example 2 and
		// 60 give a From date 120 minutes ago. The product is computed in long because last is a
		// long.
		int key = Integer.parseInt((String) params.remove("LastType"));
		Date from = new Date(System.currentTimeMillis() - last * key * 60L * 1000L);
		params.put("From", from);
		//Calculate the Device SN
		String deviceId = (String) params.get("DeviceID");
		// A DeviceID that is empty or Any Device adds no Device filter; an id with no device, or a
		// failed lookup, also leaves it out.
		if ((deviceId != null) && (!deviceId.equals("")) && !deviceId.equals("Any Device"))
		{
			try
			{
				Device device = DeviceFacadeFactory.getDeviceFacade().getDeviceById(deviceId);
				if (device != null)
				{
					params.put("Device", device.getSN());
				}
			}
			catch (SiteException e)
			{
				//Device not exist - no SN to use
			}
		}
	}

	/**
	 * Create the Task identifier from the Http call.
	 */
	private TaskIdentifier getTaskIdentifier(HashMap params)
	{
		// Only the first triplet is used; further identifiers in TasksList are ignored.
		String[] identifiers = extractIdentifiers(params);
		return createIdentifier(
			identifiers[0],
			Integer.parseInt(identifiers[1]),
			Integer.parseInt(identifiers[2]));
	}

	/**
	 * Get the task from the queue, using the params send by the Http request.
	 * @param params Task details.
	 * @return Task from the Queue.
	 */
	public TaskObject getTask(HashMap params)
	{
		TaskIdentifier taskIdentifier = getTaskIdentifier(params);
		return getTask(taskIdentifier);
	}

	/**
	 * View task Detail.
	 * Convert the Task to xml, and return the string.
	 * @param params Task details
	 * @return SmartString, XML
	 */
	public SmartString viewTask(HashMap params)
	{
		// Returns null when the task is not queued; otherwise its detailed UI form.
		TaskObject task = getTask(params);
		if (task != null)
			return task.toSmartStringForUI(true);
		return null;
	}

	/**
	 * View the Config Profile details.
	 * @param params Task details
	 * @return SmartString, XML
	 */
	public SmartString viewCPDetail(HashMap params)
	{
		// Reads the external file stored by addTask for this task as an SSP message and returns
		// the entry named by the fileName parameter; null when the task has no external file.
		TaskIdentifier taskIdentifier = getTaskIdentifier(params);
		TempFile file = TaskDBLayer.getInstance().getExternalFile(taskIdentifier);
		if (file == null)
		{
			return null;
		}
		SSPMessage msg = new SSPMessage(file);
		File cpFile = msg.getFile((String) params.get("fileName"));
		return HandleFiles.readToSmartString(cpFile);
	}

	//*******************************
	//Non Instance Methods
	//*******************************
	public static TaskIdentifier createIdentifier(String vendorId, int taskId, int subTaskId)
	{
		return new TaskIdentifier(vendorId, taskId, subTaskId);
	}

	/**
	 * Builds an identifier without a subtask id, as used by the duplicate check in importTask.
	 */
	public static TaskIdentifier createIdentifier(String vendorId, int taskId)
	{
		return new TaskIdentifier(vendorId, taskId);
	}

	/**
	 * Adds Username, FirstName and LastName to params from the user named by LoginName; approve,
	 * reject and abort use these for their messages and task updates.
	 */
	private void extractUserDetails(HashMap params)
	{
		String loginName = (String) params.get("LoginName");
		UsersManager userManager = UsersManagerFactory.getUsersManager();
		SiteUser siteUser = userManager.getUser(loginName);
		//Write the Username to the identifiers list
		params.put("Username", loginName);
		//put the first name and the last name in map
		params.put("FirstName", siteUser.getFirstName());
		params.put("LastName", siteUser.getLastName());
	}

	/**
	 * Splits TasksList on each underscore; StringTokenizer skips empty tokens, so a doubled or
	 * trailing underscore adds no empty field. A field containing an underscore would shift every
	 * later triplet.
	 */
	private String[] extractIdentifiers(HashMap params)
	{
		String str = (String) params.get("TasksList");
		StringTokenizer st = new StringTokenizer(str, "_");
		int counter = st.countTokens();
		String[] array = new String[counter];
		int i = 0;
		while (st.hasMoreTokens())
		{
			array[i++] = String.valueOf(st.nextToken());
		}
		return array;
	}

	/**
	 * get the number of waiting for Approval tasks.
	 * @return the number of waiting for Approval tasks.
	 */
	public synchronized int getNumOfWFATasks()
	{
		// Counts state 4 tasks through the list filter; LastValue 180 by LastType 1440 minutes
		// reaches 259200 minutes, that is 180 days, back. getList needs the monitor this
		// synchronized method already holds, which Java allows again on the same thread.
		Vector<TaskObject> filteredTasks = new Vector<TaskObject>();
		try {
			HashMap remoteActivityFilter = new HashMap();

			remoteActivityFilter.put("State", "4");
			
			ArrayList<Short> taskType = new ArrayList<Short>();
			taskType.add(Short.valueOf((short) -1));
			
			remoteActivityFilter.put("Type", taskType);
			remoteActivityFilter.put("Device", "Any Device");
			remoteActivityFilter.put("LastValue", "180");
			remoteActivityFilter.put("LastType", "1440");
			
			filteredTasks = getList(remoteActivityFilter);
		} catch (Exception e) {
			Logger.ERROR("failed to retrieve the number of relevant Waiting For Approval taskss");
		}
		return filteredTasks.size();
	}

	/**
	 * Only types 8, 9 and 10 affect the master polling interval; other types leave it unchanged.
	 */
	private void updateMasterPollingInterval(short taskType)
	{
		switch (taskType)
		{
			case 8 :
			case 9 :
			case 10 :
				{
					RemoteServerFacadeFactory.getRemoteServers().updateMasterPollingInterval();
					break;
				}
			default :
				{
				}
		} //switch
	}

	/**
	 * Fetch toolkit for installation files.
	 */
	private void fetchToolkit()
	{
		// Fetches only when auto polling is enabled; any failure is logged and the import carries
		// on without the toolkit.
		try
		{
			if (ConfigurationParameters.getInstance().isToolkitAutoPollingEnabled())
			{
				ToolkitService.fetchToolkit();
			}
		}
		catch (ToolkitNotSupportedException e)
		{
			Logger.ERROR("error retrieving toolkit at remote access " + e.getMessage());
		}
		catch (Exception e)
		{
			Logger.ERROR("error retrieving toolkit at remote access " + e.getMessage());
		}

	}

	/**
	 * Get the state of the Task according to the Policy.
	 * @param task
	 */
	private short getStatePolicy(TaskObject task, Date updateDate)
	{
		// Maps the task type to a policy action and asks PolicyManagement for permission. A type
		// outside this list is finished as forbidden and yields 7 at once. Permission 0 also
		// forbids and yields 7; 1 yields 5 and sets the rule expiration date; 2 yields 4; any
		// other value keeps the starting 4.
		short state = 4;
		short taskType = task.getType();
		int action;
		switch (taskType)
		{
			case 1 :
				action = IPolicyConstant.c_ACTION_PL_DISTRIBUTION;
				break;
			case 2 :
				action = IPolicyConstant.c_ACTION_SEND_FILE;
				break;
			case 3 :
				action = IPolicyConstant.c_ACTION_MONITORING_DIAGNOSE;
				break;
			case 8 :
				action = IPolicyConstant.c_ACTION_AD_HOC_COMMAND;
				break;
			case 9 :
				action = IPolicyConstant.c_ACTION_GET_FILE;
				break;
			case 10 :
				action = IPolicyConstant.c_ACTION_REMOTE_ACCESS;
				break;
			case 11 :
				action = IPolicyConstant.c_ACTION_SW_DISTRIBUTION;
				break;
			case 12 :
				action = IPolicyConstant.c_ACTION_FIX;
				break;
			case 15 :
				action = IPolicyConstant.c_ACTION_SITE_UPGRADE;
				break;
			case 16 :
				action = IPolicyConstant.c_ACTION_FILE_TRANSFER;
				break;
	
			default :
				{
					taskForbidden(task, updateDate);
					return 7;
				}
		}
		FieldsOfAction fieldOfAction = new FieldsOfAction(action);
		fieldOfAction.setUserName(task.getUsername());
		fieldOfAction.setPLName(task.getPLName());
		// Types 3 and 12 are also matched on profile name, and type 16 on the originating vendor
		// id.
		if (taskType == 3 || taskType == 12)
		{
			fieldOfAction.setProfileName(task.getCPName());
		}
		if (taskType == 16)
		{
			fieldOfAction.setOriginatorId(task.getVendorId());		
		}
		//Use the site server details unless the destination is a Device or the state is 3
		if (task.getDestinationType() != 2 && task.getCurrentState() != 3)
		{
			String siteName = ConfigurationParameters.getInstance().getFriendlyName();
			fieldOfAction.setDeviceName("SITE SERVER " + siteName);
			fieldOfAction.setDeviceIP("127.0.0.1");
		}
		else
		{
			fieldOfAction.setDeviceName(task.getDeviceName());
			fieldOfAction.setDeviceIP(task.getDeviceIP());
		}
		PermissionState permissionState = null;
		// If PolicyManagement throws SAXException, permission stays 0 and the task is forbidden.
		short permission = 0;
		try
		{
			PolicyManagement pm = new PolicyManagement();
			permissionState = pm.checkPermission(fieldOfAction);
			permission = permissionState.getPermission();  
		}
		catch (SAXException e)
		{
			Logger.ERROR("Field to create Policy Management (task.TaskManager.getStatePolicy)");
		}

		switch (permission)
		{
			case 0 :
				{
					taskForbidden(task, updateDate);
					state = 7;
					break;
				}
			case 1 :
				{
					state = 5;
					
					if (permissionState != null)
					{
						//Calculate the expiration date by the time out and the rule end date
						Date expirationDate =
							StateExecutedHelper.calculateExpirationDate(
								task.getTimeOut(),
								task.getArrivalDate(),
								permissionState.getRuleEndDate());
						task.setRuleExpirationDate(expirationDate);
						Logger.LOG(
							"The task ("
								+ task.generalInfo()
								+ "), will be terminated at "
								+ expirationDate.toString());
					}
					break;
				}
			case 2 :
				{
					state = 4;
					break;
				}
			default :
				{
				}
		}
		return state;
	}

	/**
	 * Finishes the task with the forbidden message, stamps all subtasks with updateDate, then
	 * sends the resulting state to the master.
	 */
	private void taskForbidden(TaskObject task, Date updateDate)
	{
		Message msg = new Message(false, IMessageConstants.c_TASK_HAS_FORBIDDEN, new Object[0]);
		Logger.SYSTEM(msg.getText());
		task.finished(false, msg);
		task.applyToAllSubTasks(updateDate);
		task.sendToMaster();
	}

	/**
	 * Add the collected data file to the Task.
	 * @param taskIden
	 */
	public void addCollectedData(
		TaskIdentifier taskIden,
		TempFile file,
		Date date,
		StringBuffer protocolErrors)
	{
		// The result of getTask is used without a check, so the task must be queued. The same date
		// is recorded as both start and end of the file, and the data file is stored in the
		// repository under its own name.
		TaskObject task = getTask(taskIden);
		task.addFile(file.getName(), date, date);
		task.setProtocolError(protocolErrors);
		_taskDB.addDataFile(file, file.getName());
	}

	/**
	 * After TT session, add the session to the tasks DB.
	 * @param taskIden
	 */
	public void addSessionToTask(
		TaskIdentifier taskIden,
		String sessionFileName,
		Date startSessionDate,
		Date endSessionDate)
	{
		TaskObject task = getTask(taskIden);
		//Copy the session DB to the Task DB and remove session DB
		try 
		{
			// The name returned by addSession is the one recorded on the task, not the name passed
			// in.
			String savedSessionFileName = _taskDB.addSession(sessionFileName);
			/*
			 * The session file was saved - clear the file size alarm.
			 * If saving fails, the file is not added to the task and the alarm is raised.
			 */
			CorrelationHandler.getInstance().handleSystemAlarm(2228291,false,new HashMap(1));
			//Add the session file saved to the Task obeject
			task.addFile(savedSessionFileName, startSessionDate, endSessionDate);
			_taskDB.update(task);
		} 
		catch (RuntimeException e) 
		{
			// A RuntimeException from saving, adding or updating raises the alarm that success
			// clears.
			CorrelationHandler.getInstance().handleSystemAlarm(2228291,true,new HashMap(1));
			Logger.ERROR(e.getMessage());
		}
	}

	/**
	 * Get the Collected Data as a File a task.
	 * @param taskIden
	 */
	public File getCollectedData(TaskIdentifier taskIden)
	{
		// Like addCollectedData, assumes the task is queued; returns the repository's data file
		// under the task's collected file name.
		TaskObject task = getTask(taskIden);
		String fileName = task.getCollectedFileName();
		return _taskDB.getDataFile(fileName);
	}

	/**
	 * Get file from collect task.
	 * @param params
	 * @return File
	 */
	public File getFileFromTask(HashMap params)
	{
		// Returns a file only for task types 9 and 10; other types, an unknown task or a logged
		// failure give null.
		File file = null;
		String fileName = null;
		try
		{
			TaskObject task = getTask(params);
			if (task == null)
			{
				return null;
			}
			if (task.getType() == 9)
			{
				int REPropertyPN	= 1;
				final String REProperty = "(N9.*)";			
				fileName = task.getCollectedFileName();
				File f = _taskDB.getDataFile(fileName);
				DataCollectionDB dataCollectionDB = DataCollectionDBFactory.createDataCollectionDB();
				// When the group check passes, the name is cut to start at the first N9, so
				// abcN9x.zip, with start 3 and end 10, becomes N9x.zip; otherwise the whole
				// collected name is passed on.
				RE rProp = new RE("(N9.*)", 2);
				if ( rProp.match(fileName) && rProp.getParenCount() > REPropertyPN )
				{
					int	start	= rProp.getParenStart( REPropertyPN );
					int	end	= rProp.getParenEnd( REPropertyPN );
					if ( start <= end )
						fileName = (fileName).substring(start, end );	
				}
				
				file = dataCollectionDB.getFtpFileFromDC((TempFile) f, fileName);
			}
			else if (task.getType() == 10)
			{
				// For type 10 the session file name comes from the request and is checked by
				// isPlainFileName first; a name that fails is logged and null is returned.
				fileName = (String) params.get("FileName");
				if (isPlainFileName(fileName))
				{
					file = _taskDB.getSessionFile(fileName);
				}
				else
				{
					Logger.ERROR("Invalid session file name for Task [" + fileName + "]");
				}
			}
		}
		catch (SiteException se)
		{
			Logger.ERROR("Failed craete data collection DB for Task ", se);
		}
		catch (RESyntaxException re) 
		{
			Logger.ERROR("Failed extract file name for Task [" + fileName + "]", re);
		}
		return file;
	}

	/**
	 * Accepts only a bare file name: non-empty, not . or .., with no forward or back slash, and
	 * unchanged by File.getName. For example session1.dat passes, while a/b, ..\x and an empty
	 * string fail.
	 */
	private static boolean isPlainFileName(String fileName)
	{
		return fileName != null
			&& fileName.length() > 0
			&& !fileName.equals(".")
			&& !fileName.equals("..")
			&& fileName.indexOf('/') < 0
			&& fileName.indexOf('\\') < 0
			&& new File(fileName).getName().equals(fileName);
	}

	/**
	 * Get PropertyValue from collect task.
	 * @param params
	 * @return PropertyValue
	 */
	public String getCollectedDataFromTask(HashMap params)
	{
		// Returns the PV element of the first entry in the type 8 task's zipped data file as text,
		// or an empty PV element when the entry has none; other types, an unknown task or a parse
		// failure give null.
		String data = null;
		String fileName = null;
		try
		{
			TaskObject task = getTask(params);
			if ((task == null) || (task.getType() != 8))
			{
				return null;
			}
			fileName = task.getCollectedFileName();
			File f = _taskDB.getDataFile(fileName);
			ZipUtil zipUtil = new ZipUtil();
			List l = zipUtil.getUnzippedEntries((TempFile) f);
			TempFile tf = null;
			if (l.size() > 0)
			{
				tf = (TempFile) l.get(0);
			}
			JDocument doc = new JDocument(tf);
			JElement jElem = doc.getNodeByName("PV");
			if (jElem != null)
			{
				data = jElem.toString();
			}
			else
			{
				data = "<PV></PV>";
			}
		}
		catch (SAXException saxe)
		{
			Logger.ERROR("Failed read property value from data collection xml [" + fileName + "]", saxe);
		}
		return data;
	}

	/**
	 * 
	 * Close Tasks as Finished with the Message sent.
	 * @param vecOfTaskIdens Vector of taskIdentifiers.
	 * @param msg Message sent as the reason for the fail.
	 */
	public void setTasksAsFinished(Vector vecOfTaskIdens, Message msg)
	{
		// For each identifier still queued, finishes the task with msg and true for sendToMaster,
		// queues it under its new date and saves it; identifiers not found are skipped. One
		// startTimer after the loop serves all of them.
		Iterator iter = vecOfTaskIdens.iterator();
		while (iter.hasNext())
		{
			TaskIdentifier taskIdentifier = (TaskIdentifier) iter.next();
			TaskObject task = removeTask(taskIdentifier);
			if (task != null)
			{
				Logger.LOG(msg.getText());
				task.finished(true, msg);
				synchronized (this)
				{
					_queue.put(task.getDateToBeExecuted(), task);
				}
				_taskDB.update(task);
			}
		}
		startTimer();
	}

	/**
	 * 
	 * Create a system alarm based on the information in the task.
	 * @param task
	 * @param state the task state; state 4 adds the Waiting For Approval wording to the alarm.
	 */
	private void createSysAlarm(TaskObject task, short state)
	{
		// State 7 tasks were already reported by taskForbidden and get no alarm.
		if (state == 7)
		{
			return;
		}
		int alarmTypeId = 0;
		short type = task.getType();
		HashMap alarmParams = new HashMap(9);
		// Each handled type picks its own alarm type and extra fields; types with no case here,
		// such as 1, 15 and 16, leave alarmTypeId at 0 and raise no alarm.
		switch (type)
		{
			case 2 :
				{
					alarmTypeId = 2359305;
					alarmParams.put("$file_name", task.getFileName());
					break;
				}
			case 3 :
				{
					alarmTypeId = 2359303;
					alarmParams.put("$cp_name", task.getCPName());
					break;

				}
			case 8 :
				{
					alarmTypeId = 2359308;
					break;
				}
			case 9 :
				{
					alarmTypeId = 2359306;
					alarmParams.put("$file_name", task.getGFileName());
					break;
				}
			case 10 :
				{
					JInteger daemonType = new JInteger();
					JInteger taskTimeout = new JInteger();
					StringBuffer protocolName = new StringBuffer(30);
					extractParams(
						task.getVecOfParameters(),
						daemonType,
						taskTimeout,
						protocolName);
					// A timeout below 1 is shown as a phrase instead of the number.
					String taskTimeoutStr = taskTimeout.toString();
					if (taskTimeout.intValue() < 1)
					{
						taskTimeoutStr = "less then 1";
					}
					alarmParams.put("$task_timeout", taskTimeoutStr);
					// Daemon type 2 selects a different alarm type from every other daemon type;
					// both carry the protocol name.
					if (daemonType.intValue() == 2)
					{
						alarmParams.put("$protocol", protocolName.toString());
						alarmTypeId = 2359302;
						break;
					}
					alarmParams.put("$protocol", protocolName.toString());
					alarmTypeId = 2359301;
					break;
				}
			case 11 :
				{
					alarmTypeId = 2359307;
					alarmParams.put("$file_name", task.getFileName());
					break;
				}
			case 12 :
				{
					alarmTypeId = 2359304;
					alarmParams.put("$cp_name", task.getCPName());
					break;
				}
			default :
				{

				}
		} //switch
		//Set the alarm
		if (alarmTypeId > 0)
		{
			String additionalMsg = "";
			String taskDescription = "";
			// Only state 4 adds the approval link and the task description; other states still
			// send both keys, with empty values.
			if (state == 4)
			{
				additionalMsg ="\nPlease approve/reject this request by clicking this link to the Site Server " + SiteManagerFactory.getSiteManager().getSiteLink() + ".";
				taskDescription = "\nRemote Activity Description: " + task.getTaskDescription();
			}
			alarmParams.put("$additional_msg", additionalMsg);
			alarmParams.put("$task_description", taskDescription);
			alarmParams.put("$device_sn", task.getDeviceSN());
			alarmParams.put("$device_ip", task.getDeviceIP());
			alarmParams.put("$device_name", task.getDeviceName());
			alarmParams.put("$pl_name", task.getPLName());
			alarmParams.put("$originator_user", task.getUsername());
			alarmParams.put("$originator_type","Remote");
			CorrelationHandler.getInstance().handleSystemAlarm(alarmTypeId, true, alarmParams);
		}
	}

	/**
	 * 
	 * Extract parameters for Alarm from the vector.
	 * @param vecOfParameters
	 * @param daemonType
	 * @param taskTimeout
	 */
	private void extractParams(Vector vecOfParameters, JInteger daemonType, JInteger taskTimeout, StringBuffer protocolName)
	{
		TaskParameter tp;
		String name;
		// Stops as soon as both DAEMON_TYPE and TASK_TIMEOUT are seen; a missing one leaves its
		// holder unchanged. A value that is not a number throws NumberFormatException to the
		// caller. The protocol name comes from the DAEMON_TYPE parameter's parent selection value.
		int numOfParamsNeeded = 2;
		for (int i = 0; i < vecOfParameters.size(); i++)
		{
			tp = (TaskParameter) vecOfParameters.get(i);
			name = tp.getName();
			if (name.equals("DAEMON_TYPE"))
			{
				numOfParamsNeeded--;
				daemonType.set_value(Short.parseShort(tp.getValue()));
				protocolName.append(tp.getParentSelectionValue());
			}
			else
			{
				if (name.equals("TASK_TIMEOUT"))
				{
					numOfParamsNeeded--;
					taskTimeout.set_value(Integer.parseInt(tp.getValue()));
				}
			}
			if (numOfParamsNeeded == 0)
			{
				break;
			}
		}
	}

	/**
	 * 
	 * Returns the stats of the Task thread pool.
	 * @return Stats.
	 */
	public Stats getPoolStats()
	{
		return pool.getStats();
	}
	
	
	/**
	 * Decides admission by type: 1, 3, 8, 12 and 16 need a site that is not lite; 2, 10 and 11
	 * need the task's VPN mode to compare at or below the licensed mode; 9 and 15 are always
	 * allowed; every other type, including 6, 7 and 17, is refused, and importTask then answers
	 * with the license message.
	 */
	private boolean isTaskAllowedByLicense(TaskObject task)
	{
		boolean result = false;
		SiteManager sm = SiteManagerFactory.getSiteManager();
		switch (task.getType())
		{
			case 1:
			case 3:
			case 8:
			case 12:
			case 16:
				result = !sm.isLiteVSE();
				break;
			case 2:
			case 10:
			case 11:
				result = task.getVPNVpnMode().compareTo(sm.getVpnModeLicensed()) <= 0;
				break;
			case 9:
			case 15:
				result = true;
				break;
		}
		return result;
	}
}
