/*
 * Each constant carries the label text that WindowsSystemInfo searches for in the decoded msinfo32
 * report.
 */
package com.weltetra.system;

/**
 * This class represents all the MsInfoProperty.
 */
enum MsInfoProperty {
    SYSTEM_MANUFACTURER("System Manufacturer"), SYSTEM_MODEL("System Model"), 
    BIOS_VERSION_DATE("BIOS Version/Date"), 
    HRDWR_ABST_LAYER("Hardware Abstraction Layer"), 
    PNP_DEVICE_ID("PNP Device ID"), 
    VOLUME_SERIAL_NUMBER("Volume Serial Number");

    private String name;
    MsInfoProperty(String name){
        this.name = name;
    }
    @Override
    public String toString(){
        // Returns the label rather than the constant name, so it can be used directly as the
        // search key.
        return this.name;
    }
}
