package com.weltetra.common.tool;

import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.regexp.RE;

/**
 * Helper utility to extract network related information from the OS
 */
public final class NetworkInfo
{

    /**
     * Stays null when no interface reports a hardware address or when the interface lookup fails.
     */
    private static String macAddress; // the MAC Address in form of hex string
    private static List<String> ipV4List;
    private static List<String> ipV6List;
    private static List<String> ipList;

    /**
     * Null when the command output does not match the pattern, or when running it fails.
     */
    private static String hostName;
    /**
     * Null only when all three lookups in setHostIp fail.
     */
    private static String hostIp;

    /**
     * Order matters: setHostIp falls back to getHostName(), so setHostName must run first. Every
     * value is read once at class load, so later network changes are not seen.
     */
    static
    {
        setMacAddress();
        setHostName();
        setHostIp();
        setLocalIpAddresses();
    }

    /**
     * Returns MAC address of this machine for the first interface it detects.<p>
     * @return String MAC Address in form of hex string or null
     */

    public static String getMacAddress()
    {
        return macAddress;
    }

    /**
     * @return String hostname of the local machine.
     */
    public static String getHostName()
    {
        return hostName;
    }

    /**
     * Return Host Ip Address.
     * @return dotted IP like xxx.xxx.xxx.xxx
     */
    public static String getHostIp()
    {
        return hostIp;
    }

    /**
     * @return List of INET6 IP Addresses in the host system.
     */
    public static List<String> getLocalIpV6Addresses()
    {
        // Returns the internal list itself, so a caller that changes it changes what every later
        // caller sees.
        return ipV6List;
    }

    /**
     * @return List of INET6 and INET4 IP Addresses in the host system in their String format.
     */
    public static List<String> getLocalIpAddresses()
    {
        // The internal list is returned, not a copy. It holds both families in interface
        // enumeration order.
        return ipList;
    }

    /**
     * @return List of INET4 IP Addresses in the host system.
     */
    public static List<String> getLocalIpV4Addresses()
    {
        return ipV4List;
    }

    /**
     * Extract MAC address from the network interfaces, using the first
     * interface that has a non-empty hardware address.
     */

    private static void setMacAddress()
    {
        try
        {
            Enumeration<NetworkInterface> nis =
                  NetworkInterface.getNetworkInterfaces();
            // "First" means first in the order the OS enumerates interfaces. Any failure,
            // including during enumeration, is logged and leaves macAddress null.
            while (nis.hasMoreElements())
            {
                NetworkInterface ne = nis.nextElement();
                // Getting the hardware address
                byte[] mac = ne.getHardwareAddress();

                // Interfaces such as loopback report a null or empty hardware address and are
                // skipped.
                if ((mac != null) && (mac.length != 0))
                {
                    macAddress = HexUtils.byteArrayToHexString(mac);
                    Logger.SYSTEM("MAC detected: Interface Name:" + ne.getDisplayName() + ", MAC:" +
                                  HexUtils.byteArrayToHexString(mac));
                    return;
                }
                else
                {
                    Logger.LOG("MAC is empty, continue to the next network interface if any. Interface Name:" +
                               ne.getDisplayName() + ", MAC:" +
                               ((mac == null) ? null : HexUtils.byteArrayToHexString(mac)));
                }
            }
            return;
        }
        catch (Exception ex)
        {
            Logger.ERROR("Failed to detect MAC address", ex);
        }

    }

    /**
     * Set the hostname of localMachine.
     * On failure, sets system property weltetra.hostname to "UNKNOWN HOSTNAME".
     */
    private static void setHostName()
    {
        try
        {
            String cmd = "hostname";
            // Skips a leading line break and whitespace, then takes the first run of
            // non-whitespace. For example "myhost\r\n" gives "myhost".
            hostName = parseResult(runCommand(cmd), "\\r?\\n?\\s*(\\S+)");
        }
        catch (Exception e)
        {
            Logger.ERROR("Failed to extract Hostname " + e.toString());
            // This runs only on an exception. A pattern mismatch leaves hostName null without
            // setting the property.
            System.setProperty("weltetra.hostname", "UNKNOWN HOSTNAME");
        }

    }

    /**
     * find local ip addresses
     */
    private static void setLocalIpAddresses()
    {
        // The lists are created before the lookup, so after init they are never null. On failure
        // they are only empty.
        ipV4List = new ArrayList<String>();
        ipV6List = new ArrayList<String>();
        ipList = new LinkedList<String>();

        try
        {
            List<InetAddress> inetAddresses = getAllLocalUsingNetworkInterface();
            for (InetAddress inetAddress : inetAddresses)
            {
                String ip = inetAddress.getHostAddress();
                ipList.add(ip);
                // Anything that is not an Inet6Address is treated as IPv4.
                if (inetAddress instanceof Inet6Address)
                {
                    ipV6List.add(ip);
                }
                else
                {
                    ipV4List.add(ip);

                }
            }
        } catch (UnknownHostException e) {
            Logger.SYSTEM("Failed to find local IP's: " + e);
        }
    }

