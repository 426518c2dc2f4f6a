package com.weltetra.remoteaccess.common;

import com.oaklandsw.http.ntlm.Ntlm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a plain connection to an HTTP proxy and asks it to CONNECT to the target host. SSL from
 * the wrapped factory is then layered over that tunnel.
 */
public class SSLTunnelSocketFactory extends SSLSocketFactory {
  private SSLSocketFactory _dfactory;
  private String _tunnelHost;
  private int _tunnelPort;
  private Properties proxyProperties;
  
  private Log log = LogFactory.getLog(getClass());

  /** The User-Agent the JDK's HTTP client sends. */
  private static final String USER_AGENT = System.getProperty("http.agent", "Java/" + System.getProperty("java.version"));

  /**
   * proxy.host and proxy.port are read once here. A missing or non-numeric port throws
   * NumberFormatException now rather than at connect time.
   */
  public SSLTunnelSocketFactory(SSLSocketFactory dfactory,
      Properties proxyProperties) throws NumberFormatException {

    _tunnelHost = proxyProperties.getProperty("proxy.host");
    _tunnelPort = Integer.parseInt(proxyProperties
        .getProperty("proxy.port"));
    _dfactory = dfactory;
    this.proxyProperties = proxyProperties;

  }

  public Socket createSocket(String host, int port) throws IOException,
      UnknownHostException {
    return createSocket(null, host, port, true);
  }

  /**
   * The local address and port are ignored, so the system always picks the local end of the tunnel
   * socket.
   */
  public Socket createSocket(String host, int port, InetAddress clientHost,
      int clientPort) throws IOException, UnknownHostException {
    return createSocket(null, host, port, true);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return createSocket(null, host.getHostName(), port, true);
  }

  /**
   * The local address and port are ignored here as well.
   */
  public Socket createSocket(InetAddress address, int port,
      InetAddress clientAddress, int clientPort) throws IOException {
    return createSocket(null, address.getHostName(), port, true);
  }

  /**
   * The passed socket s is not used. A new connection to the proxy is always opened and becomes
   * the base of the SSL socket.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException, UnknownHostException {

    Socket tunnel = new Socket(_tunnelHost, _tunnelPort);
    // Any scheme other than NTLM, including an absent one, goes through the Basic handshake.
    String proxyAuthScheme = proxyProperties.getProperty("proxy.authorization.schema", "");

    try {
      if (proxyAuthScheme.equalsIgnoreCase("NTLM")) {
        doTunnelHandshakeNTLM(tunnel, host, port);
      } else {
        doTunnelHandshake(tunnel, host, port);
      }
    } catch (IOException | RuntimeException e) {
      try {
        tunnel.close();
      } catch (IOException ignored) {
      }
      throw e;
    }

    // Calls the SSL Socket Factory to create a socket bound on the tunnel
    SSLSocket result = (SSLSocket)_dfactory.createSocket(tunnel, host, port,
        autoClose);
    result.addHandshakeCompletedListener(new HandshakeCompletedListener() {
      public void handshakeCompleted(HandshakeCompletedEvent event) {
      }
    });

    return result;
  }

  /**
   * Returns normally only if the proxy's status line has status code 200. Every
   * other reply ends in an exception.
   */
  private void doTunnelHandshake(Socket tunnel, String host, int port)
      throws IOException {
    OutputStream out = tunnel.getOutputStream();

    // With an empty username the header is still sent, just with an empty value.
    String credentialsMsg = resolveBasicCredentials();

    // The following profile should be use to authenticate an user
    // against a proxy server that is configured to require AUTHORIZATION
    // BASIC authentication method
    String msg = "CONNECT " + host + ":" + port + " HTTP/1.0" + "\nUser-Agent: "
        + USER_AGENT + "\nProxy-Connection: Keep-Alive\n"
        + credentialsMsg + "\r\n\r\n";

    // The debug output masks credentials by replacing the whole header line.
    if (log.isDebugEnabled()) {
      log.debug("msg=" + msg.replace(credentialsMsg, "Proxy-Authorization: Basic ****"));
    }

    byte b[];
    try {
      /**
       * We really do want ASCII7 -- the http protocol doesn't change with
       * locale.
       */
      b = msg.getBytes("ASCII7");
    } catch (UnsupportedEncodingException ignored) {
      // Falls back to the platform default charset if "ASCII7" is not recognised.
      b = msg.getBytes();
    }
    out.write(b);
    out.flush();

    /*
     * We need to store the reply so we can create a detailed error message to
     * the user.
     */
    byte reply[] = new byte[200];
    // Only the first reply line, up to 200 bytes, is kept for matching and error text. Later
    // header lines are read and dropped.
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false; /* Done on first newline */

    InputStream in = tunnel.getInputStream();

    // Stops at two '\n' separated only by '\r', i.e. the blank line ending the header. For
    // "...\r\n\r\n" the count goes 1, then 2, and any other byte resets it to 0.
    while (newlinesSeen < 2) {
      int i = in.read();
      if (i < 0) {
        throw new IOException("Unexpected EOF from proxy");
      }
      if (i == '\n') {
        headerDone = true;
        ++newlinesSeen;
      } else if (i != '\r') {
        newlinesSeen = 0;
        if (!headerDone && replyLen < reply.length) {
          reply[replyLen++] = (byte) i;
        }
      }
    }

    String replyStr;
    try {
      replyStr = new String(reply, 0, replyLen, "ASCII7");
    } catch (UnsupportedEncodingException ignored) {
      replyStr = new String(reply, 0, replyLen);
    }

    if (log.isDebugEnabled()) {
      log.debug("replyStr=" + replyStr);
    }

    // Only the status code is matched, so a 200 with any reason phrase, such as
    // "HTTP/1.0 200 OK", is treated as success.
    if (replyStr.matches("HTTP/\\S+\\s+200(\\s.*)?")) {
      return;
    }

    if (replyStr.toLowerCase().indexOf("407 proxy authentication required") != -1) {
      throw new ProxyAuthorizationRequiredException();
    }

    throw new IOException("Unable to tunnel through " + _tunnelHost + ":"
        + _tunnelPort + ".  Proxy returns \"" + replyStr + "\"");
  }

