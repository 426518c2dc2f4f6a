package com.weltetra.remoteaccessbackup;

import com.weltetra.remoteaccess.client.SSHForwardingClient;
import com.weltetra.telnet.ShellResolverImpl;
import com.weltetra.telnet.TelnetLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class RemoteAccessBackup implements Runnable, Terminatable {

    private SSHForwardingClient sshForwardingClient;
    private TelnetLauncher telnetLauncher;
    private ExecutorService threadPool;

    private static final String c_LOG_DIRECTORY = "logs";
    private static Log log = LogFactory.getLog(RemoteAccessBackup.class);

    public RemoteAccessBackup(String[] args) throws Exception {

        List<String> connectors = null;

        // The first argument is the ssh configuration file
        Properties sshForwardingProperties = new Properties();
        FileInputStream fileInputStream = new FileInputStream(args[0]);
        sshForwardingProperties.load(fileInputStream);
        fileInputStream.close();

        // the third argument is defining the port in which the forwarding and the telnet use. 
        // thus lets grab the port.
        int portToBind = Integer.parseInt(args[2].split(":")[1]);

        // we only create the telnet if we don't have 3 arguments
        // if we have 3 parameters then we assume that we have already a telnet on the machine which the
        // ssh forwarding connects to
        // also we are checking if the address is already bind, it best that an external process resolve it
        if (args.length != 3 && !isAddressAlreadyBind(args[2])) {
            if (args.length == 6) {
                connectors = new ArrayList<String>();
                String[] strings = args[5].split(",");
                for (int i = 0; i < strings.length; i++) {
                    connectors.add(strings[i]);
                }
            }

            telnetLauncher = new TelnetLauncher(portToBind);
            telnetLauncher.setAllowedIps(connectors);
            telnetLauncher.setShellResolver(new ShellResolverImpl(args[3], args.length > 4 ? args[4] : null));
        }

        // Prepare the forwarding client
        sshForwardingClient = new SSHForwardingClient(sshForwardingProperties);

        // The second argument is the SiteServer proxy properties file
        handleProxyProperties(args[1]);

        sshForwardingClient.init();
        threadPool = Executors.newFixedThreadPool(2);
    }

    private boolean isAddressAlreadyBind(String address) {
        // i am lazy to check address :)
        // lets assume it is a in the right format "host:port"
        String[] parts = address.split(":");
        String host = parts[0];
        int port = Integer.parseInt(parts[1]);
        Socket s;
        try {
            s = new Socket(host, port);
            try {
                s.close();
            } catch (IOException e1) {
                // no problem..
            }
        } catch (IOException e) {
            log.info("Failed to open socket to " + host + ":" + port + "."
                    + " That's probably means that there is no telnet server running on that address. "
                    + e.getMessage());
            return false;
        }
        s = null;
        return true;

    }

    /**
     * Reads the site's proxy properties file and passes the proxy settings to the forwarding client.
     * If the file is missing, the proxy is disabled or the file can't be handled, no proxy is used.
     */
    private void handleProxyProperties(String proxyProperties) {
        try {
            Properties siteProxyProperties = new Properties();
            try (FileInputStream proxyStream = new FileInputStream(proxyProperties)) {
                siteProxyProperties.load(proxyStream);
            }

            String proxyEnabled = siteProxyProperties.getProperty("https.proxySet");
            if (!"true".equalsIgnoreCase(proxyEnabled)) {
                log.info("Site's proxy properties file found but the proxy is disabled. Use no proxy for connection.");
                return;
            }

            Properties properties = new Properties();
            properties.put("proxy.host", siteProxyProperties.getProperty("https.proxyHost"));
            properties.put("proxy.port", siteProxyProperties.getProperty("https.proxyPort"));

            properties.put("proxy.authorization.schema", siteProxyProperties.getProperty("siteServer.ProxyAuthScheme"));

            String safeData = siteProxyProperties.getProperty("siteServer.ProxyAuthUser");
            properties.put("proxy.username", EncrypterV4_1.decryptString(safeData));

            safeData = siteProxyProperties.getProperty("siteServer.ProxyAuthPass");
            properties.put("proxy.password", EncrypterV4_1.decryptString(safeData));

            safeData = siteProxyProperties.getProperty("siteServer.ProxyAuthDomain");
            properties.put("proxy.domain", EncrypterV4_1.decryptString(safeData));

            // These will cross the wire in plain text form.....
            properties.put("proxy.NTLM.lmRes", siteProxyProperties.getProperty("siteServer.NTLM.lmRes", ""));

            properties.put("proxy.NTLM.ntRes", siteProxyProperties.getProperty("siteServer.NTLM.ntRes", ""));

            properties.put("proxy.NTLM.msgFlags", siteProxyProperties.getProperty("siteServer.NTLM.msgFlags", ""));

            sshForwardingClient.setProxyProperties(properties);

        } catch (FileNotFoundException fnfe) {
            log.info("Site's proxy properties file does not found. Use no proxy for connection.");
        } catch (Exception e) {
            log.error("Failed to handle proxy properties file. Use no proxy for connection.", e);
        }
    }

    public static void main(String[] args) {

        setLogger();
        log.info("=========================================");
        log.info("Start the Tunneling Client (ssh client)");

        log.info("java.vm.version " + System.getProperty("java.vm.version"));
        log.info("os.name " + System.getProperty("os.name"));

        if (args.length != 3 && args.length != 4 && args.length != 6) {
            StringBuffer buffer = new StringBuffer("Wrong number of arguments ");
            buffer.append(args.length).append(". (3,4 or 6 args expected)");
            log.error(buffer);
            System.err.println(buffer);
            System.exit(0);

        }

        try {
            RemoteAccessBackup remoteAccessBackup = new RemoteAccessBackup(args);
            new Thread(remoteAccessBackup).start();
            remoteAccessBackup.listen();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // listen() never returns normally, so this is reached only when the start failed.
        System.exit(1);
    }

    private static void setLogger() {
        // Try to create LOG directory if it does not exist yet
        File dir = new File(c_LOG_DIRECTORY);
        if (!dir.exists()) {
            boolean success = dir.mkdir();
            if (!success) {
                System.err.println("Failed to create logs directory");
                System.err.flush();
            }
        }

        PropertyConfigurator.configure("remoteaccessbackup.log4j.properties");
    }

    /**
     * Listen to a port 8451 for the Killer to connect to. After accept the request, hand it to the thread pool
     * to terminate the tunneling. Then return to accept state for another request if there will be any
     * 
     * TODO: 
     * 1) A security scheme is needed in order to avoid rogue's terminations
     *
     * @throws IOException
     */
    private void listen() throws IOException {
        log.info("Start listening on port 8451 for incoming requests");
        ServerSocket serverSocket = new ServerSocket(8451);
        while (true) {
            final Socket socket = serverSocket.accept();
            log.info("incoming request ...");
            threadPool.execute(new Terminator(this, socket));
        }
    }

    public void run() {
        try {
            if (telnetLauncher != null) {
                telnetLauncher.launch();
            }
            sshForwardingClient.dispatch();
        } catch (Exception e) {

            log.error("Failed to execute Remote Access Backup", e);
            terminate();
        }
    }

    public void terminate() {
        log.info("Terminating...");
        if (telnetLauncher != null) {
            try {
                log.info("Terminate the TelnetD");
                telnetLauncher.terminate();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (sshForwardingClient != null) {
            try {
                log.info("Terminating the remote Forwarding client");
                sshForwardingClient.terminate();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    /**
     * Hashes the input into a port number in the range 14000-14999.
     * 
     * @param str
     * @return the port derived from the input
     */
    private long translate(String str) {
        long h = 0;
        long x;
        for (int i = 0; i < str.length(); i++) {
            h = (h << 4) + str.charAt(i); // shift (multiply by 16) and add
            if ((x = h & 0xF0000000L) != 0) { // fold the high-order 4 bits back in
                h ^= (x >> 24);
            }
            h &= ~x;
        }
        long result = Math.abs(h % 1000L);
        return result + 14000L;

    }
}
