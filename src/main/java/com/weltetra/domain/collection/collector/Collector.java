/*
 * Schedules and tracks data-collection jobs, each wrapped in a SubRequestCollector. Trap and OPC
 * jobs are handed to the SNMPTrapper, and all other jobs go into _queue, a SortedQ keyed by the
 * Date each job is next due. actionPerformed is the scheduler pass: the timers fire it, and it is
 * also called directly after a job is queued; it starts due jobs, re-queues them at their next
 * time and re-arms the timer for the earliest key. Other threads hand jobs in through _lockQueue,
 * which the next pass drains, while CollectorObjects stored by put wait in _vecOfCollections until
 * execute dispatches them. Query and removal calls consult the SNMPTrapper first, then the pending
 * vector, then the queue, all filling one result object.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.common.CollectionStatus;
import com.weltetra.common.CollectorObject;
import com.weltetra.common.ExecuteMsg;
import com.weltetra.common.ICollectionExecution;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SubRequest;
import com.weltetra.common.SubRequestStatus;
import com.weltetra.common.scheduler.SchedulingException;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.Lock;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SortedQ;
import com.weltetra.common.tool.Timer;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.collection.data.ActivationReason;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.domain.task.TaskIdentifier;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.opc.GeneralAuthenticationException;
import com.weltetra.protocol.opc.GeneralConfigurationException;
import com.weltetra.protocol.opc.GeneralConnectionException;
import com.weltetra.protocol.opc.SubscriptionFailureException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

//TODO: All public method need to(?) be synchronized. All public methods should be checked for exceptions.
public class Collector implements ActionListener,IConstant
{
  /**
   * Timer re-armed by each scheduler pass to fire at the earliest queued key; it is created lazily
   * by the first pass that finds a key still in the future.
   */
  protected Timer _theTimer; 
  /**
   * Execution callback handed to every SubRequestCollector built in this class.
   */
  protected ICollectionExecution _report;
  /**
   * Each key maps to a LinkedList of SubRequestCollectors due at that instant; it is read and
   * changed under the Collector monitor everywhere except in show.
   */
  private  SortedQ _queue;//the key is the time that the collection need to be ran 
  /**
   * Hand-off buffer for jobs added by add(SubRequestCollector), guarded by its own Lock rather
   * than by the Collector monitor; each scheduler pass drains it into _queue first.
   */
  private LockQueue _lockQueue;
  /**
   * CollectorObjects stored by put and consumed by execute; the removal methods only mark entries
   * here as deleted, and execute drops every entry it visits.
   */
  private Vector _vecOfCollections;
  /**
   * Timer created with a 100 ms delay by add(SubRequestCollector) so that a handed-off job is
   * picked up by a pass; this timer and _theTimer both use this Collector as their listener.
   */
  private Timer  _timer;
  /**
   * Reusable event passed when the collector triggers actionPerformed itself; the pass never reads
   * its contents.
   */
  private ActionEvent ae;
  
  /**
   * Builds the empty queues and runs the static SubRequestCollector setup with the given
   * thread-size text. Null arguments are rejected, but any exception after that is only logged, so
   * the object can be returned with some fields still null.
   */
  public Collector(ICollectionExecution i_colExec, String i_threadSize)
  {
    if (i_colExec == null || i_threadSize == null)
    {
       throw new IllegalArgumentException("The parameters can't be null!!!");
    }   
    
    try
    {
      _lockQueue = new LockQueue();
      _vecOfCollections = new Vector();
      _queue = new SortedQ();
      _report = i_colExec;
      // Static setup shared by all SubRequestCollector instances, so creating another Collector
      // runs it again with that Collector's thread size.
      SubRequestCollector.initialize(i_threadSize);
      CollectorThread.setDebugCollectionRoutine();
      ae = new ActionEvent(new Object(),1,"1");
    }
    catch (Exception e)
    {
      Logger.ERROR("Error while creating Collector",e);
    }
  }

  /**
   * One scheduler pass, run under the Collector monitor: move handed-off jobs into _queue, start
   * every job whose key is not after now, re-queue each at its next time, then set the timer to
   * the earliest remaining key. Each half has its own catch, so the timer half still runs after a
   * failure in the first.
   */
  public synchronized void actionPerformed(ActionEvent  ae)
  {
    Date now = DateParser.getCalendar().getTime();
     
    Logger.LOG("Start go over the Queue at "+now+" "+now.getTime());
    
    try
    {
      try
      {
        // Draining under the lock keeps add(SubRequestCollector) from inserting while entries are
        // copied and cleared; clearing right after the copy means each handed-off job lands in
        // _queue once.
        _lockQueue.lock();
         _queue.putAll(_lockQueue._queue);
        _lockQueue.clear();
      }
      finally
      {
       _lockQueue.unlock(); 
      }
    
      // Next times are collected in tempQueue and emptied keys in keysToDelete, and both are
      // applied after the loop, so _queue is never changed while its key set is being iterated.
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      LinkedList keysToDelete = new LinkedList();
      SortedQ tempQueue = new SortedQ();
      boolean bContinue = true;
      // The loop stops at the first key later than now, so it relies on the key set yielding times
      // in ascending order; keys after that one are not examined in this pass.
      while (iKey.hasNext() && bContinue)
      {
        Date dKey = (Date)iKey.next();
              
        Logger.LOG("Key in the Queue: "+dKey+" "+dKey.getTime()); 
        //Start only if the there is an subrequest with time in the past. 
        if (dKey.compareTo(now) <= 0)
        {
          LinkedList list = _queue.get(dKey);
          Iterator iSrc = list.iterator();
    
          while (iSrc.hasNext())
          {
            SubRequestCollector src = (SubRequestCollector)iSrc.next();
                 
            // A finished job is unlinked and not re-queued; this is how a job leaves the schedule
            // once its requests are done.
            if (src.finishedAllRequests())
            {
              iSrc.remove();
              continue;
            }
            
            try
            {
              // A job still running from an earlier trigger is not started again, but it is still
              // moved to its next time, so a slow run skips that slot instead of being started
              // twice.
              if (src.isNotRunning() && ! src.finishedAllRequests())
              {
                Logger.LOG("Start SRC"+src.stringForDebug+"key = "+dKey);
                
                // The triggering time is the scheduled key, not the current time: a key of 5000 ms
                // processed at 5250 ms triggers with 5000.
                src.setTriggeringTime(dKey.getTime());
                src.start(); 
             }
          
              else
              {
                Logger.LOG("Ignore SRC"+src.stringForDebug+"key = "+dKey);
              }
              
              // calculateNextTime is computed from the same key, and the job moves out of this
              // slot's list into tempQueue at that time.
              tempQueue.put(src.calculateNextTime(dKey.getTime()),src);
          
              iSrc.remove();
            }
            
            catch(Exception e)
            {
              Logger.ERROR("ERROR - Fail start the src (Probably the pl settings are wrong). Remove the current src from Q. "+e);
              
              // A job that fails to start or reschedule is dropped from the queue, stopped without
              // abort and given its selfSend call; it is not re-queued.
              iSrc.remove();
              src.stop(false);
              src.selfSend();
            }
          }        
      
          // A slot whose list has emptied, through finishing, rescheduling or failure, is deleted
          // after the loop.
          if (list.isEmpty())
          {
            keysToDelete.add(dKey);
          }
        }
        else//no more to start 
        {
          bContinue = false;
        }
      }
  
      for (int i=0; i < keysToDelete.size(); i++)
      {
        Date delKey = (Date)keysToDelete.get(i);
        _queue.removeKey(delKey);
      }
   
      // The rescheduled jobs join _queue only now; a false return from putAll is logged and the
      // pass still goes on to the timer step.
      if (! _queue.putAll(tempQueue))
      {
        Logger.ERROR("Error while adding the queue to the real queue");
      }
    }//the try with the iterator
    catch(Exception e)
    {
      Logger.ERROR("FATAL ERROR SHOULD NOT HAPPEN!! "+e);
    }
    
    try
    {
      if (! _queue.isEmpty())
      {
        // This is the wait until the earliest key. For example, a first key at now + 1500 ms gives
        // 1500. The long difference is capped at Integer.MAX_VALUE and then cast to int.
        int delay = (int)Math.min(((Date)_queue.firstKey()).getTime() - (DateParser.getCalendar().getTime()).getTime(), (long)Integer.MAX_VALUE);
        
        Logger.LOG ("The correct delay is "+ delay + " ms.");
        
        // When the earliest key is already due as the pass ends, such as a next time lying in the
        // past, another pass runs at once in this thread; the monitor is reentrant, so the nested
        // call does not block.
        if (delay <= 0)
        {
          actionPerformed(ae);
        }
        else
        {
          // t is used only in the log line, as the wall-clock millisecond at which the timer is
          // expected to fire.
          long t = System.currentTimeMillis()+delay;
          
          Logger.LOG ("Set the delay to " + delay + " ms. Wake up in: "+t);
          
          if(_theTimer != null)//if it is null the timer will be created in the else branch
          {
            // The existing timer is stopped, given the new delay and started again below, so each
            // pass leaves it aimed at the current earliest key.
            _theTimer.stop();
          
            _theTimer.setDelay(delay);
         
            Logger.LOG("Set next timer to:"+(Date)_queue.firstKey());
          }
          else
          {
            _theTimer = new Timer(delay, this, "CollectorTimer");
          }
          
          _theTimer.start();
        }
      }
      else if(_theTimer != null)
      {
        // Only _theTimer is stopped when nothing is queued; _timer, created by
        // add(SubRequestCollector), is left as it is.
        _theTimer.stop();
      }
    }//the try with the set timer
    catch(Exception e)
    {
      Logger.ERROR("Collector::run:Exception in setting the timer",e);
    }   
  }

  /**
   * Hand-off entry for a job, per its log message one coming from the SNMPTrapper. Its data and
   * counter are set, it is put into _lockQueue keyed at the current time, and _timer is made to
   * run so a pass moves it into _queue and starts it. No Collector monitor is taken; _lockQueue's
   * lock is the only guard. Errors are logged and the job is dropped.
   */
  protected void add(SubRequestCollector i_src)
  {
    try
    {
      Logger.LOG("Get SRC (template ID: "+ i_src.getSubRequest().getCPID() +" device ID: " +
                      i_src.getSubRequest().getDeviceSN()+ ") from SNMPTrapper. Insert it to the Queue.");
            
      i_src.setData();
      i_src.setCounter();
        
      Calendar     now = DateParser.getCalendar();
        
      try
      {
         _lockQueue.lock();
        // Keyed at the current time, so the first pass after the drain finds it due.
        _lockQueue.put(now.getTime(),i_src);
      }
      finally
      {
        _lockQueue.unlock();
      }
        
      // _timer starts with a 100 ms delay on first use; if it has since stopped, starting it again
      // makes sure the hand-off is picked up.
      if (_timer == null)
      {
        _timer = new Timer(100L, this, "CollectorTimer");
        _timer.start();
      }
      else if (! _timer.isRunning())
      {
        _timer.start();//if the timer stop it will start here again!
      }
    }
    catch(Exception e)
    {
      Logger.ERROR("Collector::Add from SNMPTrapper error",e);
    }
  }
  
  // TODO revisit. 
  // Data copied into the collection. Also, the creators of SubRequest should do it and not the collector here
  public synchronized Message add(SubRequest i_sr,PLSettings i_plSetting)
  {
    // Starts one sub request and returns a Message with the outcome. Trap jobs are registered with
    // the SNMPTrapper and OPC jobs subscribed through it; dial-in jobs are queued at their
    // schedule's start time and all others at the current time, followed by an immediate pass.
    // Missing trap or subscription data and a busy trap port give failure messages without
    // throwing. Each OPC or scheduling exception maps to its own message id, and any other
    // exception to a generic cannot-execute id.
    Message msg = null;
    try
    {
      short execution = i_sr.getExecutionType().getExecType();
      // The SubRequestCollector is built before the type checks, so a failure in its constructor
      // falls to the generic catch.
      SubRequestCollector s = new SubRequestCollector(i_sr, _report, i_plSetting);

      if  (execution == 2)//SNMP Trap
      {
        if (i_sr.getSNMPTraps() == null)
        {
          Logger.ERROR("Snmp Trap OID is missing . Can't execute the profile");
          msg = new Message(false,IMessageConstants.c_MSG_ID_SNMP_TRAP_OID_MISSING,new Object[0]);//can't execute the profile.
          return msg;
        }
       
        SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
        
        // A false return is reported as a busy listener port, with the configured SNMP event port
        // put into the message as text.
        if(!snmpTrapper.addSNMPTrap(s)){
          Logger.ERROR("The port for the listner is busy");
          msg = new Message(false,IMessageConstants.c_MSG_ID_SNMP_TRAP_PORT_BUSY,new Object[]{String.valueOf(ConfigurationParameters.getInstance().getSnmpEventPort())});//port is busy.
          return msg;
        }   
      }
      else  if  (execution == 6)//OPC 
      {
        if (i_sr.getOPCSubscription() == null)
        {
          Logger.ERROR("OPC Subscription list is missing. Can't execute the profile");
          msg = new Message(false,IMessageConstants.c_MSG_ID_OPC_SUBSCRIPTION_LIST_MISSING,new Object[0]);//can't execute the profile.
          return msg;
        }
      
        SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
        
        // No return value is checked here; failures reach the caller only as the exceptions caught
        // below.
        snmpTrapper.addOPCSubscription(s);
      }
      else if (execution == 4)//Dial in time
      {
        _queue.put(s.getSh().getStartTime(), s);
        // Running a pass now starts the job at once if its start time has passed, and otherwise
        // re-arms the timer for the earliest key.
        actionPerformed(ae);
      }
      
      else 
      {
        Calendar now = DateParser.getCalendar();
        _queue.put(now.getTime(), s);
        actionPerformed(ae);
      }
   
     // Success is reported once the job is registered or queued; for queued jobs the pass above
     // has already run.
     msg = new Message(true,IMessageConstants.c_MSG_ID_EXECUTE_COLLECTION_SUCCEDED, new Object[0]);
    }  
    catch (SubscriptionFailureException e){
      
      Logger.ERROR("Failed to subscribe", e);
      msg = new Message(false,IMessageConstants.c_MSG_ID_OPC_SUBSCRIPTION_PROFILE_RUN_FAILUER, new Object[0]);
    }
    catch (GeneralConnectionException e){
      
      Logger.ERROR("Failed to connect to OPC server", e);
      msg = new Message (false,IMessageConstants.c_MSG_ID_OPC_CONNECTION_FAILUER, new Object[0]);
    }
    catch (GeneralConfigurationException e){
      
      Logger.ERROR("Failed to connect to OPC server", e);
      msg = new Message (false,IMessageConstants.c_MSG_ID_OPC_CONFIGURATION_FAILUER, new Object[0]);
    }
    catch (GeneralAuthenticationException e){
      
      Logger.ERROR("Failed to connect to OPC server", e);
      msg = new Message (false,IMessageConstants.c_MSG_ID_OPC_AUTHENTICATION_FAILUER, new Object[0]);
    }
    catch (SchedulingException e){
      
      Logger.ERROR("Failed to scheduled notifications job", e);
      msg = new Message (false,IMessageConstants.c_MSG_ID_OPC_SCHEDULING_FAILUER, new Object[0]);
    }
    
    catch(Exception e)
    {
      Logger.ERROR("Add collector fail.",e);
      msg = new Message(false,IMessageConstants.c_MSG_ID_START_TEMPLATE_EXECUTION_CANT_EXECUTE_TEMPLATE,new Object[0]);
    }
    return msg;
  }

  
  /**
   * Two-level grouping used by the model/version removal: activation reason, then device serial,
   * then the request ids. For example, adding (R1, "A", 5) and then (R1, "A", 7) gives {R1: {"A":
   * [5, 7]}}; the inner table is created on the first request seen for a reason.
   */
  private void addToResult(Hashtable<ActivationReason,Hashtable<String,Vector<Long>>> htOfResults,ActivationReason reason,String devID,Long reqID)
  {
    Hashtable<String,Vector<Long>> ht= htOfResults.get(reason);
 
    if (ht == null)
    {
      ht = new Hashtable<String,Vector<Long>> (1);
      addToResult(ht,devID,reqID);
      
      htOfResults.put(reason,ht);
    }
    else //ht != null
    {
      addToResult(ht,devID,reqID);
    }
  }
  
  /**
   * Appends reqID to the device's list, creating a one-slot Vector for a new device. Duplicates
   * are kept: adding 5 twice for "A" gives [5, 5].
   */
  private void addToResult(Hashtable<String,Vector<Long>> htOfResults,String devID,Long reqID)
  {
    Vector<Long> vec;
   
    if (! htOfResults.containsKey(devID)) 
    {
      vec = new Vector<Long>(1);
     
      htOfResults.put(devID,vec);
    }
    else
    {
      vec = htOfResults.get(devID);
    }
    vec.add(reqID);
  }
  
  /**
   * Groups whole SubRequest objects by device serial instead of request ids; the get-by-reason
   * queries use this form, so their table values are Vectors of SubRequest.
   */
  private void addToResult(Hashtable htOfResults,SubRequest sr)
  {
    String devID = sr.getDeviceSN();
    if (htOfResults.get(devID) == null)
    {
      Vector vec = new Vector(1);
      vec.add(sr);
      htOfResults.put(devID,vec);
    }
    else
    {
      ((Vector)htOfResults.get(devID)).add(sr);
    }
  }



  //TODO: Think of the device split. In the normal working should be only one thread.
  //TODO: All these sending parameters as parameters should go.
  public synchronized ExecuteMsg execute(Vector vecOfFailedSR, StringBuffer numOfFailure)
  {
    // Dispatches every CollectorObject stored by put, with the same per-type routing as
    // add(SubRequest, PLSettings), but runs one pass after the loop instead of one per entry.
    // numOfFailure is an out-parameter: the count is appended as decimal text, so three failures
    // append "3" after whatever the buffer already holds.
    ExecuteMsg executeMsg = new ExecuteMsg();
    int size = _vecOfCollections.size();
    int failure = 0;
    SubRequest sr =null;
    // Each failure while adding a request (including subscription failures) is recorded
    // as an error code and the sub request is added to the failed list.

    for (int i=size-1; i >= 0; i--)//has to go backward because in some places it remove the element in index i 
    {
      try
      {
        CollectorObject collectorObject = (CollectorObject) _vecOfCollections.get(i);
        
        // Entries marked by a removal method are skipped; the finally block still removes them, so
        // a marked entry is discarded without being scheduled.
        if (collectorObject.isDeleted())
        {
          continue;
        }
        sr = collectorObject.getSubRequest();
        PLSettings plsetting = collectorObject.getPLSettings();
        
        short execution = sr.getExecutionType().getExecType();
        SubRequestCollector s = new SubRequestCollector(sr,_report, plsetting);

        if (execution == 2)//SNMP Trap
        {
          if (sr.getSNMPTraps() == null)
          {
            Logger.ERROR("Snmp Trap OID is missing . Can't execute the profile.");
            // Each failure cause is given its own power-of-two code, with 256 reserved for any
            // exception not caught more specifically below.
            executeMsg.addErrorCode((short) 2);
            failure++;
            vecOfFailedSR.add(sr);
            continue;
          }
          
          SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
          
          if (!snmpTrapper.addSNMPTrap(s))
          {
            Logger.ERROR("The snmpevent listner is down");
            executeMsg.addErrorCode((short) 1);
            failure++;
            vecOfFailedSR.add(sr);
            continue;
          }    
        }
        else if (execution == 6)//OPC
        {
          if (sr.getOPCSubscription() == null)
          {
            Logger.ERROR("OPC Subscription list is missing. Can't execute the profile");
            executeMsg.addErrorCode((short) 4);
            failure++;
            vecOfFailedSR.add(sr);
            continue;
          }
        
          SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
        
          snmpTrapper.addOPCSubscription(s);
        }
        else if (execution == 4) //Dial in time
        {
          // Dial-in jobs are queued at their start time; unlike in add, no pass runs for each
          // entry here.
          _queue.put(s.getSh().getStartTime(),s);
        }
        else
        {
          Calendar now = DateParser.getCalendar();
          _queue.put(now.getTime(),s);
        }
      }
      catch (SubscriptionFailureException e)
      {
        Logger.ERROR("Failed to subscribe", e);
        executeMsg.addErrorCode((short) 64);
        failure++;
        vecOfFailedSR.add(sr);
      }
      catch (GeneralConnectionException e)
      {
        Logger.ERROR("Failed to connect to OPC server", e);
        executeMsg.addErrorCode((short) 8);
        failure++;
        vecOfFailedSR.add(sr);
      }
      catch (GeneralConfigurationException e)
      {
        Logger.ERROR("Failed to connect to OPC server", e);
        executeMsg.addErrorCode((short) 128);
        failure++;
        vecOfFailedSR.add(sr);
      }
      catch (GeneralAuthenticationException e)
      {
        Logger.ERROR("Failed to connect to OPC server", e);
        executeMsg.addErrorCode((short) 16);
        failure++;
        vecOfFailedSR.add(sr);
      }
      catch (SchedulingException e)
      {
        Logger.ERROR("Failed to scheduled notifications job", e);
        executeMsg.addErrorCode((short) 32);
        failure++;
        vecOfFailedSR.add(sr);
      }
      catch (Exception e)
      {
        Logger.ERROR("Add collector fail.", e);
        executeMsg.addErrorCode((short) 256);
        failure++;
        vecOfFailedSR.add(sr);
      }
      finally
      {
       // Runs on every path, including continue and caught failures, so every visited entry leaves
       // _vecOfCollections. Entries appended by put during the loop sit above the starting index
       // and remain.
       _vecOfCollections.remove(i);
      }
    }
    
    try
    {
      // One pass starts the jobs queued above that are already due and sets the timer for the
      // rest.
      actionPerformed(ae);
    }
    catch (Exception e)
    {
      Logger.ERROR("Failed during action performed. ", e);
    }
    
    numOfFailure.append(failure);
    
    return executeMsg;
  }
  
  /************************************************************************************************************
   * */
  public List<SubRequestStatus>  getByPLIdAndCPID(int i_CPId, String i_PLId)
  {
    // Returns the status of jobs for one product-line id and template id. The SNMPTrapper's list
    // replaces the empty list created here, then matching queued jobs are appended to that same
    // list; only the queue step holds the Collector monitor. If the trapper call throws, the empty
    // list is returned.
    List<SubRequestStatus> retList = new LinkedList<SubRequestStatus>();
    
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      retList = snmpTrapper.getByPLIdAndCPID(i_PLId, i_CPId);  
     
      //go over the Queue
      getByPLIdAndCPID(i_CPId, i_PLId, retList);
    }
    catch(Exception e)
    {
      Logger.ERROR ("Remove request = " +i_PLId+" device ID = " +i_CPId+" error", e);
    }
    
    return retList;//retList include not only requests waiting to be collect, also currently collecting requests.
  }
  
  /******************************************************************************************************************************************************/
  //TODO: rethink synchronized - too wide!
  private synchronized void getByPLIdAndCPID(int i_CPId, String i_PLId, List<SubRequestStatus> i_retList)
  {
    // Appends a SubRequestStatus for each queued job matching both ids that is neither finished
    // nor triggered, with the real collection time derived from the slot key. Although this is a
    // query, slots whose lists are empty are removed from _queue.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
  
            if (src.samePLId(i_PLId) && src.sameTemplateID(i_CPId) &&
                ! src.finishedAllRequests() && !src.isTriggered())
            {
              SubRequestStatus srs =
                new SubRequestStatus(src.getSubRequest(),
                                     src.getCurrentNumOfTime(),
                                     src.getRealCollectionTime(((Date)key).getTime()),
                                     src.getTriggeringTime(),
                                     new CollectionStatus(src.getCollectionStatus().getCollectionStatus()));
              i_retList.add(srs);
              
            }
          }
          catch(Exception e)
          {
            Logger.ERROR ("Remove request = " +i_PLId+" device ID = " +i_CPId+" error", e);
          }
        }
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }
    }
    catch(Exception e)
    {
      Logger.ERROR ("Remove request = " +i_PLId+" device ID = " +i_CPId+" error", e);
    }
    
    return;
  }
  
  
  /************************************************************************************************************
   * */
  //Return SubRequestStatus List of the requests of the device, from the SNMP Trapper and from the Queue
  public List<SubRequestStatus> getRequestStatusList(String i_deviceID)//i_deviceID = device serial number
  {
    // Same two-step lookup as getByPLIdAndCPID, filtered by device serial instead.
    List<SubRequestStatus> retList = new LinkedList<SubRequestStatus>();
    try
    {
      //First go over the SNMP Trap
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      retList = snmpTrapper.getRequestStatusList(i_deviceID);
    
      //go over the Queue
      getRequestStatusList(i_deviceID,retList);
    }
    catch(Exception e)
    {
      Logger.ERROR ("Collector::getReuestStatusList error", e);
    }
    
    return retList;//retList include not only requests waiting to be collect, also currently collecting requests.
  }
  
  /******************************************************************************************************************************************************/
  //TODO: rethink synchronized - too wide!
  public synchronized void getRequestStatusList(String i_deviceID, List<SubRequestStatus> i_retList)
  {
    // Appends the statuses of queued, unfinished, untriggered jobs for the device. Unlike most
    // queue walks, it leaves empty slots in place, and a failure on one job is logged as a warning
    // while the walk continues.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
  
            if (src.sameDeviceID(i_deviceID) && ! src.finishedAllRequests()  && !src.isTriggered())
            {
                SubRequestStatus srs =
                  new SubRequestStatus(src.getSubRequest(),
                                       src.getCurrentNumOfTime(),
                                       src.getRealCollectionTime(((Date)key).getTime()),
                                       src.getTriggeringTime(),
                                       new CollectionStatus(src.getCollectionStatus().getCollectionStatus()));
                i_retList.add(srs);
            }
          }
          catch(Exception e)
          {
            Logger.WARNING("Failure during get Request Status List. message: " +  e.getMessage(), e);
          }
        }
      }
    }
    catch(Exception e)
    {
      Logger.ERROR ("Collector::getReuestStatusList error", e);
    }
    
    return;
  }
  
  /******************************************************************************************************************************************************/
  //TODO: rethink synchronized - too wide!
  public synchronized void getRequestStatusList(LinkedList i_retList)
  {
    // Collects the status of every unfinished, untriggered queued job for any device. There is no
    // per-job catch here, so an exception on one job ends the whole walk and the list keeps only
    // what was added before it.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();

        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
               
        while (iSrc.hasNext() )
        {
            
          SubRequestCollector src = (SubRequestCollector) iSrc.next();
              
            if (! src.finishedAllRequests()  && !src.isTriggered())
            {
              SubRequestStatus srs =
                new SubRequestStatus(src.getSubRequest(),
                                     src.getCurrentNumOfTime(),
                                     src.getRealCollectionTime(((Date)key).getTime()),
                                     src.getTriggeringTime(),
                                     new CollectionStatus(src.getCollectionStatus().getCollectionStatus()));
              i_retList.add(srs);
              
            }
          }
        }
      }
    catch(Exception e)
    {
      Logger.ERROR ("Collector::getReuestStatusList error", e);
    }
    
    return;
  }
  /*********************************************************************************************************/
  //TODO: rethink synchronized - too wide!
  protected synchronized boolean isEmpty()
  {
    // Looks only at _queue; jobs still waiting in _lockQueue or _vecOfCollections do not count.
    return _queue.isEmpty();   
  }
  
  public void put(CollectorObject obj)
  {
    // Stores the object for a later execute call without taking the Collector monitor; nothing is
    // scheduled until execute runs.
    _vecOfCollections.add(obj);
  }
  
  
  public Vector removeByDvcSN(String devID)
  {
    // Removes every job of one device and returns the SNMPTrapper's result Vector, extended in
    // place: element 0 is a Hashtable from device serial to request ids, element 1 a Vector of
    // removed SubRequests. Pending CollectorObjects are only marked deleted, while queued jobs are
    // stopped if running and unlinked. A null result makes both helpers fail; this is logged and
    // null is returned.
    Vector vecOfResult = null;
    try
    {
     //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      vecOfResult = snmpTrapper.remove(devID);
      
      /**************************************************************************************************/
      //TODO: better check. first, who is calling. second, checking if really removed something.
      removeByDvcSNFromVector(devID, vecOfResult);
      
      //go over the Queue
      removeRequestsByDvcSN(devID, vecOfResult);
    }
    catch(Exception e)
    {
      Logger.ERROR ("Got Exception while remove device ID " + devID + " error", e);
    }
    
    return vecOfResult;
  }
  
  public Hashtable removeByDvcSN(Vector vecOfDevID)
  {
    // Multi-device form: the trapper's Hashtable maps each device serial to its removed request
    // ids, and the vector and queue passes add their matches to it. Unlike the single-device form,
    // no list of SubRequest objects is gathered.
    Hashtable result= null;
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
       
      result = snmpTrapper.remove(vecOfDevID);  
     
      removeByDvcSNFromVector(vecOfDevID,result);
     
      //go over the Queue
      removeRequestsByDvcSN(vecOfDevID,result);
    }
    catch(Exception e)
    {
      Logger.ERROR ("Got Exception while remove device ID " + vecOfDevID, e);
    }
    
    return result;
  }
 /*********************************************************************************************************/

  public Vector removeByDvcSNAndReqId(String devSN, Vector vecOfReqID)
  {
    // Removes specific requests of one device. The trapper returns the Vector that collects
    // removed ids; the vector pass marks matching objects deleted and the queue pass removes
    // matching jobs, both appending the ids as Longs. Request ids arrive as Strings and are parsed
    // with Long.valueOf.
    Vector vecOfRemovedReqId = null;

    try
    {
      //First go over the SNMP Trap
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      vecOfRemovedReqId = snmpTrapper.remove(devSN, vecOfReqID, false);
      removeByDvcSNAndReqIdFromVector(devSN, vecOfReqID, vecOfRemovedReqId);
      // null is passed for the template-id list; the queue pass matches on device serial and
      // request id only.
      removeRequestsByDvcSNAndReqId(devSN, vecOfReqID,null, vecOfRemovedReqId);
    } 
    catch (Exception e)
    {
      Logger.ERROR("Got exception while remove requests, device ID = " + devSN,e);
    } 

    return vecOfRemovedReqId;
  }

  /*********************************************************************************************************/
  private void removeByDvcSNAndReqIdFromVector(String devID, Vector vecOfReqID, Vector vecOfRemovedReqID)
  {
    // Compares every stored object with every requested id. A non-numeric id throws
    // NumberFormatException, logged as a warning for that object, which skips its remaining ids;
    // reqId keeps the last parsed value for the log line. Only objects for which isSyncCollection
    // is false are marked, and an id is appended again for each further object it matches.
    Long reqId = null;
    try
    {
        for (int i = 0; i < _vecOfCollections.size(); i++)
        {
          CollectorObject collectorObject = (CollectorObject) _vecOfCollections.get(i);
          try
          {
            for (int j = 0; j < vecOfReqID.size(); j++)
            {
              Long requestId = Long.valueOf((String) vecOfReqID.get(j));
              reqId = requestId.longValue();
              if (collectorObject.sameRequestID(reqId) &&
                  collectorObject.sameDeviceID(devID) && !collectorObject.isSyncCollection())
              {
                Logger.LOG("Remove request the keys are deviceID =" + devID + " ,requestID =" +reqId);
                collectorObject.markAsDelete();
                vecOfRemovedReqID.add(requestId);
              }
            }
          }
          catch (Exception e)
          {
           Logger.WARNING("deviceID =" + devID + " ,requestID =" +reqId, e);
          }
        }
    }
    catch(Exception e)
    {
      Logger.ERROR("Got exception while remove request, device ID = " +devID,e);
    }
  }
 /*********************************************************************************************************/
  private void removeByDvcSNFromVector(String devID,Vector vecOfResult)
  {
    // Expects the trapper's two-element result: element 0 the device-to-ids table, element 1 the
    // SubRequest list. Each stored object for the device is recorded in both and marked deleted; a
    // missing element ends the method with one logged error.
    try
    {
      Hashtable result = (Hashtable)vecOfResult.get(0);
      Vector VecOfSR = (Vector)vecOfResult.get(1);
      
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject = 
          (CollectorObject) _vecOfCollections.get(i);
        
        try 
        {
          if (collectorObject.sameDeviceID(devID))
          {
            Logger.LOG("Remove request: the key deviceID is " + devID);
            addToResult(result,devID,new Long(collectorObject.getSubRequest().getRequestID()));
            VecOfSR.add(collectorObject.getSubRequest());
            collectorObject.markAsDelete();
          }
        } 
        catch (Exception e)
        {
          Logger.WARNING("deviceID is " + devID, e);
        }
      }
    }
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove device ID "  + devID + " error", e);
    }
  }
 /*********************************************************************************************************/
  
  private void removeByDeviceSnAndCpIDFromVector(Vector vecOfDevID,int cpId,Hashtable result)
  {
    // Marks stored objects whose device is any of the given serials and whose template id equals
    // cpId, recording their request ids under that serial in result.
    try
    {    
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject =(CollectorObject) _vecOfCollections.get(i);
        String devID=null;

        try
        {
          for (int j=0; j < vecOfDevID.size(); j++)
          {
            devID = (String) vecOfDevID.get(j);
            
            if (collectorObject.sameDeviceID(devID) && collectorObject.sameCpId(cpId))
            {
              Logger.LOG("Remove request: the key deviceID is " + devID);
              addToResult(result,devID,new Long(collectorObject.getSubRequest().getRequestID()));
              collectorObject.markAsDelete();
            } 
          }
         }
        catch (Exception e)
        {
          Logger.WARNING("failed while removing deviceID " + devID +"from collector ", e);
        }
      }
    }
    catch (Exception e)
    {
      Logger.ERROR ("Got Exception while removing device from collector " , e); 
    }
  }	

 /*********************************************************************************************************/
   private void removeByDvcSNFromVector(Vector vecOfDevID,Hashtable result)
  {
    // Like the single-device vector pass, but without the SubRequest list, and each stored object
    // is checked against every serial in vecOfDevID.
    try
    {
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject =(CollectorObject) _vecOfCollections.get(i);
        String devID=null;
        
        try
        {
          for (int j=0; j < vecOfDevID.size(); j++)
          {
            devID = (String) vecOfDevID.get(j);
                        
            if (collectorObject.sameDeviceID(devID))
            {
              Logger.LOG("Remove request: the key deviceID is " + devID);
              addToResult(result,devID,new Long(collectorObject.getSubRequest().getRequestID()));
              collectorObject.markAsDelete();
            }
          }
        }
        catch (Exception e)
        {
          Logger.WARNING("failed while removing deviceID " + devID +"from collector ", e);
        }
      }
    }
    catch (Exception e)
    {
      Logger.ERROR ("Got Exception while removing device from collector " , e); 
    }
  }
  
 /*********************************************************************************************************/
   
  public Hashtable<String,Vector<Long>> removeByPLIdAndCPId(int i_CPId, String i_PLId,Vector<ActivationReason> reason)
  {
    // Removes the jobs of one product-line id and template id whose activation reason is among the
    // given ones, from the trapper, the pending vector and the queue. result is the trapper's
    // device-to-ids table, filled further by the two local passes.
    Hashtable<String,Vector<Long>> result = null;
   
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      result = snmpTrapper.removeByPLIdAndCPId(i_PLId,i_CPId,reason);  
     
      removeByPLIdAndCPIdFromVector(i_CPId, i_PLId, reason,result);
     
      //go over the Queue
      removeRequestsByPLIdAndCPId(i_CPId, i_PLId,reason, result);
      
    }
    catch(Exception e)
    {
      Logger.ERROR ("Got Exception while removing device from collector ", e);
    }
    
    return result;
  }
  
  public Hashtable removeByTaskId(TaskIdentifier taskIdentifier,Vector<ActivationReason> reason)
  {
    // Same three-step removal, selecting by task identifier and activation reason; the trapper's
    // table receives the local matches.
    Hashtable result = null;


    try
    {
      //First go over the SNMP Trap

      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();

      result = snmpTrapper.removeByTaskId(taskIdentifier,reason);

      removeByTaskIdFromVector(taskIdentifier, reason,result);

      //go over the Queue
      removeRequestsByTaskId(taskIdentifier,reason, result);

    }  
    catch(Exception e)
    {
      Logger.ERROR ("Got Exception taskIdentifier " +taskIdentifier ,e );
    }  
    return result; 
  }
  
  /*****************************************************************************************************************/
  public Hashtable<ActivationReason,Hashtable<String,Vector<Long>>> removeByPLIdAndCPIdAndMV(String i_PLId,int i_CPId,int modelID,int versionID)
  {
    // Removes the jobs of one product-line id, template id, model id and version id, skipping
    // those for which isSyncCollection is true in the vector and queue passes. The result groups
    // request ids by activation reason and then device serial, using the two-level addToResult.
    Hashtable<ActivationReason,Hashtable<String,Vector<Long>>> result = null;
   
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      result =  snmpTrapper.removeByPLIdAndCPIdAndMV(i_PLId, i_CPId, modelID, versionID);
      
      removeByPLIdAndCPIdAndMVFromVector(i_PLId, i_CPId, modelID, versionID,result);
      
      removeByPLIdAndCPIdAndMV(i_PLId,  i_CPId,  modelID,  versionID, result);
    }
    catch(Exception e)
    {
      Logger.ERROR ("keys are device type = "+i_PLId+"and template ID = " +i_CPId, e);
    }
    
    return result;
  }
  /*****************************************************************************************************************/
  private synchronized void removeByPLIdAndCPIdAndMV(String i_PLId,int i_CPId,int modelID,int versionID , 
                                                                Hashtable<ActivationReason,Hashtable<String,Vector<Long>>> result)
  {
    // Queue pass for the model/version removal: each matching job is stopped if running and
    // unlinked, then recorded under its own activation reason. A failure on one job is written
    // with LOG and the walk continues; emptied slots are deleted.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
        
            if (! src.finishedAllRequests() && src.samePLId(i_PLId) && src.sameTemplateID(i_CPId) && ! src.isSyncCollection()
                && src.sameModelID(modelID) && src.sameVersionID(versionID))
            {
              Logger.LOG("Remove request the keys are templateID =" +i_CPId+ " ,deviceType =" +i_PLId);
              remove(iSrc,src,false);
              addToResult(result,src.getSubRequest().getActivationReason(),src.getSubRequest().getDeviceSN(),new Long(src.getSubRequest().getRequestID())); 
            }
          }
          catch(Exception e)
          {
            Logger.LOG(e.getMessage());
          }
        }
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }
    }
    catch(Exception e)
    {
      Logger.ERROR ("Got Exception while remove requests keys are device type = "+i_PLId+"and template ID = " +i_CPId, e);
    }
  
  }
  /**
   * Marks matching stored objects deleted and records each under its sub request's activation
   * reason and device serial.
   */
  private void removeByPLIdAndCPIdAndMVFromVector(String i_PLId,int i_CPId,int modelID,int versionID,
                                                                                Hashtable<ActivationReason,Hashtable<String,Vector<Long>>> result)
  {
    try
    {
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
         CollectorObject collectorObject = 
           (CollectorObject) _vecOfCollections.get(i);
        
        try 
        {
          
          if (collectorObject.samePLId(i_PLId) && collectorObject.sameTemplateID(i_CPId) && ! collectorObject.isSyncCollection()
              && collectorObject.sameModelID(modelID) && collectorObject.sameVersionID(versionID))
           {
             Logger.LOG("Remove request the keys are templateID =" +i_CPId+ " ,deviceType =" +i_PLId);
          
             collectorObject.markAsDelete();
        
             addToResult(result,collectorObject.getSubRequest().getActivationReason(),collectorObject.getSubRequest().getDeviceSN(),
                         new Long(collectorObject.getSubRequest().getRequestID())); 
           }
        } 
        catch (Exception e)
        {
          Logger.WARNING("templateID =" +i_CPId+ " ,deviceType =" +i_PLId, e);
        }
      }
    }
    catch(Exception e)
    {
      Logger.ERROR ("While remove requests. keys are device type = "+i_PLId+"and template ID = " +i_CPId, e);
    }
  }
