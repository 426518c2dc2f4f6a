/*
 * Stores one device's settings in a file and counts how many holders share that entry. The
 * constructor records the device address and writes the settings, wrapped as an
 * SSPDeviceTypeSetting object, to a file in DeviceSettingHandler.getPath() named from the key,
 * throwing if that write fails. The getters build new settings objects from that file on each call
 * and return null when that fails. The reference count starts at 1 and moves with updatePlus and
 * updateMinus; isLast reports when it reaches 0, and remove deletes the file.
 */
package com.weltetra.domain.collection.collector.tool;

import com.weltetra.common.SSPObjectWrapper;
import com.weltetra.common.tool.HexUtils;
import com.weltetra.common.tool.SmartString;
import com.weltetra.domain.productline.PLSettings;
import com.weltetra.logger.Logger;

import java.io.File;
import java.io.FileWriter;

public class InnerData
{
    private String _deviceIP;

    /**
     * Starts at 1 for the creator; isLast tests for exactly 0, so each updatePlus has to be
     * matched by one updateMinus before the entry counts as last.
     */
    private int _referenceCounter = 1;

    /**
     * Set at the start of saveToFile, so it changes even when that save then fails.
     */
    private long    _updateTime;

    private File _devSettingFile;

    public InnerData( PLSettings plSetting , String i_deviceIP , String i_key )
    {
        _deviceIP = i_deviceIP;

        // save the settings; an entry whose settings were not saved would serve none
        if ( !saveToFile( plSetting , i_key ) )
        {
            throw new IllegalStateException( "Failed to save the device settings, key: " + i_key );
        }
    }

    public String getDeviceIP()
    {
        return _deviceIP;
    }

    public PLSettings getDeviceSetting()
    {
        try
        {
            // Each call constructs a new PLSettings from the file; any failure is logged and
            // turned into null, so callers must check for null.
            return new PLSettings( _devSettingFile );
        } catch ( Exception e )
        {
            Logger.ERROR( "Failed to get  device peotocol settings " , e );
            return null;
        }
    }

    public CollectorProtocolSettings getDeviceSetting( int protocol )
    {
        try
        {
            return new CollectorProtocolSettings( _devSettingFile , protocol );
        } catch ( Exception e )
        {
            // Same null-on-failure contract, but only the protocol number is logged, not the
            // exception.
            Logger.ERROR( "Fail get protocol settings for protocol: " + protocol );
            return null;
        }
    }

    // getUpdateTime - the time of the last save (modification)
    public long getUpdateTime()
    {
        return _updateTime;
    }

    // isLast - if no references to this data remain
    protected boolean isLast()
    {
        if ( _referenceCounter == 0 ) return true;
        return false;
    }

    // removes the settings file of this device
    protected void remove()
    {
        _devSettingFile.delete();
    }

    // saveToFile - save the settings to a file; false if they could not be saved
    protected boolean saveToFile( PLSettings plSetting , String i_key )
    {
        // Timestamp taken before the write, so getUpdateTime moves forward even for a save that
        // returns false.
        _updateTime = System.currentTimeMillis();
        try
        {
            SSPObjectWrapper sspo = new SSPObjectWrapper();
            sspo.set_bodyXML( new SmartString( plSetting.toString() ) );
            sspo.set_objectType( "SSPDeviceTypeSetting" );

            FileWriter fw = null;

            // The name comes from the key's bytes in the platform default charset passed through
            // HexUtils.convert, so the same key on the same platform always gives the same file,
            // and FileWriter overwrites any earlier content.
            _devSettingFile = new File(
                    DeviceSettingHandler.getPath() + HexUtils.convert( i_key.getBytes() ) );
            try
            {
                fw = new FileWriter( _devSettingFile );
                fw.write( sspo.toString() );
            } finally
            {
                // Closed in finally so the handle is released even when the write throws; the
                // exception still reaches the outer catch and the method returns false.
                if ( fw != null ) fw.close();
            }

        } catch ( Exception ioe )
        {
            Logger.LOG( "Message: " + ioe.getMessage() );
            return false;
        }
        return true;
    }

    public void setDeviceIP( String deviceIP )
    {
        _deviceIP = deviceIP;
    }

    // updateMinus - decrease the reference count
    protected void updateMinus()
    {
        _referenceCounter--;
    }

    // updatePlus - increase the reference count
    protected void updatePlus()
    {
        _referenceCounter++;
    }

    protected String getFileName()
    {
        return _devSettingFile.getAbsolutePath();
    }

    protected int getReferenceCount()
    {
        return _referenceCounter;
    }
}
