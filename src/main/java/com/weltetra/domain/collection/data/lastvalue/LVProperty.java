package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.common.tool.Tools;
import com.weltetra.logger.Logger;

import java.io.IOException;

/**
 * Class encapsulates a single property. It provide all methods to store
 * a property value in the file and to read a property value from a file.
 * It operates with property values of types: byte, boolean, long, double, String and IP.
 *
 */

public class LVProperty {
    //-------------------- define metadata -----------------//

    public static final short c_PROP_DTYPE_STRING = 1; // store String
    public static final short c_PROP_DTYPE_IP = 2; // store IP
    public static final short c_PROP_DTYPE_TEXT = 3;
    public static final short c_PROP_DTYPE_LONG = 4; // store a long
    public static final short c_PROP_DTYPE_DOUBLE = 5; // store a double value
    public static final short c_PROP_DTYPE_BOOLEAN = 7; // store a boolean value
    public static final short c_PROP_DTYPE_BYTE = 8; // store a byte.
    public static final short c_MIN_DTYPE = 1;
    public static final short c_MAX_DTYPE = 5;
    /**
     * Both markers are -1, so a property made by createEmpty or the default constructor counts as
     * never written to the file.
     */
    public static final long c_EMPTY_TIME = -1;
    public static final long c_FIRST_TIME = -1;

    //------------------ define local variables ----------------//

    private int _id = -1;
    private long _time = -1;
    private short _dataType = -1;
    private String _value = null;
    private boolean _firstTime = false;

    //----------------- Lifecycle -----------------------------//

    public LVProperty() {
    }

    /**
     * Constructor
     *
     * @param i_id
     * @param i_time
     * @param i_dataType
     * @param i_val
     */
    public LVProperty(int i_id, long i_time, short i_dataType, String i_val) {
        _id = i_id;
        _time = i_time;
        _dataType = i_dataType;
        _value = i_val;
    }

    //------------------ Public methods -------------------------//

    public short get_dataType() {
        return _dataType;
    }

    public int get_id() {
        return _id;
    }

    public long get_time() {
        return _time;
    }

    public String get_value() {
        return _value;
    }

    public String toString() {
        String val = _value;
        if (val == null) {
            val = "NULL";
        }

        String str = "value: " + val;
        str += ", time: " + String.valueOf(_time) + '.';

        return str;
    }

    /**
     * Return true if id of this object equals id of the property
     * in the file i_file
     *
     * @param i_file
     * @return
     */
    protected boolean equalsToPropInFile(LVFile i_file) {
        boolean bFound = false;

        // Any read failure is logged and reported as not found, so callers see a mismatch and not
        // an exception. On a mismatch the offset is moved past the rest of that property, so a
        // caller can call this again to test the next one.
        try {
            if (i_file != null) {
                int propID = i_file.readPropID();
                if (propID == _id) {
                    bFound = true;
                } else {
                    // readPropID has already consumed the id, so next starts reading at the type
                    // field.
                    next(propID, i_file);
                }

            }
        } catch (Exception ex) {
            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.WARNING("Search prop ID: " + _id + ". Failed to read the property Id from the file. "
                    + fileStr + '.', ex);
        }

        return bFound;
    }

    /**
     * If return true => this property needs to be read as a new property
     *
     * @return
     */

    public boolean is_firstTime() {
        return _firstTime;
    }

    /**
     * Retuen the propery with Time=-1 and value=-1
     *
     * @param i_id
     * @param i_type
     * @return
     */
    public static LVProperty createEmpty(int i_id, short i_type) {
        // Time -1 equals c_EMPTY_TIME, and the value "-1" parses for the long, double and byte
        // types.
        return new LVProperty(i_id, -1, i_type, "-1");
    }

    /**
     * Read the property from the file i_file in format:
     * <prop id=""  type="" time="" value=""/>
     *
     * @param i_file
     * @return
     * @throws Exception
     */
    protected int read(LVFile i_file) throws Throwable {
        // Fields are read in the order write puts them: id, type, time, then the value.
        try {
            _id = i_file.readPropID();
            _dataType = i_file.readPropType();
            _time = i_file.readPropTime();
            readValue(i_file);

            return 0;
        } catch (Exception ex) {
            // Time and value are cleared so a half-read property keeps no partial data; the
            // exception is still rethrown.
            _time = -1;
            _value = null;

            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.ERROR("Failed to read property. " + fileStr + '.', ex);

            throw ex;
        }
    }