/*****************************************************************************************************************/
  private void removeByPLIdAndCPIdFromVector(int i_CPId, String i_PLId,Vector<ActivationReason> reason,
                                                                     Hashtable<String,Vector<Long>> result)
  {
    // Vector pass for removeByPLIdAndCPId: a match is recorded first and then marked deleted, and
    // an exception on one object is logged as a warning before the next object is checked.
    try
    {
      
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject = 
          (CollectorObject) _vecOfCollections.get(i);
        
        try 
        {
          if (collectorObject.samePLId(i_PLId) && collectorObject.sameTemplateID(i_CPId) && collectorObject.sameReason(reason))
          {
            addToResult(result,collectorObject.getSubRequest().getDeviceSN(),new Long(collectorObject.getSubRequest().getRequestID()));
            collectorObject.markAsDelete();
          }
        }
        
        catch (Exception e)
        {
          Logger.WARNING(e.getMessage(),e);
        }
      }
    }
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while removing device from collector ", e); 
    }
  }
/*****************************************************************************************************************/  
  
  
  private void removeByTaskIdFromVector(TaskIdentifier taskIdentifier,Vector<ActivationReason> reason,Hashtable result)
  {
    // Vector pass for removeByTaskId: objects matching both the reasons and the task identifier
    // are recorded by device serial and marked deleted.
    try
    {

      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject =
            (CollectorObject) _vecOfCollections.get(i);

        try
        {
          if (collectorObject.sameReason(reason) &&
                collectorObject.sameTaskId(taskIdentifier))
          {

            addToResult(result,collectorObject.getSubRequest().getDeviceSN(),
                new Long(collectorObject.getSubRequest().getRequestID()));
            collectorObject.markAsDelete();
          }
        }

        catch (Exception e)
        {
          Logger.ERROR("Problem remove. taskIdentifier " + taskIdentifier,e);
        }
      }
    }

    catch (Exception e)
    {
      Logger.ERROR("Got Exception taskIdentifier " + taskIdentifier, e);   
    }
  }
  
