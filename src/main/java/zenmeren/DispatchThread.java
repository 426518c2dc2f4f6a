/*
 * Handles one HTTP connection per instance and turns it into a reply. run reads the header byte by
 * byte up to the blank line and spools a POST or PUT body into a temp file. processInput parses
 * both into an HttpRequest and a parameter table, sets the request source and checks the session
 * cookie or the supplied credentials. dispatch then either serves a file from the UI folders
 * through getLocalFile, or reflectively calls zenmeren.<Object>.<method>(ReflectionInput), where
 * "Object_method" is the request type. ReturnReply writes the header and body to the socket,
 * running XML replies through an XSL stylesheet when one is named. Instance fields carry the
 * request from step to step, and ReturnReply clears most of them, so each instance serves a single
 * request.
 */
package zenmeren;

import com.weltetra.common.IMessageConstants;
import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.FileKey;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.Message;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.common.tool.XSLEngine;
import com.weltetra.common.tool.http.HttpGetRequest;
import com.weltetra.common.tool.http.HttpPostRequest;
import com.weltetra.common.tool.http.HttpPutRequest;
import com.weltetra.common.tool.http.HttpRequest;
import com.weltetra.common.tool.http.SSPReturnMessage;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.management.UsersManager;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.logger.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Runnable whose run method serves the socket given to the first constructor; IZenmerenConstants
 * supplies the c_*_PATH folder names that are appended to _path.
 */
public class DispatchThread implements IZenmerenConstants, Runnable
{
    /**
     * Idle limit compared against System.currentTimeMillis in isEncodedIDLegit, so it is in
     * milliseconds; static, so it is shared by every instance and overwritten by each socket
     * constructor with its session manager's value.
     */
    private static long _max_idle_page_time;

    /**
     * Parameter-table key holding the picture file name for SiteRef_getPicture.
     */
    private static String c_PICTURE_NAME = "PictureName";

    private static final String c_EXTENSION_DELIMITER = ".";

    private static final String c_HTML_EXTENSION = "html";

    /**
     * Extension marking an HTML page that must pass session validation; isEncodedIDLegit rewrites
     * such a name to the same base name with the html extension.
     */
    private static final String c_NEXT_NINE_HTML_EXTENSION = "nnh";
    /**
     * Read once from the system property dispatchThread.debug and false unless it parses as true;
     * it gates console traces and several error logs, so with it off some write and body failures
     * leave no log entry.
     */
    private static boolean _debug = Boolean.parseBoolean(System.getProperty("dispatchThread.debug", "false"));
    
    /**
     * Source of temp file paths for the request body and for SmartString replies; static, so each
     * constructor replaces it and all instances use the one obtained last.
     */
    private static FileKey _fileKey = null;

    private Socket clientSocket;

    private XSLEngine _xslEngine;

    /**
     * Fetched from UsersManagerFactory during session validation and cleared by ReturnReply.
     */
    protected UsersManager _usersManager;

    /**
     * UI folder: the site path plus c_UI_PATH; HTML, XSL, script, style, picture and file paths
     * are built by appending constants to it. It stays null if the site path lookup fails or when
     * the no-arg constructor is used.
     */
    private String _path;

    /**
     * Starts as an empty table, is replaced by the parsed request's table in parseHttpRequest, and
     * then receives isValidateMaster and LoginName during source and session checks.
     */
    private Hashtable _tableOfParam;

    /**
     * Header text as collected by readHeader, without the final line feed of the blank line.
     */
    private String _requestHeader;

    /**
     * Only ever assigned the literals "GET", "POST" or "PUT" in run, which is why the ==
     * comparisons against those literals hold.
     */
    private String _requestMethod;

    /**
     * Given to every DispatchReply built in dispatch; getLocalFile and the writeToSocket methods
     * set status, content type and length on it.
     */
    private ResponseHeader _responseHeader;

    /**
     * Session store that maps decoded cookie IDs to user names and time stamps.
     */
    private SessionManager _usersTimeStampManager;

    /**
     * True sends the request through reflection in dispatch; false means getLocalFile answers it
     * directly. Set from the parsed request and overridden by isEncodedIDLegit for HTML, script,
     * style, picture, jar and file requests.
     */
    private boolean _needReflection;

    /**
     * Reason session validation failed (unknown user, session over, user removed, time out); null
     * when the checks pass. It reaches the invoked method through ReflectionInput.
     */
    private Message _returnMessage;

    /**
     * Result of parseHttpRequest; when false, source classification and session checks are skipped
     * and the request is dispatched as parsed.
     */
    private boolean _isServerServicesNeeded;

    /**
     * Temp file holding the request body; run's finally deletes it once the reply is written.
     */
    private TempFile _fileBody;

    /**
     * Parsed request; checkSource, checkDirectSourceRequest, isEncodedIDLegit and
     * setLoginNeededRequestType rewrite its type, source and URL prefix before dispatch reads
     * them.
     */
    private HttpRequest _request;

    /**
     * Supplies the URL used in the thread name and the scheme that starts every "/Server.class/"
     * prefix built for error and login pages.
     */
    HTTPConnectorSettings httpConnectorSettings;

    // a boolean flag for json format response after login if session expired.
    private boolean isJsonRequired = false;

    /**
     * Thread name applied at the start of run.
     */
    private String name;

    /**
     * Takes the idle limit from the session manager and builds a thread name such as "Dispatch@"
     * plus the connector URL, "@" and the hash code in hex. A failure to get the site path is
     * logged rather than thrown, and _path then stays null.
     */
    public DispatchThread(Socket newClientSocket, SessionManager sessionManager, HTTPConnectorSettings httpConnectorSettings)
    {
        _xslEngine = new XSLEngine();

        _returnMessage = null;
        _fileBody = null;
        _request = null;
        clientSocket = newClientSocket;
        _tableOfParam = new Hashtable();
        _responseHeader = new ResponseHeader();

        _usersTimeStampManager = sessionManager;
        _max_idle_page_time = _usersTimeStampManager.getMaxIdleTime();
        _needReflection = true;
        _fileKey = FileKeyFactory.getFileKey(this);
        this.httpConnectorSettings = httpConnectorSettings;
        StringBuilder builder = new StringBuilder("Dispatch@");
        builder.append(httpConnectorSettings.getURL()).append('@').append(Integer.toHexString(hashCode()));
        name = builder.toString();
        try
        {
            // Called for its effect before the static getSitePath read; the returned manager is
            // not kept.
            SiteManagerFactory.getSiteManager();
            _path = SiteManager.getSitePath() + c_UI_PATH;
        }
        catch (Exception e)
        {
            Logger.ERROR("error while creating dispatch thread, Path=" + _path + ".", e);
        }
    }

    /**
     * Socketless instance named "MsgImporter": clientSocket, _path, _usersTimeStampManager and
     * httpConnectorSettings stay null. It pairs with processInput(TempFile, int, String), which
     * fills the parameter table and request directly instead of reading them from a connection.
     */
    public DispatchThread()
    {
        _xslEngine = new XSLEngine();

        _returnMessage = null;
        _fileBody = null;
        _request = null;
        _tableOfParam = new Hashtable();
        _responseHeader = new ResponseHeader();
        _needReflection = true;
        name = "MsgImporter";
    }

