/*
 * Opens a reverse remote-access tunnel for a task and reports the outcome to a waiting caller
 * through a shared latch. `run` reads the task's parameters into fields, tries up to a configured
 * number of times to open the tunnel client's connection, then tries the same number of times to
 * request local forwarding with those fields. Failures set `_msg` and a user-facing message on the
 * latch. The `finally` block re-queues failed tasks and always counts the latch down. `stop` later
 * removes the forwarding on the task's `RA_PORT` and releases that port back to the helper.
 */
package com.weltetra.domain.task;

import com.sshtools.ssh.ChannelOpenException;
import com.sshtools.ssh.SshException;
import com.sshtools.ssh.SshIOException;
import com.weltetra.common.IMessageConstants;
import com.weltetra.common.SiteException;
import com.weltetra.common.tool.Message;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.remoteaccess.ReverseRemoteAccessHelper;
import com.weltetra.domain.remoteaccess.TunnelingClient;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * This task executer is responsible for initializing a new tunnel between
 * the Bridge Server and the Site Server regarding 
 * Remote Access parameters.
 */
public class ExecuterReverseremoteAccess extends AbsTaskExecuter {

    /**
     * The wildcard address binds the forwarding on every local interface; the same value is used
     * by `stop` to remove it.
     */
    private String addressToBind  = "0.0.0.0";
    private int portToBind;
    /**
     * Forwarded traffic is delivered to the loopback host on `portToConnect`.
     */
    private String hostToConnect  = "127.0.0.1";
    private int portToConnect;
    private boolean recordSession;
    private short auditType;
    private String protocolName;
    private String userName;
    private String sessionLogExtension;
    private String vendorId;    
    /**
     * Shared with the creator of this executer, which receives the failure text through
     * `setMessage` once `countDown` releases it.
     */
    private CountDownLatchWithMessage countDownLatch;
    /**
     * Stays null unless a `SILENT_TIMEOUT_MILLIS` parameter is present.
     */
    private Long silentTimeout;
    