/************************************************************************************/  
  //Gets the map map after the first add of the Vector
  public Hashtable<String, Vector<Long>> removeByReason(Vector<ActivationReason>  reason)
  {
    // Removes every job whose activation reason is among the given ones, for any device or
    // template, from the trapper, the pending vector and the queue, and returns the trapper's
    // device-to-ids table extended with the local matches.
    Hashtable<String,Vector<Long>> result = null;
   
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      
      result = snmpTrapper.removeByReason(reason);  
     
      removeByReasonFromVector(reason, result);
     
      //go over the Queue
      removeByReason(reason, result);
      
    }
    
    catch(Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    }
    
    return result;
  }
  
  /******************************************************************************************************************************************************/
  //Gets the map map after the first add of the Vector
  public Hashtable getByReason(ActivationReason reason)
  {
    // Read-only counterpart of removeByReason for a single reason: the trapper's table is extended
    // with whole SubRequest objects grouped by device serial, so its values are Vectors of
    // SubRequest. The queue step still deletes empty slots from _queue.
    Hashtable result = null;
   
    try
    {
      //First go over the SNMP Trap
      
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      result = snmpTrapper.getByReason(reason);  
        
      getByReasonFromVector(reason, result);
     
      //go over the Queue
      getByReason(reason, result);
      
    }
    
    catch(Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    }
    
    return result;
  }
 
  /******************************************************************************************************************************************************/  
  //TODO: rethink synchronized - too wide!
  private synchronized void removeByReason(Vector<ActivationReason>  reason,Hashtable<String,Vector<Long>> result)
  {
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
    try 
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {          
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            // Finished jobs are not touched here; the next scheduler pass drops them. Matching
            // jobs are stopped if running, unlinked and recorded by device serial.
            if (! src.finishedAllRequests() && src.sameReason(reason))
            {              
              remove(iSrc,src,false);
              addToResult(result,src.getSubRequest().getDeviceSN(),new Long(src.getSubRequest().getRequestID())); 
            }
          }  
          catch(Exception e)
          {
            Logger.ERROR("Failed while removing collection message: " + e.getMessage(), e);
          }  
        }    
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while ( iKey.hasNext() )
    }
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    } 
  }
   /******************************************************************************************************************************************************/  
  //TODO: rethink synchronized - too wide!
   private synchronized void getByReason(ActivationReason reason,Hashtable result)
  {
    // Collects the unfinished queued jobs of the reason without stopping or unlinking them; only
    // slots that are already empty are removed from _queue.
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
    try 
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {          
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            if (! src.finishedAllRequests() && src.sameReason(reason))
            {              
              
              addToResult(result,src.getSubRequest());
            }
          }  
          catch(Exception e)
          {
            Logger.WARNING(e.getMessage());
          }  
        }    
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while (iKey.hasNext())
    }
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    } 
  }
