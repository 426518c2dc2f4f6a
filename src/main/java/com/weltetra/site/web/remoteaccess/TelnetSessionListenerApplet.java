package com.weltetra.site.web.remoteaccess;

public class
    TelnetSessionListenerApplet
extends
    java.applet.Applet
{
    /**
     * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes for each accept call.
     */
    private final static int
        WAIT_THE_CLIENT_TIMEOUT = 10 * 60 * 1000;
    
    /** the port the ServerSocket will listen to
     */
    private int localPort;
    
    /** the sniffer URL (a path on the applet codebase host)
     * 
     */
    private java.net.URL snifferUrl;
    
    /** the time the applet will wait between TelnetSniffer requests after it received data in the previous request
     * 
     */
    private int pollTimeoutActive;

    /** the time the applet will wait between TelnetSniffer requests after the previous request returned no data
     * 
     */
    private int pollTimeoutIdle;
    
    /** the path of the error page
     * 
     */
    private String errorPath;
    /** the target window in which the error page will appear
     * 
     */
    private String errorTarget;
    
    /** the URL shown in the browser before waiting for the client to connect
     */
    private java.net.URL openDownloadURL;
    /** the target window in which openDownloadURL is shown
     */
    private String openDownloadTarget;

    /** the URL shown in the browser once the client has connected or the waiting failed
     */
    private java.net.URL closeDownloadURL;
    /** the target window in which closeDownloadURL is shown
     */
    private String closeDownloadTarget;
    
    private boolean printBrowserCalls = false;
    
    private java.io.OutputStream outputStream = null;
    private java.io.InputStream  inputStream  = null;    
    private java.net.Socket      clientSocket = null;
    private java.net.ServerSocket serverSocket = null;
    
    /** java.applet.Applet default constructor
     */
    public
    TelnetSessionListenerApplet()
    {
    }

    public void
    init()
    {
        // 1. init parameters
        initParams();
        // initParams runs first, so printBrowserCalls and every field are set before this debug
        // line and before MainThread reads them; a bad parameter throws out of init.
        this.printDebug("init...");

        // 2. fork the MainThread
        new Thread(new MainThread()).start();        
    }

    private void
    printDebug(String msg)
    {
        // The prefix of class name and hex hash code tells apart output from several applet
        // instances.
        if (this.printBrowserCalls)
            System.out.println(
                this.getClass().getName() + '-' + Integer.toHexString(this.hashCode()) + ' ' + msg);
    }
    
    public void
    destroy()
    {
        this.printDebug("destroy()");
        this.cleanUpTheResources();
    }

    /** closes the streams and the sockets, ignoring any error
     * 
     */
    public void
    cleanUpTheResources()
    {
        this.printDebug("cleanUpTheResources()");
        // Fields that are still null raise exceptions that are swallowed, so this can run at any
        // stage, more than once, and from any of the threads.
        try { this.outputStream.close(); } catch (Exception e) { }
        try { this.inputStream.close(); } catch (Exception e) { }
        try { this.clientSocket.close(); } catch (Exception e) { }
        try { this.serverSocket.close(); } catch (Exception e) { }
    }
    
    /** create a url on the applet codebase host for the given path
     * 
     * @param urlPath the url path
     * @return the URL created
     */
    private java.net.URL
    createRelativeURL(String urlPath)
    {
        if (null == urlPath || "".equals(urlPath)) {
            // initParams relies on this check to reject a missing errorPath or closeDownloadPath.
            throw new IllegalArgumentException("path parameter is mandatory");
        }
        
        java.net.URL codeBase = this.getCodeBase();

        try {
            // Keeps the codebase protocol, host and port; the path may carry a query, e.g. "/err"
            // + "?errorCode=3".
            return new java.net.URL(codeBase.getProtocol(), codeBase.getHost(), codeBase.getPort(), urlPath);
        }
        catch (java.net.MalformedURLException e)
        {
            throw new RuntimeException(e);
        }        
    }
    
    private void
    doError(Throwable t, int errorCode)
    {
        if (null != t) t.printStackTrace(java.lang.System.out);
        this.notifyBrowser(this.errorPath + "?errorCode=" +  errorCode, this.errorTarget);
    }
    
    private void
    notifyBrowser(String urlPath, String target)
    {
        this.notifyBrowser(this.createRelativeURL(urlPath), target);
    }

    private void
    notifyBrowser(java.net.URL url, String target)
    {
        this.printDebug("About to open url <" + url + "> in target <" + target + ">");
        this.getAppletContext().showDocument(url, target);
    }
    
    /** initialize the parameters
     * 
     */
    private void
    initParams()
    {
        String paramName = "";
        
        // Any failure is rethrown naming paramName, the last parameter tried; localPort and both
        // poll timeouts must parse as integers.
        try {
            
            paramName = "localPort";
            String paramValue = this.getParameter(paramName);
            this.localPort = Integer.parseInt(paramValue);
            
            paramName = "snifferPath";
            paramValue = this.getParameter(paramName);
            if (null == paramValue || "".equals(paramValue))
                throw new IllegalArgumentException(paramName + " is null or empty");
            this.snifferUrl = this.createRelativeURL(paramValue);
            
            paramName = "pollTimeoutActive";
            paramValue = this.getParameter(paramName);
            this.pollTimeoutActive = Integer.parseInt(paramValue);
            
            paramName = "pollTimeoutIdle";
            paramValue = this.getParameter(paramName);
            this.pollTimeoutIdle = Integer.parseInt(paramValue);
                        
            paramName = "errorPath";
            this.errorPath = this.getParameter(paramName); 
            this.createRelativeURL(this.errorPath);

            paramName = "errorTarget";
            this.errorTarget = this.getParameter(paramName);
            if (null == this.errorTarget || "".equals(this.errorTarget))
                throw new IllegalArgumentException(paramName + " is null or empty");
            
            paramName = "openDownloadPath";
            paramValue = this.getParameter(paramName);
            if (null == paramValue || "".equals(paramValue))
                throw new IllegalArgumentException(paramName + " is null or empty");
            this.openDownloadURL = this.createRelativeURL(paramValue);
            
            paramName = "openDownloadTarget";
            this.openDownloadTarget = this.getParameter(paramName);
            if (null == this.openDownloadTarget || "".equals(this.openDownloadTarget))
                throw new IllegalArgumentException(paramName + " is null or empty");
            
            paramName = "closeDownloadPath";
            paramValue = this.getParameter(paramName);
            this.closeDownloadURL = this.createRelativeURL(paramValue);
            
            paramName = "closeDownloadTarget";
            this.closeDownloadTarget = this.getParameter(paramName);
            if (null == this.closeDownloadTarget || "".equals(this.closeDownloadTarget))
                throw new IllegalArgumentException(paramName + " is null or empty");

            paramName = "printBrowserCalls";
            paramValue = this.getParameter(paramName);
            // Only the value 1 enables debug output; a missing or non-numeric value leaves it
            // false.
            try { this.printBrowserCalls = 1 == Integer.parseInt(paramValue); }
            catch (Exception e) { }
        }
        catch (Exception e) { throw new IllegalArgumentException(paramName + " param is missing or can not be processed", e); }
        
    }
    
    private class
        UserInputReader
    implements
        Runnable
    {

        /** Reads the input data and throws it away.
         */
        public void
        run()
        {
            java.lang.Thread.currentThread().setName(this.getClass().getName());
            
            byte[] b = new byte[100];
            // read errors, such as a connection reset, are ignored
            try 
            {
                int reads = 0;
                do
                {
                    // Blocks until data arrives; ends on -1 when the client closes, or by
                    // exception once cleanUpTheResources closes the stream. Data typed in the
                    // client is discarded.
                    reads = inputStream.read(b);
                }
                while (reads > -1);
            }
            catch (Exception e) { }
        }
    }
    
    private class
        MainThread
    implements
        Runnable
    {
        /** Binds the server socket, waits for the local client to connect and
         * starts the UserInputReader and Performer threads.
         */
        public void
        run()
        {
            java.lang.Thread.currentThread().setName(this.getClass().getName());
            try {
                
                java.lang.System.getProperties();
                
                printDebug("before ServerSocket...");
                
                serverSocket = new java.net.ServerSocket();
                // A null address binds every local interface with a backlog of 1, so
                // waitTheClientToConnect must filter by originator address.
                serverSocket.bind(new java.net.InetSocketAddress((java.net.InetAddress)null, localPort), 1);

                printDebug("REUSE ADDRESS:" + serverSocket.getReuseAddress());
                
                clientSocket = this.waitTheClientToConnect();

                // Both streams must be set before the reader and Performer threads start, since
                // those threads use these fields.
                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();

                printDebug("before UserInputReader thread...");
                
                (new Thread(new UserInputReader())).start();
                (new Thread(new Performer())).start();

            }
            catch (java.security.AccessControlException ace)
            {
                cleanUpTheResources();
                notifyBrowser(closeDownloadURL, closeDownloadTarget);
                // The sandbox refused a socket or URL operation; error code 5.
                doError(ace, 5);
            } 
            catch (java.net.BindException be)
            {
                // Binding fails before the open-download page is shown, so there is no download
                // page to close.
                doError(be, 3);
            } 
            catch (java.net.SocketTimeoutException ste)
            {
                // BindException and SocketTimeoutException are IOExceptions, so their catches must
                // stay above the generic one.
                cleanUpTheResources();
                notifyBrowser(closeDownloadURL, closeDownloadTarget);
                doError(ste, 4);
            }
            catch (Exception e)
            {
                cleanUpTheResources();
                doError(e, 1);
            }
        }
        
        /** Waits for a connection from the loopback address; connections
         * from any other address are closed.
         * 
         * @return the connected client Socket
         * @throws java.io.IOException
         */
        private java.net.Socket
        waitTheClientToConnect() throws java.io.IOException
        {
            notifyBrowser(openDownloadURL, openDownloadTarget);

            java.net.Socket clientSocket_ = null;

            // this loop discriminates the originatorIP before accepting
            // the request so no other threads have to deal with this;
            // the serverSocket is kept open until a request comes from the loopback address
            while (true) {
                // Reset on every pass, so each rejected connection restarts the full ten-minute
                // wait.
                serverSocket.setSoTimeout(WAIT_THE_CLIENT_TIMEOUT);
                clientSocket_ = serverSocket.accept();
                String originatorIP = clientSocket_.getInetAddress().getHostAddress();
                if (originatorIP.equals("127.0.0.1")) {
                    // we are closing the serverSocket so as to discard any further
                    // incoming connection requests
                    notifyBrowser(closeDownloadURL, closeDownloadTarget);
                
                    // Closing the listener refuses later connection attempts but leaves the
                    // accepted socket open.
                    serverSocket.close();
                    return clientSocket_;
                }
                else {                
                    System.out.println("Unknown originatorIP:"+originatorIP);
                    clientSocket_.close();
                }
            }
        }
    }
    
    private class
        Performer
    implements
        Runnable
    {
    
        public void
        run()
        {
            java.lang.Thread.currentThread().setName(this.getClass().getName());
            
            try {
                while(true) {
                    boolean hasData = false;
                    // Each poll opens a fresh connection and copies the sniffer response to the
                    // client until end of stream.
                    java.net.URLConnection urlConnection = snifferUrl.openConnection();
                    
                    java.io.InputStream iStream = urlConnection.getInputStream();
                    
                    try {
                    while (true) {
                        byte[] b = new byte[100];
                        
                        int reads = iStream.read(b);
                        if (reads < 0)
                            break;

                        // A write after the client disconnected raises a SocketException, handled
                        // below without an error page.
                        outputStream.write(b,0,reads);
                        hasData = true;
                    }
                    }
                    finally {
                        try { iStream.close(); } catch (Exception e) { }
                    }
    
                    int interval;
                    if (hasData) {
                        outputStream.flush();
                        // poll again sooner while data is arriving
                        interval = pollTimeoutActive;
                    }
                    else {
                        // this is the time interval between 2 data check-ups
                        // at the sniffer
                        interval = pollTimeoutIdle;
                    }
                            
                    // wait needs this monitor. It ends only on timeout or interrupt. An interval
                    // of 0 waits forever and a negative one throws, so poll timeouts must be
                    // positive.
                    synchronized (this) {
                        try {
                            this.wait(interval);
                        } catch (InterruptedException e) {
                            e.printStackTrace(System.out);
                            cleanUpTheResources();
                            return;
                        }
                    }
                }
            }
            catch (java.security.AccessControlException ace) {
                cleanUpTheResources();
                notifyBrowser(closeDownloadURL, closeDownloadTarget);
                doError(ace, 5);
            } catch (java.net.ConnectException ce) {
                // the sniffer could not be reached
                cleanUpTheResources();
                // ConnectException extends SocketException, so its catch must stay above the
                // SocketException one; error code 2.
                doError(ce, 2);
            } 
            catch (java.net.SocketException se) {
                // the telnet client closed the connection
                printDebug("Telnet Client Closed");
                // The client ending the session is normal, so no error page is shown.
                cleanUpTheResources();
            }
            catch (java.io.IOException ioe) {
                cleanUpTheResources();
                // Any other I/O failure, including a failed sniffer response, is error code 1.
                doError(ioe, 1);
            }
        }
    }
}