    /**
     * Read value and the time. If the saved time is earlier then time, write the value with the time.
     * If the records are written in chronological order, that special processing makes records
     * be written only once. Returns 0 if operation success and some error code otherwise
     * @param i_file
     * @return
     */
    protected int readAndWrite(LVFile i_file) {
        // Return codes: 0 when the value was written, -1 when it was left unchanged and skipped,
        // 892 when the type in the file differs from this property's type, and 890 on any
        // exception.
        int retCode = -1;

        boolean bWriteVal = false;

        try {
            // Expects the offset at the type field, where a matching equalsToPropInFile leaves it.
            short dataType = i_file.readPropType();
            if (dataType != _dataType) {
                retCode = ILVConstants.PROP_DATA_TYPE_MISMATCH;
                Logger.ERROR("The property (ID=" + _id + ") data type: " + dataType
                        + " differs from the last saved data type: " + _dataType + '.');
                // The jump is sized by the type just read from the file.
                int valSize = computeValueSize(dataType, _id);
                if (valSize > 0) {
                    i_file.nextProperty(14 + valSize); // property header size plus value size in bytes.
                }
                return retCode;
            }

            // The returned time replaces _time. c_EMPTY_TIME here means the slot has never held a
            // time.
            _time = i_file.readAndWritePropTime(_time);

            if (_time == c_EMPTY_TIME) { // first time for the property is writting in the file
                _firstTime = true;
                bWriteVal = writeValue(i_file);
            } else {
                bWriteVal = rwValue(i_file);  // write value if time was updated.
                // else value is read and skipped
            }

            if (bWriteVal) {
                retCode = 0;
            } else {
                // A value that was not written must still be passed over, so the offset moves on
                // to the next property.
                skipMe(i_file);
            }

        } catch (Exception ex) {
            _time = -1;
            _value = null;

            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.ERROR("Failed to read and write the property: Id=" + _id + ' ' + fileStr + '.', ex);
            retCode = ILVConstants.IO_EXCEPTION;
        }

        return retCode;
    }

    /**
     * Read and write the event property.
     * @param i_file
     * @return
     */
    protected  int readAndWriteEvent(LVFile i_file){
        int retCode = -1;
        try {
            // Id and type are read only to bring the offset to the time field.
            i_file.readPropID();
            i_file.readPropType();
           long lastTime = i_file.readPropTime();

           // Event times only move forward. An equal time is accepted; an earlier one is logged
           // and the method returns -1.
           if (_time >= lastTime)
            {
                  // 6 = 4-byte id + 2-byte type, the same figure as PropPattern.size().
                  int timeOffset = 6; // offset of the time field within the property
                  i_file.reWritePropTime(_time, timeOffset);
                  retCode = 0;
            }
            else
            {
                Logger.ERROR("Event not saved because it is before the last value. Time: "
                + _time + ", Last time: " + lastTime + '.');
            }
        }
        catch (Exception ex) {
            _time = -1;
            _value = null;

            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.ERROR("Failed to read and write the Eevnt property: Id=" + _id + ' ' + fileStr + '.', ex);
            retCode = ILVConstants.IO_EXCEPTION;
        }
        return retCode;
    }
    