/******************************************************************************************************************************************************/  
  private void removeByReasonFromVector(Vector reason,Hashtable result)
  {
    // Marks every stored object whose reason is in the list and records its request id by device
    // serial; marking comes first, so an object stays marked even if recording it fails.
    try
    {
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject = (CollectorObject) _vecOfCollections.get(i);
        try
        {
          if (collectorObject.sameReason(reason))
          {
            collectorObject.markAsDelete();
            addToResult(result,collectorObject.getSubRequest().getDeviceSN(),new Long(collectorObject.getSubRequest().getRequestID())); 
          }
        }
        catch(Exception e)
        {
          Logger.ERROR("Failed while removing collection message: " + e.getMessage(),e);
        }  
      }
    }    
    
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    } 
 }
  /******************************************************************************************************************************************************/  
 
  private void getByReasonFromVector(ActivationReason reason, Hashtable result)
  {
    // Adds each matching stored object's SubRequest under its device serial without marking it.
    try
    {
      for (int i=0; i < _vecOfCollections.size(); i++)
      {
        CollectorObject collectorObject = (CollectorObject) _vecOfCollections.get(i);
        try
        {
          if (collectorObject.sameReason(reason))
          {
            addToResult(result,collectorObject.getSubRequest());
          }
        }
        catch(Exception e)
        {
          Logger.WARNING(e.getMessage(),e);
        }  
      }
    }    
    
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove requests", e);
    } 
 }
  
  /******************************************************************************************************************************************************/  
  //TODO: don't understand the meening of exceptions here
  private synchronized void removeRequestsByDvcSN(String devID, Vector vecOfResult)
  {
    // The two result parts are unpacked before the try, so a null or short result throws out to
    // removeByDvcSN, which logs it.
    Hashtable result = (Hashtable)vecOfResult.get(0);
    Vector VecOfSR = (Vector)vecOfResult.get(1);
  
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
    
     try 
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            // A matching job is stopped, unlinked, and recorded both in the id table and in the
            // SubRequest list.
            if (! src.finishedAllRequests() && src.sameDeviceID(devID))
            {
              Logger.LOG("Remove request: the key deviceID is " + devID);
            
              remove(iSrc,src,false);

              addToResult(result,devID,new Long(src.getSubRequest().getRequestID()));
             
              VecOfSR.add(src.getSubRequest());
            }
          }
          catch(Exception e)
          {
            Logger.WARNING("deviceID is " + devID, e);
          }
        }
     
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while ( iKey.hasNext() )
    }
    
      catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove device ID " + devID + " error", e);
    }
      
  }
  
  /******************************************************************************************************************************************************/   
  
  private synchronized void removeRequestsByDeviceSNAnCpId(Vector vecOfDevID, int cpId, Hashtable result)
  {
    // Queue pass for removeByDeviceVecSNAndCP: each unfinished job is checked against every serial
    // in the vector together with the template id.
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
    
    try
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try 
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            for (int i=0; i < vecOfDevID.size(); i++)
            {
              String devID = (String) vecOfDevID.get(i);
                     
              if (! src.finishedAllRequests() && src.sameDeviceID(devID) && src.sameCPID(cpId))
              {
                Logger.LOG("Remove request: the key deviceID is " + devID);
              
                remove(iSrc,src,false);
    
                addToResult(result,devID,new Long(src.getSubRequest().getRequestID()));
              }
            }
          }
          catch(Exception e)
          {
            Logger.ERROR("Failed while removing collection message: " + e.getMessage(), e);
          }
        }
      
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while ( iKey.hasNext() )
      }
      catch(Exception e)
      {
        Logger.ERROR("Failed while removing collection message: " + e.getMessage(), e);
      }//try
  }
  
  /******************************************************************************************************************************************************/
   
  private synchronized void removeRequestsByDvcSN(Vector vecOfDevID, Hashtable result)
  {
    // Queue pass for the multi-device removal: unfinished jobs whose device matches any serial are
    // stopped, unlinked and recorded under that serial.
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
    
    try
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try 
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            for (int i=0; i < vecOfDevID.size(); i++)
            {
              String devID = (String) vecOfDevID.get(i);
                     
              if (! src.finishedAllRequests() && src.sameDeviceID(devID)  )
              {
                Logger.LOG("Remove request: the key deviceID is " + devID);
              
                remove(iSrc,src,false);
    
                addToResult(result,devID,new Long(src.getSubRequest().getRequestID()));
              }
            }
          }
          catch(Exception e)
          {
            Logger.ERROR("failed while removing request. message: " + e.getMessage(), e);
          }
        }
      
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }
    }
    catch(Exception e)
    {
      Logger.ERROR("Got Exception while removing request ", e);
    }
  }  
  
  /******************************************************************************************************************************************************/  
  //TODO: too many parameters here, must get complex object to separate the concerns.!!!!
  private synchronized void removeRequestsByPLIdAndCPId(int i_CPId, String i_PLId,Vector<ActivationReason> reason,
                                                                                                      Hashtable<String, Vector<Long>> result)
  {
    // Queue pass for removeByPLIdAndCPId: unfinished jobs matching the product-line id, the
    // template id and one of the reasons are stopped, unlinked and recorded by device serial.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
   
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
       
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
          
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
       
            if (! src.finishedAllRequests() && src.samePLId(i_PLId) && src.sameTemplateID(i_CPId) && src.sameReason(reason))
            {
              remove(iSrc,src,false);
              addToResult(result,src.getSubRequest().getDeviceSN(),new Long(src.getSubRequest().getRequestID())); 
            }
          }  
          catch(Exception e)
          {
            Logger.ERROR("failed while removing request. message: " + e.getMessage(), e);
          }  
        }  
        
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while ( iKey.hasNext() )
    }
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while removing request ", e);
    } 
  }
  
  /******************************************************************************************************************************************************/
  private synchronized void removeRequestsByTaskId(TaskIdentifier taskIdentifier, Vector<ActivationReason> reason,Hashtable result)
  {
     // Queue pass for removeByTaskId; a failure on one job is logged and the walk continues, and
     // emptied slots are deleted.
     try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
 
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();

            if (! src.finishedAllRequests() && src.sameReason(reason) && src.sameTaskId(taskIdentifier))
            {
              remove(iSrc,src,false);
              addToResult(result,src.getSubRequest().getDeviceSN(),new Long(src.getSubRequest().getRequestID()));
            }
          }  
          catch (Exception e)
          {
            Logger.ERROR("Problem remove. taskIdentifier " + taskIdentifier, e); 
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
      Logger.ERROR("Got Exception taskIdentifier " + taskIdentifier, e); 
    }
  }

  /*********************************************************************************************************/  
  //TODO: why synchronized is here?
  public synchronized String showSynch()
  {
    // Builds an XML dump under the Collector monitor: a CollectorData document whose Srcl element
    // holds the trapper's entries and one Src element per queued job, then the
    // SubRequestCollector's static section. Each Src carries device, template, counter, reason,
    // execution type, slot time, running flag, trigger time and status.
    XMLBuilder builder = new XMLBuilder();
    Hashtable ht = new Hashtable();
   
    builder.createDoc("CollectorData", ht);//TODO: get the header from the template
  
    builder.addElement("Srcl", false);
    SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();   
    snmpTrapper.show(builder);
    
    // The walk goes over a SortedQ constructed from _queue and an ArrayList of its keys, so the
    // loop indexes a key list fixed at this point.
    SortedQ queue = new SortedQ(_queue);
    ArrayList keyList = new ArrayList(queue.keySet());
    
    for (int i = 0; i < keyList.size(); i++)
    {
      Date dKey = (Date)keyList.get(i);
      LinkedList list = queue.get(dKey);
      
      for (int j = 0; j < list.size(); j++)
      {
        SubRequestCollector src = (SubRequestCollector)list.get(j);
  
        // Each Src opened with addElement(name, false) is ended by the close() after its fields;
        // the close() after both loops ends Srcl.
        builder.addElement ("Src",false);
        
        builder.addElement("IP", src.getSubRequest().getDeviceIP());
        builder.addElement("CPname", src.getSubRequest().getCPName());
        builder.addElement("CPid", String.valueOf(src.getSubRequest().getCPID()));
        builder.addElement ("Num", String.valueOf(src.getCurrentNumOfTime()));
        builder.addElement ("Reason", String.valueOf(src.getSubRequest().getActivationReason()));
        builder.addElement("Serial", String.valueOf(src.getSubRequest().getDeviceSN()));
        
        builder.addElement("ExecType", String.valueOf(src.getSubRequest().getExecutionType()));
        builder.addElement("ExecTime", String.valueOf(dKey));
        builder.addElement("IsRun", String.valueOf(!src.isNotRunning()));
        builder.addElement("TriggerTime", String.valueOf(src.getTriggeringTime()));
        
        builder.addElement("Status", src.getCollectionStatus().toString());
      
        builder.close();
      }
    }
    builder.close();
    
    SubRequestCollector.show(builder);
    
    builder.closeDoc();
    String returnString = builder.toString();
  
    return returnString;
  }
  
