/*
 * Describes a property by its id and data type only, and moves that pair to and from an LVFile at
 * the file's current position, id first and then type. On an IOException, read and write log the
 * file's current and instance positions and then rethrow it, so callers still see the failure.
 * equals and hashCode both use the two fields, so patterns can be hash keys or be matched against
 * patterns read back from a file.
 */
package com.weltetra.domain.collection.data.lastvalue;

import com.weltetra.logger.Logger;

import java.io.IOException;

/**
 * Property pattern contains property id and its type.
 *
 */

public class PropPattern {
    private int _id = -1;
    private short _type = -1;

    public PropPattern(){}

    public PropPattern(int i_id, short i_type){
        _id = i_id;
        _type = i_type;
    }
    public int get_id(){return _id;}

    public short get_type(){ return _type;}

    /**
     * Overwrites both fields in order, so if reading the type fails, _id already holds the newly
     * read id.
     */
    protected void read(LVFile i_file) throws IOException {

        try{
            _id = i_file.readPropID();
            _type = i_file.readPropType();

        }
        catch(IOException iox){
            long cur = -1;
            long inst = -1;

            if (i_file != null) {
                cur = i_file.getCurrentPos();
                inst = i_file.get_instPos();
            }

            Logger.ERROR("Failed to read the property pattern.. "
            + "File data: current position=" + cur +  "; instance position="+ inst+ '.', iox);

            throw iox;
        }
    }

    /**
     * Returns 6, the combined byte size of the id and the type written by write.
     */
    public static int size(){
        int size = 2 + 4; // size in bytes of the id and the type
        return size;
    }

    protected void write(LVFile i_file) throws IOException {
        try{
            i_file.writePropID(_id);
            i_file.writePropType(_type);
        }
        catch(IOException iox){
            long cur = -1;
            long inst = -1;

            if (i_file != null) {
                cur = i_file.getCurrentPos();
                inst = i_file.get_instPos();
            }

            Logger.ERROR("Failed to write the property pattern: Id=" + _id + " DType=" + _type
            + ". File data: current position=" + cur +  "; instance position="+ inst+ '.', iox);

            throw iox;
        }
    }

    public boolean equals(Object oPattern){
        if (oPattern == null || !(oPattern instanceof PropPattern))
            return false;

        PropPattern other = (PropPattern) oPattern;

        return (_id == other._id) && (_type == other._type);
    }

    /**
     * Built from the same two fields as equals, so equal patterns hash alike; for example, id 7
     * and type 4 give 31*7+4 = 221.
     */
    public int hashCode(){
        return 31 * _id + _type;
    }

    public String toString(){
        return "Prop Id:" + _id + "; Data type:" + _type;
    }

}
