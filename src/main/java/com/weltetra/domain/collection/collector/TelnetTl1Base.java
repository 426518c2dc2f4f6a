package com.weltetra.domain.collection.collector;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.tool.ComplexCommand;
import com.weltetra.domain.collection.collector.tool.ConnectionStatus;
import com.weltetra.domain.collection.handler.CollectionParsingRule;
import com.weltetra.domain.collection.handler.CollectionRoutine;
import com.weltetra.domain.collection.handler.CollectionTextCommandList;
import com.weltetra.domain.collection.handler.CollectionTextCommandPart;
import com.weltetra.domain.collection.handler.ElementParsingRule;
import com.weltetra.domain.productline.LoginParam;
import com.weltetra.domain.productline.TelnetPLSettings;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Common base class for the Telnet and TL1 collectors.
 *
 */
public abstract class TelnetTl1Base extends CollectorThread implements
        ICollectorScript {

    /**
     * Command Handler
     */
    protected TelnetCollectorCommand tcmnd = null;

    /**
     * Telnet mode. Holds the Profile Line Telnet mode parameter.
     */
    protected char mode;

    /**
     * Holds the Connection type.
     */
    protected short connectionType;

    /**
     * Holds the prompt string. Marks the end of the output from the device.
     */
    protected String prompt;

    /**
     * Holds the prompt string that was set from script. could be null
     */
    protected String promptForScript = null;

    /**
     * Holds the Login Script Parameters.
     */
    protected Hashtable<String,LoginParam> htOfTemplateParam = new Hashtable<String,LoginParam>();

    protected String c_MODE ="Mode";
    protected String c_PROMPT = "Prompt";

    /**
     * Class Constructor.
     *
     * @param i_isForSerial
     *            Passed on to the collector thread.
     * @param i_src
     *            The sub request collector.
     * @param protocol
     *            The protocol type specifier.
     */
    public TelnetTl1Base(boolean i_isForSerial, SubRequestCollector i_src,
                         char protocol) {
        super(i_isForSerial, i_src, protocol);

        // set support 4 script API
        setData();
    }

    /**
     * Class copy constructor. Used for creating a new telnet/tl1 object with an existing telnet/tl1 object.
     *
     * @param i_oldTelnetTl1
     *            The telnet/tl1 object to copy from.
     */
    public TelnetTl1Base(TelnetTl1Base i_oldTelnetTl1) {
        super(i_oldTelnetTl1);

        // set support 4 script API
        setData();

        // copy data from old object
        port = i_oldTelnetTl1.port;
        setConnectionRetry(i_oldTelnetTl1.getConnectionRetry());
        retryDelay = i_oldTelnetTl1.retryDelay;
        setSingleCommandTimeout(i_oldTelnetTl1.getSingleCommandTimeout());
        mode = i_oldTelnetTl1.mode;
        connectionType = i_oldTelnetTl1.connectionType;
        prompt = i_oldTelnetTl1.prompt;
        loginScript = i_oldTelnetTl1.loginScript;
        logoutScript = i_oldTelnetTl1.logoutScript;
        htOfTemplateParam = i_oldTelnetTl1.htOfTemplateParam;
        charset = i_oldTelnetTl1.charset;
    }

    public TelnetTl1Base() {
        super();
    }

    /**
     * Creates a telnet session.
     * handle telnet and tl1
     */
    @Override
    protected ConnectionStatus connect() {
        try {
            tcmnd = new TelnetCollectorCommand(this);
            return tcmnd.connect();
        }
        catch (Exception e) {
            return new ConnectionStatus((short) 2);
        }
    }

    @Override
    protected boolean isSessionOpen() {
        return tcmnd.isSessionOpen();
    }

    /**
     * Closes the telnet session.
     *
     */
    @Override
    protected void disconnect() {
        try {
            if (tcmnd != null) {
                tcmnd.disconnect();
                tcmnd = null;
            }
        }
        catch (Exception e) {
            Logger.WARNING("", e);
        }
    }

    /**
     * Performs login to the device using the default site login. Part of the Script API of Telnet/Tl1 protocol.
     *
     * @return A list containing the initial prompt returned from the device,
     *         the operation success status and text describing error
     *         information (if applicable).
     */
    public Vector<String> doDefaultSiteLogin() {
        Logger.LOG("Got \"doDefaultSiteLogin\" command from script. ObjID: "
                + collectionObj.getID() + " CRId: " + crID + stringForDebug);

        ConnectionStatus connStatus = null;
        Vector<String> vec = new Vector<String>(3);

        try {
            if(tcmnd.isSessionOpen()){
                vec.add("");
                vec.add(String.valueOf(3));
                vec.add ("The session is already open" );
                return vec;
            }

            connStatus = tcmnd.standardConnect();

            if (connStatus.isSucceed()) {
                vec.add(connStatus.getConnectionPrompt());
                vec.add(String.valueOf(0));
                vec.add("");
                return vec;
            }
        }
        catch (Exception e) {
            Logger.WARNING("", e);
        }

        vec.add("");
        vec.add(String.valueOf(1));
        if (connStatus == null) {
            vec.add("Failed to connect to the device");
        }
        else {
            vec.add(connStatus.getStatusMsg());
        }

        return vec;
    }

    /**
     * Executes a single command on the device.
     *
     * @param command
     *            The command to run.
     * @param advancedCommandParams
     *            Advanced parameters for the command.
     * @return The raw data results of the command.
     * @throws Exception
     * @throws IOException
     */
    private Vector<SmartString> executeCommand(String command,
                                               String advancedCommandParams) throws IOException, Exception {

        Logger.LOG("execute command " + command + " advanced params: "
                + advancedCommandParams + stringForDebug);

        Vector<SmartString> vec = executeWelteTraCommand(command);
        if (vec != null) {
            return vec;
        }

        return tcmnd.executeCommand(command, advancedCommandParams);
    }

    /**
     * Executes a special WelteTra command for Scalar return value. These
     * commands support grabbing file content from the system, setting a static
     * value, and grabbing directory file list.
     *
     * @param command
     *            The command to run.
     * @return The file content of a WelteTra supported file, file list of a
     *         given directory or simple value that was given in the command.
     * @throws Exception
     *             Thrown when the file or directory could not be found.
     */
    public Vector<SmartString> executeWelteTraCommand(String command)
            throws Exception {

        Vector<SmartString> vec = null;
        RE reCmd;

        try {
            // create all REs needed for NN commands.
            String c_RE_NN_GFC = "^NN_GFC\\s+(\\S.*)";
            String c_RE_NN_SV = "^NN_SV\\s+(\\S.*)";
            String c_RE_NN_DIR = "^NN_DIR\\s+(\\S.*)";

            reCmd = new RE(c_RE_NN_GFC, RE.MATCH_MULTILINE);

            // Get File Content
            if (reCmd.match(command)) {

                File file = new File(reCmd.getParen(1));

                if (!file.exists()) {
                    throw new Exception(file + " does not exist");
                }

                // Read the file content. in case of failure vec will remain null
                SmartString data = HandleFiles.readToSmartString(file);

                if (data != null) {
                    vec = new Vector<SmartString>(1);
                    vec.add(data);
                }

            }
            else {

                reCmd = new RE(c_RE_NN_SV, RE.MATCH_MULTILINE);

                // Set Value
                if (reCmd.match(command)) {

                    SmartString value = new SmartString(reCmd.getParen(1));

                    vec = new Vector<SmartString>(1);
                    vec.add(value);

                }
                else {

                    reCmd = new RE(c_RE_NN_DIR, RE.MATCH_MULTILINE);

                    // Get Directory listing
                    if (reCmd.match(command)) {

                        File dir = new File(reCmd.getParen(1));

                        if (!dir.isDirectory()) {

                            throw new Exception(dir
                                    + " is not a directory or it is not exists");

                        }

                        String[] list = dir.list();

                        SmartString data = new SmartString();

                        for (int i = 0; i < list.length; i++) {
                            data.append(list[i] + "\r\n");
                        }

                        vec = new Vector<SmartString>(1);
                        vec.add(data);

                    }

                }

            }

        }
        catch (RESyntaxException re) {
            vec = null;
        }

        return vec;
    }

    /**
     * Executes a normal TCL routine, running its commands on the device and
     * parsing the results.
     *
     * @param cr
     *            The CollectionRoutine Object.
     * @return Returns true if the routine has completed successfully,
     *         otherwise false.
     * @throws Exception
     * @throws IOException
     */
    protected boolean executeTCL(CollectionRoutine cr) throws IOException, Exception {

        Logger.LOG("crID: " + crID + stringForDebug);

        Vector<CollectionTextCommandList> vecOfTCPL = cr.getCommandList();

        for (int j = 0; j < vecOfTCPL.size() && isRunning(); j++) {

            CollectionTextCommandList tcpl = vecOfTCPL.get(j);
            Vector<CollectionTextCommandPart> vecOfTCP = tcpl.getCommandPartsList();
            ComplexCommand complex = new ComplexCommand();

            String advancedCommandParams = null;

            Vector<String> tmpVec = new Vector<String>();

            for (int k = 0; k < vecOfTCP.size(); k++) {

                CollectionTextCommandPart TCP = vecOfTCP.get(k);

                if (TCP.getCommandType() == '\u0001') {

                    complex.add(TCP.getValue());

                } else if (TCP.getCommandType() == '\u0002') {

                    complex.add(complex.new argument(TCP.getValue()));
                    tmpVec.add(TCP.getValue());

                } else if (TCP.getCommandType() == '\u0003') {

                    advancedCommandParams = TCP.getValue();

                }
            }

            complex.setInstances(instanceWrapper.getPartialInstanceList(tmpVec));

            while (complex.hasNext() && isRunning()) {

                String command = complex.getNext();
                instanceEntity.set_indexList(markTheInstance(complex.getCurrentEntityIndexs()));

                Logger.LOG("found command: " + command
                        + " advanced params " + advancedCommandParams
                        + stringForDebug);

                try {

                    if (!tcpl.hasReturnValue()) {
                        executeCommand(command, advancedCommandParams);
                        continue;
                    }

                    Vector<SmartString> result = executeCommand(command,
                            advancedCommandParams);

                    if (result != null) {

                        for (int i = 0; i < result.size() && isRunning(); i++) {

                            SmartString s = result.get(i);

                            if (!parse(cr, s)){
                                return false ;
                            }
                        }
                    }
                } catch (IOException ioe) {

                    String str = MessageFormat.format(
                            "Failed to execute command {0}", new Object[]{command});
                    Logger.ERROR(str);

                    statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
                            '\u0005', str);
                    statusHandler.setStatus('\u0004', "");
                    throw new IOException();

                }
                catch (Exception e) {

                    String str = MessageFormat.format(
                            "Failed to execute or parse command {0}", new Object[]{command});
                    statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
                            '\n', str);
                    statusHandler.setStatus('\u0004', "");

                    Logger.ERROR("Fail execute command\\Parsing \"" + command + "\" \""
                            + advancedCommandParams + "\""
                            + stringForDebug, e);
                }
            }
        }
        return true;
    }

    /**
     * Determines if a CollectionRoutine should still be be run, if there are more
     * instances in the routine.
     *
     * @param cr
     *            The CollectionRoutine object.
     * @return Returns true if the CollectionRoutine needs to continue to run.
     */
    @Override
    protected boolean isNeedToContinue(CollectionRoutine cr) {

        if (instanceWrapper.isContainSpecificInstanceList()) {

            CollectionParsingRule cpr = cr.getParsingRulesHeader();

            if (check(cpr)) {
                return true;
            }

            cpr = cr.getParsingRulesFooter();

            if (check(cpr)) {
                return true;
            }

            cpr = cr.getParsingRulesEntry();

            if (check(cpr)) {
                return true;
            }

            return false;

        }

        return true;
    }

    /*
     * Checks whether any index or property parsing rule of the given
     * CollectionParsingRule has a return value.
     */
    private boolean check(CollectionParsingRule cpr) {

        if (cpr == null) {
            return false;
        }

        Vector<ElementParsingRule> vecOfPR = null;

        vecOfPR = cpr.getIndexParsingRules();
        if (vecOfPR != null) {

            for (int i = 0; i < vecOfPR.size(); i++) {

                ElementParsingRule epr = vecOfPR.get(i);

                if (epr.hasReturnValue()) {
                    return true;
                }
            }
        }

        vecOfPR = cpr.getPropertyParsingRules();

        if (vecOfPR != null) {

            for (int i = 0; i < vecOfPR.size(); i++) {

                ElementParsingRule epr = vecOfPR.get(i);

                if (epr.hasReturnValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the mode of the device.
     *
     * @return The mode.
     */
    protected char getMode() {
        return mode;
    }

    /**
     * Returns the connection type.
     * @return The connection type.
     */
    protected short getConnectionType(){
        return connectionType;
    }

    /**
     * Returns the prompt. The returned prompt also factors in the promptForScript
     * the prompt set from script through the setPrompt API call. In the case of
     * the promptForScript not being null the promptForScript will be returned.
     * Otherwise, the general prompt will be returned.
     * @return The prompt.
     */
    protected String getPrompt() {
        return promptForScript == null ? prompt : promptForScript;
    }

    /**
     * Cannot handle Get Column type. Sets status symbolizing the error.
     *
     * @param cr
     *            The CollectionRoutine object.
     * @return Always false in order to abort the routine.
     */
    @Override
    protected boolean handleGCType(CollectionRoutine cr) {
        statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
                                '\b', "The collection routine can't be \"get column\" " );
        statusHandler.setStatus('\u0004', "");
        Logger.ERROR("The collection routine can't be \"get column\" " + stringForDebug);
        return false;
    }

    /**
     * Cannot handle Get Scalar type. Sets status symbolizing the error.
     *
     * @param cr
     *            The CollectionRoutine object.
     * @return Always false in order to abort the routine.
     */
    @Override
    protected boolean handleGSType(CollectionRoutine cr) {
        statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
                                '\b', "The collection routine can't be \"get scalar\" " );
        statusHandler.setStatus('\u0004', "");
        Logger.ERROR("The collection routine can't be \"get scalar\" " + stringForDebug);
        return false;
    }

    /**
     * Cannot handle DA Read type. Sets status symbolizing the error.
     *
     * @param cr
     *            The CollectionRoutine object.
     * @return Always false in order to abort the routine.
     */
    @Override
    protected boolean handleDAReadType(CollectionRoutine cr) {
        statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName,
                                '\b', "The collection routine can't be DA Read");
        statusHandler.setStatus('\u0004', "");
        Logger.ERROR("The collection routine can't be DA Read" + stringForDebug);
        return false;
    }

    /**
     * Handles a generic TCL cr routine.
     *
     * @param cr
     *            The CollectionRoutine object.
     * @return True if the routine has completed successfully, otherwise false.
     */
    @Override
    protected boolean handleTCLType(CollectionRoutine cr) {

        // TCL - Create session and run all commands
        promptForScript = null; // promptForScript should be set only for current session

        for (int i = 0; i < getConnectionRetry(); i++) { // try to execute up to connectionRetry times

            if (i != 0) {

                if (!connectIfNeed().isSucceed()) { // fail to connect
                    return false;
                }
            }

            try {

                return executeTCL(cr);

            }
            catch (IOException ioe) {
                sleepPlease(i);
                disconnect();
            } catch (Exception e) {
                statusHandler.addStatus(collectionObj.getID(), cr.getID(), crName, '\u0004',
                                        "Error in executing the Collection Routine:" + e.getMessage());
                statusHandler.setStatus('\u0004', "");
                Logger.ERROR("Failed to execute TCL routine" + stringForDebug, e);
                return true;
            }
        }

        return (connectIfNeed().isSucceed());


    }

    /**
     * Supports all the API items as defined in the public interface.
     */
    @Override
    public void setData() {
        super.setData();// common for both TL1 and Telnet
    }

    /**
     * Establishes a telnet connection to the server. of the TelnetTl1
     * @return A list containing the initial prompt returned from the device,
     *         the success/failure status of the operation, and a text
     *         description of the error (if applicable).
     *
     */
    public Vector<String> telnetConnect() {

        Vector<String> vec = new Vector<String>(3);

        // not supported on a secured connection
        if (this.getConnectionType() == 2) {
            vec.add("");
            vec.add(String.valueOf(5));
            vec.add(MessageFormat.format("The API {0} can't execute on telnet secured connection",
                                         new Object[]{"telnet connect"} ));
        } else if (tcmnd.isSessionOpen()){ // check if connection is open

            vec.add("");
            vec.add(String.valueOf(3));
            vec.add("The session is already open");

        }else if (tcmnd.openSession(new Integer(0))) {// try to open connection

            String data = tcmnd.getPromptFromDevice(promptForScript);

            if (data == null) {
                tcmnd.closeSession();
                vec.add("");
                vec.add(String.valueOf(1));
                vec.add("Failed to open connection to the device");
            } else {
                vec.add(data);
                vec.add(String.valueOf(0));
                vec.add("");
            }
        } else { // telnet connection failed
            tcmnd.closeSession();
            vec.add("");
            vec.add(String.valueOf(1));
            vec.add("Failed to open connection to the device");
        }

        return vec;
    }

    /**
     * Sends a command to the device, running against an already connected
     * session. Part of the Script API.
     *
     * @param command
     *            The command to run
     * @return A list containing all of the data results, the operation
     *         success/failure status and a text description of the error (if
     *         applicable).
     */
    public Vector telnetGetCommandResult(String command) {

        Vector<Object> vec = new Vector<Object>(3);

        Logger.LOG("Got \"sendCommand(" + command + ")\" command from script. ObjID: "
                + collectionObj.getID() + " CRId: " + crID + stringForDebug);

        try {

            vec.add(tcmnd.executeCommand(command, null));
            vec.add(String.valueOf(0));
            vec.add("");
            return vec;

        }
        catch (Exception ioe) {
            Logger.ERROR("failed to get telnet command results for " + command);
            vec.add("");
            vec.add(String.valueOf(1));
            vec.add("Failed to execute the command " + command);
            return vec;
        }

    }

    /**
     * Supports getting Telnet specific details of this profile line. Part of
     * the Script API of Telnet/Tl1 protocol.
     *
     * @return A table of key - value String pairs.
     */
    public Hashtable<String, String> telnetGetInfo() {

        Logger.LOG("Got \"telnetGetInfo()\" command from script. ObjID: "
                + collectionObj.getID() + " CRId: " + crID + stringForDebug);

        Hashtable<String, String> ht = new Hashtable<String, String>(7);

        ht.put("Port", String.valueOf(port)); // String
        ht.put(c_MODE, String.valueOf((int) mode));
        ht.put(c_PROMPT, String.valueOf(getPrompt()));
        ht.put("ConnectionReties", String.valueOf(getConnectionRetry())); // String
        ht.put("RetryDelay", String.valueOf(retryDelay)); // String
        ht.put("SingleCommandTimeOut",String.valueOf(getSingleCommandTimeout())); // String
        ht.put("ConnectionType", String.valueOf(connectionType));

        return ht;
    }

    /**
     * Supports getting the Login Script Parameters of this site. Part of the
     * Script API of Telnet/Tl1 protocol.
     *
     * @return A list of key - value pairs.
     */
    public Vector<String> telnetGetLoginParams() {

        Logger.LOG("Got \"telnetGetLoginParams()\" command from script. ObjID: "
                + collectionObj.getID() + " CRId: " + crID + stringForDebug);

        Vector<String> vec = new Vector<String>(2);
        int key = 0;
        LoginParam profileParam;
        try {
            profileParam = htOfTemplateParam.get(String.valueOf(key));
            while (profileParam != null) {
                vec.add(profileParam.get_prompt());
                vec.add(profileParam.get_value());
                profileParam = htOfTemplateParam.get(String.valueOf(++key));
            }
        }
        catch (NullPointerException npe) {
        }
        return vec;
    }

    /**
     * Returns the prompt that was set from profile line
     * @return The prompt. either general prompt or
     * prompt set from script if was.
     */
    public String telnetGetPrompt() {
        return promptForScript == null ? prompt : promptForScript;
    }

    /**
     * Sets the prompt to be used for the current
     * CollectionRoutine only. Whenever new CollectionRoutine runs the promptForScript is
     * reset to null. And returns to the general site prompt.
     *
     * @param newPrompt
     *            The new prompt to set for the current CollectionRoutine only.
     * @return The old prompt that was set from profile line
     *         or prompt that was set by script by user
     */
    public String telnetSetPrompt(String newPrompt) {
        Logger.LOG("Got \"set prompt(" + newPrompt + ")\" command."
                + stringForDebug);
        String oldPrompt = promptForScript;
        promptForScript = newPrompt;
        return oldPrompt == null ? prompt
                :  oldPrompt;
    }

    /**
     * Updates the local Telnet/TL1 settings from the Profile Line settings.
     *
     * @param plsetting
     *            The Profile Line Settings for this line.
     * @param i_deviceIP
     *            The device address to use, or null to keep the current host.
     */
    protected void updatePLSetting(TelnetPLSettings plsetting,String i_deviceIP) {
        if(i_deviceIP!=null)
            host = i_deviceIP;
        port = Integer.parseInt(plsetting.get_port());
        setConnectionRetry(plsetting.getConnectionsRetry());

        retryDelay = plsetting.getRetryDelay();
        setSingleCommandTimeout(plsetting.getSingleCommandTimeout());
        mode = plsetting.get_mode();

        // change site settings by profile line settings

        prompt = plsetting.get_waitUntil();
        loginScript = plsetting.get_loginScr();
        logoutScript = plsetting.get_logoutScr();
        loginType = plsetting.getLoginType();
        logoutType = plsetting.getLogoutType();

        htOfTemplateParam = plsetting.get_profileParams();
        connectionType = plsetting.getConnectionType();
        charset = plsetting.getCharset();
    }

    // TELNET SPECIFIC METHODS:

    /**
     * Supports sending a command to a Telnet device and returning the results, starting at an already connected session.
     * Part of the Script API of Telnet/Tl1 protocol.
     *
     * @param command
     *            The command to run.
     * @param EnterReq
     *            Indicates if an Enter needs to be sent to the device.
     * @param MaxPages
     *            Maximum pages to read.
     * @param EndIndicator
     *            Marks the end of the command result.
     * @param TimeOut
     *            How long to wait before timing out.
     * @param Prompt
     *            The Server Prompt.
     *
     * @return A vector list of strings. The first element is the data from the device.
     *         The second element is the operation result. The third element
     *         (if applicable) is the error description.
     */
    public Vector telnetGetAdvCommandResult(String command, String EnterReq, String MaxPages,String NextPageKey,
                                            String ExitKey, String EndIndicator, String TimeOut, String Prompt,
                                            String AutoWrap,String LenWrap,String IgnorePrompt) {

        Vector<Object> vec = new Vector<Object>(3);

        Logger.LOG("Got \"sendAdvCommand(" + command + " " + EnterReq + " "
                + MaxPages + " " + NextPageKey + " " + ExitKey + " " + EndIndicator + " "
                + TimeOut + " " + Prompt + " " + AutoWrap + " " + LenWrap + ")"
                + "\" command from script. ObjID: " + collectionObj.getID()
                + " CRId: " + crID + stringForDebug);

        try {
            vec.add(tcmnd.executeCommand(command, EnterReq, MaxPages,
                                         NextPageKey,ExitKey,EndIndicator, TimeOut, Prompt, AutoWrap,LenWrap,IgnorePrompt));
            vec.add(String.valueOf(0));
            vec.add("");
            return vec;
        } catch (Exception ioe) {
            Logger.ERROR("failed to get telnet advanced command result ",ioe);
            vec.add("");
            vec.add(String.valueOf(1));
            vec.add("Failed to execute the command " + command);
            return vec;
        }
    }

    public String connectForMe()  {

        try {
            tcmnd = new TelnetCollectorCommand(this);
            return tcmnd.standardConnect().getConnectionPrompt();
        } catch (Exception e) {
            Logger.WARNING("failed to create standart tenet connection ", e);
            return null;
        }

    }

    public Vector<SmartString> executeCommand(String command, String EnterReq,
                                              String MaxPages,String NextPageKey,String ExitKey, String EndIndicator,
                                              String TimeOut,String Prompt,
                                              String AutoWrap,String LenWrap,String IgnorePrompt) {
        try {
            return tcmnd.executeCommand(command, EnterReq, MaxPages,NextPageKey,ExitKey,
                                        EndIndicator,TimeOut,Prompt,AutoWrap,LenWrap, IgnorePrompt);
        } catch (Exception e) {
            Logger.WARNING("", e);
        }
        return null;
    }
    
    @Override
	protected void clearTelnetScreen() {
		if (tcmnd != null && tcmnd.getConnector() != null) {
			// clear screen
			tcmnd.getConnector().getTelnetObject().vt100.clearLines(0, 23);

			tcmnd.getConnector().getTelnetObject().vt100.setClearOnce(false);
		}
	}
	
	@Override
	protected void resetScriptParams() {
		promptForScript = null;
		super.resetScriptParams();
	}

}