/******************************************************************************************************************************************************/
  public String show()
  {
    // Produces the same XML as showSynch but without taking the Collector monitor, so it can run
    // while a pass or a removal is changing _queue.
    XMLBuilder builder = new XMLBuilder();
    Hashtable ht = new Hashtable();
   
    builder.createDoc("CollectorData", ht);//TODO: get the header from the template
  
    builder.addElement("Srcl", false);
    SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();    
    snmpTrapper.show(builder);
    
    SortedQ queue = new SortedQ(_queue);
    ArrayList keyList = new ArrayList(queue.keySet());
    
    for (int i = 0; i < keyList.size(); i++)
    {
      Date dKey = (Date)keyList.get(i);
      LinkedList list = queue.get(dKey);
      
      for (int j = 0; j < list.size(); j++)
      {
        SubRequestCollector src = (SubRequestCollector)list.get(j);
  
        builder.addElement ("Src",false);
        
        builder.addElement("IP", src.getSubRequest().getDeviceIP());
        builder.addElement("CPname", src.getSubRequest().getCPName());
        builder.addElement("CPid", String.valueOf(src.getSubRequest().getCPID()));
        builder.addElement ("Num", String.valueOf(src.getCurrentNumOfTime()));
        builder.addElement ("Reason", String.valueOf(src.getSubRequest().getActivationReason()));
        builder.addElement("Serial", String.valueOf(src.getSubRequest().getDeviceSN()));
        
        builder.addElement("ExecType", String.valueOf(src.getSubRequest().getExecutionType()));
        builder.addElement("ExecTime", String.valueOf(dKey));
        builder.addElement("IsRun", String.valueOf(!src.isNotRunning()));
        builder.addElement("TriggerTime", String.valueOf(src.getTriggeringTime()));
        
        builder.addElement("Status", src.getCollectionStatus().toString());
      
        builder.close();
      }
    }
    builder.close();
    
    SubRequestCollector.show(builder);
    
    builder.closeDoc();
  
    return (builder.toString());
  }
  
    /**
     * Returns one row per queued job as a String map whose keys match the Src child element names
     * in show, in the order of the queue's key set; jobs held by the trapper are not included.
     */
    public synchronized List<HashMap<String, String>> getCollectorListForPresentationInUI(){
        
        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        
        SortedQ queue = new SortedQ(_queue);
        ArrayList keyList = new ArrayList(queue.keySet());
        
        for (int i = 0; i < keyList.size(); i++){
            Date dKey = (Date)keyList.get(i);
            LinkedList list = queue.get(dKey);
            for(int j = 0; j < list.size(); j++){
                HashMap<String, String> row = new HashMap<String, String>();
                SubRequestCollector src = (SubRequestCollector)list.get(j);
                row.put("IP", src.getSubRequest().getDeviceIP());
                row.put("CPname", src.getSubRequest().getCPName());
                row.put("CPid", String.valueOf(src.getSubRequest().getCPID()));
                row.put("Num", String.valueOf(src.getCurrentNumOfTime()));
                row.put("Reason", String.valueOf(src.getSubRequest().getActivationReason()));
                row.put("Serial", String.valueOf(src.getSubRequest().getDeviceSN()));
                row.put("ExecType", String.valueOf(src.getSubRequest().getExecutionType()));
                row.put("ExecTime", String.valueOf(dKey));
                row.put("IsRun", String.valueOf(!src.isNotRunning()));
                row.put("TriggerTime", String.valueOf(src.getTriggeringTime()));
                row.put("Status", src.getCollectionStatus().toString());
                result.add(row);
            
            }
        }        
        return result;
    
    }
