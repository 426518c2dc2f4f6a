/*
 * Runs a generated script as a child process and serves it as a command peer over its pipes. The
 * activation code is wrapped with header, protocol and footer components into a temporary file,
 * and a subclass starts the interpreter. runMain then exchanges char-7-delimited commands over
 * stdin and stdout, while stderr is copied on a background thread. init() must run before
 * execute() or runMain(), because init creates the process and the streams runMain reads. Commands
 * are either handled here (setResult, setError, scriptFinished) or passed to the collector through
 * ApiInvoke, and the outcome is left in result and the error flag. terminate() may be called from
 * another thread, such as a timeout job, and closes the streams to unblock runMain.
 */
package com.weltetra.domain.collection.script;

import com.weltetra.common.tool.ByteUtils;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.collection.collector.CustomCollector;
import com.weltetra.domain.collection.collector.DBICollector;
import com.weltetra.domain.collection.collector.FtpCollector;
import com.weltetra.domain.collection.collector.OPCCollector;
import com.weltetra.domain.collection.collector.SnmpCollector;
import com.weltetra.domain.collection.collector.SnmpEventsCollector;
import com.weltetra.domain.collection.collector.SyslogCollector;
import com.weltetra.domain.collection.collector.TL1Collector;
import com.weltetra.domain.collection.collector.TelnetCollector;
import com.weltetra.domain.collection.collector.WMICollector;
import com.weltetra.domain.collection.collector.scriptapi.ICollectorScript;
import com.weltetra.domain.collection.collector.tool.IConstant;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Script runner class.
 * Executes the script and processes the script's output.
 * Extend with more specific scripts running classes, like VBScript
 */
public abstract class StdScript implements IConstant{
    /**
     * Set by the subclass's createProcess; init and runMain read it, and runMain sets it to null
     * at the end.
     */
    protected Process scriptProc = null;
    private SmartString scriptStr;
    /**
     * Collector whose methods the script calls through executeCmd; runMain sets it to null at the
     * end.
     */
    private ICollectorScript interfaceClass;
    /**
     * Outcome of the run: either the setResult arguments, or one message whose first char is a
     * control char (1, 14 or 15, depending on where the error was detected).
     */
    public Vector<SmartString> result;
    /**
     * Collects script output that is not part of a command, plus stderr text, but only when
     * storePrint is on.
     */
    public SmartString debugPrint;
    protected boolean storePrint = true;
    private BufferedInputStream inStream = null;
    private BufferedOutputStream outStream = null;
    /**
     * Volatile because terminate() sets it from another thread while receive, receiveError and
     * runMain poll it.
     */
    private volatile boolean isScriptTerminated = false;
    private boolean wasError = false;
    /**
     * Subclass constructors set this after super() returns, so it is still null inside this
     * constructor. It selects both the file extension and the script components.
     */
    protected String scriptTypeSuffix;
    /**
     * Set by init; StdScriptTimeoutJob reads it for logging.
     */
    String fName; //script file name
    SmartString readBuffer = null; //script generated data buffer
    private BufferedInputStream errStream = null; //script generated data buffer
    private String charset = "";

    /**
     * Initializes the script and makes it ready to run
     * @param activation - activation code
     * @param cIfsClass  - interface class that the script will interact with. Should not require modifications
     * @param newCharset - charset used by the script
     */
    public StdScript(String activation, ICollectorScript cIfsClass, String newCharset) {
        interfaceClass = cIfsClass;
        scriptStr = new SmartString(activation);
        result = new Vector<SmartString>();//contain error if something goes wrong
        isScriptTerminated = false;
        debugPrint = new SmartString();
        charset = newCharset;
        // Print output and stderr are copied into debugPrint only when the configuration enables
        // it.
        storePrint = ConfigurationParameters.getInstance().isDebugPerl();
        SiteManagerFactory.getSiteManager();
            // Loads the static script components from the configuration directory; createFile
            // later assembles them.
            StaticScriptContent.init(SiteManager.getPathForConfiguration());
    }