    /**
     * Read and store the value in _value. Assumption:
     * the file offset is set to point to the value begining.
     *
     * @param i_file
     * @throws IOException
     * @throws Exception
     */
    private void readValue(LVFile i_file) throws IOException {
        // String and IP values use fixed-width slots: 510 bytes for up to 255 two-byte characters,
        // and 30 bytes for an IP. These widths must match computeValueSize, or a skip lands in the
        // middle of a property.
        switch (_dataType) {
            case c_PROP_DTYPE_STRING:
            {
                int dataSize = 255 * 2; // multiply by 2 - Unicode
                _value = i_file.readString(dataSize);
                break;
            }
            case c_PROP_DTYPE_IP:
            {
                int dataSize = 3 * 10;
                _value = i_file.readString(dataSize);
                break;
            }
            case c_PROP_DTYPE_LONG: {
                long l = i_file.readLongValue();
                _value = String.valueOf(l);
                break;
            }
            case c_PROP_DTYPE_DOUBLE: {
                double d = i_file.readDoubleValue();
                _value = String.valueOf(d);
                break;
            }

            // Booleans and bytes are kept as text in _value ("true"/"false", or a decimal number)
            // and parsed back when written.
            case c_PROP_DTYPE_BOOLEAN: {
                boolean b = i_file.readBooleanValue();
                _value = Boolean.toString(b);
                break;
            }
            case c_PROP_DTYPE_BYTE: {
                Integer i = i_file.readByteValue();
                _value = i.toString();
                break;
            }
            // c_PROP_DTYPE_TEXT has no case here, so it fails like any unknown type.
            default:
            {
                String err = "Illegal data type constant: " + _dataType + " for prop ID:" + _id + '.';
                Logger.ERROR(err);
                throw new RuntimeException(err);
            }
        }
    }

    /**
     * Write the property in the file i_file. Assumption: the file offset is set
     * to point on the spot where the property will be written. Return 0 if
     * actual value is written and -1 if some default value is written.
     * The assumption is made that property need to be save in file at any case because
     * it is first opening for the time or the property is just read from the file.
     *
     * @param i_file
     * @throws Exception
     */
    protected int write(LVFile i_file) throws Throwable {
        // A full property is always written so the slot is taken even when the value cannot be
        // encoded. A value that fails to encode is replaced by "-1".
        int retCode = -1;
        try {
            i_file.writePropID(_id);
            i_file.writePropType(_dataType);
            i_file.writePropTime(_time);

            if (writeValue(i_file)) {
                retCode = 0;
            } else {
                // retCode stays -1, which tells the caller that a default was written and not the
                // real value.
                _value = "-1";
                writeValue(i_file);
            }

            // After writing, time and value are reset so the object holds no leftover data.
            // _firstTime marks the property as newly placed in the file.
            _firstTime = true;

            _time = -1;
            _value = null;
            return retCode;
        } catch (Exception ex) {
            _time = -1;
            _value = null;

            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.ERROR("Failed to write the property: Id=" + _id + ' ' + fileStr + '.', ex);
            throw ex;
        }
    }

    /**
     * Write the event property in the file i_file as a long property with
     * the default value. Assumption: the file offset is set
     * to point on the spot where the property will be written. Return 0 if
     * the property is written and 890 on failure.
     * @param i_file
     * @return
     */
    protected int writeEvent(LVFile i_file) {
        int retCode = -1;
        try {
            i_file.writePropID(_id);
            // Events are always stored as the long type with value -1; only the time carries
            // information.
            _dataType = LVProperty.c_PROP_DTYPE_LONG;
            i_file.writePropType(_dataType);
            i_file.writePropTime(_time);
            _value = "-1";
            writeValue(i_file);
            retCode = 0;
        } catch (Exception ex) {
            String fileStr = (i_file != null ? i_file.toString() : "File: Null");

            Logger.ERROR("Failed to write the Event property: Id=" + _id + ' ' + fileStr + '.', ex);
            retCode = ILVConstants.IO_EXCEPTION;
        }
        return retCode;
    }                                                              

    /**
     * Compute the size of the property value.
     *
     * @return
     */

    private int computeValueSize() {
        // Size in bytes of the value slot. It is 0 for an unknown type, so callers do not jump.
        int valSize = 0;
        switch (_dataType) {
            case c_PROP_DTYPE_STRING:
            {
                valSize = 255 * 2; // multiply by 2 - Unicode
                break;
            }
            case c_PROP_DTYPE_IP:
            {
                valSize = 3 * 10;
                break;
            }

            case c_PROP_DTYPE_LONG:
            case c_PROP_DTYPE_DOUBLE:
                valSize = 8;
                break;

            case c_PROP_DTYPE_BOOLEAN:
                valSize = 1;
                break;

            case c_PROP_DTYPE_BYTE:
                valSize = 1;
                break;

            default: {
                valSize = 0;
                Logger.ERROR("Illegal data type constant: " + _dataType + " for prop ID:" + _id + '.');
            }
        }

        return valSize;
    }