/******************************************************************************************************************************************************/
  private synchronized void stopAllCollections()
  {
    // Stops every running queued job, unlinks all of them and deletes each emptied slot. remove
    // catches its own errors, but any other exception ends the walk and leaves later jobs queued.
    Set enumKeys = _queue.keySet();
    Iterator iKey = enumKeys.iterator();
  
    try
    {
      while ( iKey.hasNext() )
      {
        Object key = iKey.next();
     
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext() )
        {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();
            
            Logger.LOG("Remove request!");
            remove(iSrc,src,false);  
        }
        
        if (list.isEmpty())
        {
          iKey.remove();
        }
      }//while ( iKey.hasNext() )
    }  
    catch (Exception e)
    {
      Logger.ERROR("Got Exception while remove ", e);
    } 
  }

/******************************************************************************************************************************************************/
  //TODO: question? We stop all the collections both places? Or we stop the collector in the places of all collections.
  //TODO: Small thing about what happened to the message sending collection that have a parent?
  public void stopCollector()
  {
      // Stops the trapper's collections first, then every queued job. Pending CollectorObjects and
      // jobs still in _lockQueue are not touched.
      try{
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
      snmpTrapper.stopAllCollections();
      
      //go over the Queue
      stopAllCollections();
      }catch(Exception e){
          Logger.ERROR("Got exception while stopping all collections ", e);
      }
  }
