/*
 * Collects text in a static SmartString buffer through append and writes it out with writeToFile,
 * which creates a new numbered file on each call and then empties the buffer. All state is static,
 * so the constructor and init both reset the one shared buffer and file name for every user. One
 * of them must run before append or writeToFile, because nothing else creates the buffer.
 */
package com.weltetra.common;

import com.weltetra.common.tool.SmartString;
import com.weltetra.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class PerformanceChecker
{
    private static String _fileName;
    private static String _filePath = "k:\\";
    private static SmartString _data;
    private static int _counter = 0;

    public PerformanceChecker(String filePath, String fileName)
    {
        _filePath = filePath;
        _fileName = fileName;
        _data = new SmartString();
    }

    public static void append(String data)
    {
        _data.append(data);
    }
    
    public static void init(String fileName)
    {
        _fileName = fileName;
        _data = new SmartString();
    }

    public static void writeToFile()
    {
        System.out.println("\nFinish. Start copying the result");
        int ii=0;
        try
        {
            // The counter is incremented first, so the first file gets prefix 1. For example, the
            // third write with fileName "run.txt" goes to 3run.txt in the folder given to the
            // constructor (k:\ when none was given).
            FileWriter fw = new FileWriter(new File(_filePath, String.valueOf(++_counter) + _fileName));
            BufferedWriter bw = new BufferedWriter(fw);
            // start is called before hasNext and getNextBuffer walk the buffered chunks.
            _data.start();
            while(_data.hasNext())
            {
                try{
                    ii++;
                    String str = new String(_data.getNextBuffer());
                    for(int i = 0; i < str.length(); i++)
                    {
                        // Each '\n' becomes BufferedWriter.newLine, which writes the platform line
                        // separator.
                        if(str.charAt(i) == '\n')
                            bw.newLine();
                       else
                           bw.write(str.charAt(i));
                    }
                       bw.flush();
                    }
                    catch(Exception e)
                    {
                        // A failure in one chunk is logged and the loop goes on to the next chunk.
                        Logger.ERROR("IO Exception in write to file", e);
                        System.out.println("Exception!! !!");
                    }
            }
            bw.close();
            fw.close();
        }
        catch(Exception e)
        {
                Logger.ERROR("IO Exception in write to file", e);
                System.out.println("Exception!!!!");
        }
        // The buffer is reset even when writing failed, so that text is dropped.
        _data = new SmartString();
    }
}
