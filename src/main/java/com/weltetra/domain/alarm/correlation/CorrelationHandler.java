package com.weltetra.domain.alarm.correlation;

import com.weltetra.common.SubRequest;
import com.weltetra.common.tool.Stats;
import com.weltetra.domain.action.ActionsHandler;
import com.weltetra.domain.alarm.AbsAlarmEntity;
import com.weltetra.domain.alarm.AlarmsDB;
import com.weltetra.domain.alarm.ClearAlarmEntity;
import com.weltetra.domain.alarm.SetAlarmEntity;
import com.weltetra.domain.device.DeviceSN;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Principal entity of the alarm correlation sub-system. It has two roles:
 * 1) To manage CorrSessionForKnowledge objects,
 *    i.e. handle their creation and execution.
 * 2) To be used as external interface entry point for other functional modules.
 *    Most of its methods are self-sufficient, i.e. they expect "unaware" input
 *    parameters loaded with raw data.
 */
public class CorrelationHandler {

    //Singleton instance
	private static CorrelationHandler _corltHandler = new CorrelationHandler();
    /**
     * Seeded from the clock when the class loads, then advanced by one per call. For example, a
     * seed of 1000 gives 1000, then 1001, then 1002.
     */
    private static long _sessionID = System.currentTimeMillis();
    /**
     * host session list, so we can have several sessions active at a time
     * May contain CorrSessionForKnowledge objects
     */
    private HashMap _sessionMap = null;
    //  alarm worker thread pool and queue
    private ExecutorService executorService;
    
    
    /**
     * Constructor
     */
    private CorrelationHandler() {
    	// Maps a boxed request ID (Long) to an ArrayList of CorrSessionForKnowledge. One request
    	// can register several sessions.
    	_sessionMap = new HashMap(10);
    	// Runs once, because the singleton is built once when the class loads.
    	CorrelationDBCleaner.init();
        // A single worker thread, so queued system-alarm workers run one at a time, in the order
        // they were submitted.
        executorService = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Gets a single instance of the class. (Singleton)
     * @return reference to the single instance of the class.
     */
    public static CorrelationHandler getInstance() {
        // The instance is created eagerly in the static field, so this never returns null.
        return _corltHandler;
    }
    
    /**
     * Generates global session identifier.
     * @return Unique session identifier.
     */
    protected static long generateSessiondID() {
        // Post-increment, so the caller gets the value from before the increment.
        return(_sessionID++);
    }


    /**
     * Creates a CorrSessionForKnowledge object for <CODE>devSN</CODE> and registers it
     * under the given request ID.
     * @param uniqueReqId Unique request ID.
     * @param devSN Device Serial Number.
     * @return the created <CODE>CorrSessionForKnowledge</CODE> object.
     */
    public synchronized CorrSessionForKnowledge getCorrelationSessionForKnowledge(long uniqueReqId, String devSN) {
       String siteID = null;
       String siteName = null;
       CorrSessionForKnowledge corrSession = null;
       ArrayList corrSessions = null;

       //get identification parameters of device station
       ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
       siteID = configurationParameters.getSiteID();
       siteName = configurationParameters.getFriendlyName();
       // Boxed because map keys are objects. Long compares by value, so handleExecution finds this
       // entry from the same numeric ID.
       Long requestId = new Long(uniqueReqId);
       corrSession = new CorrSessionForKnowledge(uniqueReqId, devSN, siteID, siteName);
        
       // register correlation session
       corrSessions = (ArrayList)_sessionMap.get(requestId);
       // The first session for a request creates the list. Later sessions with the same ID are
       // appended to it.
       if (corrSessions == null) {
          corrSessions = new ArrayList(5);
          _sessionMap.put(requestId, corrSessions);
       }
       corrSessions.add(corrSession);

       // The returned session is not executed here. It runs when handleExecution is called with
       // the same request ID.
       return corrSession;
    } // getCorrelationSessionForKnowledge


    /**
     * Executes all corresponding <CODE>CorrSessionForKnowledge</CODE> objects registered
     * under the unique request ID of <CODE>sr</CODE>.
     * @param sr Sub request whose unique request ID identifies the sessions.
     * @param ar Actions handler passed to the sessions.
     * @param dcId Data collection identifier.
     * @see com.weltetra.domain.alarm.correlation.CorrSessionForKnowledge
     */
    public void handleExecution(SubRequest sr, ActionsHandler ar, long dcId) {
        ArrayList corrSessions = null;
    	
        Long reqId = new Long(sr.getUniqueRequestID());
        // remove rather than get, so a request's sessions run at most once. A repeated call with
        // the same ID finds nothing and does nothing.
        synchronized (this) { corrSessions = (ArrayList)_sessionMap.remove(reqId); }
        if (corrSessions != null) {
          Iterator iter = corrSessions.iterator();
          while (iter.hasNext()) {
             CorrSessionForKnowledge corrSession = (CorrSessionForKnowledge)iter.next();
             try {
               // With a connection, the order is: compute the counters, update the alarms, end the
               // session, then run the actions. Without one, counter calculation and endSession
               // are skipped, but alarms are still updated and actions still run.
               if(corrSession.isConnEstablished()) {
                  corrSession.executeInATimeFrameCorrelation(); // calculate counters
                  corrSession.updateCreatedAlarms(sr, ar, dcId); // update alarms at alarms_t table  
                  corrSession.endSession();
                  corrSession.executeActions(sr);
               } else {
            	  corrSession.updateCreatedAlarms(sr, ar, dcId); // update alarms at alarms_t table  
                  corrSession.executeActions(sr);
               }              
             } catch (Exception te) {
                 // A failure in one session is logged and the loop moves on to the next session.
                 // It is not thrown to the caller.
                 Logger.ERROR("Can't execute correlation: ", te);
             } finally {
            	// The connection is closed whether execution succeeded or threw.
            	if(corrSession != null) {
            	   corrSession.closeConn();
            	} 
             }
          } 
      }
    } // handleExecution

    /**
     * Clears the data of the given devices from the correlation database tables.
     * @param devSN device serial numbers whose data is cleared
     */
    public void clearDB(List<DeviceSN> devSN) {
    	// This session is used only for its database connection and table clearing.
    	AbsCorrelationSession corrSession = new CorrSessionForSystem();
    	
        try {
           corrSession.openDbConn();
           corrSession.clearTables(devSN);
        } catch (Exception e) {
   	       Logger.ERROR("Error to clears tables... ", e);
   	       // Errors are logged and swallowed. The finally block still closes the connection after
   	       // this return.
   	       return;
        } finally {
           if(corrSession != null) {
   	          corrSession.closeConn();
   	       } 
        }
    }    
    
    /**
     * Create=SET or Clear alarms based on incoming and predefined parameters.
     * The correlation itself is executed asynchronously by the alarm worker.
     * @param alarmTypeId Type of system alarm.
     * @param isViolated Whether the alarm condition is violated.
     * @param inputParams Contains essential data for the internal alarm caracterization. 
     * It uses key IDs which must be predefined dynamically or statically.
     */
    public void handleSystemAlarm(int alarmTypeId, boolean isViolated, Map inputParams) {
    	
        // A null map is treated as empty, so every key lookup below yields null and the fallbacks
        // apply.
        Map params = (inputParams == null) ? new HashMap() : inputParams;
        CorrSessionForSystem corrSessionSys = null;
        
        try {
 
           //get identification parameters of device station
           ConfigurationParameters configurationParameters = ConfigurationParameters.getInstance();
           // One timestamp is shared by the SET and CLEAR entities.
           long alarmSetTime = System.currentTimeMillis();
           
           String siteID = configurationParameters.getSiteID();
           String siteName = configurationParameters.getFriendlyName();
           
           AlarmsDB alrmDB = AlarmsDB.getInstance();
           SetAlarmEntity sAlarmEnt = alrmDB.getSetAlarm(alarmTypeId);
           ClearAlarmEntity cAlarmEnt = null;
           
           // Only type 2 SET alarms get a CLEAR counterpart. For any other type, cAlarmEnt stays
           // null and the worker receives null.
           if(sAlarmEnt != null && sAlarmEnt.getType() == 2) {
              cAlarmEnt = alrmDB.getClearAlarm(alarmTypeId);
           }
           
           // An alarm type with no SET entity is ignored without logging.
           if(sAlarmEnt != null) {
              sAlarmEnt.setTimeStamp(alarmSetTime);
              
              String devSN = (String)params.get("$device_sn");
              // A missing device serial number becomes an empty string, so the entities and
              // session never receive null.
              if(devSN == null) { devSN = ""; }
              
              sAlarmEnt.updateFields(siteID, siteName);
              updateAlarmValues(sAlarmEnt, params, devSN);
              
              if(cAlarmEnt != null) {
                 cAlarmEnt.setTimeStamp(alarmSetTime);
                 
                 cAlarmEnt.updateFields(siteID, siteName);
                 updateAlarmValues(cAlarmEnt, params, devSN);
              }
              
              corrSessionSys = new CorrSessionForSystem(devSN, siteID, siteName, alarmTypeId);
              // Only queued here, so this method returns before correlation runs. Exceptions
              // thrown inside the worker do not reach the catch below.
              executorService.execute(
            		  new CorrSessionForSystemWorker
      			        (corrSessionSys, isViolated, sAlarmEnt, cAlarmEnt, siteID, siteName, alarmTypeId));             
           }
        } catch (Exception ex) {
           // Lookup and preparation failures are logged, not thrown to the caller.
           Logger.ERROR("failed in handle of system alarm of type id " + String.valueOf(alarmTypeId), ex);
        }
    }    
    
    /**
     * Helper utility for update alarm entity attributes.
     * @param alarmEnt
     * @param params
     * @param devSN
     */
    private void updateAlarmValues(AbsAlarmEntity alarmEnt, Map params, String devSN) {
       String param = null;
       // The device serial number is always written. The fields below are overwritten only when
       // their key is present, so absent keys leave the entity's current values in place.
       alarmEnt.setDeviceSN(devSN);
       param = (String)params.get("$device_ip");
       if(param != null) { alarmEnt.setDeviceIp(param); }
       param = (String)params.get("$device_name");
       if(param != null) { alarmEnt.setDeviceName(param); }
       param = (String)params.get("$pl_name");
       if(param != null) { alarmEnt.setPlName(param); }
       param = (String)params.get("$originator_user");
       if(param != null) { alarmEnt.setOrigUserName(param); }
       param = (String)params.get("$originator_type");
       if(param != null) { alarmEnt.setOrigUserType(param); }
       param = (String)params.get("$attach_data");
       if(param != null) { alarmEnt.setAttachData(param); }
       // The message, message parameters and email message are generated after all the fields
       // above are set.
       alarmEnt.generateMessage(params);
       alarmEnt.setMsgParams(params);
       alarmEnt.generateEmailMessage(params);
    } // updateAlarmValues
    
    
    /**
     * Retrieves system alarms pool statistics information.
     * @return System Alarms Pool Stats object.
     */
    public Stats getSystemAlarmsPoolStats() {
       return new Stats();
    } // getSystemAlarmsPoolStats
}