    /**
     * Three fallbacks are tried in turn: getLocalHost, then interface enumeration, then resolving
     * the host name. A loopback result from the first is rejected.
     */
    private static void setHostIp()
    {
        //first try to get from JAVA
        InetAddress result = null;
        try {
            result = InetAddress.getLocalHost();
            if (result.isLoopbackAddress()) // if we get some loopback address, we do not need it, look some more
            {
                result = null;
                Logger.LOG("Trying to set local host IP address getLocalHost returned Loop back Address. this is not that we want and we will try different ways.");
            }
        } catch (UnknownHostException e) {
            Logger.WARNING("Failed to get Local host by InetAddress.getLocalHost() we will try different ways. Cause:" +
                           e.getMessage());
        }
        if (result == null)
        {
            try {
                List<InetAddress> addrs = getAllLocalUsingNetworkInterface();
                // use first non-loopback IPv4 address
                for (InetAddress inetAddress: addrs)
                {
                    // Only non-loopback IPv4 addresses count here; IPv6 addresses are skipped.
                    if (!inetAddress.isLoopbackAddress())
                    {
                        if (inetAddress instanceof Inet4Address) {
                            result = inetAddress;
                            break;
                        }
                    }
                }
            } catch (UnknownHostException uhe) {
                Logger.WARNING("Failed to get Local host by getAllLocalUsingNetworkInterface we will try different way. Reason:" +
                               uhe.getMessage());
                result = null;
            }
        }

        if (result == null)
        {
            // don't know what to do next, try to create hostname
            try {
                // If hostName is null, getByName resolves to a loopback address, so hostIp may
                // still end up loopback.
                result = InetAddress.getByName(getHostName());
            } catch (UnknownHostException uhe) {
                Logger.ERROR("Failed to get Local host by creating InetAddress from hostname", uhe);
            }
        }

        if (result != null)
        {
            hostIp = result.getHostAddress();
        }
    }

    /**
     * Collects every address of every interface, loopback included, with no filtering.
     */
    private static List<InetAddress> getAllLocalUsingNetworkInterface() throws UnknownHostException {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> e;

        try {
            e = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            // The socket failure is turned into the single exception type callers already handle.
            // The message is just text.
            throw new UnknownHostException("127.0.0.1");
        }
        while(e.hasMoreElements()) {
            NetworkInterface ni = e.nextElement();
            Enumeration<InetAddress> e2 = ni.getInetAddresses();
            while(e2.hasMoreElements()) {
                addresses.add(e2.nextElement());
            }
        }
        return addresses;
    }

    /**
     * Run given command and return result string.<p>
     * This method will NOT DEFINE ALL ENVIRONMENT VARIABLES
     * e.g.
     * LANG(internationalization) variable will not be defined.
     * @param command
     * @return String - the output from command executed on the machine
     * @throws IOException - if failed to run command or to read its output.
     */
    private static String runCommand(String command) throws IOException
    {

        // exec(String) splits the command on whitespace and runs it without a shell.
        Process p = Runtime.getRuntime().exec(command);

        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());

        StringBuilder buffer = new StringBuilder();

        try
        {
            // Reads stdout one byte at a time until end of stream. Each byte becomes one char.
            for (; ; )
            {
                int c = stdoutStream.read();
                if (c == -1)
                {
                    break;
                }
                buffer.append((char)c);
            }
        }
        finally
        {
            try
            {
                stdoutStream.close();
                p.getErrorStream().close();
                p.getOutputStream().close();
            }
            finally
            {
                p.destroy();
            }
        }

        String outputText = buffer.toString();

        return outputText;
    }

    /**
     * Parses the outputString with the rule that given as second parameter and returns
     * the first matched group, or null in case of failure.
     * @param outputString
     * @param c_RE
     * @return String or null.
     */
    private static String parseResult(String outputString, String c_RE)
    {
        String str = null;
        String err = null;
        //parse the output result.
        try
        {
            // MATCH_MULTILINE lets ^ and $ match at line breaks inside the command output.
            RE reCmd = new RE(c_RE, RE.MATCH_MULTILINE);
            if (reCmd.match(outputString))
            {
                // since parenthesis match starting 1 we are starting 1.
                str = reCmd.getParen(1);
            }
            else
            {
                // The whole command output goes into the log. Null is returned in both failure
                // paths.
                err = "Failed to parse. result: [" + outputString + "] parsing Rule: [" + c_RE + "]";
                Logger.ERROR(err);
            }
        }
        catch (Exception re)
        {
            err = "Failed to parse. result [" + outputString + "] parsing Rule: [" + c_RE + "]\r\n" +
                  re.toString();
            Logger.ERROR(err);
        }
        return str;

    }

}
