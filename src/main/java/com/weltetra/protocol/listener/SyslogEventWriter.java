/*
 * Trims a syslog file that has reached its share of the quota, keeping about the newest 80% and
 * cutting at a newline so the kept part begins on a whole line. The old file is renamed with a "t"
 * suffix, an empty one is recreated at the path, the tail is copied in and the renamed copy is
 * deleted. The method returns true only after a trim.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyslogEventWriter extends EventWriter
{
	protected SyslogEventWriter( String path)
	{
		super(path,"Syslog_Writer");
	}
    protected boolean updateDeviceQuota(String path)
    {
		int transferBlockSize = 32*1024;
		int seekBlockSize = 1024;
		int quota =  SyslogGatewayFactory.createSyslogGateWay().getQuotaSize();
		quota *= 1024; // in bytes
		int clean_quota = (int)((quota*8L)/10);  // 80% of the quota
		int idx = 0;
		// With a 1000 KB quota and 4 _svMessage entries, each file trims once it reaches 256,000
		// bytes and keeps about 204,800.
		quota /= _svMessage.size();
		clean_quota /= _svMessage.size(); 
		long sz=HandleFiles.getFileSize(path);
		if(sz >= quota)
		{
			HandleFiles.renameFile(path,path+"t");
			HandleFiles.createFile(path,"",true);
			
			FileInputStream in=null;
			FileOutputStream out = null;			
			try
			{
				in = new FileInputStream(path+"t");
			}
			catch(FileNotFoundException fnfe)
			{
				return false;
			}
			
			byte[] b = new byte[1024];
			int len = 0;
			try
			{			
				// After the skip, one 1024-byte block is read at once so that b holds data for the
				// newline search below.
				sz -= in.skip(sz - clean_quota);
				len = in.read(b);
				sz -= len;
				while( sz > clean_quota)
				{
					len = in.read(b);
					sz -= len;				
				}
			}
			catch(IOException fnfe)
			{
				len = 0;
				HandleFiles.close(in);
				HandleFiles.deleteFile(path+"t");
				return false;
			}
		
			try
			{			
				out = new FileOutputStream(path);
			}
			catch(FileNotFoundException fnfe)
			{
				HandleFiles.close(in);
				HandleFiles.deleteFile(path+"t");
				return false;
			}
				
			// Finds the first newline in the current block and writes only the bytes after it.
			// Without a newline, the next block is read and searched.
			do
			{
				idx = -1;
				for(int i = 0; i < len; i++)
				{
					if(b[i] == '\n')
					{
						idx = i;
						break;
					}
				}
				if(idx != -1)
				{
					// A newline in the last byte leaves nothing after it in this block. len is set
					// to 1 so the copy loop below still runs.
					if(idx == b.length - 1){
						len = 1;
					}else{
						try
						{
							out.write(b,idx+1,len - idx-1);
						}
						catch( IOException ioe)
						{
							Logger.LOG(ioe.getMessage());
						}
					}
					break;
				}
				
				try
				{
					len = in.read(b);
				}
				catch(IOException ioe)
				{
					len = 0;
					break;
				}				
			}
			while(len>0);
		
			b = new byte[transferBlockSize];

			while(len>0)
			{
				try
				{
					len = in.read(b);
					if(len>0)
						out.write(b,0,len);
				}
				catch(IOException ioe)
				{
					len = 0;					
				}
			}
			
			try {
				in.close();
			} catch( IOException ioe) {
				Logger.LOG(ioe.getMessage());
			}
			try {
				out.close();
			} catch( IOException ioe) {
				Logger.LOG(ioe.getMessage());
			}

			HandleFiles.deleteFile(path+"t");
			return true;
		}
		
		return false;
    }
}
