/*
 * Queues incoming SNMP trap PDUs, runs a Perl parsing script as a child process and trades
 * control-character-delimited text with it over the child's stdin and stdout. addPureMessage
 * timestamps each PDU and stores it in the shared _msgVec, honouring a configured limit. The run
 * thread builds the script with createFile, starts it and answers its commands. On GET it waits
 * for traps, and process turns each queued PDU into text with parseSnmpPdu and sends the batch. On
 * SET it receives a parsed trap, which parse splits and execute_set passes to the SNMP trapper and
 * the gateway. run restarts the script after a failure while _bActive is true; terminate clears
 * it.
 */
package com.weltetra.protocol.listener;

import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.HandleFiles;
import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.SNMPTrapperFactory;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class SnmpEventParser extends EventParser
{
    /**
     * The c_ names are the Hashtable keys that parse fills and execute_set reads, so both sides
     * must use these same constants.
     */
    protected static String c_VERSION = "Version";
    protected static String c_OID_REPLY = "OIDReply";
    protected static String c_ENTERPRISE = "Enterprise";
    protected static String c_SPECIFIC_TYPE = "SpecType";
    protected static String c_GENERIC_TYPE = "GenType";
    protected static String c_ORG_IP = "OrgIP";
    protected static String c_SEND_IP = "SendIP";
    protected static String c_EVENT_DATE = "EventDate";
    
    /**
     * Format of the date in event.
     */
    protected SimpleDateFormat _dateFmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  
    /**
     * The maximum number of messages the buffer will hold.
     * After this number is reached further traps are dropped.
     */
    private int _bufferSize;
    
    
    /**
     * Set when the full-buffer warning has been logged, so it is written once per overflow and not
     * for every dropped trap; cleared when a trap is accepted again.
     */
    private boolean _isBufferMsgWrite = false;
    
    
    /**
     * The queue created here is shared by three parties: addPureMessage adds to it, run waits on
     * its monitor for GET, and process drains it.
     */
    public SnmpEventParser(SnmpEventGateway snmp)
    {
        super("SnmpEvent_Parser",snmp);
        
        _bufferSize = ConfigurationParameters.getInstance().getSnmpTrapsBufferSize();
    
        _msgVec = new Vector();
    
    }

    /**
     * All messages received with this method (traps) should be parsed.
     * The add overrides it's predecessor in that it stamps these trap messages with time and date.
     */
    synchronized protected void addPureMessage(String dummy, Object msg)
    {
        SingleMsg m = new SingleMsg();
        m._pdu=(SnmpPDU) msg;
        m._msgTime = _dateFmt.format(new Date());
        
        // A trap is accepted while the queue holds no more than _bufferSize entries, so with a
        // size of 100 the 101st trap is still added and the next one is dropped.
        if(_msgVec.size()>_bufferSize)
        {
          if(_isBufferMsgWrite==false)
          {
            Logger.WARNING("SNMP buffer trap is full the traps will not added.");
            _isBufferMsgWrite=true;
          }
        }
        else
        {
          // Accepting a trap again re-arms the warning, so the next overflow is logged once more.
          if(_isBufferMsgWrite==true)
          {
            _isBufferMsgWrite=false;
          }
          _msgVec.add(m);
        }
        
    }
    
    /**
     * @param tf The file to write a script into.
     * @return True if successful.
     */
    protected boolean createFile(TempFile tf)
    {
        String baseHdr="", baseSrc="";
        FileInputStream brh=null, brs=null;
      
        // The script is the header file followed by the parsing file, both taken from the
        // configuration directory and concatenated in that order.
        baseHdr = SiteManagerFactory.getSiteManager().getPathForConfiguration() + "SnmpEventsHdr.pl";
        baseSrc = SiteManagerFactory.getSiteManager().getPathForConfiguration() + "SnmpEventsParsing.pl";
        
        try
        { 
            // A file that cannot be opened is logged and left null, and createFile still builds
            // the script from whatever part did open.
            brh = new FileInputStream(baseHdr);
        }
        catch(Exception e)
        {
            Logger.ERROR("Failed to load snmp header file:" + baseHdr , e);
            brh = null;
        }          
        try
        { 
            brs = new FileInputStream(baseSrc);
        }
        catch(Exception e)
        {
            Logger.ERROR("Failed to load snmp parsing file:" + baseSrc, e);
            brs = null;
        }     
        
        FileOutputStream fw=null;
        try
        {
            fw = new FileOutputStream(tf);
            byte[] read = new byte[256];
            int len=0;
            if(brh!=null)
            {
                // Copies in 256-byte chunks and stops at end of stream or at the first read that
                // returns fewer than 256 bytes.
                do
                {
                    len = brh.read(read);
                    if(len <0)
                        break;
                    fw.write(read, 0, len);
                } while(len == 256);
            }
            if(brh!=null)
                brh.close();
            
            fw.flush();
            
            if(brs!=null)
            {
                do
                {
                    len = brs.read(read);
                    if(len<0)
                        break;
                    fw.write(read, 0, len);
                } while(len == 256);
            }
            if(brs!=null)
                brs.close();
            fw.flush();
            fw.close();
            return true;
        }
        catch(Exception ex)
        {
            HandleFiles.close(brh);
            HandleFiles.close(brs);
            try
            {
                // fw is still null if the output stream could not be opened; the exception this
                // raises is caught and logged just below.
                fw.close();
            }
            catch(Exception ioe)
            {
                Logger.LOG("message: " +  ioe.getMessage());
            }
            Logger.ERROR("failed to create snmp parser script file:",ex);
            return false;
        }     
    }


    /**
     * Parse a trap message received from the listener.
     */
    protected Vector parse(String source)
    {
        // The expected input is "<action>\x01<date> <time> <version> <orgIP> <sendIP> <enterprise>
        // <spec> <gen> <oidReply>" followed by tab-led "oid=>value" pairs. The result always has
        // three slots: a log text, a field Hashtable and a list of OIDs and values.
        char tdeli = 0x01; // Indicates trap
        String sdeli = " ";
        String vboid = "\t";
        String vbval = "=>";
        
        Hashtable ht = new Hashtable();
        Vector ret = new Vector(3, 0);
        
        int pos = source.indexOf(tdeli);
        // Input without the 0x01 marker gives three nulls, so execute_set neither logs nor
        // forwards anything.
        if(pos==-1) // no startup sign
        {
            ret.add(0,null);
            ret.add(1,null);
            ret.add(2,null); // do not show warning
            return ret;
        }
        
        
        int action = 0;
        try
        {
            // action is a bit mask: bit 1 asks for the text to be logged and bit 2 for the trap to
            // be parsed. A prefix that is not a number leaves 0, so nothing is logged and the
            // result is three nulls.
            action = Integer.parseInt(source.substring(0,pos));
        }
        catch(Exception e)
        {
            Logger.WARNING(e.getMessage(),e);
        }
        source = source.substring(pos+1);
        if( (action & 1) == 1 ) // show message in log
            ret.add(0, source);
        else
            ret.add(0, null);
            
        int lastpos = 0;
        // The event date is the first two space-separated tokens, kept with the trailing space.
        // For "D T 1 ..." this stores "D T " and fields start at index 4. With fewer than two
        // spaces no date is stored and field parsing starts at 0.
        lastpos = source.indexOf(" ")+1;
        if(lastpos>0)
            lastpos = source.indexOf(" ",lastpos)+1;
        if(lastpos>0)
            ht.put(c_EVENT_DATE, source.substring(0,lastpos));
        
        if( (action & 2) == 2) // parse trap
        {
            String varBind="";
            // Everything from the first tab on is the variable-binding part, so it is cut off
            // before the space-separated header fields are split.
            pos = source.indexOf(vboid);
            if(pos!=-1)
            {
                varBind = source.substring(pos);
                source = source.substring(0, pos);
            }
          
            // Fields are read in fixed order: version, origin IP, sender IP, enterprise, specific
            // type, generic type, OID reply. When a field has no space after it, it takes the rest
            // of the header and the later fields are left out of the table.
            pos = source.indexOf(sdeli,lastpos);
            if(pos==-1)
            {
                ht.put(c_VERSION,  source.substring(lastpos));
            }
            else
            {
                ht.put(c_VERSION,  source.substring(lastpos, pos) );
                lastpos=pos+1;
                pos = source.indexOf(sdeli,lastpos);

                if(pos==-1)
                {
                    ht.put(c_ORG_IP,  source.substring(lastpos));
                }
                else
                {
                    ht.put(c_ORG_IP,  source.substring(lastpos, pos));
                    lastpos=pos+1;
                    pos = source.indexOf(sdeli,lastpos);

                    if(pos==-1)
                    {
                        ht.put(c_SEND_IP,  source.substring(lastpos));
                    }
                    else
                    {
                        ht.put(c_SEND_IP,  source.substring(lastpos, pos));
                        lastpos=pos+1;
                        pos = source.indexOf(sdeli,lastpos);

                        if(pos==-1)
                        {
                            ht.put(c_ENTERPRISE,  source.substring(lastpos));
                        }
                        else
                        {
                            ht.put(c_ENTERPRISE,  source.substring(lastpos, pos));
                            lastpos = pos+1;

                            pos = source.indexOf(sdeli,lastpos);
                            if(pos==-1)
                            {
                                ht.put(c_SPECIFIC_TYPE,  source.substring(lastpos));
                            }
                            else
                            {
                                ht.put(c_SPECIFIC_TYPE,  source.substring(lastpos,pos));
                                lastpos = pos+1;
                                pos = source.indexOf(sdeli,lastpos);

                                if(pos==-1)
                                {
                                    ht.put(c_GENERIC_TYPE,  source.substring(lastpos));
                                }
                                else
                                {
                                    ht.put(c_GENERIC_TYPE,  source.substring(lastpos,pos));
                                    lastpos = pos+1;

                                    pos = source.indexOf(sdeli,lastpos);
                                    if(pos==-1)
                                    {
                                        ht.put(c_OID_REPLY,  source.substring(lastpos));
                                    }
                                    else
                                    {
                                        ht.put(c_OID_REPLY,  source.substring(lastpos,pos));
                                    }
                                }
                            }
                        }
                    }
                }
            }    
            ret.add(1,ht);
          
            Vector v=null;
            // The bindings become a flat list of alternating OID and value strings. For
            // "\t1.3.6=>abc\t1.3.7=>x" the list is ["1.3.6", "abc", "1.3.7", "x"]. With no tab the
            // list stays null.
            if(varBind.length()>0)
            {
                v = new Vector(2,10);
                lastpos=0;
                pos = varBind.indexOf(vboid);
                while(pos!=-1)
                {
                  lastpos = pos+vboid.length();
                  
                  pos = varBind.indexOf(vbval,lastpos);
                  // An entry without "=>" takes the rest of the text as its OID with an empty
                  // value, and since pos is then -1 the loop ends.
                  if(pos==-1)
                  {
                    v.add(varBind.substring(lastpos, varBind.length()));
                    v.add(""); // no value
                  }
                  else
                  {
                    if(pos>lastpos)
                    {
                      v.add(varBind.substring(lastpos, pos)); // add oid
                    }
                    else
                    {
                      v.add("");
                    }
                    
                    lastpos = pos+ vbval.length();
            
                    // A value runs up to the next tab, which also gives the start of the next
                    // entry on the next pass.
                    pos = varBind.indexOf(vboid,lastpos);
                    if(pos==-1)
                    {
                      v.add(varBind.substring(lastpos, varBind.length())); // add value
                    }
                    else
                    {
                      v.add(varBind.substring(lastpos, pos)); // add value
                    }
                  }
                }
            }
            ret.add(2,v);
        }
        else
        {
            ret.add(1,null);
            ret.add(2,null);
        }
        
        return ret;
    }
    
  /**
   * Return the agent address for the given host info.
   * @param i_host String
   * @return String
   */
  String getAgentAdress(String i_host)
  {
      // Drops everything up to and including the first '/'; for example "h/a" gives "a", and text
      // without '/' is returned as it is.
      int index = i_host.indexOf("/");
      if (index == -1)
          return i_host;
      else
          return i_host.substring(index + 1);
  }

  
  private String
  parseSnmpPdu(SnmpPDU pdu)
  {
    // Fields of one trap are joined with 0x02, and the OIDs and values of its bindings are all
    // joined with 0x03, as in "oid\x03val\x03oid\x03val".
    char deli = 0x02; // delimiter between fields in trap message
    char vdeli = 0x03; // delimiter between variable bind oid and value
    // With an empty set removeDelimiters keeps every character of the value.
    char[] antiSet ={};
    String oidval = "";
    
    try
    {
      Vector vecVarBind = pdu.getVariableBindings();    
      for (int i = 0; i < vecVarBind.size(); i++)
      {
        SnmpVarBind var = (SnmpVarBind)vecVarBind.get(i);
        String oidVl = var.getObjectID().toString();
        // A leading dot is stripped from each OID, and execute_set prefixes one again when it
        // hands an OID on.
        if(oidVl.charAt(0)=='.')
          oidVl = oidVl.substring(1);
        String value = var.getVariable().toString();
        oidval += oidVl + vdeli + removeDelimiters(value,antiSet);
        if(i+1<vecVarBind.size())
          oidval += vdeli;
      }
    }
    catch (Exception e)
    {
      // A failure while reading bindings is logged, and the message is still built from the
      // bindings collected up to that point.
      Logger.WARNING(e.getMessage(), e);
    }
    
    // The leading 0x02 separates this text from the timestamp that process puts in front of it.
    String msgToSend = String.valueOf(deli);
      
    if (pdu.getCommand() == -92) // SNMPv1 trap
    {
      UDPProtocolOptions udppProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();
          String enterprise = pdu.getEnterprise().toString().startsWith(".") ? pdu.getEnterprise().toString().substring(1) : pdu.getEnterprise().toString();
          
          // For v1 the fields are agent address, sender address, enterprise, specific type,
          // generic type, an empty OID reply and then the bindings.
          msgToSend += "" + // Version
                       getAgentAdress(pdu.getAgentAddress().toString()) + deli + // OrgIp
                       getAgentAdress(udppProtocolOptions.getRemoteAddressAsString()) + deli + // SndIp
                       enterprise + deli + // Enterprise
                       pdu.getSpecificType() + deli + // SpecType
                       String.valueOf(pdu.getTrapType()) + deli + // Gentype
                       "" + // OidReply
                       deli + // oidval
                       oidval; // oid and value
    }
    else if (pdu.getCommand() == -89) // SNMPv2 trap
    {
      try
      {
        // Index 1 is the second binding; in an SNMPv2 trap that binding carries the trap OID
        // (snmpTrapOID.0), which becomes the OID reply here.
        SnmpVar ov = pdu.getVariable(1);
        
        String oid = ov.toString().charAt(0)=='.' ? ov.toString().substring(1):ov.toString();
      
        if (ov != null)
        {
          UDPProtocolOptions udppProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();
          // For v2 the first field is the sender's host and the enterprise and type fields are
          // left empty.
          msgToSend += "" +
                       udppProtocolOptions.getRemoteHost() + deli + // Host
                       getAgentAdress(udppProtocolOptions.getRemoteAddressAsString()) + deli + // SndIp
                       "" + deli + // enterprise
                       "" + deli + // spectype
                       "" + deli + // gentype
                       oid + // OidReply
                       deli + // oidval
                       oidval; // oid and value
        }
        else
          msgToSend = null;
      }
      catch (Exception e2)
      {
        // Any failure reading the v2 trap returns null, and process then leaves this trap out of
        // the batch.
        msgToSend = null;
      }
    }
    else
      msgToSend = null; // stop listening
    
    return msgToSend;
  }
  

  
  
	/**
	 * Process a GET command.
	 */
	protected void process() throws Exception
	{
	  char trapDeli = 0x01; // delimiter between traps
    
		// An empty queue is answered with an empty message.
		if(_msgVec.size()==0)
	  {  
			send("");       
			return ;
	  }
    
		Vector cVec;
        // Vector's own methods lock the vector, so holding its monitor makes the copy and the
        // clear one step with respect to add, and no trap that arrives in between is lost.
        synchronized (_msgVec)
		{
			cVec = (Vector)_msgVec.clone();
			_msgVec.clear();
		}
    
    // The batch is framed by 0x01 and each trap is its time then its fields:
    // "\x01T1\x02...\x01T2\x02...\x01".
    String msgToSend = String.valueOf(trapDeli);
    
		Iterator it = cVec.iterator();
		while(it.hasNext())
		{
      SingleMsg m = (SingleMsg)it.next();
      
      String sPDU =  parseSnmpPdu(m._pdu);
      if(sPDU!=null)
      {
        msgToSend += 
             String.valueOf(m._msgTime) + // message date
             sPDU + // message data
             trapDeli; // delimiter
      }
		}
		try
		{
			send(msgToSend);
	  }
		catch(IOException e)
		{
			Logger.WARNING("snmp msg not parsed:" + msgToSend.replace(trapDeli, ' '), e);
			// The failure is rethrown to run, whose catch closes the streams so the script is
			// restarted.
			throw new Exception();
		}
	}

	
    protected void execute_set(Vector vRet, String value) throws IOException
    {
      try
      {
        // vRet is the list produced by parse: slot 0 is the text to log, slot 1 the field table
        // and slot 2 the bindings.
        String msgToRead = (String)vRet.get(0);
        Hashtable snmpRet = (Hashtable)vRet.get(1);
        if(snmpRet!=null)
        {
          String ver = "";
          if(snmpRet.containsKey(c_VERSION))
            ver = snmpRet.get(c_VERSION).toString();
           
          // The trapper is called only for version "1" or "2"; any other version is only logged
          // and notified.
          if(ver.compareToIgnoreCase("2") == 0)// version 2
          {
            String msg = null;
            
            if(snmpRet.containsKey(c_OID_REPLY))
              msg = snmpRet.get(c_OID_REPLY).toString();
            
            // A v2 trap is identified by its OID reply alone, with the leading dot that
            // parseSnmpPdu removed put back.
            SNMPTrapperFactory.createSNMPTrapper().handleTrap(value, '.' + msg);
           
          }
          else if(ver.compareToIgnoreCase("1") == 0) // version 1
          {
            String i_enterprise=null;
            int specificNumber=0;
            String genericType=null;
            
            if(snmpRet.containsKey(c_ENTERPRISE))
              i_enterprise = snmpRet.get(c_ENTERPRISE).toString();
            
            if(snmpRet.containsKey(c_SPECIFIC_TYPE))
            {
              try
              {
                // A specific type that is not a number is logged and passed on as 0.
                specificNumber = Integer.parseInt(snmpRet.get(c_SPECIFIC_TYPE).toString());
              }
              catch(Exception e)
              {
                Logger.WARNING(e.getMessage(),e);
              }
            }
            
            if(snmpRet.containsKey(c_GENERIC_TYPE))
              genericType = snmpRet.get(c_GENERIC_TYPE).toString();
            
            SNMPTrapperFactory.createSNMPTrapper().handleTrap(value,
            '.' + i_enterprise, specificNumber, genericType, null,null,null, null);
          }
        }
        
        if(msgToRead!=null)
		    {
          // The log text, when present, goes to the gateway with the SET value, and the writer is
          // notified even when there is no text.
          _gateway.addMessage(value, msgToRead);
        }
        _gateway.notifyWriter();
      }
      catch(Exception e)
      {
        // Errors are logged and not rethrown, so one bad trap does not stop the script loop; run
        // still sends the SET reply.
        Logger.ERROR("error parsing data.", e);
      }
    }
    
    
    protected String receive (StringBuffer cmd, StringBuffer value) throws Exception
    {
		  int len=0;
		  String ret = new String();
		  cmd.delete(0,cmd.length());
		  value.delete(0,value.length());
		  ret = receive(_in);
		  // A null line means the script's output has ended, so an IOException is raised to leave
		  // the command loop.
		  if (ret == null)
			  throw new IOException("");
		  // indexOf(1) looks for the character 0x01. The first two 0x01-separated parts become the
		  // command and its value, and the remainder is returned. "SET\x01v\x013\x01rest" gives
		  // cmd "SET", value "v" and the return "3\x01rest", which parse then reads.
		  len = ret.indexOf(1);
		  if (len != -1)
		  {
			  cmd.append(ret.substring(0, len));
			  ret = ret.substring(len + 1);
	    }
		  len = ret.indexOf(1);
		  if (len != -1)
		  {
			  value.append(ret.substring(0, len));
			  ret = ret.substring(len + 1);
		  }
		  return ret;
    }	

        public void run()
	{
	    BufferedInputStream errStream=null;
	    StringBuffer cmd = new StringBuffer("");
        StringBuffer value = new StringBuffer("");
        String fName = FileKeyFactory.getFileKey (this).getFullPathKey();
        String rVal;
        int timeout;
        TempFile tf=null;
        String[] params;
        Logger.LOG("Start parser script:"+ fName);
		do
		{
            // A script left from a failed pass is sent an empty message before a new one is
            // started; a failure here is only logged.
            if(_script!=null)
            {
                try
                {
                    send("");
                }
                catch(Exception e)
                {
                    Logger.WARNING("Failed to send TERMINATE command",e);
                }
            }
            try
            {
                // prepare script file
                if(tf==null)
                    tf = new TempFile(fName);
                  
                // The script file is written again on every restart, reusing the same TempFile
                // object.
                if(createFile(tf)==false)
                {
                    throw new Exception("Failed to create script file:"+ fName);
                }

                params = new String[2];
                params[0] = ConfigurationParameters.getInstance().getPerlPath();
                params[1] = fName;
                // A path containing a space (after the first character) is wrapped in double
                // quotes.
                if(params[0].indexOf(" ")>0)
                  params[0] = "\"" + params[0] + "\"";
                if(params[1].indexOf(" ")>0)
                  params[1] = "\"" + params[1] + "\"";
                
                Runtime r = Runtime.getRuntime();
                _script = r.exec(params,null);
                                
                params = null;

                _out = new BufferedOutputStream(_script.getOutputStream());
                _in = new BufferedInputStream(_script.getInputStream());
            }
            catch(Exception e)
            {
                // If the script cannot be built or started, logging is stopped and _bActive is
                // cleared, so the loops below do not run and the thread ends.
                Logger.ERROR("Error in executing parser script", e);
                _gateway.stopLogEx();
                close();
                _bActive=false;
            }
            
            try
            {
                rVal = new String("");

                if(_out != null)
                {
                    // The script is sent "start" before any command is read from it.
                    String StartCmd = "start \r\n";
                    byte[] wtByte = StartCmd.getBytes();

                    _out.write(wtByte, 0, wtByte.length);
                    _out.flush();
                    wtByte = null;
                }
                
                if(_bActive)
                    errStream = new BufferedInputStream(_script.getErrorStream());
                    
                while(_bActive)
                {
                   if(errStream!=null)
                  
                   {
                       // see if Perl gives any error
                       if(errStream.available()!=0)
                       {
                           String errStr = receive(errStream);
                           throw new Exception(errStr);
                       }
                   }

                    cmd.delete(0,cmd.length()); // drop the previous values
                    value.delete(0,value.length());
                    rVal = receive(cmd, value);
                    
                    if(cmd.toString().compareTo("GET")==0)
                    {      
                      timeout = 0;
                      try
                      {  
                        // The value of GET is a wait time in milliseconds; a value that is not a
                        // number leaves 0.
                        timeout = Integer.parseInt(value.toString());
                      }
                      catch(Exception e)
                      {
                        Logger.WARNING("error parsing integer", e);
                      }
                      
                      if(_msgVec.size()==0)
                      {
                        // The wait happens only when the queue is empty. By Object.wait rules a
                        // timeout of 0 waits until the monitor is notified.
                        synchronized(_msgVec)
                        {
                          _msgVec.wait(timeout);
                        }
                      }
                      
                      process();
                      
                      // GET is answered by process itself, so no extra reply is sent here; unknown
                      // commands get no reply at all.
                      continue;
                    }
                    else if(cmd.toString().compareTo("SET")==0)
                    {
                        Vector vRet=null;
                          
                        vRet = parse(rVal); // [0]=message to log, [1]=trap fields, [2]=variable bindings
                        execute_set(vRet,value.toString());
                        // The empty send is the reply that ends the SET exchange.
                        send("");
                    }

                }

                // The inner loop ends only when _bActive was cleared, so the script is destroyed
                // and the outer loop is left.
                tf=null;
                if (_script != null)
                {
                    _script.destroy();
                    _script=null;
                }
                
                break;
                 
            }
            catch(Exception e)
            {
                // The error is logged only while still active, because terminate closing the
                // streams also lands here. Closing the streams lets the do-while start the script
                // again.
                if(_bActive)
                    Logger.ERROR("failure in the parser script thread on "+cmd.toString()+"command", e);
                HandleFiles.close(errStream);
                HandleFiles.close(_out);
                HandleFiles.close(_in);
                
            }
		} while (_bActive);

        // The generated script file is deleted once the thread is done.
        close ();
        tf=null;
        deleteFile(fName);
		Logger.LOG("End parser script");
	}
    
    protected void terminate()
    {
      // Clearing _bActive first makes run's loops end after the current step instead of restarting
      // the script.
      _bActive = false;
      try
      {
        send("");
      }
      catch(Exception ioe)
      {
        Logger.WARNING("failes to terminate. Message: "+ioe.getMessage(),ioe);
      }
      close();
    }

  /**
   * Returns str without any character found in antiSet, and logs both versions when something was
   * removed; for "a:b" with set {':'} it returns "ab".
   */
  private static String removeDelimiters(String str,char[] antiSet)
  {
     boolean valueHasChanged = false;
     String returnStr = "";
    for(int i=0;i<str.length();i++)
    {
      int j;
      for(j=0;j<antiSet.length;j++)
      {
        if(str.charAt(i)==antiSet[j])
        {
          valueHasChanged=true;
          break;
        }
      }
      if(j==antiSet.length)
      {// keep only chars that are not in the set
           returnStr+=str.charAt(i);
      }
    }
   
    if(valueHasChanged)
      Logger.WARNING("snmp msg contains spacial character, original value:"+str+", new value:"+returnStr);
    return returnStr;
  }
       

  /**
   * Pairs a queued PDU with the formatted time at which addPureMessage received it.
   */
  protected class SingleMsg
  {
    public SnmpPDU _pdu;
    public String _msgTime;
  }
      

}
