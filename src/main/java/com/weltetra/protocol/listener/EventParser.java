/*
 * Base parser thread that holds a child Process and two buffered streams and turns raw messages
 * into text for its gateway. send writes a command followed by the bytes 0x0B, CR and LF. The
 * stream overload of receive reads reply chunks, and the StringBuffer overload splits a leading
 * address off that reply. ping sends a fixed two-character probe and reads the reply. close shuts
 * both streams and destroys the process.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class EventParser extends Thread
{
  protected EventGateway _gateway;
  protected boolean _bActive;
  protected Vector _msgVec;
  protected Process _script;
  protected BufferedInputStream _in;
  protected BufferedOutputStream _out;

  public EventParser(String name, EventGateway parent)
  {
    super(name);
    this._gateway = null;
    this._bActive = true;
    this._script = null;
    this._in = null;
    this._out = null;

    this._gateway = parent;
  }

  protected abstract void addPureMessage(String IP, Object msg);

  protected void close()
  {
    HandleFiles.close(this._in);
    HandleFiles.close(this._out);
    if (this._script != null)
    {
      try
      {
        this._script.destroy();
      }
      catch (Exception e)
      {
        Logger.LOG("Failed to distroy script");
      }
      this._script = null;
    }
  }

  protected abstract boolean createFile(TempFile tf);

  /**
   * Returns the result of File.delete, or false if an exception occurs.
   */
  protected boolean deleteFile(String i_fileName)
  {
    try
    {
      File FileToDelete = new File(i_fileName);
      boolean flag = FileToDelete.delete();

      FileToDelete = null;

      return flag;
    }
    catch (Exception se) {
    }
    return false;
  }

  protected void ping()
    throws Exception
  {
    send("\001\001");
    receive(this._in);
  }

  protected abstract void process()
    throws Exception;

  /**
   * Reads up to 1024 bytes per call and keeps looping only while a read fills the whole buffer. If
   * a chunk's last two bytes match the end-marker pair, the chunk's last three bytes are dropped
   * and reading stops; for example, a 10-byte chunk keeps 7 bytes. Bytes are decoded with the
   * platform charset. Returns null when nothing was read.
   */
  protected String receive(BufferedInputStream inStr)
    throws IOException
  {
    byte[] read = new byte[1024];
    int len = 0;
    int total = 0;
    String ret = new String();
    do {
      len = inStr.read(read);
      if (len <= 0)
        break;
      total += len;
      if ((len >= 2) && (read[(len - 2)] == 84) && (read[(len - 1)] == -96)) {
        ret = ret + new String(read, 0, Math.max(0, len - 3));
        break;
      }
      ret = ret + new String(read, 0, len);
    }while (len == 1024);
    if (total == 0)
      return null;
    return ret;
  }

  protected String receive(StringBuffer retIP) {
    int len = 0;
    String ret = new String();
    retIP.delete(0, retIP.length());
    try {
      ret = receive(this._in);
    } catch (IOException e) {
      return null;
    }
    if (ret == null)
      return null;
    len = ret.indexOf(1);
    if (len != -1) {
      retIP.append(ret.substring(0, len));
      ret = ret.substring(len + 1);
    }
    return ret;
  }

  /**
   * Every command ends with 0x0B, CR and LF, and the stream is flushed so the process sees it at
   * once.
   */
  protected void send(String data)
    throws IOException
  {
    char ord1 = '\013';
    char ord2 = '\r';
    char ord3 = '\n';

    this._out.write(data.getBytes());
    this._out.write(ord1);
    this._out.write(ord2);
    this._out.write(ord3);
    this._out.flush();
  }

  protected abstract void terminate();
}
