package com.weltetra.protocol.listener;

import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.util.Iterator;
import java.util.Vector;

public class SnmpEventParserNaive extends SnmpEventParser
{
	private int action;
	private boolean trapGeneratorOriginator;
	
	public SnmpEventParserNaive( SnmpEventGateway snmp, int action, int originator) {
		super(snmp);
		this.action = action;
		trapGeneratorOriginator = (originator == 1);
		_msgVec = new Vector();
	}

	@Override
	protected boolean createFile(TempFile tf) {
		return false;  // no need
	}

	@Override
	protected boolean deleteFile(String i_fileName) {
		return true;   // no need
	}

	@Override
	protected void close() {
		// do nothing
	}

	@Override
	public void run() {
		Logger.LOG("Start naive snmp parser:");

		while(_bActive)
		{
			try {
				process();
			} catch( Exception e) {
				Logger.ERROR("failure in the parser thread",e);
			}
			try {
				synchronized (this) {
					wait(1000L);
				}
			} catch( InterruptedException ie) {
				Logger.LOG("message: " + ie.getMessage());
			}
		}
		Logger.LOG("End parser script");
	}

	private String parseMessage(SnmpEventParser.SingleMsg i_msg)
	{
		String SPACE = " ";
		char deli = '\u0001';
		String vdeli = "=>";

		SnmpPDU pdu =i_msg._pdu;
		String trap_string = "";
		String oidval = "";
		// collect the variable bindings as "oid=>value" lines
		try
		{
			Vector vecVarBind = pdu.getVariableBindings();
			for (int i=0; i < vecVarBind.size(); i++) 
			{
				SnmpVarBind var = (SnmpVarBind)vecVarBind.get(i);	
				String oid = var.getObjectID().toString();

				if (oid.charAt(0) == '.')
				{
					oid = oid.substring(1);

				}
				oidval = oidval + "\n\t"+oid + vdeli + var.getVariable().toString();
			}
		}
		catch (Exception e)
		{
			Logger.ERROR("Failed parse var binds ", e);
		}


		String msgToSend = String.valueOf(action);
		msgToSend+=deli;
		msgToSend+=String.valueOf(i_msg._msgTime);
		msgToSend+=SPACE;

		if(pdu.getCommand() == SnmpAPI.TRAP_REQ_PDU)
		{
			UDPProtocolOptions udppProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();

			String enterperise = "";
			if(pdu.getEnterprise().toString().startsWith("."))
			{
				enterperise = pdu.getEnterprise().toString().substring(1);
			}
			else
				enterperise = pdu.getEnterprise().toString();

			msgToSend += "1"+SPACE+getAgentAdress(pdu.getAgentAddress().toString())+SPACE+
							  getAgentAdress(udppProtocolOptions.getRemoteAddressAsString())+SPACE+
							  enterperise+SPACE+
							  pdu.getSpecificType()+SPACE+
							  String.valueOf(pdu.getTrapType())+SPACE+
							  trap_string+SPACE+
							  oidval;
		} 
		else if(pdu.getCommand() == SnmpAPI.TRAPV2_REQ_PDU)
		{
			try
			{
				SnmpVar ov = pdu.getVariable(1);
				String oid = "";
				if(ov.toString().charAt(0) == '.')
				{
					oid =  ov.toString().substring(1);
				}
				else
					oid = ov.toString();

				if(ov != null)				 
				{
					UDPProtocolOptions udppProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();

					msgToSend += "2"+SPACE+udppProtocolOptions.getRemoteHost() /* agent name*/+SPACE+
					getAgentAdress(udppProtocolOptions.getRemoteAddressAsString())/* agent ip*/+SPACE+
					""/*enterprise*/+SPACE+
					""/*specific trap type*/+SPACE+
					""/*generic trap type*/+SPACE+
					oid/*oid*/+SPACE+oidval;
				}
				else 			
					msgToSend=null;
			}
			catch(Exception e)
			{
				// no string
				msgToSend = null;
			}
		}
		else
			msgToSend = null;

		return msgToSend;
	}

	private String findIp(SnmpEventParser.SingleMsg i_msg)
	{
		String ip = "";
	    SnmpPDU pdu = i_msg._pdu;
		UDPProtocolOptions udppProtocolOptions = (UDPProtocolOptions)pdu.getProtocolOptions();

		if(pdu.getCommand() == SnmpAPI.TRAP_REQ_PDU)
		{
			if (trapGeneratorOriginator)
			{
				ip = getAgentAdress(pdu.getAgentAddress().toString());
			}
			else
			{
				ip = getAgentAdress(udppProtocolOptions.getRemoteAddressAsString());
			}
		} 
		else if(pdu.getCommand() == SnmpAPI.TRAPV2_REQ_PDU)
		{
			if (trapGeneratorOriginator)
			{
				ip = udppProtocolOptions.getRemoteHost() /* agent name*/;
			}
			else
			{
				ip = getAgentAdress(udppProtocolOptions.getRemoteAddressAsString())/* agent ip*/;
			}
		}
		
		return ip;
	}

	@Override
	protected void terminate() {
		_bActive = false;  // exit the forrver loop
	}

	@Override
	protected void process() throws Exception {

		if (_msgVec.size() == 0)
			return;

		Vector cVec;
		synchronized(_msgVec)
		{
			cVec = (Vector)_msgVec.clone();
			_msgVec.clear();
		}

		Iterator it = cVec.iterator();

		while(it.hasNext())
		{
			SnmpEventParser.SingleMsg m = (SnmpEventParser.SingleMsg)it.next();

			String sPDU =  parseMessage(m);
			Vector vRet = parse(sPDU);
			String ip = findIp(m);
			
			execute_set(vRet, ip);
		}
	}

}
