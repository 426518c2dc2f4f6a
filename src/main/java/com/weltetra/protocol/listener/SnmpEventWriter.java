/*
 * Trims an SNMP event file that has reached its share of the quota, keeping about the newest 80%
 * and starting the kept part at a timestamped line. The old file is renamed with a "t" suffix, an
 * empty file is recreated at the path, the kept tail is copied in and the renamed copy is deleted.
 * The method returns true only after a trim, and false when under quota or when opening or reading
 * fails.
 */
package com.weltetra.protocol.listener;

import com.weltetra.common.tool.HandleFiles;
import com.weltetra.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.regexp.RE;

public class SnmpEventWriter extends EventWriter
{
	protected SnmpEventWriter( String path)
	{
		super(path,"SnmpEvent_Writer");
	}
    protected boolean updateDeviceQuota(String path)
    {
		int transferBlockSize = 32*1024;
		int seekBlockSize = 640;
		int quota =  SnmpEventGatewayFactory.createSnmpEventsGateWay().getQuotaSize();
		quota *= 1024; // in bytes
		// Long arithmetic keeps quota*8 from overflowing. A 1000 KB quota gives 1,024,000 bytes
		// and a target of 819,200; split by _svMessage.size(), 4 entries give 256,000 and 204,800.
		int clean_quota = (int)(((long)quota*8)/10);  // 80% of the quota
		
		quota /= _svMessage.size();
		clean_quota /= _svMessage.size(); 
		long sz=HandleFiles.getFileSize(path);
		if(sz >= quota)
		{
			HandleFiles.renameFile(path,path+"t");
			HandleFiles.createFile(path,"",true);
			
			FileInputStream in=null;
			try
			{
				in = new FileInputStream(path+"t");
			}
			catch(FileNotFoundException fnfe)
			{
				return false;
			}
			
			byte[] b = new byte[seekBlockSize*2];
			int end = b.length;
			int len = 0;
			try
			{			
				// Skips ahead so about clean_quota bytes remain. The loop then reads 1280-byte
				// blocks until no more than that is left unread.
				sz -= in.skip(sz - clean_quota);
				while( sz > clean_quota)
				{
					len = in.read(b);
					sz -= len;				
				}
			}
			catch(IOException fnfe)
			{
				try { in.close(); } catch( IOException ioe) { Logger.LOG(ioe.getMessage()); }
				HandleFiles.deleteFile(path+"t");
				return false;
			}
			FileOutputStream out;
			try
			{			
				out = new FileOutputStream(path);
			}
			catch(FileNotFoundException fnfe)
			{
				try { in.close(); } catch( IOException ioe) { Logger.LOG(ioe.getMessage()); }
				HandleFiles.deleteFile(path+"t");
				return false;
			}
		    String reExp = "^(\\S+\\s\\d+:\\d+:\\d+)";
		    RE r = null;
			try {
				r = new RE(reExp, RE.MATCH_MULTILINE);
			} catch (Exception syne) {
				Logger.ERROR("regular expression exception", syne);
			}
			// Sliding window: each pass shifts the upper 640 bytes down and reads the next 640
			// behind them, so a line start of a token, a space and colon-separated digits is
			// matched even when it is split across reads. From that line start the window is
			// written and scanning stops.
			do
			{
				try
				{
					if(r.match( new String(b, 0, end, StandardCharsets.ISO_8859_1), 0)){
						// got the timestap to cut in it's prime!
						if(r.getParenCount()>1)
						{
							int idx = r.getParenStart(1);
							try
							{
								out.write(b,idx,Math.max(0, end - idx));
							}
							catch( IOException ioe)
							{
								Logger.LOG(ioe.getMessage());
							}
							break;
						}
					}
				}
				catch(Exception e)
				{
					Logger.WARNING(e.getMessage(), e);
				}
				System.arraycopy(b, seekBlockSize, b, 0, seekBlockSize);

				try
				{
					len = in.read(b,  seekBlockSize, seekBlockSize);
					end = seekBlockSize + Math.max(len, 0);
				}
				catch(IOException ioe)
				{
					len = 0;
				}
			}
			while(len>0);

			b = new byte[transferBlockSize];

			// Copies the remainder in 32 KB blocks. This runs only when the scan ended on a match
			// with len still holding a positive read count.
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
