/*
 * Runs an external command on its own thread, sends it a start line, and collects its standard
 * output and exit code. It wakes threads waiting on the _exec monitor after launch and again on
 * completion or failure. Callers then read isFinish, isFail, getReturnValue and getReturnString.
 * Standard error is read and discarded on a daemon thread.
 */
package com.weltetra.common.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RunPerlScript extends Thread
{

  private Process _scriptProc = null;
  private BufferedInputStream _inStream = null;
  private BufferedOutputStream _outStream = null;

  /**
   * Passed to exec as the program and its arguments.
   */
  private String _params[];

  private ExecutePerlScript _exec = null;
  private int _returnValue = 0;
  private SmartString _returnString = new SmartString();
  private boolean _isFinish = false;
  private boolean _isFail = false;


  /**
   * @param params
   * @param exec
   */
  public RunPerlScript(String[] params, ExecutePerlScript exec)
  {
    _params = params;
    _exec = exec;

  }


  /**
   * Reads the script output until the end of the stream.
   * @return the output read
   * @exception IOException
   */
  private SmartString receive() throws IOException
  {
    SmartString retStr = new SmartString();
    if (_inStream == null)
      throw new IOException("Invalid input stream.");
    byte rBuf[] = new byte[10240];
    int len = 0;
    while (true)
    {
      // Stops at the first read that returns no bytes, so one call normally returns the whole
      // output.
      len = _inStream.read(rBuf);
      if (len > 0)
        retStr.append(rBuf, 0, len);
      else
        break;
    }
    return retStr;
  }


  public void run()
  {
    try{
      Runtime r = Runtime.getRuntime();
      try
      {
        _scriptProc = r.exec(_params);

      } catch (Exception e)
      {
        // If exec fails, _scriptProc stays null, so the next line throws. The outer catch then
        // records the failure and notifies _exec a second time.
        synchronized (_exec){_exec.notify();}
      }

      _outStream = new BufferedOutputStream(_scriptProc.getOutputStream());
      _inStream = new BufferedInputStream(_scriptProc.getInputStream());
      final InputStream errStream = _scriptProc.getErrorStream();
      // Keeps reading stderr so the process cannot block on a full error pipe.
      Thread errDrain = new Thread()
      {
        public void run()
        {
          byte eBuf[] = new byte[1024];
          try
          {
            while (errStream.read(eBuf) >= 0)
              ;
          } catch (IOException e)
          {
          } finally
          {
            HandleFiles.close(errStream);
          }
        }
      };
      errDrain.setDaemon(true);
      errDrain.start();


      synchronized (this)
      {
        // Pauses up to one second before releasing waiters and sending the start line.
        this.wait(1000);
      }

      synchronized (_exec)
      {
        _exec.notify();
      }
      String start = "start\r\n";
      _outStream.write(start.getBytes(), 0, start.getBytes().length);
      _outStream.flush();


      // Since receive reads to end of stream, this loop ends on the call that returns nothing.
      while (true)
      {
        SmartString res = receive();
        if (res.length() == 0)
          break;
        else
        _returnString.append(res);
      }
      _returnValue = _scriptProc.waitFor();
      _isFinish = true;
      synchronized (_exec)
      {
        _exec.notify();
      }
    } catch (Exception e)
    {
      _isFinish = true;
      _isFail = true;
      // Marks failure in place of an exit code.
      _returnValue = -777;
      synchronized (_exec)
      {
        _exec.notify();
      }
    } finally
    {
      HandleFiles.close(_outStream);
      HandleFiles.close(_inStream);
    }
  }


  public SmartString getReturnString()
  {
    return _returnString;
  }


  public int getReturnValue()
  {
    return _returnValue;
  }


  public boolean isFinish()
  {
    return _isFinish;
  }


  public boolean isFail()
  {
    return _isFail;
  }


  public void terminate()
  {
    _scriptProc.destroy();
    _scriptProc = null;
  }
}