  /**
   * Returns the default supported cipher suites. This implementation merely
   * returns the underlying factory's default.
   */
  public String[] getDefaultCipherSuites() {
    return _dfactory.getDefaultCipherSuites();
  }

  /**
   * Returns the names of the cipher suites which could be enabled for use on an
   * SSL connection. This implementation merely returns the underlying factory's
   * available cipher list.
   */
  public String[] getSupportedCipherSuites() {
    return _dfactory.getSupportedCipherSuites();
  }

  /**
   * Runs a three-step NTLM exchange on one socket. The Type 1 message goes in the first CONNECT,
   * the Type 2 challenge comes back in Proxy-Authenticate, and the Type 3 message goes in a second
   * CONNECT. The proxy has to keep the connection open between them.
   */
  private void doTunnelHandshakeNTLM(Socket tunnel, String host, int port)
      throws IOException {

    String replyStr = "";
    boolean badSchema = false;
    boolean authenticationRequired = false;
    String message = "";

    try {

      // The first message is built with this loopback address as host; the second one uses the
      // target host.
      String host_ntlm = "127.0.0.1";
      String user = proxyProperties.getProperty("proxy.username", "");
      String password = proxyProperties.getProperty("proxy.password", "");
      String domain = proxyProperties.getProperty("proxy.domain", "");

      // NTLM Authentication Process: apply the configured NTLM flags
      setNTLMAuthFlags();

      tunnel.setKeepAlive(true);
      InputStream is = tunnel.getInputStream();
      OutputStream os = tunnel.getOutputStream();
      // The reader and writer use the platform default charset.
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os));
      // Starts as a single space so the split below still works without a Proxy-Authenticate
      // header: " " trims to "", and an empty challenge is passed on.
      String resp = " ";
      int contentLength = 0;

      /* [1] Sending first request - Type 1 NTLM Authentication */
      String fstMsg64 = Ntlm.getResponseFor("", user, password, host_ntlm, domain);

      // The following profile should be use to authenticate an user
      // against a proxy server that is configured to require NTLM
      // authentication method
      String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
          + "User-Agent: " + USER_AGENT;
      msg += "\nProxy-Connection: Keep-Alive";
      msg += "\nProxy-Authorization: NTLM " + fstMsg64;
      msg += "\n\n"; // finish the first initial message header

      if (log.isDebugEnabled()) {
        log.debug("msg=" + msg);
      }

      w.write(msg);
      w.flush();

      String line = "";

      /* [2] Receiving first NTLM Authentication response Type 2 */
      while ((line = r.readLine()) != null) {

        if (log.isDebugEnabled()) {
          log.debug("line=" + line);
        }

        // An empty line ends the response header
        if (line.length() == 0) {
          break;
        }

        // Remember the body length so the body can be skipped afterwards
        if (line.startsWith("Content-Length")) {
          // Header names are matched case-sensitively. A non-numeric length throws, and the catch
          // below reports it as a connection failure.
          contentLength = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
        } else if (line.startsWith("Proxy-Authenticate") && !resp.toUpperCase().startsWith("NTLM")) {
          resp = line.substring(line.indexOf(":") + 1).trim();
        }
        // Header lines are joined without separators and searched later for status text.
        message += line;
      }

