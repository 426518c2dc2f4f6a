/*
 * Implementation used for Unix-like systems and as the fallback: it supplies only the shared
 * network and OS data and answers every hardware query with an empty string, never null.
 */
package com.weltetra.system;

class UnixSystemInfo extends SystemInfo {
  /**
   * Created eagerly when the class loads, so the base constructor collects network data at that
   * moment.
   */
  private static final UnixSystemInfo instance = new UnixSystemInfo();

  private UnixSystemInfo(){
    
  }
  
  static UnixSystemInfo getInstance() {
    return instance;
  }

  @Override
  public String getBiosVersion() {
    return "";
  }

  @Override
  public String getDisplayPNPId() {
    return "";
  }

  @Override
  public String getVolumeSerialNumber() {
    return "";
  }

  @Override
  public String getHardwareAbstractionLayer() {
    return "";
  }

  @Override
  public String getSystemManufacturer() {
    return "";
  }

  @Override
  public String getSystemModel() {
    return "";
  }
}