    /**
     * Four stages in a fixed order: read the header, read any body, parse and validate, then
     * dispatch and reply. Header failures close the socket and return; a body failure instead
     * answers with the dispatch error page.
     */
    public void run()
    {
        // Renaming the pool thread lets log lines show which connector and instance served the
        // request.
        Thread.currentThread().setName(name);
        InputStream is = null;
        StringBuffer requestHeader = new StringBuffer(512);
        // READ REQUEST HEADERS INTO STRING BUFFER
        try
        {
            if (_debug)
            {
                System.out.println("request received at:" + DateParser.getCalendar().getTime());
            }

            is = clientSocket.getInputStream();
        }
        catch (Exception e)
        {
            Logger.ERROR("Error in getting the input stream", e);
            is = null;
            closeSocket(is);
            return;
        }
        boolean bValidHttpHeader = false;
        try
        {
            // readHeader returns false only when reading throws; a stream that ends before a blank
            // line still yields true with whatever was collected.
            bValidHttpHeader = readHeader(is, requestHeader);

            if (!bValidHttpHeader)
            {
                Logger.WARNING("An invalid HTTP request has reached the Site Server."
                        + "Request was rejected.\n Reqest Header Length = " + String.valueOf(requestHeader.length())
                        + ".Its Content:\n" + requestHeader.toString());
                closeSocket(is);
                return;
            }
        }
        catch (Exception e)
        {
            if (requestHeader.length() == 0)
            {
                Logger.WARNING("Header from socket is empty");
            }
            else
            {
                Logger.ERROR("Error Reading Header. \r\n" + "Request Header length="
                        + String.valueOf(requestHeader.length()) + ", " + "requestHeader =" + requestHeader.toString()
                        + "\r\n", e);
            }
            closeSocket(is);
            return;
        }
        // READ REQUEST BODY INTO A FILE IF METHOD TYPE IS SET TO POST OR PUT
        try
        {
            // Store RequestHeader as a String
            _requestHeader = requestHeader.toString();
            // A single character arises when the stream held one line feed and then ended. An
            // empty header passes this check, and its charAt(0) below throws into the body catch,
            // which sends the error page.
            if (requestHeader.length() == 1)
            {
                Logger.WARNING("Header from socket contains only end of file");
                closeSocket(is);
                return;
            }
            // The method is guessed from the first letters: 'G' gives GET, an 'O' second gives
            // POST, and anything else, for example HEAD, OPTIONS or DELETE, is handled as PUT.
            if (requestHeader.charAt(0) == 'G')
                _requestMethod = "GET";
            else if (requestHeader.charAt(1) == 'O')
                _requestMethod = "POST";
            else
                _requestMethod = "PUT";

            // The identity comparison works because _requestMethod was just assigned one of these
            // same literals.
            if (_requestMethod == "POST" || _requestMethod == "PUT")
            {
                readBody(is, _requestHeader);
            }
        }
        catch (Exception e2)
        {
            if (_debug)
            {
                Logger.ERROR("Error Reading body. Header String = " + _requestHeader.toString(), e2);
            }
            // If any exception occurs reply with the dispatch error page
            try
            {
                // _request is still null here because parsing has not run, so getHostAddress falls
                // back to the local host address; the ReflectionInput carries only the URL prefix
                // that DispatchError needs.
                String host = getHostAddress();

                SiteRef siteRef = new SiteRef();

                ReflectionInput ri = new ReflectionInput();
                ri._urlPrefix = httpConnectorSettings.getSchemeForURL() + host + "/Server.class/";

                DispatchReply dr = siteRef.DispatchError(ri);
                // With _request null, ReturnReply treats this as a UI-channel reply (source 0).
                ReturnReply(dr);
            }
            catch (Exception ex)
            {
                if (_debug)
                {
                    Logger.ERROR("Could Not Return Error message to ui after failure to parse the body", ex);
                }
                // Reached only when the error page could not be sent; after a successful
                // ReturnReply the socket output stream is already closed, and closing that stream
                // also closes a java.net.Socket.
                closeSocket(is);
            }

            return;
        }

        try
        {
            // PERFORME INPUT PROCESSING
            // IF PING REQUEST - IT WILL REPLY SUCCESS AND THE PROCESSING WILL BE TERMINATED
            if (processInput())
            {
                // DISPATCH THE REQUEST AND REPLY TO THE SENDER
                ReturnReply(dispatch());
            }
            is.close();
            clientSocket.close();
        }
        catch (Exception th)
        {
            Logger.ERROR("Error Processing http request. \n\n" + "RequestHeader=" + _requestHeader.toString()
                    + "\nMethod=" + _requestMethod + ". Throwable Message = " + th.getMessage());

            System.gc();
            closeSocket(is);
            return;
        }
        finally
        {
            is = null;
            clientSocket = null;

            // Delete the http request temp file
            if (HandleFiles.isExists(_fileBody))
            {
                HandleFiles.deleteFile(_fileBody);
            }
            _fileBody = null;
        }
    }

    // Requests read via AJAX that need a json reply.
    private boolean isRequiredJsonResponse()
    {
        // The result sets isJsonRequired, which picks SiteRef_LoginNeededByAjax over
        // SiteRef_LoginNeeded when the session check fails. It runs after checkSource, so an
        // "External_" prefix has already been stripped from the type being compared.
        String requestType = _request.get_requestType();
        return requestType.equals("ManagementRef_generateFileSharingEmail")
                || requestType.equals("ManagementRef_generatePassCode")
                || requestType.equals("ManagementRef_findPrivateFiles")
                || requestType.equals("ManagementRef_deletePrivateFile")
                || requestType.equals("ManagementRef_uploadPrivateFile")
                || requestType.equals("ManagementRef_uploadPublicFile")
                || requestType.equals("ManagementRef_deletePublicFiles");
    }