/******************************************************************************************************************************************************/
  //TODO: synchronized and update exceptions
  public synchronized void updateCollections(PLSettings i_plSetting, String i_deviceID, String i_deviceIP)
  {
    // Delegates to SubRequestCollector's static update under the Collector monitor, so it never
    // overlaps a scheduler pass.
    Logger.LOG("Update Device Setting for Device Unique ID " + i_deviceID + " .Device IP: " + i_deviceIP);
    
    SubRequestCollector.updateDeviceSettings(i_plSetting,i_deviceID,i_deviceIP);
  }
/******************************************************************************************************************************************************/  
  private void remove(Iterator iSrc, SubRequestCollector src, boolean isAbort)
  {
    // Shared removal step: a running job is stopped with the given abort flag, and only when not
    // aborting is it unlinked through iSrc and told to remove itself, so an aborted job stays in
    // its slot. iSrc.remove() needs a preceding next() on that iterator. If stop throws, the error
    // is logged and the job is neither unlinked nor removed.
    try
    {
      if (! src.isNotRunning())
      {
        src.stop(isAbort);
      }
      if (!isAbort)
      {
        iSrc.remove();
        src.remove();
      }
    }
    catch(Exception e)
    {
      Logger.ERROR("Remove error",e);
    }
  }

  /******************************************************************************************************************************************************/
  //TODO: too many parameters. Then again it looks like vecOfReqId and cPId are always processed by their position so maybe use one object.
  private synchronized void removeRequestsByDvcSNAndReqId(String devID, Vector vecOfReqID,Vector vecOfCpId, Vector vecOfRemovedReqID)
  {
    // Queue pass for removeByDvcSNAndReqId: each unfinished job is compared with every requested
    // id and the device serial; on a match it is stopped, unlinked and its id appended.
    // isSyncCollection is not checked here, unlike in the vector pass.
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      
      while (iKey.hasNext())
      {
        Object key = iKey.next();
        
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
        
        while (iSrc.hasNext())
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();

            for (int i = 0; i < vecOfReqID.size(); i++)
            {
              Long requestId = Long.valueOf((String)vecOfReqID.get(i));
              long reqId = requestId.longValue();
              
              if (! src.finishedAllRequests() && 
                    src.sameRequestID(reqId) && 
                      src.sameDeviceID(devID))
              {
                Logger.LOG("Remove request the keys are deviceID: " + devID + " ,requestID: " +reqId);
                remove(iSrc,src,false);
                vecOfRemovedReqID.add(requestId);
              }
            }
          }
          catch (Exception e)
          {
            Logger.ERROR("Error while removing request ", e);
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
      Logger.ERROR("Got exception while remove request, device ID = " + devID, e);  
    }
  }

  
  public Vector abortByDvcSNAndReqIdAndCPID(String devSN, Vector vecOfReqID, Vector vecOfCpId)
  {
    // Aborts requests given by a device serial plus parallel lists of request ids and template
    // ids, as Strings at matching indexes. The queue step runs first and deletes each matched pair
    // from the caller's vectors, so the trapper's abort receives only the pairs the queue did not
    // match. The returned ids are those of aborted queued jobs on their last execution.
    Vector vecOfRemovedReqId = new Vector(2);
    
    try
    {
      abortRequestsByDvcSNAndReqIdAndCPID(devSN, vecOfReqID, vecOfCpId, vecOfRemovedReqId);
      SNMPTrapper  snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
       
      snmpTrapper.abort(devSN, vecOfReqID, vecOfCpId);
    } 
    
    catch (Exception e)
    {
      Logger.ERROR("Got exception while remove requests, device ID = " + devSN,e);
    } 
    
    return vecOfRemovedReqId;
  }
  
  /******************************************************************************************************************************************************/
  private synchronized void abortRequestsByDvcSNAndReqIdAndCPID(String devID, Vector vecOfReqID,Vector vecOfCpId, Vector vecOfRemovedReqID)
  {
    try
    {
      Set enumKeys = _queue.keySet();
      Iterator iKey = enumKeys.iterator();
      
      while (iKey.hasNext())
      {
        Object key = iKey.next();
        
        LinkedList list = _queue.get(key);
        Iterator iSrc = list.iterator();
       
        while (iSrc.hasNext() && vecOfReqID.size() != 0)//If there are no more requests to be aborted, no need to go over the collector
        {
          try
          {
            SubRequestCollector src = (SubRequestCollector) iSrc.next();

            // Walking the ids backward lets a matched index be removed without shifting the ones
            // still to check; both vectors are trimmed at the same index so they stay aligned.
            for (int i = vecOfReqID.size()-1; i >= 0; i--)
            {
              Long requestId = Long.valueOf((String)vecOfReqID.get(i));
              long reqId = requestId.longValue();
              Long cprId = Long.valueOf((String)vecOfCpId.get(i));
              long cpId = cprId.longValue();
              
              if (! src.finishedAllRequests() && 
                    src.sameRequestID(reqId) && 
                      src.sameDeviceID(devID) &&
                        src.sameTemplateID(cpId))
              {
                Logger.LOG("Abort request the keys are: deviceID: " + devID + " ,requestID: " +reqId);
                
                vecOfReqID.remove(i);//If the abort went OK, then this is not in use anymore.
                vecOfCpId.remove(i);
                // Aborting stops a running job but leaves it in its slot for later passes; only a
                // job on its last execution is reported back as removed.
                remove(iSrc,src,true);
                
                if (src.isLastExecution())
                {
                  vecOfRemovedReqID.add(requestId);
                }
              }
            }
          }
          catch (Exception e)
          {
            Logger.ERROR("Error when aborting request ", e);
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
      Logger.ERROR("Got exception while abort request, device ID = " + devID, e);  
    }
  }  
  
/****************************************************************************************************************************************/
  protected class LockQueue extends Lock
  {
    /**
     * Separate buffer guarded by the inherited Lock; the outer actionPerformed reads this _queue
     * field directly when draining. Callers hold the lock around put and clear, as
     * add(SubRequestCollector) and actionPerformed do.
     */
    private SortedQ _queue = new SortedQ();
    public LockQueue()
    {
      super();
    }
    
    protected void clear()
    {
      _queue.clear();
    }
    
    protected void put(Date i_date,SubRequestCollector i_src)
    {
      _queue.put(i_date,i_src);
    }
  }
  
  /*************************************************************************************/

  public Hashtable removeByDeviceVecSNAndCP(Vector devices,int cpId)
  {
    // Removes the jobs of the given device serials that use template id cpId, from the trapper,
    // the pending vector and the queue, and returns the trapper's device-to-ids table with the
    // local matches added.
    Hashtable result = null;
    try
    {
        //First go over the SNMP Trap
        
      SNMPTrapper snmpTrapper = SNMPTrapperFactory.createSNMPTrapper();
     
      result = snmpTrapper.removeByDeviceVecIdAndCpId(devices,cpId);  
      
      removeByDeviceSnAndCpIDFromVector(devices,cpId,result);
      
      removeRequestsByDeviceSNAnCpId(devices,cpId,result);
    }
    
    catch(Exception e)
    {
      Logger.ERROR("Got Exception while remove device ID " + devices, e);
    }
    
    return result;
  }

}
