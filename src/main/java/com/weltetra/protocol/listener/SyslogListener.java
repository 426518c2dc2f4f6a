/*
 * Receives syslog datagrams on a UDP port and hands each non-empty one, with its sender's IP, to
 * the gateway's saveMessage. connectOn must be called before run: it opens the socket unless one
 * was passed in, and on failure stops the gateway's logging and returns false. terminate clears
 * the active flag and closes the socket to end the blocking receive.
 */
package com.weltetra.protocol.listener;

import com.weltetra.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class SyslogListener extends EventListner
{
	private static final int IN_BUF_SZ = 8192;

	private	DatagramSocket _inSock;
	private DatagramPacket _inGram;
	private byte[ ] _inBuffer;
	private int _iPort;
	
	protected SyslogListener( int port, EventGateway syslog)
	{
		super ("Syslog_Listner", syslog);
		_inSock = null;
		_inGram = null;
		_inBuffer = null;
		_iPort = port;
	}


	protected SyslogListener( DatagramSocket soc,int port, EventGateway syslog)
	{
		super ("Syslog_Listner",syslog);
		_inSock = null;
		_inGram = null;
		_inBuffer = null;
		_iPort = port;
		_inSock = soc;
	}
	
	protected boolean connectOn()
	{
		_bActive = true;
		if(_inSock == null)
		{
			try
			{
				// A failure here, such as the port already being bound, marks the listener
				// inactive so the gateway discards it.
				_inSock = new DatagramSocket( _iPort);
			}
			catch(SocketException ex)
			{
				_inSock = null;
				_bActive = false;
				_gateway.stopLogEx();
				Logger.ERROR("FATAL could not create input socket on port '"+_iPort+"'\n\t" + ex.getMessage());
			}
		}
		return _bActive;
	}
	
    public void run()
    {
        int bufLen = 0;

        if (_bActive && _inSock != null){
            _inBuffer = new byte[IN_BUF_SZ];
        }

        try {
            while (_bActive && _inSock != null) {
                _inGram = new DatagramPacket(_inBuffer, _inBuffer.length);
                if( _inGram == null){
                    Logger.WARNING("failed to create a syslog message");
                    continue;
                }
                // Blocks until a datagram arrives. A datagram longer than 8192 bytes is cut to the
                // buffer size, and its text is decoded with the platform default charset.
                _inSock.receive(_inGram);
                bufLen = _inGram.getLength();
                String msgBuf = new String(_inGram.getData(), 0, bufLen);
                String IP = (_inGram.getAddress()).getHostAddress();
                if (bufLen > 0){

                    _gateway.saveMessage( IP, msgBuf);
                }
            }
        }
        catch (IOException e) {
            // Closing the socket from terminate makes receive throw. Because _bActive is already
            // false then, that expected exit is not logged.
            if (_bActive){
                Logger.ERROR("failed reading input socket", e);
            }
        }
        catch (Exception e) {
            if (_bActive){
                Logger.ERROR("error while receiving syslog messages", e);
            }
        }
        if (_inSock != null){
            _inSock.close();
            _inSock = null;
        }
    }

	protected void terminate()
	{
		if(_bActive)
		{
			_bActive = false;
			if (_inSock != null)
			{
				try
				{
					_inSock.close();
				}catch(Exception e)
				{
					Logger.LOG(e.getMessage());
				}
				_inSock = null;
			}
		}
	}

}