      if (log.isDebugEnabled()) {
        log.debug("message=" + message);
        log.debug("resp=" + resp);
      }

      // Skip the response body
      r.skip(contentLength);
      // Take the Type 2 NTLM Authentication response isolated!
      resp = resp.substring(resp.indexOf(" ")).trim();

      // These flags are set before the second request so that a failure later in the try still
      // raises the matching exception.
      if (message.toLowerCase().indexOf("proxy-authenticate: basic") != -1) {
        badSchema = true;
      } else if (message.toLowerCase().indexOf("407 proxy authentication required") != -1) {
        authenticationRequired = true;
      }

      /* [3] Sending second NTLM Authentication Request Type 3 */
      String trdMsg64 = Ntlm.getResponseFor(resp, user, password, host, domain);

      // Send as the first time but with the new header for the NTLM Authentication
      msg = "CONNECT " + host + ":" + port + " HTTP/1.0" + "\n"
          + "User-Agent: " + USER_AGENT;
      msg += "\nProxy-Connection: Keep-Alive";
      msg += "\nProxy-Authorization: NTLM " + trdMsg64;
      msg += "\n\n";

      if (log.isDebugEnabled()) {
        log.debug("msg=" + msg);
      }

      w.write(msg);
      w.flush();

      // Read the reply header before continuing with the socket factory operations
      line = "";
      while ((line = r.readLine()) != null) {
        if (log.isDebugEnabled()) {
          log.debug("line=" + line);
        }
        // An empty line ends the response header
        if (line.length() == 0) {
          break;
        }
        replyStr += line;
      }

      if (log.isDebugEnabled()) {
        log.debug("replyStr=" + replyStr);
      }

    } catch (Exception e) {
      // Any failure in the exchange becomes BadProxySchemaException if Basic was offered,
      // ProxyAuthorizationRequiredException if a 407 was seen, and a wrapped connection error
      // otherwise.
      log.error(e);
      if (badSchema) {
        throw new BadProxySchemaException();
      } else if (authenticationRequired) {
        throw new ProxyAuthorizationRequiredException();
      } else {
        throw new ProxyConnectionException("Unable to tunnel through " + _tunnelHost + ":" + _tunnelPort, e);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("Just before analysis: replyStr=" + replyStr);
    }

    if (replyStr.matches("HTTP/\\S+\\s+200(\\s.*)?")) {
      return;
    } else {
      // A 407 from either reply takes precedence over a Basic offer.
      if (replyStr.toLowerCase().indexOf("407 proxy authentication required") != -1 || authenticationRequired) {
        throw new ProxyAuthorizationRequiredException();
      } else if (replyStr.toLowerCase().indexOf("proxy-authenticate: basic") != -1 || badSchema) {
        throw new BadProxySchemaException();
      } else {
        throw new IOException("Unable to tunnel through " + _tunnelHost + ":"
            + _tunnelPort + ".  Proxy returns: \"" + replyStr + "\"");
      }
    }

  }

  /**
   * Builds "Proxy-Authorization: Basic " plus the base64 of user:password, using the default
   * charset; for example "a:b" becomes "YTpi".
   */
  private String resolveBasicCredentials() {
    String username = proxyProperties.getProperty("proxy.username", "");
    String password = proxyProperties.getProperty("proxy.password", "");
    String se;

    if ("".equals(username)) {
      se = "";
    } else {
      String credentials = new StringBuffer()
          .append(username)
          .append(':')
          .append(password)
          .toString();

      se = java.util.Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    return "Proxy-Authorization: Basic " + se;
  }

  /**
   * These are static fields of Ntlm, so the values apply to every later NTLM use in the JVM.
   * Absent or empty properties leave the current values unchanged.
   */
  private void setNTLMAuthFlags() {
    String lmRes = proxyProperties.getProperty("proxy.NTLM.lmRes");
    String ntRes = proxyProperties.getProperty("proxy.NTLM.ntRes");
    String msgFlag = proxyProperties.getProperty("proxy.NTLM.msgFlags");
    if (lmRes != null && lmRes.length() > 0) {
      Ntlm._authMessageLmResponse = Integer.parseInt(lmRes);
    }
    if (ntRes != null && ntRes.length() > 0) {
      Ntlm._authMessageNtResponse = Integer.parseInt(ntRes);
    }
    if (msgFlag != null && msgFlag.length() > 0) {
      Ntlm._authMessageFlags = Long.parseLong(msgFlag);
    }
  }

}
