/*
 * Turns binary last-value DB data and index files into labelled text. Each dump opens a
 * DataInputStream on the input and a BufferedWriter on the output, then reads one record after
 * another while bytes remain. Each field passes through a readWrite helper that reads one
 * big-endian value, writes it after its label and adds its byte size to _numOfBytes. Both dumps
 * share the instance fields, so _numOfBytes is never reset and a second dump on the same object
 * continues from the first one's total.
 */
package com.weltetra.common.util;

import com.weltetra.logger.Logger;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;

/**
 * Dumps the content of last value DB data and index files into readable text files.
 *
 */
public class LastValueDBReader{
    /**last read value*/
    String _lastReadValue = new String();
    /**number of bytes read so far*/
    int _numOfBytes = 0;


    /**
     * A true flag ends the text line; false writes a semicolon separator instead, so fields read
     * with false share one line until a field read with true ends it.
     */
    private void makeNewLine(BufferedWriter bw, boolean ifNewLine)
    throws Exception{
        if(ifNewLine)
            bw.newLine();
        else
            bw.write(" ; ");
    }

    /**
     * A data record holds an int object ID and a short index count, followed by that many entries
     * of int ID, short size and size chars. Then come a short file pointer, a long position and a
     * short property count, followed by an int ID, short type, long time and a type-dependent
     * value for each property. Returns false if opening, reading or writing throws.
     */
    private boolean readDataFile(String nameOfInputFile, String nameOfOutputFile){
        DataInputStream dis = null;
        FileInputStream fis = null;
        BufferedWriter bw = null;
        FileWriter fw = null;

        short indexNum;
        short numOfProp;
        short type;
        short size;

        try {
            fis = new FileInputStream(nameOfInputFile);
            dis = new DataInputStream(fis);

            fw = new FileWriter(nameOfOutputFile);
            bw = new BufferedWriter(fw);


            // The DataInputStream wraps the FileInputStream directly, so available() counts the
            // bytes still unread; a record cut short at end of file throws EOFException and ends
            // in the catch.
            while (fis.available()>0){
                this.makeNewLine(bw, true);
                // Prefixing each record with its offset lets a failing record be located in the
                // raw file; the first record shows 0.
                this.writeNumberOfBytes(bw);

                this.readWriteInt(dis, bw, "objectID: ", true);
                indexNum = this.readWriteShort(dis, bw, "index number: ", true);
                // Numbering starts at 1 in the output; a zero or negative count skips the loop.
                for (int i=1; i<=indexNum; i++){
                    bw.write(String.valueOf(i)+". ");
                    this.readWriteInt(dis, bw, "index ID: ", false);
                    size = this.readWriteShort(dis, bw, "value size: ", false);
                    this.readWriteChars(dis, bw, size, "index value: ", true);
                }
                this.readWriteShort(dis, bw, "file ptr: ", false);
                this.readWriteLong(dis, bw, "position: ", true);
                numOfProp = this.readWriteShort(dis, bw, "properties number: ", true);
                for (int i=1; i<=numOfProp; i++){
                    bw.write(String.valueOf(i)+". ");
                    this.readWriteInt(dis, bw, "property ID: ", false);
                    // The type picks the value layout below; for any type other than 1, 2, 4 or 5
                    // no value bytes are read, and the next property starts right after the time.
                    type = this.readWriteShort(dis, bw, "type: ", false);
                    this.readWriteLong(dis, bw, "time: ", false);
                    // the value layout depends on the property type
                    if (type == 1){
                        // 255 chars at two bytes each advance the offset by 510.
                        this.readWriteChars(dis, bw, 255, "value: ", true);
                    }
                    else if (type == 2){
                        // 15 chars advance the offset by 30 bytes.
                        this.readWriteChars(dis, bw, 15, "value: ", true);
                    }
                    else if (type == 4){
                        this.readWriteLong(dis, bw, "value: ", true);
                    }
                    else if (type == 5){
                        this.readWriteDouble(dis, bw, "value: ", true);
                    }
                }
                // Flushing after each record pushes its text to the FileWriter, so records already
                // dumped are kept even if a later one fails.
                bw.flush();
            }

            bw.flush();
            bw.close();
            fw.close();
            dis.close();
            fis.close();
        }
        catch(Exception ex)
        {
            // The last decoded value is printed with the exception to show where in the file
            // reading stopped.
            Logger.ERROR("Error on reading/openning the file ", ex);
            System.out.println("Error on reading/openning the file :"+ex);
            System.out.println("The last value that reading is:"+_lastReadValue);
            try{
                if (fis != null)
                    fis.close();

                if (fw != null)
                    fw.close();
            }
            catch (Exception e){
                Logger.LOG("Message: " + e.getMessage());
            }

       return false;
        }

        return true;
    }