    /**
     * Creates a script file with the activation code
     * @param script activation to be written to the file
     * @return - the filename of the script
     */
    private String createScriptFile(SmartString script) {
        // A null or empty activation gives null, which init reports with "There is no script to
        // run".
        if (script != null && script.length() > 0) {
            // The path is a per-object key from FileKeyFactory followed by the subclass suffix,
            // for example the key plus ".vbs".
            String fName = new String(FileKeyFactory.getFileKey(this).getFullPathKey());
            fName += scriptTypeSuffix;
            if (createFile(fName, script)) {
                return fName;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs the activation. To be implemented by each script class.
     * @param fileName the script file to run
     */
    protected abstract void createProcess(String fileName) throws IOException;

    /**
     * Deletes the temporary script file
     * @param i_fileName the file to be deleted
     * @return true if the script was deleted. False in case something went wrong
     */
    private boolean deleteFile(String i_fileName) {
        // File.delete reports failure by returning false. The catch covers exceptions such as a
        // null name, which occurs when init wrote no file.
        try {
            File FileToDelete = new File(i_fileName);
            boolean flag = FileToDelete.delete();
            FileToDelete = null;
            return flag;
        } catch (Exception se) {
            Logger.ERROR("failed to delete script file:"+i_fileName, se);
            return false;
        }
    }


    /**
     * Executes the command of the script with the specified parameters.
     *
     * @param cmd command to execute
     * @param params parameters for the command
     * @return the command output
     */
    private SmartString executeCmd(String cmd, SmartString[] params) {
        SmartString retStr = null;

        // Passes the command name and params to ApiInvoke against the collector. A null or empty
        // return vector makes this method return null, which runMain treats as a corrupt command.
        ApiInvoke ev = new ApiInvoke(interfaceClass);
        Vector<Object> retVec = ev.directInvoke(cmd.toString(), params);

        if (retVec == null || retVec.size() == 0) {
            return retStr;
        } else {
            Object[] o = retVec.toArray();

            retStr = new SmartString();
            // The reply starts with two char-7-terminated fields. These are elements 1 and 2 of
            // the returned vector when it has exactly three elements, otherwise "0" and an empty
            // field.
            if (o.length != 3) {
                retStr.append("0" + (char) 7 + (char) 7);
            } else {
                retStr.append(o[1].toString() + (char) 7 + o[2].toString() + (char) 7);
            }

            // Element 0 is the payload; when it is null, only the two header fields are sent.
            if (o[0] == null) {
                return retStr;
            } else if (o[0] instanceof Map) {
                // Map entries become key TAB value pairs joined by TAB, in the map's iteration
                // order. For example, {a=1, b=null} adds "a\t1\tb\t"; a null value leaves its slot
                // empty.
                Map ht = (Map) o[0];
                Set s = ht.keySet();
                Iterator it = s.iterator();
                while (it.hasNext()) {
                    String sKey = it.next().toString();
                    retStr.append(sKey + (char) 9);

                    Object vObj = ht.get(sKey);
                    if (vObj != null) {
                        retStr.append(vObj.toString());
                    }

                    if (it.hasNext()) {
                        retStr.append((char) 9);
                    }
                }
            } else if (o[0].getClass() == Vector.class) {
                Vector vt = (Vector) o[0];
                for (int i = 0; i < vt.size(); i++) {
                    Object subObj = vt.get(i);
                    if (subObj != null) {
                        if (subObj.getClass() == String.class) {
                            retStr.append((String) subObj);
                        } else {//assume smart string
                            retStr.append(subObj.toString());
                        }
                    }

                    if (i + 1 < vt.size()) {
                        retStr.append((char) 8);
                    }
                }
            } else if (o[0].getClass() == String.class) {
                retStr.append((String) o[0]);
            } else if (o[0].getClass() == SmartString.class) {
                retStr.append((SmartString) o[0]);
            } else if (o[0].getClass() == Integer.class) {
                retStr.append(String.valueOf(o[0]));
            } else if (o[0].getClass() == Long.class) {
                // Payload types not listed here, such as Double, add nothing after the header.
                retStr.append(String.valueOf(o[0]));
            }
            return retStr;
        }
    }

    /**
     *
     * @return true if there was an error, false otherwise
     */
    protected synchronized boolean isError() {
        return wasError;
    }

    /**
     * Checks if the script was externally terminated (usually by timeout). This does not include internal errors or normal finish.
     * @return true if the script was terminated externally
     */
    protected synchronized boolean isScriptTerminated(){
        return isScriptTerminated;
    }


    /**
     * Maps the collector's exact runtime class to its protocol script component. Subclasses of
     * these collectors and any other class give null.
     */
    private ScriptComponent getProtocolComponentByInterfaceClass(){
        ScriptComponent protocolComponent = null;

        if (interfaceClass != null){
            if(interfaceClass.getClass() == TelnetCollector.class){
                protocolComponent =  ScriptComponent.TELNET_API;
            }else if(interfaceClass.getClass() == TL1Collector.class){
                protocolComponent = ScriptComponent.TL1_API;
            }else if(interfaceClass.getClass() == SnmpCollector.class){
                protocolComponent = ScriptComponent.SNMP_API;
            }else if(interfaceClass.getClass() == SyslogCollector.class){
                protocolComponent = ScriptComponent.SYSLOG_API;
            }else if(interfaceClass.getClass() == FtpCollector.class){
                protocolComponent = ScriptComponent.FTP_API;
            }else if(interfaceClass.getClass() == SnmpEventsCollector.class) {
                protocolComponent = ScriptComponent.SNMP_EVENTS_API;
            }else if(interfaceClass.getClass() == WMICollector.class) {
                protocolComponent = ScriptComponent.WMI_API;
            }else if(interfaceClass.getClass() == DBICollector.class) {
                protocolComponent = ScriptComponent.DBI_API;
            }else if(interfaceClass.getClass() == CustomCollector.class){
                protocolComponent = ScriptComponent.CUSTOM_API;
            }else if(interfaceClass.getClass() == OPCCollector.class){
                protocolComponent = ScriptComponent.OPC_API;
            }
        }
        return protocolComponent;
    }
    /**
     * Creates a script file. Write the protocol libraries and the fileContent to the file
     * @param i_filePath the name of the file
     * @param i_fileContent the activation code
     * @return true if the file was created, false otherwise
     */
    protected boolean createFile(String i_filePath, SmartString i_fileContent) {

        // Makes sure the file and its parent directories exist before anything is appended; if
        // that fails, nothing is written.
        if (newGetFile(i_filePath) == null) {
            return false;
        }

        ScriptComponent protocolComponent =  getProtocolComponentByInterfaceClass();

        // Each component is looked up by the subclass's suffix, so the same collector gets a
        // different library for each script language.
        String baseHeader = StaticScriptContent.getComponent(ScriptComponent.SCRIPT_HEADER, scriptTypeSuffix);
        String baseProtocol = StaticScriptContent.getComponent(protocolComponent, scriptTypeSuffix);
        String baseFooter = StaticScriptContent.getComponent(ScriptComponent.SCRIPT_FOOTER, scriptTypeSuffix);

        String customerHeader = StaticScriptContent.getComponent(ScriptComponent.CUSTOMER_HEADER, scriptTypeSuffix);
        String customerFooter = StaticScriptContent.getComponent(ScriptComponent.CUSTOMER_FOOTER, scriptTypeSuffix);

        // The base header, protocol and footer are mandatory and the customer header and footer
        // are optional. If a mandatory part is missing, no content is written.
        if (baseHeader != null && baseProtocol != null && baseFooter != null) {
            // Parts are written in this order: base header, customer header, protocol, activation
            // code, customer footer, base footer.
            HandleFiles.writeToFile(i_filePath, baseHeader, true, true); //write base header
            if (customerHeader != null) {//write customer header
                HandleFiles.writeToFile(i_filePath, customerHeader, true, true);
            }
            HandleFiles.writeToFile(i_filePath, baseProtocol, true, true);
            HandleFiles.writeToFile(i_filePath, i_fileContent.toString(), true, true);
            if (customerFooter != null) {
                HandleFiles.writeToFile(i_filePath, customerFooter, true, true);
            }
            HandleFiles.writeToFile(i_filePath, baseFooter, true, true);

            return true;
        }else{
            Logger.ERROR("A compulsary script component was found to be missing");
        }
        return false;
    }

    /**
     * Returns the existing file, or creates the missing parent directories and an empty file. Any
     * exception is logged and gives null.
     */
    private File newGetFile(String fullPath) {
        try {
            File file = new File(fullPath);
            if (!file.exists()) {
                String fileDir = file.getParent();
                File dirs = new File(fileDir);
                dirs.mkdirs();

                file.createNewFile();
            }

            return file;
        } catch (Exception ex) {
            Logger.ERROR(ex.getMessage());
        }

        return null;
    }

    /**
     * Parses the output of the script and extracts the API function name and arguments
     * @param b SmartString command to be parsed (command execution name+parameters delimited by the delimiter sequence)
     * @param cmd StringBuffer a buffer to be filled with the command execution name
     * @return    SmartString[] - the extracted arguments if available. Null if no arguments.
     */
    private SmartString[] parseParams(SmartString b, StringBuffer cmd) {
        // The buffer starts with the 4-byte command marker that receive keeps, so the name starts
        // at index 4 and ends at the first char 7. Everything after that is char-7-separated
        // arguments.
        try {
            int idx = 0;
            int count = 0;
            String deli = String.valueOf((char) 7);

            idx = b.indexOf(deli, 4);
            int lastIdx = idx;
            // No char 7 means a command without arguments: marker + "scriptFinished" gives cmd
            // "scriptFinished" and null params.
            if (idx == -1) {
                cmd.insert(0, b.substring(4, b.length()));
                return null;
            } else {
                cmd.insert(0, b.substring(4, lastIdx));
            }

            // Counts the delimiters from the first one onward. This equals the number of
            // arguments, because the last argument follows the final delimiter with no terminator
            // of its own.
            while (idx != -1) {
                idx = b.indexOf(deli, idx + 1);
                count++;
            }

            // Worked example: marker + "f", char 7, "a", char 7, "b" sets cmd to "f" and counts 2.
            // It then takes "a" between the two delimiters and "b" after the last one.
            lastIdx += 1;
            idx = b.indexOf(deli, lastIdx);
            SmartString[] params = new SmartString[count];
            count = 0;
            while (idx != -1) {
                params[count] = b.subSmartString(lastIdx, idx);
                lastIdx = idx + 1;
                idx = b.indexOf(deli, lastIdx);
                count++;
            }

            // lastIdx is at least 1 here, so the tail after the last delimiter always becomes the
            // final argument, even if it is empty.
            if (lastIdx >= 0) {
                params[count] = b.subSmartString(lastIdx, b.length());
            }

            return params;
        } catch (Exception e) {
            // The command name is cleared so that no partial name is left in the caller's buffer.
            cmd.delete(0, cmd.length());
            Logger.ERROR("Failed to parse the data from the script.", e);
            return null;
        }
    }

    /**
     * Receives data from the script
     * @return - the data sent from the script
     * @throws java.io.IOException
     */
    private SmartString receive() throws IOException {
        SmartString retStr = new SmartString();

        if (inStream == null) {
            throw new IOException("Invalid input stream.");
        }

        // Reads stdout in chunks of up to 10240 bytes. Until the 4-byte command marker appears,
        // bytes are print output and go only to debugPrint. From the marker's last position in
        // that chunk onward, bytes form the command, and reading continues until a chunk ends with
        // the two fixed end bytes.
        byte[] rBuf = new byte[10240];
        int len = 0;
        long totalLen = 0;
        boolean doCmd = false;
        int lastPtr = -1;

        do {
            len = inStream.read(rBuf);
            if (len > 0) {
                totalLen += len;
                if (!doCmd) {
                    lastPtr = ByteUtils.lastIndexOf(ByteUtils.getSubByteArray(rBuf, 0, len), ((char) 1
                            + "" + (char) 3 + "" + (char) 3 + "" + (char) 7).getBytes());
                    if (lastPtr != -1) {
                        doCmd = true;
                        if (storePrint) { 
                            debugPrint.append(rBuf, 0, lastPtr);
                        }
                        // When the end bytes arrive in the same chunk as the marker, the command
                        // is already complete; the trailing terminator is cut off and the loop
                        // stops.
                        if (rBuf[len - 2] == (byte) (15 + 69) && rBuf[len - 1] == (byte) (9 - 8)) {
                            retStr.append(rBuf, lastPtr, len - 3);
                            break;
                        } else {
                            retStr.append(rBuf, lastPtr, len);
                        }
                    } else {
                        if (storePrint)
                            debugPrint.append(rBuf, 0, len);
                    }
                } else {
                    // The end bytes count only as the last two bytes of a read; len >= 2 guards
                    // against a one-byte read.
                    if (len >= 2 && rBuf[len - 2] == (byte) (15 + 69) && rBuf[len - 1] == (byte) (9 - 8)) {
                        retStr.append(rBuf, 0, Math.max(0, len - 3));
                        break;
                    } else {
                        retStr.append(rBuf, 0, len);
                    }
                }

            } else {
                // A read of 0 or -1 ends the loop. This includes end of stream after terminate()
                // has closed the pipe.
                break;
            }
            if (isScriptTerminated) break;
        } while (true);

        // Null means the stream ended with no data at all, which stops runMain. An empty non-null
        // buffer means only print output was read, and runMain reads again.
        if (totalLen == 0) {
            retStr = null;
        }

        return retStr;
    }

    /**
     * Receives the error output of the script
     * @param ioIn the error stream of the script
     * @return the error output with non-printable characters replaced
     * @throws IOException
     */
    private SmartString receiveError(BufferedInputStream ioIn) throws IOException {
        SmartString retStr = new SmartString();

        if (ioIn == null) {
            throw new IOException("Invalid input stream.");
        }

        byte[] rBuf = new byte[10240];
        int len = 0;
        long totalLen = 0;

        do {
            len = ioIn.read(rBuf);
            if (len <= 0) {
                break;
            }

            retStr.append(rBuf, 0, len);
            if (storePrint)
            {
                debugPrint.append(rBuf, 0, len);
            }
            totalLen += len;
        } while (len == 10240 && ioIn.available() > 0 && isScriptTerminated == false);

        if (totalLen == 0) {
            retStr = null;
        }

        return clearBinaryData(retStr);
    }

    /**
     * Clears binary data from the SmartString
     * @param str
     * @return
     */
    private SmartString clearBinaryData(SmartString str) {
        SmartString ret = new SmartString();
        // getBytes uses the platform default charset. Every byte outside printable ASCII, except
        // tab, LF and CR, becomes one space, so a character encoded as two bytes becomes two
        // spaces.
        byte[] bytes = str.toString().getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] > 31 && bytes[i] < 127) || (bytes[i] == 9 || bytes[i] == 10 || bytes[i] == 13)) {
                ret.append((char) bytes[i]);
            } else {
                ret.append(" ");
            }
        }
        return ret;
    }

    /**
     * The run method should call this method which runs the script
     */
    public void execute() {
        // Any exception that escapes runMain is logged and not rethrown.
        try {
            runMain();
        } catch (Exception e) {
            Logger.ERROR("unexpected error in stdScript.execute", e);
        }
    }

    /**
     * Initialize the activation and runs it
     */
    void init() {
        // Must run before runMain: it writes the script file, starts the process through the
        // subclass and wraps its three streams. Failures are stored in result and the error flag,
        // which makes runMain skip both the handshake and the command loop.
        fName = createScriptFile(scriptStr);
        Logger.LOG("Init script. script file name: " + fName);
        if (fName != null && fName.length() > 0) {
            try {
                createProcess(fName);
                Logger.LOG("Process Created");
                outStream = new BufferedOutputStream(
                        scriptProc.getOutputStream());
                inStream = new BufferedInputStream(
                        scriptProc.getInputStream());
                // Wraps the in-memory copy, so available() below counts only what the drain thread
                // has copied so far.
                errStream = new BufferedInputStream(
                        drainInBackground(scriptProc.getErrorStream()));

                // Error text printed during start-up marks the run as failed. The text replaces
                // any result and is stored with a char 15 prefix.
                if (errStream != null && errStream.available() > 0) {
                    readBuffer = receiveError(errStream);

                    if (readBuffer != null && readBuffer.length() > 0) {
                        setErrorState(true);

                        result.clear();
                        SmartString sm = new SmartString(String.valueOf((char) 15));
                        sm.append(readBuffer);
                        result.addElement(sm);
                    }
                }
            } catch (Exception e) {
                Logger.ERROR("Error in executing script " + interfaceClass.getGeneralInfo(), e);

                // Launch failures, such as an IOException from createProcess, are stored with the
                // same char 15 prefix plus the exception message.
                result.addElement(new SmartString(new StringBuilder().append(String.valueOf((char) 15))
                        .append("Script execution error").append(":").append(e.getMessage())
                        .toString()));
                setErrorState(true);
            }
        } else {
            Logger.ERROR("Error in executing script "
                    + interfaceClass.getGeneralInfo());
            // A missing script file is reported with a char 14 prefix.
            result.addElement(new SmartString(String.valueOf((char)(14)) + "There is no script to run"));
            setErrorState(true);
        }
    }

    /**
     * Copies the script's stderr into memory on a thread of its own, so a script that writes much
     * to stderr between two commands never blocks on a full pipe while runMain waits on stdout.
     * The returned stream gives what was copied so far, and available() counts it.
     * @param err the error stream of the script
     * @return the copied error output
     */
    private static InputStream drainInBackground(final InputStream err) {
        final ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // ByteArrayOutputStream's methods lock the stream itself, as the reads below do
        Thread drainer = new Thread(() -> {
            try {
                err.transferTo(copied);
            } catch (IOException e) {
                // the stream was closed by terminate() or the cleanup
            }
        }, "script stderr");
        // As a daemon, the thread does not keep the JVM alive; it ends when stderr reaches end of
        // stream or is closed.
        drainer.setDaemon(true);
        drainer.start();
        return new InputStream() {
            private int pos = 0;

            public int available() {
                synchronized (copied) {
                    return copied.size() - pos;
                }
            }

            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) {
                // Gives -1 while nothing new was copied; runMain reads only when available() > 0.
                synchronized (copied) {
                    int n = Math.min(len, copied.size() - pos);
                    if (n <= 0) {
                        return -1;
                    }
                    // toByteArray copies the whole buffer on each read; only the unread part
                    // starting at pos is used.
                    System.arraycopy(copied.toByteArray(), pos, b, off, n);
                    pos += n;
                    // pos counts the consumed bytes. Once it reaches the size, the buffer is reset
                    // so that memory holds only unread stderr.
                    if (pos == copied.size()) {
                        copied.reset();
                        pos = 0;
                    }
                    return n;
                }
            }

            // Closes the process's stderr, not the in-memory copy.
            public void close() throws IOException {
                err.close();
            }
        };
    }

    /**
     * Main function of running the script. Reads the input stream and sends the output
     */
    public void runMain() {
        // Default reply, sent for setResult and scriptFinished.
        SmartString defReply = new SmartString((char) 7 + "8"); /*
                                                                * default reply
                                                                * from client
                                                                */
        SmartString[] apiParams = null;
        StringBuffer cmd = new StringBuffer();
        SmartString outString = null;
        boolean wasErrorReceived=false;
        boolean isScriptFinished = false;

        try {
            // Handshake line: the site path with a trailing separator, then char 7, the charset,
            // char 7 and CRLF. For example, /opt/site with UTF-8 gives "/opt/site/", char 7,
            // "UTF-8", char 7, CRLF.
            if (outStream != null && wasError == false) {
                SiteManagerFactory.getSiteManager();
                String startCmd = SiteManager.getSitePath();
                if(!startCmd.endsWith("\\") && !startCmd.endsWith("/"))
                    startCmd+=File.separatorChar;
    
                startCmd+=(char) 7 + charset + (char) 7 + "\r\n";
    
                // getBytes here uses the platform default charset, not the script's charset.
                byte[] wtByte = startCmd.getBytes();
                outStream.write(wtByte, 0, wtByte.length);
                outStream.flush();
                wtByte = null;
            }

            // Each pass collects pending stderr, reads one command, handles it and replies. The
            // loop ends on termination, an error, scriptFinished, end of stream or a corrupt
            // command.
            while (isScriptTerminated == false && wasError == false && isScriptFinished==false) {
                if (errStream != null && errStream.available() > 0) {
                    readBuffer = receiveError(errStream);

                    // stderr text goes into result only when nothing has been set yet or earlier
                    // stderr text is already there, so it never overwrites a setResult value. The
                    // char 1 prefix marks it.
                    if (readBuffer != null && (result.size() == 0 || wasErrorReceived == true)) {
                        SmartString sm = new SmartString(String.valueOf((char) 1));
                        sm.append(readBuffer);
                        result.addElement(sm);
                        wasErrorReceived=true;
                    }
                }
                if(inStream == null){
                    setErrorState(true);
                    break;
                }

                readBuffer = receive();

                // Null means stdout ended; an empty buffer held only print output.
                if (readBuffer == null) {
                    break;
                } else if (readBuffer.length() < 1) {
                    continue;
                }

                apiParams = parseParams(readBuffer, cmd);

                // setResult clears the error flag and the stderr state. It replaces result with
                // all its arguments, or with one empty string when it has none.
                if (cmd.toString().compareTo("setResult") == 0) {
                    wasErrorReceived=false;
                    setErrorState(false);
                    if (apiParams != null && apiParams.length > 0) {
                        result.clear();
                        for (int i = 0; i < apiParams.length; i++) {
                            result.addElement(apiParams[i]);
                        }
                    } else {
                        result.clear();
                        result.add(new SmartString(""));
                    }

                    outString = defReply;
                } else if (cmd.toString().compareTo("setError") == 0) {
                    // setError ends the run at once without a reply and keeps only its first
                    // argument, prefixed with char 14. With no arguments nothing is set; outString
                    // is still null from the last reply, so the command is treated as corrupt
                    // below.
                    if (apiParams != null && apiParams.length > 0) {
                        result.clear();
                        setErrorState(true);

                        SmartString sm = new SmartString(String.valueOf((char) 14));
                        sm.append(apiParams[0]);
                        result.addElement(sm);

                        break;
                    }
                }
                else if(cmd.toString().compareTo("scriptFinished") == 0){
                    // scriptFinished gets the default reply and then ends the loop.
                    isScriptFinished=true;
                    outString = defReply;
                } 
                else {
                    // Any other name is a collector API call, and executeCmd formats its reply.
                    outString = executeCmd(cmd.toString(), apiParams);
                }

                // The name is saved and cmd is emptied, because parseParams inserts at position 0
                // of the same buffer on the next pass.
                String receivedCmd = cmd.toString();
                cmd.delete(0, cmd.length());

                // A null reply fails the run, and result holds the received command name.
                if (outString == null) {
                    setErrorState(true);
                    result.clear();
                    result.add(new SmartString("A corrupt command was received:" + receivedCmd));
                    break;
                } else {
                    send(outString);
                    outString = null;
                }
            }

            try {
                if (outStream != null) {
                    // A send without data writes only the 4-byte terminator.
                    send(null);
                }
            }catch( Exception e){
                Logger.ERROR("Script error, failed writing to output stream: "+ e.toString());
            }

            outString = null;
        } catch (Exception e) {
            // terminate() closes the streams, which makes reads fail. Such an exception is logged
            // only when no termination was requested or the run had already failed.
            if(wasError == true || isScriptTerminated == false)
            {
                Logger.ERROR("script error: " + interfaceClass.getGeneralInfo() + e.toString());
            }

            outString = null;

            try {
                // If send fails here as well, the stderr check after it is skipped.
                send(null);
                if(errStream.available() > 0) {
                    readBuffer = receiveError(errStream);

                    if (readBuffer != null && (result.size() == 0 || wasErrorReceived==true)) {
                        SmartString sm = new SmartString(String.valueOf((char) 1));
                        sm.append(readBuffer);
                        result.addElement(sm);
                        wasErrorReceived = true;
                    }
                }
            }catch( Exception e1){
                Logger.ERROR("Script error, failed writing to output stream: "+ e1.toString());
            }
        }

        // stderr received after the last setResult makes the run fail.
        if(wasErrorReceived) setErrorState(true);

        if (inStream != null) {
            HandleFiles.close(inStream);
        }

        if (outStream != null) {
            HandleFiles.close(outStream);
        }

        try {
            if (errStream != null) {
                // stderr written after the loop is collected once more under the same rule, and
                // here it also sets the error flag.
                if(errStream.available() > 0) {
                    readBuffer = receiveError(errStream);
                    if (readBuffer != null && (result.size() == 0 || wasErrorReceived==true )) {
                        SmartString sm = new SmartString(String.valueOf((char) 1));
                        sm.append(readBuffer);
                        result.addElement(sm);
                        wasErrorReceived=true;
                        setErrorState(true);
                    }
                }

                HandleFiles.close(errStream);

            }
        } catch (IOException ioe) {
            Logger.WARNING("Failed to read from err stream, upon cleanup ", ioe);
        } catch (Exception e) {
            Logger.WARNING("Failed to read from err stream, upon cleanup ", e);
        }

        //Note: if the process is still running, calling this method will always error.
        Logger.LOG("Script is done. get exit value from the script");
        // exitValue throws while the process is still running. extVal then stays 0, so a
        // still-running script is not reported with an exit value.
        int extVal = 0;
        try {
            extVal = scriptProc.exitValue();
        } catch (Exception e) {
            Logger.LOG("Failed to get process exit code, the process is probably still running. " + e.toString());
        }

        Logger.LOG("Script is done. destroy script");
        try {
            scriptProc.destroy();
        } catch (RuntimeException e) {
            Logger.ERROR("Failed to destroy process ", e);
        }

        // A non-zero exit replaces result only when no error was recorded and no termination was
        // requested. For example, exit code 2 gives char 14 + "The script got terminated (exit
        // value 2 )".
        if (!(wasError) && !(isScriptTerminated) && extVal!=0) {
            result.clear();
            setErrorState(true);
            result.addElement(new SmartString(new StringBuilder().append(String.valueOf((char) 14))
                    .append("The script got terminated").append(" (exit value ").append(extVal).append(" )")
                    .toString()));
        }

        // After this, a later terminate() finds no process, stdin or stdout to act on.
        inStream = null;
        outStream = null;
        scriptProc = null;
        interfaceClass = null;

        //delete redundant script file
        Logger.LOG("Script is done. delete the script.");
        // The script file is removed on every path that reaches here, including failed runs; fName
        // is null when init wrote no file.
        deleteFile(fName);
    }

    /**
     * Sends data to the script
     * @param data data to be sent
     * @throws java.io.IOException
     */
    private void send(SmartString data) throws IOException {
        // Every message ends with a 4-byte terminator: char 7, char 11, CR, LF. With null data,
        // only the terminator is sent.
        char ord0 = (char) 7;
        char ord1 = (char) 11;
        char ord2 = (char) 13;
        char ord3 = (char) 10;

        if (data != null) {
            try {
                // SmartString is written buffer by buffer. A failure while writing the data is
                // logged, and the terminator is still written.
                data.start();
                while (data.hasNext()) {
                    outStream.write(data.getNextBuffer());
                }
            } catch (Exception e) {
                Logger.ERROR("error in processing data from SmartString "
                        + interfaceClass.getGeneralInfo(), e);
            }
        }
        outStream.write(ord0);
        outStream.write(ord1);
        outStream.write(ord2);
        outStream.write(ord3);

        outStream.flush();
    }

    /**
     * Sets the error state of the script
     * @param error
     */
    protected synchronized void setErrorState(boolean error) {
        wasError = error;
    }

    /**
     * Process launcher using a Runtime.exec call.
     * Waits until the activation process has cleared the wait.site file before continuing.
     *
     * @param r      - the runtime object used to execute the call
     * @param params - array of parameter strings for the activation
     * @return Process
     * @throws java.io.IOException
     */
    public static synchronized Process launchProcess(Runtime r, String[] params) throws IOException {
        int i = 0;

        // Static and synchronized, so launches from all instances run one at a time and share one
        // wait.site file. The file is created, the process started, and the file size polled every
        // 50 ms. The method returns once the size is 0, or after 200 polls (about 10 s) with an
        // error log.
        String nameOfFile = SiteManager.getSitePath() + "wait.site";

        HandleFiles.createFile(nameOfFile, "a", true);

        Process p = r.exec(params, null);
        // Runtime.exec never returns null, so this loop runs until one of the returns inside it.
        while (p != null) {
            if (HandleFiles.getFileSize(nameOfFile) != 0) {
                i++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Logger.WARNING("InterruptedException while trying to delete wait.site, try:" +  i);
                }

                if (i >= 50 * 4) {//we already waited 10 seconds and the file still exists
                    Logger.ERROR("File wait.site was not cleared by the process.");
                    return p;
                }
            } else {
                return p;
            }
        }
        return p;
    }

    /**
     * Sends terminate request to the script. Marks the fact that script termination was requested
     */
    public void terminate() {
        // Set first so that receive, receiveError and the runMain loop stop, and runMain does not
        // log the exceptions caused by the closes below.
        isScriptTerminated = true;
        Logger.LOG("Terminating");
        // Fields are copied to locals because runMain may set them to null concurrently.
        Process proc = scriptProc;
        if(proc != null) {
            // Destroying the process and closing its pipes unblocks a runMain thread that is
            // waiting in a read.
            proc.destroy();
        }
        Logger.LOG("Process Terminated");
        BufferedInputStream in = inStream;
        if (in != null) {
            HandleFiles.close(in);
        }

        BufferedOutputStream out = outStream;
        if (out != null) {
            HandleFiles.close(out);
        }

        BufferedInputStream err = errStream;
        if (err != null) {
            HandleFiles.close(err);
        }

        Logger.LOG("Terminating Done");
    }
}