    /**
     * If true - time of this object greater or equals to lastTime; else - false.
     *
     * @param lastTime
     * @return
     */
    public boolean isNotEarlier(long lastTime) {
        // An equal time counts as not earlier.
        return (_time >= lastTime);
    }

    /**
     * It is called before next collection is performed to avoid next property read of
     * the same property. 
     */
    protected void setForNextCollection() {
        // Adding one makes _time strictly later than the value it held.
        _time += 1;
    }

    /**
     * If true - this object's time greater or equals to the time of i_prop; else - false.
     *
     * @param i_prop
     * @return
     */

    public boolean isNotEarlier(LVProperty i_prop) {
        // A missing property counts as earlier, not as equal.
        if (i_prop == null) {
            return false;
        }

        return (_time >= i_prop._time);
    }

    /**
     * Read and store the value in _value and check shall to be written or not
     * depending on the last value saved time. Return true if the value was written:
     * 1) the property time in the file is earlier then the last property time i.e. the current
     * property being read.
     * Assumption: the file offset is set to point at the value begining.
     *
     * @param i_file
     * @throws IOException
     * @throws Exception
     */

    private boolean rwValue(LVFile i_file) throws IOException {
        // Returns false without touching the file when an IP fails Tools.isIP or a numeric value
        // fails to parse. The caller then skips the property.
        boolean bRez = true;
        try {
            switch (_dataType) {
                case c_PROP_DTYPE_STRING:
                {
                    _value = i_file.readAndWritePropValue(_value);
                    break;
                }
                case c_PROP_DTYPE_IP:
                {
                    if (Tools.isIP(_value)) {
                        _value = i_file.readAndWritePropIPValue(_value);
                    } else {
                        bRez = false;
                    }
                    break;
                }

                case c_PROP_DTYPE_LONG: {
                    // A null or non-numeric _value makes parseLong throw NumberFormatException,
                    // which is turned into false below.
                    long l = Long.parseLong(_value);
                    l = i_file.readAndWritePropValue(l);
                    _value = String.valueOf(l);
                    break;
                }
                case c_PROP_DTYPE_DOUBLE: {
                    double d = Double.parseDouble(_value);
                    d = i_file.readAndWritePropValue(d);
                    _value = String.valueOf(d);
                    break;
                }
                case c_PROP_DTYPE_BOOLEAN: {
                    // parseBoolean never throws. Any text other than "true", in any case, becomes
                    // false.
                    boolean b = Boolean.parseBoolean(_value);
                    b = i_file.readAndWritePropValue(b);
                    _value = Boolean.valueOf(b).toString();
                    break;
                }
                case c_PROP_DTYPE_BYTE: {
                    int i = Integer.parseInt(_value);
                    i = i_file.readAndWritePropByteValue(i);
                    _value = String.valueOf(i);
                    break;
                }
                default:
                {
                    String err = "Illegal data type constant: " + _dataType + " for prop ID:" + _id + '.';
                    Logger.ERROR(err);
                    throw new RuntimeException(err);
                }
            }
            return bRez;
        } catch (NumberFormatException nfx) {
            String val = null;
            if (_value instanceof String && _value == null) {
                val = "NULL";
            } else {
                val = String.valueOf(_value);
            }
            Logger.ERROR("Illegal value: " + val + " for property ID=" + _id + " data type=" + _dataType + '.');
            return false;
        }
    }

