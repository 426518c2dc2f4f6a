/*
 * Gathers host facts that do not depend on the platform when a subclass is constructed: local IPv4
 * and IPv6 address lists, the MAC address, and the OS name and architecture. Subclasses supply the
 * six hardware values. The collected data lives in static fields, so all instances share it and
 * each new instance collects it again. getFirstNonLoopbackAddress reads the shared address lists
 * and prefers IPv4 over IPv6.
 */
package com.weltetra.system;

import com.weltetra.common.tool.NetworkInfo;
import com.weltetra.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract Class that defines an interface to retrieve System Info.
 * A concrete implementation for each relevant platform should be provided.
 * 
 */
public abstract class SystemInfo {
  /**
   * Static, so every subclass instance reads and overwrites the same values.
   */
  private static Map<String, List<String>> ipMap;
  private static String osArch;
  private static String osName;
  private static String mac;
  
  public static final String IPV4 = "IPV4";
  public static final String IPV6 = "IPV6";
  
  /**
   * Runs before any subclass constructor body, so subclasses can already use getOsName and the
   * other getters during their own initialisation.
   */
  protected SystemInfo(){
    init();
  }
  
  private void init() {
    setMac();
    ipMap = new HashMap<String, List<String>>();
    ipMap.put(IPV4, NetworkInfo.getLocalIpV4Addresses());
    ipMap.put(IPV6, NetworkInfo.getLocalIpV6Addresses());
    osArch = System.getProperty("os.arch");
    osName = System.getProperty("os.name");
  }

  private String getFirstNonLoopbackAddress(List<String> ipList){
    String firstNonLoopbackAddress = null;
    for (String ipAddress: ipList){
      try{
        if (!isLoopbackAddress(ipAddress)){
          firstNonLoopbackAddress =  ipAddress;
          break;
        }
      }
      catch(UnknownHostException e){
        Logger.ERROR("UnknownHostException while trying to retrieve non loopback address", e);
      }
    }
    return firstNonLoopbackAddress;
  }
  
  /**
   * A literal address is parsed without a lookup. A host name is resolved, and that can throw
   * UnknownHostException.
   */
  public boolean isLoopbackAddress(String ipAddress) throws UnknownHostException{
    return InetAddress.getByName(ipAddress).isLoopbackAddress();
  }
  
  /**
   * Falls back to the IPv6 list only when the IPv4 list yields nothing, so the result can still be
   * null.
   */
  public String getFirstNonLoopbackAddress(){
    String ipAddress = getFirstNonLoopbackAddress(ipMap.get(IPV4));
    if (ipAddress == null){
      ipAddress = getFirstNonLoopbackAddress(ipMap.get(IPV6));
    }
    return ipAddress;
  }
  
  /**
   * Returns the shared HashMap itself, keyed by IPV4 and IPV6, not a copy.
   */
  public Map<String, List<String>> getIpMap() {
    return ipMap;
  }

  public String getMac() {
    return mac;
  }

  public String getOsArch() {
    return osArch;
  }

  public String getOsName() {
    return osName;
  }

  /**
   * Set the Mac address.
   */
  private static void setMac(){
    mac = NetworkInfo.getMacAddress();
  }
  
  /**
   * The Unix implementation returns empty strings from all six methods. The Windows one returns
   * null when a value was not found.
   */
  public abstract String getSystemManufacturer();
  public abstract String getSystemModel();
  public abstract String getBiosVersion();
  public abstract String getHardwareAbstractionLayer();
  public abstract String getDisplayPNPId();
  public abstract String getVolumeSerialNumber();
  
  
  
}
