package com.weltetra.protocol.listener;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class SyslogParser extends EventParser
{	
	private SimpleDateFormat _dateFmt;
	
	public SyslogParser( SyslogGateway syslog)
	{
		super("Syslog_Parser", syslog);
		_dateFmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss"); 
		_msgVec = new Vector();
	}
	protected class SingleMsg
	{
		public String _Msg;
		public Date _msgTime;
		public String _IP;
	}
	//add message procedure, to allow concurrent parsers (the listner thread creates the message).
	protected synchronized void addPureMessage(String IP, Object msg)
	{
		SingleMsg m = new SingleMsg();
		m._IP = IP;
		m._Msg = (String)msg;
		m._msgTime = new Date(); 
		_msgVec.add(m);
	}
	protected boolean createFile( TempFile tf)
	{
		String baseHdr = "";
		FileInputStream brh = null;
		baseHdr =SiteManagerFactory.getSiteManager().getPathForConfiguration()+"SyslogHdr.pl";
		
		String baseSrc = "";
		FileInputStream brs = null;
		baseSrc =SiteManagerFactory.getSiteManager().getPathForConfiguration()+"SyslogParsing.pl";

		try {
			brh = new FileInputStream(baseHdr);
		} catch(Exception e) {
			Logger.ERROR("Failed to load syslog header file:"+baseHdr,e);
			brh = null;
		}
		
		try {
			brs = new FileInputStream(baseSrc);
		} catch(Exception e) {
			Logger.ERROR("Failed to load syslog parsing file:"+baseSrc,e);
			brs = null;
		}

		FileOutputStream fw = null;
		
		try
		{
			fw = new FileOutputStream(tf);
			byte[] read = new byte[256];

			int len = 0;
			if( brh != null)
			{
				while((len = brh.read(read)) >= 0)
				{
					fw.write(read, 0,len);
					if( len != read.length)
						break;
				}
			}

			if( brh != null)
				brh.close();  // release the resource
			fw.flush();

			if( brs != null)
			{
				while((len = brs.read(read)) >= 0)
				{
					fw.write(read, 0,len);
					if( len != read.length)
						break;
				}
			}
			brs.close();  // release the resource
			fw.flush();
			fw.close();
			fw = null;

		}
		catch(Exception ex){
			HandleFiles.close(brh);
			HandleFiles.close(brs);
			try {
				fw.close();
			} catch(Exception ioe) {
				Logger.LOG("message: "+ioe.getMessage());
			}
			// failed to create the file
			Logger.ERROR("failed to create syslog parser script file:", ex);
			return false;
		}
		return true;
	}

	protected void process() throws Exception {
		if (_msgVec.size()==0)
			return;
		char deli = '\u0001';
		Vector cVec;
		
		synchronized(_msgVec)
		{
			cVec = (Vector)_msgVec.clone();
			_msgVec.clear();
		}
		
		String msgToRead = null;
		StringBuffer msgIP=new StringBuffer();	
		Iterator it = cVec.iterator();
		
		while(it.hasNext())
		{
			SingleMsg m = (SingleMsg)it.next();
			String msgToSend = m._IP+deli+_dateFmt.format(m._msgTime)+deli+m._Msg+deli;
			try {
				send(msgToSend);
				msgToRead = receive(msgIP);
				_gateway.addMessage(msgIP.toString(), msgToRead);
				
			} catch (IOException e) {
				Logger.WARNING( "syslog msg not parsed:"+msgToSend.replace(deli,' '), e);
				throw new Exception();
			}
		}
	}

	public void run() {

		String fName = FileKeyFactory.getFileKey(this).getFullPathKey();
		TempFile tf = null;
		Logger.LOG("Start parser script:"+fName);

		while(true)
		{	
			try {
				if(tf == null)
					tf = new TempFile(fName);

				if(! createFile(tf) )
					throw new Exception("Failed to create script file:"+fName);
				
				String [] params = new String[2];
				params[0] = ConfigurationParameters.getInstance().getPerlPath();
				params[1] = fName;

				if( params[0].indexOf(" ") > 0)params[0] = "\"" + params[0] + "\""; //ad quoation mark due to spaces in path
				if( params[1].indexOf(" ") > 0)params[1] = "\"" + params[1] + "\"";

				//Start an instance of perl with the parser as parameter
				Runtime r = Runtime.getRuntime();
				_script = r.exec(params, null);
				params = null;
				_out = new BufferedOutputStream(_script.getOutputStream());
				_in = new BufferedInputStream(_script.getInputStream());

			} catch(Exception e) {
				Logger.ERROR("Error in executing parser script",e);
				_gateway.stopLogEx();
				close();
				_bActive = false;
			}
			BufferedInputStream errStream = null;
			try
			{
				if(_out != null)  // there is real send
				{
					String StartCmd="start \r\n";
					byte[] wtByte = StartCmd.getBytes();
					_out.write(wtByte, 0, wtByte.length);
					_out.flush();
					wtByte =null;
				}
				if (_bActive)
					errStream = new BufferedInputStream(_script.getErrorStream());

				while(_bActive)
				{
					if(errStream != null && errStream.available() != 0)
					{
						String errStr = receive(errStream);
						throw new Exception(errStr);
					}					
					// release the CPU by
					// waiting a while for a notification or timeout
					try
					{
						synchronized (this)
						{
							wait(3000L);
						}
					} catch(InterruptedException ie) {
						Logger.LOG(ie.getMessage());  
					}

					ping();		// ping the parser	
					process(); // parse all pending messages
					_gateway.notifyWriter();  // notify the writer that the buffer can be written

				}
				tf = null;
				_script.destroy();
				_script = null;
				errStream = null;
			} catch(Exception e) {
				// unexpected error
				if(_bActive)
					Logger.WARNING("failure in the parser script thread",e);
				if(_script != null)
					_script.destroy();
			}
			if(_bActive)
				continue;
			close();
			// Clean up
			tf = null;
			deleteFile(fName);	
			break;
		}	
		Logger.LOG("End parser script");
	}
	protected void terminate() {
		_bActive = false;  // exit the forrver loop
		close();
	}
}