    ExecuterReverseremoteAccess(HashMap params, Vector vecOfParameters,
    											CountDownLatchWithMessage countDownLatch){
        super(params, vecOfParameters);
        this.countDownLatch = countDownLatch;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean stop(short reason) {
        Logger.SYSTEM("Remove a Reverse Remote Access");
        // This value is only logged when the `RA_PORT` lookup itself fails before it is assigned.
        int raPort = -1000;
        try {
            TunnelingClient tc = TunnelingClient.getInstance();
            raPort = ((Integer)_params.get ("RA_PORT")).intValue();
            // Removal must use the same port and bind address that `run` passed to
            // `requestLocalForwarding`.
            tc.removeLocalForwarding(raPort,addressToBind);
            ReverseRemoteAccessHelper.getInstance().deallocatePort(raPort);
        } catch (Exception e) {
            Logger.ERROR("Failed to remove a Local Forwarding on Port "+raPort, e);
        } 
        
        // Returns true even when removal failed; the failure is only logged.
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    public void run() {
        try {
            TunnelingClient tc = TunnelingClient.getInstance();
            // Parsing errors here, such as a non-numeric `DAEMON_PORT`, fall to the outer catch
            // and produce internal error 2039.
            extractParams();
            RemoteServerEntity sc = RemoteServerFacadeFactory.getRemoteServers().getRemoteServerEntity(this.vendorId);
            String scStr = "";
            if (sc != null) {
            		scStr = sc.getFriendlyName()+"("+this.vendorId+")";
            }
            boolean success = false; 
            String failureReason = null;
            // The same count bounds both the connection loop and the forwarding loop.
            int connectionRetries = ConfigurationParameters.getInstance().getRemoteAccessConnectionRetries();
            // With 3 retries, failed tries wait 1 s and then 2 s, and the third try is not
            // followed by a sleep.
            for (int i=1; i<=connectionRetries; i++) {
            		Logger.SYSTEM("Reverse RA Connection Try #"+i);
            		// The reason is reset on each try so that only the last try's reason reaches
            		// the bridge-failure message.
            		failureReason = "";
            		try {
            			// A false return without an exception is reported as an authentication
            			// failure.
            			success = tc.openConnection();
            			if (!success){
            				failureReason = "Authentication Failure"; 
            			}
                } catch(SshException sshe){
                	failureReason = sshe.toString();
                	String logDetail = "Failed open connection to bridge, reason: general failure "+
                	(TaskIdentifier) _params.get ("TaskIdentifier");
                	Logger.ERROR(logDetail, sshe);
                } catch(ChannelOpenException coe){
                	failureReason = "failed open session channel";
                	String logDetail = "Failed open connection to bridge, reason: "+failureReason+ 
                	(TaskIdentifier) _params.get ("TaskIdentifier");
                	Logger.ERROR(logDetail, coe);
                }catch (SshIOException sshioe){
                	failureReason = "failed get Input stream out of the socket";
                	String logDetail = "Failed open connection to bridge, reason: "+failureReason+ 
                	(TaskIdentifier) _params.get ("TaskIdentifier");
                	Logger.ERROR(logDetail, sshioe);
                }catch (IOException ioe){
                	failureReason = "failed create a secured socket";
                	String logDetail = "Failed open connection to bridge, reason: "+failureReason+ 
                	(TaskIdentifier) _params.get ("TaskIdentifier");
                	Logger.ERROR(logDetail, ioe);
                }catch (SiteException se) {
                	// A site exception returns at once on the last try; otherwise the loop keeps
                	// retrying.
                	_msg = new Message (false,  se.get_errorMsgID(), se.get_msgParams());
                	Logger.ERROR("Failed open connection to bridge, reason: "+_msg);
                	if (i == connectionRetries) {
                		countDownLatch.setMessage(new Message (false,  IMessageConstants.c_RA_BRIDGE_CONNECTION_FAILURE,new Object[]{scStr}));
                		return;
                	}
                }
            		// After an exception `success` keeps its earlier false value, so both cases
            		// take the retry branch.
            		if (success){
	            		Logger.SYSTEM("Reverse RA Connection Try #"+i+" succeeded.");
	            		break;
	            } else {
	            	// we reach here for "false" and for "exception"
	            	if (i<connectionRetries) {
	            			Logger.ERROR("Reverse RA Connection Try #"+i+" has failed will try in "+i+ " second\\s.");
	            			Thread.sleep(i*1000L);
	            	}
	            }
            }
            
            // The forwarding loop sleeps i seconds after each try that returns error code 2 and
            // stops at the first other code.
            if (success) {
                // 2 means the local forwarding could not be opened
                short errCode = 2;
                for (int i=1; i<=connectionRetries; i++) {
	                	Logger.SYSTEM("Request Local Forwarding Try #"+i);
	                errCode = tc.requestLocalForwarding((TaskIdentifier) _params.get ("TaskIdentifier"), 
	                                     addressToBind, portToBind, hostToConnect, 
	                                     portToConnect, recordSession, 
	                                     auditType, protocolName, userName,
	                                     sessionLogExtension, silentTimeout);
	                if (errCode != 2) {
	                		Logger.SYSTEM("Request Local Forwarding Try #"+i+"succeeded.");
	                		break;
	                } else {
	                	Logger.ERROR("Request Local Forwarding Try #"+i+" has failed, will try in "+i+ " second\\s.");
	                	Thread.sleep(i*1000L);
	                }
                }
                // Code 2 after every try means the forwarding service is treated as disabled.
                if (errCode == 2)
                {
                    _msg = new Message (false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2040"});
                    countDownLatch.setMessage(new Message (false,  IMessageConstants.c_REVERSE_RA_SERVICE_DISABLED,new Object[]{}));
                    return;
                } else if (errCode == 1){
                
                    // Code 1 is reported as a tunnel that already exists; any other non-2 code
                    // leaves `_msg` as it was.
                    _msg = new Message (false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2049"});
                    countDownLatch.setMessage(new Message (false,  IMessageConstants.c_MSG_RRA_TUNNEL_ALREADY_EXISTS,null));
                    return;
                }
            } else {
            		// `failureReason` here comes from the last connection try.
            		_msg = new Message (false, IMessageConstants.c_TASK_RA_FAIL_CONNECT_TO_BRIDGE, new Object[]{failureReason});
            		countDownLatch.setMessage(new Message (false,  IMessageConstants.c_RA_BRIDGE_CONNECTION_FAILURE,new Object[]{scStr}));
            		return;
            }
        }
        catch (Exception e) {
            // Any unexpected exception, including parsing failures from `extractParams`, ends here
            // with a generic support message on the latch.
            _msg = new Message (false, IMessageConstants.c_TASK_INTERNAL_ERROR, new Object[]{"2039"});
            Logger.ERROR(_msg.getText(), e);
            countDownLatch.setMessage(new Message (false,  IMessageConstants.c_TASK_INTERNAL_ERROR,new Object[]{"If the problem reoccurs, contact the support organization."}));
            return;
        } finally {
            // Only a failed message re-queues the task.
            if (!_msg.is_success()) {
                 updateQ();                
            }
            // Runs on every path, including the early returns, so the waiting caller is always
            // released.
            countDown();
        }
    }
    
    /**
     * Fills the tunnel fields from the task map and the parameter vector. When a parameter name
     * repeats, the last match wins.
     */
    private void extractParams()
    {
        // `RA_PORT` is both the port bound here and the key `stop` uses for removal.
        portToBind = ((Integer)_params.get ("RA_PORT")).intValue();
        userName = (String)_params.get ("Username");
        vendorId = (String)_params.get ("DESTINATION_ID");
        TaskParameter tp;
        for (int i=0;i<_vecOfParameters.size();i++) {
            tp = (TaskParameter)_vecOfParameters.get(i);
            String name = tp.getName();
            if (name.equals("SERVICE_ID")) {
                protocolName = tp.getParentSelectionValue();
                // Session recording is on only when the flag equals "1" exactly.
                recordSession = tp.getIsRecordSessionRequired().equals("1");
                // `Short.parseShort` throws for a missing or non-numeric audit type.
                auditType = Short.parseShort(tp.getAuditType());
                sessionLogExtension = tp.getSessionLogExtension();
            } else if (name.equals("DAEMON_PORT")) {
                portToConnect = Integer.parseInt(tp.getValue());
            } else if (name.equals("SILENT_TIMEOUT_MILLIS")){
            		silentTimeout = Long.parseLong(tp.getValue());
            }
        }
    }
    
    /**
     * The null check lets an executer built without a latch still finish.
     */
    private void countDown() {
        if (countDownLatch != null) countDownLatch.countDown();
    }
}