    /**
     * An index record holds an int object ID, a boolean event flag, a short index number, a short
     * file pointer, a long position, a short property count and, per property, an int ID and a
     * short type. That is 19 bytes plus 6 per property, so a record with two properties takes 31
     * bytes.
     */
    private boolean readIndexFile(String nameOfInputFile, String nameOfOutputFile){
        DataInputStream dis = null;
        FileInputStream fis = null;
        BufferedWriter bw = null;
        FileWriter fw = null;

        short numOfProp;

        try {
            fis = new FileInputStream(nameOfInputFile);
            dis = new DataInputStream(fis);

            fw = new FileWriter(nameOfOutputFile);
            bw = new BufferedWriter(fw);


            while (fis.available()>0){
                this.makeNewLine(bw, true);
                this.writeNumberOfBytes(bw);

                this.readWriteInt(dis, bw, "objectID: ", true);
                this.readWriteBoolean(dis, bw, "is event: ", true);
                // Unlike the data file, no index entries follow this count; the record goes
                // straight on to the file pointer.
                this.readWriteShort(dis, bw, "index number: ", true);

                this.readWriteShort(dis, bw, "file ptr: ", false);
                this.readWriteLong(dis, bw, "position: ", true);
                numOfProp = this.readWriteShort(dis, bw, "properties number: ", true);
                for (int i=1; i<=numOfProp; i++){
                    bw.write(String.valueOf(i)+". ");
                    this.readWriteInt(dis, bw, "property ID: ", false);
                    this.readWriteShort(dis, bw, "type: ", true);
                }
                bw.flush();
            }

            bw.flush();
            bw.close();
            fw.close();
            dis.close();
            fis.close();
        }
        catch(Exception ex)
        {
            Logger.ERROR("Error on reading/openning the file :", ex);
            System.out.println("Error on reading/openning the file :"+ex);
            System.out.println("The last value that reading is:"+_lastReadValue);
            try{
                if (fis != null)
                    fis.close();

                if (fw != null)
                    fw.close();
            }
            catch (Exception e){
                Logger.WARNING("Failed during close ", e);
            }

       return false;
        }

        return true;
    }

    private boolean readWriteBoolean(DataInputStream dis, BufferedWriter bw, String nameOfField, boolean ifLn)
    throws Exception{
        boolean value = dis.readBoolean();
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);
        // A boolean takes a single byte in DataInputStream's format, hence an increment of one.
        _numOfBytes++;

        return value;
    }

    /**
     * Reads size chars of two bytes each, so the offset grows by 2 per char. A negative size
     * throws NegativeArraySizeException before anything is read, and a zero size writes only the
     * label.
     */
    private char[] readWriteChars(DataInputStream dis, BufferedWriter bw, int size, String nameOfField, boolean ifLn)
    throws Exception{
        char [] value = new char[size];
        for (int i=0; i<size; i++){
            value[i] = dis.readChar();
            _numOfBytes+=2;
        }
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);

        return value;
    }

    private double readWriteDouble(DataInputStream dis, BufferedWriter bw, String nameOfField, boolean ifLn)
    throws Exception{
        double value = dis.readDouble();
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);
        _numOfBytes+=8;

        return value;

    }

    private int readWriteInt(DataInputStream dis, BufferedWriter bw, String nameOfField, boolean ifLn)
    throws Exception{
        int value = dis.readInt();
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);
        _numOfBytes+=4;

        return value;
    }

    private long readWriteLong(DataInputStream dis, BufferedWriter bw, String nameOfField, boolean ifLn)
    throws Exception{
        long value = dis.readLong();
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);
        _numOfBytes+=8;

        return value;
    }

    private short readWriteShort(DataInputStream dis, BufferedWriter bw, String nameOfField, boolean ifLn)
    throws Exception{
        short value = dis.readShort();
        _lastReadValue = String.valueOf(value);
        bw.write(nameOfField+_lastReadValue);
        this.makeNewLine(bw, ifLn);
        _numOfBytes+=2;

        return value;
    }

    /**
     * The value written equals the sum of all field sizes counted on this object so far.
     */
    private void writeNumberOfBytes(BufferedWriter bw)
    throws Exception{
        bw.write("number of bytes from started: "+ String.valueOf(_numOfBytes));
        bw.newLine();

    }


}
