/*
 * Listens for HTTP or HTTPS connections on one configured address and port and hands each accepted
 * socket to a DispatchThread, run on the shared thread pool with the session manager and settings.
 * init has to be called before the thread starts, because run accepts on the server socket init
 * creates. close clears the running flag and closes the socket, which makes the blocked accept
 * fail so the loop can end. The thread is named after the connector URL.
 */
package zenmeren;

import com.weltetra.common.tool.NNSecurityManager;
import com.weltetra.common.tool.ThreadPool;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class HTTPConnector extends Thread {

    /**
     * volatile so that the flag cleared by close on another thread is seen by the accept loop.
     */
    private volatile boolean shouldContinueToRun;
    private ServerSocket serverSocket;
    private HTTPConnectorSettings settings;
    private ThreadPool threadPool;
    private SessionManager sessionManager;

    HTTPConnector(HTTPConnectorSettings settings, ThreadPool threadPool, SessionManager sessionManager) {
        super(settings.getURL());
        this.settings = settings;
        this.threadPool = threadPool;
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        shouldContinueToRun = true;
        while (shouldContinueToRun) {
           try {
                Socket clientSocket = serverSocket.accept();
                // Each connection is handled off this thread, so the loop goes straight back to
                // accept.
                DispatchThread dispatchThread = new DispatchThread( clientSocket, sessionManager, settings );
                threadPool.addJob( dispatchThread, false );
            } catch ( SocketException se ) {
                // close() makes accept() fail. Only this message, in either case, is logged as a normal
                // close; any other socket error is logged as a failure. The loop ends only once
                // the flag is false.
                if ( "socket closed".equalsIgnoreCase( se.getMessage() ) ) {
                    System.out.println("Closed connector on " + settings.getURL());
                    Logger.LOG( "Closed connector on " + settings.getURL());
                } else {
                    Logger.ERROR("Failed to listen", se);
                }
            } catch ( Exception e ) {
                // Any other failure is logged and the loop tries the next accept.
                Logger.ERROR("Failed to listen", e);
            }
        }
    }

    void init() throws Exception {
        InetAddress address = InetAddress.getByName( settings .getAddress());
        if (settings.isSSLEnabled()) {
            KeyStore store = KeyStore.getInstance( KeyStore.getDefaultType());
            // The keystore file name is appended directly to the configuration path, with no
            // separator added here.
            FileInputStream fileInputStream = new FileInputStream( SiteManager.getPathForConfiguration() + settings.getKeystoreFile() );
            char[] keystorePass= NNSecurityManager.getKeyStorePassword().toCharArray();
            try {
                // Loading inside try/finally closes the stream even when the password is wrong or
                // the file is unreadable.
                store.load(fileInputStream, keystorePass);
            } finally {
                fileInputStream.close();
            }

            // Trust managers and key managers are both built from the same keystore and password.
            String alg = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg);
            tmf.init(store);
            TrustManager trustManagers[] = tmf.getTrustManagers();

            KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
            kmf.init( store, keystorePass );
            KeyManager keyManagers[] = kmf.getKeyManagers();

            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            // A null SecureRandom lets the context use its default source.
            sslContext.init( keyManagers, trustManagers, null );

            SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
            // A backlog of 0 makes the socket use the implementation's default queue length.
            serverSocket = factory.createServerSocket( settings.getPort(), 0, address );
        }
        else {
            serverSocket = new ServerSocket( settings.getPort(), 0, address );
        }
        System.out.println( "Opened connector on " + settings.getURL() );
        Logger.LOG( "Opened connector on " + settings.getURL());
    }

    boolean close() {
        // The flag is cleared before closing, so the SocketException raised in run finds it false
        // and the loop ends.
        shouldContinueToRun = false;
        try {
            // If init never ran there is no socket, and close still reports success.
            if ( serverSocket != null ) {
                serverSocket.close();
            }
            return true;
        } catch ( IOException e ) {
            Logger.ERROR( "Socket could not be stopped. ", e );
            return false;
        }
    }
}