    private void closeSocket(InputStream is)
    {
        // The input stream is closed first and its failure only logged, so the socket close is
        // still attempted; neither failure reaches the caller.
        try
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (Exception ioe)
                {
                    Logger.LOG(ioe.getMessage());
                }
            }
            clientSocket.close();
        }
        catch (Exception x)
        {
            Logger.ERROR("Error closing socket", x);
        }
    }

    /**
     * Auxilary Function : get string between two contiguous keys. (key is substring)
     * 
     * @param i_string
     *            : take token from this string.
     * @param i_from
     *            : take token after that index.
     * @param i_separator
     *            : take token before that index.
     * @return : token. /
     */

    public String getToken(String i_string, String i_from, String i_separator)
    {
        // Returns the text between the end of the first i_from and the first i_separator, both
        // searched from the start of the string: getToken("a=1&b=2", "a=", "&") gives start 0 and
        // end 3, so substring(2, 3) returns "1". If a key is absent or the separator comes before
        // i_from, substring throws StringIndexOutOfBoundsException to the caller.
        int start = 0;
        int end = 0;
        try
        {
            start = i_string.indexOf(i_from);
            end = i_string.indexOf(i_separator); // the separator come after i_from
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            Logger.ERROR("Error in getting token," + "i_string=" + i_string + "," + "i_from=" + i_from + ","
                    + "i_separator=" + i_separator, e);
            return null;
        }
        return i_string.substring(start + i_from.length(), end);
    }

    /**
     * This method invokes -- IF EXISIS -- the requested method (according to the request type).
     * 
     * @return a DispatchReply object that include all the sites information reply to the requesting computer.
     */
    public DispatchReply dispatch()
    {
        // The reply is built in one of two ways. When reflection is not needed, fastReply answers
        // it. Otherwise a new instance of the named class is created and the named method is
        // called with a ReflectionInput. Every failure along the way ends in the catch, which
        // answers with SiteRef.DispatchError: an unknown class, a missing public no-arg
        // constructor, a missing method, or an exception thrown by the method itself, which
        // Method.invoke wraps.
        DispatchReply dr = new DispatchReply();

        dr.requestSource = _request.get_requestSource();

        // set the responseHeader for this reply
        dr.responseHeader = _responseHeader;

        ReflectionInput ri = null;
        String objectName = null;
        String methodName = null;
        String requestType = null;
        int underScoreDelimiter = -1;
        try
        {
            // extract the object name and the method name from the request type string
            requestType = _request.get_requestType();
            // The type is split at the first underscore, so "ManagementRef_findPrivateFiles" gives
            // class "ManagementRef" and method "findPrivateFiles"; any later underscore stays in
            // the method name.
            underScoreDelimiter = requestType.indexOf("_");

            if (_needReflection == false)
            {
                // fastReply fills the shared reply with file bytes or a 403 status and is returned
                // as is, without reflection.
                dr = fastReply(dr);
                if (_needReflection == false)
                {
                    // if the dispatchReply is already built in fast reply
                    // as in getPicture, getHTML, getJS, getCSS -- then return it
                    return dr;
                }
            }

            // Without an underscore objectName stays null, the class lookup becomes
            // "zenmeren.null", and the error page is returned.
            if (underScoreDelimiter != -1)
            {
                objectName = requestType.substring(0, underScoreDelimiter);
                methodName = requestType.substring(underScoreDelimiter + 1);
            }

            Object[] methodArglist = new Object[1];
            // Bundles everything the invoked method may need: parameters, UI path, session store,
            // boxed idle limit, failure message, request, the two names and this thread.
            ri = new ReflectionInput(_tableOfParam, _path, _usersTimeStampManager, new Long(_max_idle_page_time), _returnMessage,
                    _request, objectName, methodName, this);
            methodArglist[0] = ri;

            // Only classes in package zenmeren can be reached. The target needs a public no-arg
            // constructor and a public method taking exactly one ReflectionInput, and its result
            // is cast to DispatchReply.
            Class cls = Class.forName("zenmeren." + objectName);

            Class[] ctorParametersTypes = new Class[0];
            Constructor ct = cls.getConstructor(ctorParametersTypes);

            Object[] ctorArglist = new Object[0];
            Object objClass = ct.newInstance(ctorArglist);

            Class[] methodParamtersTypes = new Class[1];
            methodParamtersTypes[0] = ReflectionInput.class;
            Method meth = cls.getMethod(methodName, methodParamtersTypes);
            DispatchReply rep = (DispatchReply) meth.invoke(objClass, methodArglist);

            return rep;
        }
        catch (Exception e)
        {
            // Print the failed request
            if ((_requestHeader != null) && (_requestHeader.indexOf("HTTP") != -1))
            {
                // Logs the header only up to the first "HTTP", which in a request line cuts it off
                // before the protocol version.
                Logger.ERROR("Could not create Object Reflection.\n" + "Request URL="
                        + _requestHeader.substring(0, _requestHeader.indexOf("HTTP")) + "Params: "
                        + _tableOfParam.toString(), e);
            }
            else
            {
                Logger.ERROR("Could not create Object Reflection." + "Request URL =" + _requestHeader + "Params: "
                        + _tableOfParam.toString(), e);
            }

            try
            {
                // Return Error to ui
                SiteRef siteRef = new SiteRef();
                String host = getHostAddress();
                // The error page reuses the ReflectionInput built above with a fresh URL prefix;
                // if the exception struck before it was built, this step throws and the bare reply
                // is returned.
                ri._urlPrefix = httpConnectorSettings.getSchemeForURL() + host + "/Server.class/";

                dr = siteRef.DispatchError(ri);
            }
            catch (Exception ex)
            {
                Logger.ERROR("Could Not Return Error message to ui," + "ObjectName=" + objectName + ", " + "MethodName="
                        + methodName, ex);
            }
            return dr;
        }

    }

    /*
     * Gets the DispatchReply and writes the reply to the caller
     */
    public void ReturnReply(DispatchReply i_dr)
    {
        // The reply is written in a way that depends on the request source. The finally block
        // clears nearly every instance field, so this must be the last call on the instance; run
        // only closes the socket and deletes the body file afterwards.
        String reply = "";
        DataOutputStream dos = null;
        TempFile engineOutput = null;
        File outFile = null;

        // Source 0 when no request was parsed, as on the body-read error path in run.
        int requestSource = (_request == null) ? 0 : _request.get_requestSource();
        try
        {
            // Debug Xml
            checkDebugXmlFlag(i_dr);

            try
            {
                // If no output stream can be had, dos stays null and the first write below throws
                // into the outer catch.
                dos = new DataOutputStream(clientSocket.getOutputStream());
            }
            catch (Exception e)
            {
                dos = null;
            }

            // *************************************************************************************************************
            // INTERNAL SOURCE - REQUEST SENT FROM A UI CHANNEL
            // *************************************************************************************************************
            switch (requestSource)
            {
                case 0: // 0-request from ui channel

                    // While the server is stopping, every UI reply is replaced by the GoodBye.html
                    // page, whatever dispatch produced.
                    if (Server.getInstance().isStopping())
                    {
                        // hard coded of the stopping message to the client
                        File tempFile = new File(_path + c_HTML_PATH + c_LOGIN_SITE_HTML_PATH + "GoodBye.html");
                        writeToSocket(dos, i_dr, tempFile);
                        tempFile = null;
                        break;
                    }

                    // Replies with neither XML nor a zipped file: a stream reply with a stylesheet
                    // is transformed, anything else is sent as binaryFile. A null binaryFile, as
                    // with a 403 from getLocalFile, sends the header alone with Content-Length 0.
                    if ((i_dr.xmlReply == null) && (i_dr._zippedFile == null))
                    {
                        if ((i_dr._streamReply != null) && (i_dr.xslName != null))
                        {
                            engineOutput = _xslEngine.TransformwithXslFile(i_dr._streamReply, _path + c_XSL_PATH
                                    + i_dr.xslName);
                            writeToSocket(dos, i_dr, engineOutput);
                        }
                        else
                        {
                            writeToSocket(dos, i_dr, i_dr.binaryFile);
                        }
                        break;
                    }

                    // Replies without a stylesheet go out unchanged, checked in this order: binary
                    // bytes, then zipped file, then raw XML.
                    if (i_dr.xslName == null)
                    {
                        if (i_dr.binaryReply)
                        {
                            writeToSocket(dos, i_dr, i_dr.binaryFile);
                        }
                        else if (i_dr._zippedFile != null)
                        {
                            writeToSocket(dos, i_dr, i_dr._zippedFile);
                        }
                        else
                        {
                            // reflection output without xml
                            writeToSocket(dos, i_dr, i_dr.xmlReply);
                        }
                        break;
                    }
                    // A failed transformation sends PageNotFound.html under the same response
                    // header, so its status and content type are left as they were.
                    try
                    {
                        // engine processing
                        engineOutput = _xslEngine.TransformWithXslFile(i_dr.xmlReply, _path + c_XSL_PATH + i_dr.xslName);
                        writeToSocket(dos, i_dr, engineOutput);
                    }
                    catch (Exception e)
                    {
                        Logger.ERROR("Error transforming xsl for ui." + "xslPath=" + _path + c_XSL_PATH + i_dr.xslName,
                                e);
                        outFile = new File(_path + c_HTML_PATH + c_LOGIN_SITE_HTML_PATH + "PageNotFound.html");
                        writeToSocket(dos, i_dr, outFile);
                    }
                    break;

                    // *************************************************************************************************************/
                    // EXTERNAL SOURCE - REQUEST SENT FROM EXTERNAL CHANNEL
                    // *************************************************************************************************************/
                case 1:

                    // External Component
                    if (i_dr.xslName != null
                            && (i_dr.xslName.equals("DeviceListForReport.xsl") || i_dr.xslName
                                    .equals("NewProblemReport.xsl")))
                    {
                        // Transform i_dr.xmlReply with the requested xsl
                        try
                        {
                            // engine processing
                            engineOutput = _xslEngine.TransformWithXslFile(i_dr.xmlReply, _path + c_XSL_PATH
                                    + i_dr.xslName);
                            // External replies are transformed only for the two report stylesheets
                            // named above; any other stylesheet name is ignored and the reply goes
                            // out as binary bytes or raw XML.
                            writeToSocket(dos, i_dr, engineOutput);
                        }
                        catch (Exception e)
                        {
                            Logger.ERROR("Error transforming xsl for external." + "xslPath=" + _path + c_XSL_PATH
                                    + i_dr.xslName, e);
                            outFile = new File(_path + c_HTML_PATH + c_LOGIN_SITE_HTML_PATH + "PageNotFound.html");
                            writeToSocket(dos, i_dr, outFile);
                        }
                    }
                    else
                    {
                        // if Internal external reply or
                        // unidentified external reply
                        if (i_dr.binaryReply)
                        {
                            writeToSocket(dos, i_dr, i_dr.binaryFile);
                        }
                        else
                        {
                            // reflection output without xml
                            writeToSocket(dos, i_dr, i_dr.xmlReply);
                        }
                    }

                    break;
                // *************************************************************************************************************/
                // OUTBOUND MESSAGE - SENT FROM SITESERVER TO ANOTHER SITESERVER
                // *************************************************************************************************************/
                case 2: // 2-send message

                    // Sources 2 and 3 write nothing to the socket. This includes the ping reply
                    // built in checkDirectSourceRequest, because checkSource sets source 2 before
                    // that call. needReply false skips the flush below, but the finally still
                    // closes dos.
                    i_dr.needReply = false;

                    break;

                case 3:

                    i_dr.needReply = false;

                    break;

                default:
                    Logger.ERROR("The source is not part of any case, source value: "
                            + String.valueOf(requestSource));
                    break;

            } // switch

            // Flushing pushes any buffered bytes to the client before the stream, and with it the
            // socket, is closed.
            if (i_dr.needReply && (dos != null)) // we close the stream only if it was opened
            {
                dos.flush();
                dos.close();
            }
        }
        catch (Exception e)
        {
            // Write failures are logged only in debug mode; the finally block still runs.
            if (_debug)
            {
                Logger.ERROR("Error writing to socket. " + "RequestSource=" + requestSource + "\n" + "XslName="
                        + i_dr.xslName + "\n" + "reply=" + reply, e);
            }
            return;
        }
        finally
        {

            if (dos != null)
            {
                HandleFiles.close(dos);
            }
            // _responseHeader, clientSocket, httpConnectorSettings and _fileBody are not cleared,
            // so run can still close the socket and delete the body file.
            _request = null;
            _path = null;
            _requestHeader = null;
            _requestMethod = null;
            _returnMessage = null;
            _tableOfParam = null;
            _usersManager = null;
            _usersTimeStampManager = null;
            _xslEngine = null;
            dos = null;
            i_dr = null;
        }
    }

    private void checkDebugXmlFlag(DispatchReply i_dr)
    {
        // Any value for WelteTraXmlDebug triggers this. The content type becomes text/xml and the
        // stylesheet becomes DebugXml.xsl, so any reply that reaches an XSL branch in ReturnReply
        // is rendered with that stylesheet instead of its own.
        boolean bNeedXMLDebug = (_tableOfParam.get("WelteTraXmlDebug") != null);

        if (bNeedXMLDebug)
        {
            i_dr.responseHeader.setContentType("text/xml");
            i_dr.xslName = "DebugXml.xsl";
        }
    }

    /**
     * Checks whether this message is a PING request (originator equals destination). If so, a success message is
     * returned to the sender.
     * 
     * @return false if a ping reply was sent, true to continue as an import request
     */
    public boolean checkDirectSourceRequest()
    {
        // When a request is recived from an internal source , check if it is a PING request
        try
        {
            // A ping is answered at once with an SSPReturnMessage of code "0", and false stops
            // dispatch. If the check throws, for instance because originatorID or originatorType
            // is missing, the message is treated as an import.
            if (isPingRequest())
            {
                // return Sucess and stop thread
                DispatchReply dr = new DispatchReply();
                dr.xmlReply = new SmartString(new SSPReturnMessage("0", "Ping Succeeded", "").toString());
                ReturnReply(dr);
                return false;
            }
        }
        catch (Exception e)
        {
            Logger.ERROR("Failed to check if ping request - handeled as import request", e);
        }

        // If this is not a Ping request initiate a Import request
        _request.set_requestType("ImportRef_Import");
        return true;
    }

    /**
     * Sets isValidateMaster to "true", then picks the source from the type's prefix.
     * "External_ReportRef_X" becomes "ReportRef_X" with source 1, a "SendMessage" type gets source
     * 2 and ping or import handling, and anything else gets source 0. It returns false only when a
     * ping was answered.
     */
    public boolean checkSource()
    {

        //
        // Get Validate master flag parameter - default should be true
        _tableOfParam.put("isValidateMaster", "true");

        //
        // check the request source
        String requestType = _request.get_requestType();
        // if the request type starts with 'External_' then it means it is external
        if (requestType.startsWith("External_"))
        {
            _request.set_requestType(requestType.substring("External_".length()));
            _request.set_requestSource(1);
        }
        // if the request type starts with 'SendMessage' then it is a message sent directly to this server
        else if (requestType.startsWith("SendMessage"))
        {
            _request.set_requestSource(2);
            return checkDirectSourceRequest();
        }

        // else the the source is internal from the ui channel
        else
        {
            _request.set_requestSource(0);
        }

        return true;
    }

    public boolean isPingRequest()
    {
        /*
         * check if originatorID is equal to destinationID and that originatorType is equal to destinationType . If true, we return true, meaning
         * we are dealing with a ping request
         */
        boolean idEquality = (new String((String) _tableOfParam.get("originatorID")))
                .equals((String) _tableOfParam.get("destinationID"));
        boolean typeEquality = (new String((String) _tableOfParam.get("originatorType")))
                .equals((String) _tableOfParam.get("destinationType"));
        return (idEquality && typeEquality);

    }

    /**
     * Parsing the http request into the request object and the table of parameters.
     * 
     * @return True if the request needs the server services, False otherwise.
     */
    public boolean parseHttpRequest()
    {
        // contentType and sspMessage appear only in the error log below.
        String contentType = "";
        String sspMessage = "";

        boolean isServerServicesRequest = true;
        try
        {
            if (_requestMethod.equals("POST"))
            {
                // Each subclass receives the header text and body file; parse() then fills the
                // request type, parameter table and flags that are read next.
                _request = new HttpPostRequest(_requestHeader, _fileBody);
            }
            else if (_requestMethod.equals("GET"))
            {
                _request = new HttpGetRequest(_requestHeader, _fileBody);
            }
            else if (_requestMethod.equals("PUT"))
            {
                _request = new HttpPutRequest(_requestHeader, _fileBody);
            }
            else
            {
                Logger.ERROR("unsupported request method: " + _requestMethod);
            }

            _request.parse();

            isServerServicesRequest = _request.is_isServerServicesRequest();

            // get the _tableOfParam after all the parsing methods
            // were already ran on the request
            _tableOfParam = _request.get_tableOfParam();

            _needReflection = _request.is_needReflection();
        }
        catch (Exception e)
        {
            Logger.ERROR("Error in ParseHttpRequest.\n" + "RequestHeader=" + _requestHeader + "\n" + "Method="
                    + _requestMethod + ", " + "ContentType=" + contentType + "\n" + "SSPMessage=" + sspMessage, e);
        }

        return isServerServicesRequest;
    }

    /*
     * Parses the incoming request and checks its source and session. @return false if the request was already
     * answered and should not be dispatched.
     */
    private boolean processInput()
    {
        // The order matters. checkSource strips the "External_" prefix and sets the source before
        // isRequiredJsonResponse compares request types, and isEncodedIDLegit reads that source to
        // choose credential checks or to exempt source-2 messages. Exceptions are logged and the
        // current continueWithDispatch is returned.
        boolean continueWithDispatch = true;

        try
        {
            _isServerServicesNeeded = parseHttpRequest();

            if (_isServerServicesNeeded)
            {
                continueWithDispatch = checkSource();

                // mark a json response if the request is from dialog.
                isJsonRequired = isRequiredJsonResponse();

                // this function gets the cookie ID and checks if it is in the map
                // this function handles the anonymous user
                // and update _requestType accordingly (if the cookie is wrong then change
                // accordingly to login needed)
                isEncodedIDLegit();
            }
        }
        catch (Exception e)
        {
            Logger.ERROR("Error in process input.\n" + "RequestHeader=" + _requestHeader + "\n" + "Method="
                    + _requestMethod, e);
        }
        return continueWithDispatch;
    }

    /**
     * The outcome is not returned. A failed check rewrites the request type to a login-needed or
     * dispatch-error type and sets _returnMessage, and dispatch then runs that type instead.
     */
    private void isEncodedIDLegit()
    {
        String lastTime = "";
        String currentTime = "";
        String userName = null;
        String userPassword = null;
        String fileExtension = null;
        String htmlFileName = null;
        // needID false exempts the request from cookie or credential checks. The list below
        // exempts login, entry, message, external report, status, proxy and import requests, plus
        // every source-2 message; later steps may still change it.
        boolean needID;

        // get the encoded cookie id
        String cookieID = _request.get_cookieID();

        // decode cookie id
        String decodeCookie = ZenmerenTools.decodeString(cookieID);

        // extention position
        int extensionPosition = 0;

        // get an instance of the users manager
        _usersManager = UsersManagerFactory.getUsersManager();

        // get the requestType
        String requestType = _request.get_requestType();

        // check if we need validate the cookie id for this request
        // the requests listed below don't need the cookie id validated
        needID = ((!requestType.equals("SiteRef_Login")) && (!requestType.equals("SiteRef_getMessagePage"))
                && (!requestType.equals("SiteRef_getModal")) && (!requestType.equals("SiteRef_Entry"))
                && (!requestType.equals("SiteRef_getPreHtml"))
                && (!requestType.equals("ReportRef_DeviceListForReportForExternal"))
                && (!requestType.equals("ReportRef_ExternalNewProblemReport"))
                && (!requestType.equals("TemplateRef_getDCInfo"))
                && (!requestType.equals("TemplateRef_viewDataCollection"))
                && (!requestType.equals("TaskRef_viewTask")) && (!requestType.equals("TaskRef_viewPLDetail"))
                && (!requestType.equals("TaskRef_viewCPDetail"))
                && (!requestType.equals("SiteRef_getInitialingStatus"))
                && (!requestType.equals("SiteRef_getInitializingTop"))
                && (!requestType.equals("SiteRef_Login"))
                && (!requestType.equals("TemplateRef_getCpHeader"))
                && (!requestType.equals("SiteRef_stopSiteServer"))
                && (!requestType.equals("SiteRef_shutdownSiteServer"))
                && (!requestType.equals("TemplateRef_ExternalSendReportBenchmark"))
                && (!requestType.equals("TemplateRef_ExternalAddCollectionBenchmark"))
                && (!requestType.equals("SiteRef_autoDetectProxy"))
                && (!requestType.equals("ManagementRef_updateAutoProxySetting"))
                && (!requestType.equals("SiteRef_Logout"))
                && (!requestType.contains("SiteRef_getDiagnosticInfo"))
                && (!requestType.equals("ManagementRef_getRemoteServerMaster"))
                && (!requestType.equals("CollectorRef_collectorList")) 
                && (!requestType.equals("SiteRef_index"))
                && (!requestType.equals("ImportRef_Import"))
                && (!requestType.equals("SiteRef_getMsgForUIDialog"))
                 && (_request.get_requestSource() != 2));

        // file sharing requests are open to anonymous users when file sharing is not secured
        if (!ConfigurationParameters.getInstance().isFileSharingSecured())
        {
            // When file sharing is not secured, the sharing requests are exempt too; &= can only
            // clear needID, never set it.
            needID &= !((requestType.startsWith("ManagementRef_getFileSharing"))
                    || (requestType.equals("ManagementRef_generateFileSharingEmail"))
                    || (requestType.equals("ManagementRef_downloadPublicFile"))
                    || (requestType.equals("ManagementRef_generatePassCode"))
                    || (requestType.equals("ManagementRef_findPrivateFiles"))
                    || (requestType.equals("ManagementRef_deletePrivateFile"))
                    || (requestType.equals("ManagementRef_downloadPrivateFile")) || (requestType.equals("ManagementRef_uploadPrivateFile")));
        }

        // SiteRef_Entry and SiteRef_shutdownSiteServer never get a LoginName from this step.
        if ((requestType.equals("SiteRef_Entry")) || (requestType.equals("SiteRef_shutdownSiteServer")))
        {
            // no login name is set for these requests
        }
        else
        {
            // get the user name from the map
            String loginName = _usersTimeStampManager.getUserName(decodeCookie);
            // Priority for LoginName: the session user for the cookie, then a LoginName already in
            // the request parameters, then "Anonymous". External credentials checked below
            // therefore come from the parameters only when the cookie maps to no user.
            if (loginName != null)
            {
                // add the login name to the _parameterTable
                _tableOfParam.put("LoginName", loginName);
            }
            else if (_tableOfParam.get("LoginName") == null)
            {
                // This might be for external or from auto proxy
                _tableOfParam.put("LoginName", "Anonymous");
            }
        }

        try
        {
            // These overrides run after the exemption list and take precedence over it, source 2
            // included.
            if ((requestType.equals("SiteRef_getHtml")))
            {
                // get the htmlFileName from the URL
                htmlFileName = ((String) _tableOfParam.get("HtmlName"));

                if (htmlFileName != null)
                {
                    // check the file extension
                    extensionPosition = htmlFileName.indexOf(c_EXTENSION_DELIMITER);
                    // The first dot decides the extension. For example, "home.nnh" becomes
                    // c_SITE_HTML_PATH + "home.html" with needID and reflection on, so it is
                    // dispatched as SiteRef.getHtml. "a.b.nnh" has extension "b.nnh" and is served
                    // directly. A name without a dot leaves fileExtension null, and the resulting
                    // exception lands in the catch, which sets SiteRef_DispatchError.
                    if (extensionPosition != -1)
                        fileExtension = htmlFileName.substring(extensionPosition + 1);

                    if (fileExtension.equals(c_NEXT_NINE_HTML_EXTENSION))
                    {
                        // need validation
                        //
                        _tableOfParam.put("HtmlName", c_SITE_HTML_PATH
                                + htmlFileName.substring(0, extensionPosition) + c_EXTENSION_DELIMITER
                                + c_HTML_EXTENSION);
                        needID = true;
                        _needReflection = true;
                    }
                    else
                    {
                        // no validation
                        //
                        needID = false;
                        _needReflection = false;
                    }
                }
                else
                {
                    // make the request type to be dispatch error
                    //
                    _request.set_requestType("SiteRef_DispatchError");
                }
            }

            else if ((requestType.equals("SiteRef_getJS"))
                    || (requestType.equals("SiteRef_getCSS"))
                    || (requestType.equals("SiteRef_getPicture"))
                    || (requestType.equals("SiteRef_getJar"))
                    || (requestType.equals("SiteRef_getFile")))
            {
                // no validation
                _needReflection = false;
                // Scripts, styles, pictures, jars and files are served by getLocalFile with no
                // session check.
                needID = false;
            }

        }
        // in case we couldn't check the request for any reason
        catch (Exception e)
        {
            Logger.ERROR("Error in checking file extension.\n" + "htmlFileName=" + htmlFileName, e);

            // dispatch error
            _request.set_requestType("SiteRef_DispatchError");

            // Returning here skips validation; the request type is already the error page.
            return;
        }

        if (needID)
        {
            // check if there is source
            if (_request.get_requestSource() == 1)
            {
                // authenticate
                userName = (String) _tableOfParam.get("LoginName");
                userPassword = (String) _tableOfParam.get("LoginPassword");

                if (userName == null)
                    userName = "";

                if (userPassword == null)
                    userPassword = "";

                if (!_usersManager.checkUser(userName, userPassword))
                {
                    _returnMessage = new Message(false, IMessageConstants.c_MSG_UNKNOWN_USER, new Object[0]);
                    setLoginNeededRequestType(false);
                }

                // id validated
                return;
            }

            // UI requests need a cookie; without one the session is treated as over.
            if (cookieID == null || cookieID.equals(""))
            {
                _returnMessage = new Message(false, IMessageConstants.c_MSG_SESSION_OVER, new Object[0]);
                setLoginNeededRequestType(true);
                return;
            }

            // get the time stamp of this cookie id
            TimeStamp timeStamp = (TimeStamp) _usersTimeStampManager.getIfExits(decodeCookie);

            // A cookie that the session store does not know counts as an ended session.
            if (timeStamp == null)
            {
                _returnMessage = new Message(false, IMessageConstants.c_MSG_SESSION_OVER, new Object[0]);
                setLoginNeededRequestType(true);
                return;
            }

            // The time stamp stays locked through the user and idle checks and the refresh. The
            // finally unlocks it and calls stopElementLock even on the early returns.
            try
            {
                // lock the time stamp while it is checked and refreshed
                timeStamp.lock();

                // get the userName from the timeStamp object
                userName = timeStamp.getUserName();

                // check if the user exists
                if (!_usersManager.isUserExist(userName))
                {
                    // A session whose user was deleted is sent to login without updating the URL
                    // prefix.
                    _returnMessage = new Message(false, IMessageConstants.c_MSG_USER_REMOVED, new Object[0]);
                    setLoginNeededRequestType(false);
                    return;
                }

                lastTime = timeStamp.toString();
                // The time stamp's text is taken as milliseconds. With a 1,800,000 ms limit, a
                // last time of 1,000,000 and a current time of 2,900,000, the sum 2,800,000 is
                // below the current time, so the session has timed out. Otherwise the stamp is
                // refreshed to the current time.
                currentTime = String.valueOf(System.currentTimeMillis());

                // check time stamp diffrence of the cookie with last activated time
                if (Long.valueOf(lastTime) + _max_idle_page_time < Long.valueOf(currentTime))
                {
                    _returnMessage = new Message(false, IMessageConstants.c_MSG_USER_TIME_OUT, new Object[0]);
                    setLoginNeededRequestType(true);
                    return;
                }

                // refresh the time stamp
                timeStamp.setTimeValue(String.valueOf(System.currentTimeMillis()));
            }
            // if there were any exception
            // exit gracefully
            catch (Exception e)
            {
                // Any failure here, for example time stamp text that is not numeric, ends the
                // session; the log line includes the user name and decoded cookie.
                Logger.ERROR("Error in checking time stamp." + "\n" + "userName=" + userName + "\n" + "userPassword="
                        + userPassword + ", " + "decodedCookieID=" + decodeCookie + "," + "lastTime=" + lastTime + "\n"
                        + "currentTime=" + currentTime, e);

                _returnMessage = new Message(false, IMessageConstants.c_MSG_SESSION_OVER, new Object[0]);
                setLoginNeededRequestType(true);
            }
            // give the opportunity to other threads to access the element
            finally
            {
                if (timeStamp != null)
                {
                    timeStamp.unlock();
                    _usersTimeStampManager.stopElementLock(decodeCookie);
                }

            }
        }

    }

    private void writeFileToSocket(DataOutputStream i_dos, File i_file)
    {
        // Copies the file in 1 KB chunks: the first read happens before the loop, a full buffer is
        // written whole, a short read writes only its bytes, and the loop ends on -1. An empty
        // file writes nothing. Failures are logged only in debug mode.
        FileInputStream fis = null;
        int c_BUFFER_SIZE = 1024;
        byte buffer[] = new byte[c_BUFFER_SIZE];
        int read = 0;

        try
        {
            fis = new FileInputStream(i_file);
            read = fis.read(buffer);

            while (true)
            {
                if (read < c_BUFFER_SIZE)
                {
                    if (read > 0)
                        i_dos.write(buffer, 0, read);
                }
                else
                    i_dos.write(buffer);

                read = fis.read(buffer);
                if (read < 0)
                    break;
            }
            fis.close();
        }
        catch (Exception e)
        {
            if (_debug)
            {
                if (i_file != null)
                {
                    Logger.ERROR("Error writing  file to socket. " + "File name = " + i_file.toString(), e);
                }
                else
                {
                    Logger.ERROR("Error writing file to socket.", e);
                }
            }
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioe)
                {
                    Logger.LOG(ioe.getMessage());
                }
            }
        }
    }

    private boolean readHeader(InputStream is, StringBuffer requestHeader) throws IOException
    {
        // Reads one byte at a time, so no byte past the header is consumed and the body stays in
        // the stream for readBody. A '\n' sets bEOL, a '\r' leaves it alone, and any other
        // character clears it. The second '\n' of "\r\n\r\n" breaks before being appended.
        int readResult = 0;
        char ch = 0;
        boolean bEOL = false;

        try
        {
            while ((readResult = is.read()) != -1)
            {
                ch = (char) readResult;
                if (ch == 65535)
                {
                    ch = '\n';
                }

                if (ch == '\n')
                {
                    if (bEOL)
                    {
                        break;
                    } // if end of header

                    bEOL = true;
                }
                else if (ch != '\r')
                {
                    bEOL = false;
                }

                requestHeader.append(ch);
            } // while reading
            if (_debug)
            {
                System.out.println("request Header" + new String(requestHeader));
            }
            // End of stream also returns true, with whatever partial header was collected.
            return true;
        }
        catch (SocketException e)
        {
            // Both failures return false, and run then closes the socket; only the log level
            // differs.
            Logger.WARNING("Error While trying the read header.Request Header =\n" + requestHeader.toString(), e);
            return false;
        }
        catch (Exception e)
        {
            Logger.ERROR("Error While trying the read header.Request Header =\n" + requestHeader.toString(), e);
            return false;
        }

    }

    public void processInput(TempFile SSPMessage, int commMethod, String isValidateMaster)
    {
        // Prepares an import without a socket: the message file and validation flag go into the
        // parameters, and a POST request with no header or body is typed ImportRef_Import.
        // commMethod becomes the source, and ReturnReply's switch uses that source to decide what
        // is written.
        try
        {
            _tableOfParam.put("message", SSPMessage);
            _tableOfParam.put("isValidateMaster", isValidateMaster);
            _request = new HttpPostRequest(null, null);
            _request.set_requestType("ImportRef_Import");
            _request.set_requestSource(commMethod);
        }
        catch (Exception e)
        {
            Logger.ERROR("Error in proxy process input.\n" + "SSPMessage =" + SSPMessage, e);
        }
    }

    /**
     * Content-Length is set before the header is serialized, because the header text includes it.
     * A null array gives "0" and only the header is written.
     */
    private void writeToSocket(DataOutputStream dos, DispatchReply i_dr, byte[] i_byteArray) throws Exception
    {
        String sLength = "0";
        if (i_byteArray != null)
        {
            sLength = String.valueOf(i_byteArray.length);
        }

        // updating content length field
        i_dr.responseHeader.setContentLength(sLength);

        if (i_dr.responseHeader != null)
        {
            dos.write(i_dr.responseHeader.toString().getBytes());
        }
        if (i_byteArray != null)
        {
            dos.write(i_byteArray);
        }
    }

    /**
     * The length comes from File.length before the file is streamed, so the header always precedes
     * the body bytes.
     */
    private void writeToSocket(DataOutputStream dos, DispatchReply i_dr, File i_file) throws Exception
    {
        String sLength = "0";
        if (i_file != null)
        {
            sLength = String.valueOf(i_file.length());
        }

        // updating content length field
        i_dr.responseHeader.setContentLength(sLength);

        if (i_dr.responseHeader != null)
        {
            dos.write(i_dr.responseHeader.toString().getBytes());
        }
        if (i_file != null)
        {
           writeFileToSocket(dos, i_file);
        }
    }

    private void writeToSocket(DataOutputStream dos, DispatchReply i_dr, SmartString i_str) throws Exception
    {
        // The string is spooled to a temp file named by _fileKey so its byte length is known for
        // the header; the File overload then sends it.
        TempFile tf = new TempFile(_fileKey.getFullPathKey());
        i_str.writeToFile(tf);

        writeToSocket(dos, i_dr, tf);
    }

    private void readBody(InputStream is, String i_requestHeader) throws Exception
    {
        final int MAX_BUFFER_SIZE = 8192; // 8k buffer
        final int COUNT_CHECK = 3;
        final int SLEEP_TIME = 100;
        int bytesRead = 0;
        int counter = COUNT_CHECK;

        byte[] buffer = new byte[MAX_BUFFER_SIZE];

        // Read and write the request body to a temp. file
        _fileBody = new TempFile(_fileKey.getFullPathKey());
        // The body goes to a new temp file referenced by _fileBody, which the request classes read
        // while parsing and run deletes at the end.
        FileOutputStream fos = new FileOutputStream(_fileBody);
        try
        {

        if (_requestMethod != "POST" && _requestMethod != "PUT")
        {
            do
            {
                bytesRead = is.read(buffer);
                fos.write(buffer, 0, bytesRead);

                //check for existance of more data in the buffer
                for (counter = COUNT_CHECK; is.available() < 1 && counter > 0; counter--)
                {
                    try
                    {
                        Thread.sleep(SLEEP_TIME);
                    }
                    catch (Exception e)
                    {
                        Logger.ERROR("Got exception while waiting in readBody: ", e);
                    }
                }
            } while (counter > 0);
        }
        else
        // it is POST or PUT
        {
            // With a known Content-Length, reading stops once that many bytes have arrived or
            // after three consecutive empty reads, each followed by a 100 ms sleep; any data
            // resets the count. For example, 20000 is read as 8192, 8192 and 3616, leaving 0. A
            // read of -1 at end of stream counts as empty.
            long contentLength = HttpRequest.getHTTPContentLength(i_requestHeader);

            counter = COUNT_CHECK;

            // If we know content length then we will use it to determine the end of body
            if (contentLength > 0)
            {
                while ((contentLength > 0) && (counter > 0))
                {
                    bytesRead = is.read(buffer);
                    if (bytesRead > 0)
                    {
                        fos.write(buffer, 0, bytesRead);
                        contentLength -= bytesRead;
                        counter = COUNT_CHECK;
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(SLEEP_TIME);
                        }
                        catch (Exception e)
                        {
                            Logger.LOG(e.getMessage());
                        }
                        counter--;
                    }
                } // While
            }
            // if we don't know the request content length then we have to do tricks for getting the whole file
            else
            {
                // Without a length, it reads only what available() reports, so the read does not
                // block. It then waits up to three times 100 ms for more data and stops when none
                // arrives. An empty body leaves an empty temp file.
                do
                {
                    // read what available
                    if (is.available() > 0)
                    {
                        bytesRead = is.read(buffer);
                        fos.write(buffer, 0, bytesRead);
                    }

                    // check for existance of more data in the buffer
                    for (counter = COUNT_CHECK; is.available() < 1 && counter > 0; counter--)
                    {
                        try
                        {
                            Thread.sleep(SLEEP_TIME);
                        }
                        catch (Exception e)
                        {
                            Logger.LOG(e.getMessage());
                        }
                    }

                } while (counter > 0);
            }
        }

        }
        finally
        {
            // The output stream is closed on every path, and the temp file is kept for parsing.
            fos.close();
        }
    }

    /**
     * All fast replies are file reads, so this just forwards to getLocalFile.
     */
    public DispatchReply fastReply(DispatchReply i_dr)
    {
        // get the requested file
        return getLocalFile(i_dr);
    }

    // update request type and prefix of re-login.
    private void setLoginNeededRequestType(boolean bNeedToUpdatePrefix)
    {
        // AJAX requests listed in isRequiredJsonResponse get a login type that can be answered in
        // JSON. The prefix is updated only when the session ended or timed out, not for an unknown
        // or removed user. A failed host lookup leaves the type changed but the prefix as it was.
        if (isJsonRequired)
        {
            _request.set_requestType("SiteRef_LoginNeededByAjax");
        }
        else
        {
            _request.set_requestType("SiteRef_LoginNeeded");
        }

        if(bNeedToUpdatePrefix)
        {
            // Update the _urlPrefix
            String host;
            try
            {
                host = getHostAddress();
            }
            catch (Exception e)
            {
                Logger.ERROR("Failed to get host address", e);
                return;
            }
            _request.set_urlPrefix(httpConnectorSettings.getSchemeForURL() + host + "/Server.class/");
        }
    }

    // host name of the request, or the local host address if the request has none
    private String getHostAddress() throws Exception
    {
        // Uses the request's host name when it is non-empty, otherwise the local address from
        // InetAddress.getLocalHost, which can throw UnknownHostException to the caller; a null
        // _request also uses the local address.
        String host = (_request == null) ? "" : _request.getHostName();
        if (host == null ||host.length() == 0)
        {
            host = InetAddress.getLocalHost().getHostAddress();
        }
        return host;
    }

    public DispatchReply getLocalFile(DispatchReply i_dr)
    {
        // Each request type reads its own parameter key and base folder. The path is built and
        // checked with checkInsideBase before reading, and a null result becomes a 403 status
        // below.
        byte[] reply = null;
        String requestType = _request.get_requestType();

        // construct the full path key
        String fullPath = "";

        try
        {
            if (requestType.equals("SiteRef_getPicture"))
            {
                String shortPath = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get(c_PICTURE_NAME));
                fullPath = _path + c_PICTURE_PATH + shortPath;
                checkInsideBase(_path + c_PICTURE_PATH, fullPath);
                reply = ZenmerenTools.readFromFileToByteArray(fullPath);

                // Set the correct content type
                shortPath = shortPath.toLowerCase();

                // The name is lowercased first, so ".PNG" matches too; any other extension gets an
                // empty content type.
                if (shortPath.endsWith(".gif"))
                {
                    i_dr.responseHeader.setContentType("image/gif");
                }
                else if (shortPath.endsWith(".png"))
                {
                    i_dr.responseHeader.setContentType("image/png");
                }
                else if (shortPath.endsWith(".jpg"))
                {
                    i_dr.responseHeader.setContentType("image/jpeg");
                }
                else
                {
                    i_dr.responseHeader.setContentType("");
                }

                // Pictures, scripts and styles all clear Cache-Control and send Accept-Ranges and
                // a fixed Last-Modified value from ResponseHeader.
                i_dr.responseHeader.setCacheControl(null);
                i_dr.responseHeader.setHeader("Accept-Ranges: ", "bytes");
                i_dr.responseHeader.setHeader("Last-Modified: ", ResponseHeader.getLastModifiedConst());
            }
            else if (requestType.equals("SiteRef_getHtml"))
            {
                String htmlNameString = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get("HtmlName"));
                fullPath = _path + c_HTML_PATH + htmlNameString;
                checkInsideBase(_path + c_HTML_PATH, fullPath);
                reply = ZenmerenTools.readFromFileToByteArray(fullPath);
                // updating getHTML's ContentType
                i_dr.responseHeader.setContentType("text/html; charset=utf-8");

            }
            else if (requestType.equals("SiteRef_getJS"))
            {
                String jsNameString = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get("JSName"));
                fullPath = _path + c_JS_PATH + jsNameString;
                checkInsideBase(_path + c_JS_PATH, fullPath);
                reply = ZenmerenTools.readFromFileToByteArray(fullPath);
                // updating getJS's ContentType
                i_dr.responseHeader.setContentType("application/x-javascript");
                i_dr.responseHeader.setHeader("Accept-Ranges: ", "bytes");
                i_dr.responseHeader.setCacheControl(null);
                i_dr.responseHeader.setHeader("Last-Modified: ", ResponseHeader.getLastModifiedConst());
            }
            else if (requestType.equals("SiteRef_getCSS"))
            {
                String cssNameString = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get("CSSName"));
                fullPath = _path + c_CSS_PATH + cssNameString;
                checkInsideBase(_path + c_CSS_PATH, fullPath);
                reply = ZenmerenTools.readFromFileToByteArray(fullPath);
                // updating getCSS's ContentType
                i_dr.responseHeader.setContentType("text/css");
                i_dr.responseHeader.setHeader("Accept-Ranges: ", "bytes");
                i_dr.responseHeader.setCacheControl(null);
                i_dr.responseHeader.setHeader("Last-Modified: ", ResponseHeader.getLastModifiedConst());
            }
            else if (requestType.equals("SiteRef_getJar"))
            {
                SiteManagerFactory.getSiteManager();
                String path = SiteManager.getSitePath();
                String jarNameString = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get("JarName"));
                // Jars are read relative to the site root, not the UI folder. One leading
                // backslash is dropped so that the name joins the site path directly, for example
                // "\lib\a.jar" becomes "lib\a.jar".
                if (jarNameString.startsWith("\\")) 
                {
                    jarNameString = jarNameString.substring(1);
                }
                fullPath = path + jarNameString;
                checkInsideBase(path, fullPath);

                reply = ZenmerenTools.readFromFileToByteArray(fullPath);
            }
            else if (requestType.equals("SiteRef_getFile"))
            {
                String fileName = ZenmerenTools.updateFileSeperator((String) _tableOfParam.get("FileName"));
                fullPath = _path + c_FILE_PATH + fileName;
                checkInsideBase(_path + c_FILE_PATH, fullPath);
                reply = ZenmerenTools.readFromFileToByteArray(fullPath);
                if (reply != null)
                {
                    // The download name is only the last path element, for example "reports/x.csv"
                    // becomes "x.csv".
                    String simpleFileName = (new File(fileName)).getName();
                    i_dr.responseHeader.setExportHeader(simpleFileName);
                }
            }
            else
            {
                // Unknown types read nothing and so end as 403 Forbidden.
                Logger.WARNING("Received unexpected requestType: " + requestType);

                i_dr.responseHeader.setCacheControl(null);
            }
        }
        catch (IllegalArgumentException iae)
        {
            // A path outside its base folder is logged and reply stays null, which gives 403
            // Forbidden.
            Logger.ERROR("file " + fullPath + " was found risky to use. " + iae.getMessage());
        }

        if (reply == null)
        {
            // ReturnReply then sends this header with Content-Length 0, because binaryFile stays
            // null.
            i_dr.responseHeader.setStatus("403 Forbidden");
        }
        else
        {
            i_dr.binaryReply = true;
            i_dr.binaryFile = reply;
        }
        return i_dr;
    }

    // throws IllegalArgumentException if the file does not lie within the base folder
    private static void checkInsideBase(String base, String fullPath)
    {
        try
        {
            // Canonical forms resolve ".." and symbolic links before the comparison.
            // Path.startsWith compares whole name elements, so base "/s/ui/pictures" rejects both
            // "/s/ui/pictures2/a.gif" and "/s/ui/pictures/../conf/x".
            File baseDir = new File(base).getCanonicalFile();
            File target = new File(fullPath).getCanonicalFile();
            if (!target.toPath().startsWith(baseDir.toPath()))
            {
                throw new IllegalArgumentException("path is outside of " + baseDir.getPath());
            }
        }
        catch (IOException e)
        {
            // A path that cannot be resolved is refused like an outside path, so getLocalFile
            // answers 403 for it as well.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Socket getClientSocket()
    {
        // Null after run finishes, because run's finally clears the field.
        return clientSocket;
    }
}