    /**
     * Write the value in the file i_file depending on type.
     * Returns true if write was success; else - false.
     *
     * @param i_file
     * @throws IOException
     * @throws Exception
     */
    private boolean writeValue(LVFile i_file) throws IOException {
        boolean bRez = true;
        try {
            switch (_dataType) {
                case c_PROP_DTYPE_STRING:
                {
                    i_file.writePropValue(_value);
                    break;
                }
                case c_PROP_DTYPE_IP:
                {
                    // An invalid IP is not written. The method returns false and the caller
                    // decides what to write instead.
                    if (Tools.isIP(_value)) {
                        i_file.writePropIPValue(_value);
                    } else {
                        bRez = false;
                    }

                    break;
                }

                case c_PROP_DTYPE_LONG: {
                    long l = Long.parseLong(_value);
                    i_file.writePropValue(l);
                    break;
                }
                case c_PROP_DTYPE_DOUBLE: {
                    if (_value == null) {
                        throw new NumberFormatException("null");
                    }
                    double d = Double.parseDouble(_value);
                    i_file.writePropValue(d);
                    break;
                }
                case c_PROP_DTYPE_BOOLEAN: {
                    boolean b = Boolean.parseBoolean(_value);
                    i_file.writePropValue(b);
                    break;
                }
                case c_PROP_DTYPE_BYTE: {
                    int i = Integer.parseInt(_value);
                    i_file.writePropByteValue(i);
                    break;
                }

                default:
                {
                    String err = "Illegal data type constant: " + _dataType + " for prop ID:" + _id + '.';
                    Logger.ERROR(err);
                    throw new RuntimeException(err);
                }
            }
            return bRez;
        } catch (NumberFormatException nfx) {
            String val = null;
            if (_value instanceof String && _value == null) {
                val = "NULL";
            } else {
                val = String.valueOf(_value);
            }
            Logger.ERROR("Illegal value: " + val + " for property ID=" + _id + " data type=" + _dataType + '.');
            return false;
        }
    }


    /**
     * Compute the size of the property value.
     *
     * @param i_dataType
     * @param i_propID This parameter is used for the debug purpuses
     * @return
     */

    private int computeValueSize(short i_dataType, int i_propID) {
        // Uses the same sizes as computeValueSize(), but for a type read from the file and not
        // this property's own.
        int valSize = 0;
        switch (i_dataType) {
            case c_PROP_DTYPE_STRING:
            {
                valSize = 255 * 2; // multiply by 2 - Unicode
                break;
            }

            case c_PROP_DTYPE_IP: {
                valSize = 3 * 10;
                break;
            }

            case c_PROP_DTYPE_LONG:
            case c_PROP_DTYPE_DOUBLE:
                valSize = 8;
                break;

            case c_PROP_DTYPE_BOOLEAN:
                valSize = 1;
                break;

            case c_PROP_DTYPE_BYTE:
                valSize = 1;
                break;

            default: {
                valSize = 0;
                Logger.ERROR("Illegal data type constant: " + i_dataType + " for prop ID:" + i_propID + '.');
            }
        }

        return valSize;
    }

    /**
     * Try to jump to the beginning of the next property in the file i_file
     *
     * @param i_propID Is used for debug trancing.
     * @param i_file
     * @throws Exception
     */

    protected void next(int i_propID, LVFile i_file) throws IOException {
        // Expects the offset just after the id of a property and reads its type to size the jump.
        // The header is 14 bytes (4 id + 2 type + 8 time), so a long property spans 22 bytes and a
        // string property 524.
        int valSize = 0;
        try {
            short dataType = i_file.readPropType();

            valSize = computeValueSize(dataType, i_propID);

            if (valSize > 0) {
                int propSize = 14 + valSize; // property header size plus value size in bytes.
                i_file.nextProperty(propSize);
            }
        } finally {
            // This runs in finally, so both an unknown type and a failed type read get logged. Any
            // exception still propagates.
            if (valSize <= 0) {
                String fileStr = (i_file != null ? i_file.toString() : "File: Null");

                Logger.ERROR("Failed to jump to the next property." +
                        "Current property: Id=" + _id + ' ' + fileStr + '.');
            }
        }
    }

    /**
     * try to jump to the next property assuming that the offeset of the file i_file
     * points to the value of this property
     *
     * @param i_file
     * @throws IOException
     */

    protected void skipMe(LVFile i_file) throws IOException {
        // Unlike next, this uses this object's _dataType, not the type stored in the file.
        int valSize = 0;
        try {
            valSize = computeValueSize();
            if (valSize > 0) {
                int propSize = 14 + valSize; // property header size plus value size in bytes.
                i_file.nextProperty(propSize);
            }
        } finally {
            if (valSize <= 0) {
                String fileStr = (i_file != null ? i_file.toString() : "File: Null");

                Logger.ERROR("Failed to jump to the next property." +
                        "Current property: Id=" + _id + ' ' + fileStr + '.');
            }
        }
    }

}
