package com.weltetra.domain.collection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A small SNMP v1/v2c agent on 127.0.0.1 for the tests: answers GET and GETNEXT from a table of
 * values (community "public"), sends traps and keeps the traps it receives.
 */
public class SnmpPeer implements CommandResponder, AutoCloseable {

	public final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
	public final List<PDU> traps = new CopyOnWriteArrayList<PDU>();
	private final Snmp snmp;
	public final int port;

	public SnmpPeer() throws IOException {
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
		        new UdpAddress(InetAddress.getLoopbackAddress(), 0));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		snmp.listen();
		port = transport.getListenAddress().getPort();
	}

	@Override
	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		if (request != null && (request.getType() == PDU.TRAP || request.getType() == PDU.V1TRAP))
			traps.add(request);
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT))
			return;
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Map.Entry<OID, Variable> e = request.getType() == PDU.GET
			        ? (values.containsKey(vb.getOid()) ? Map.entry(vb.getOid(), values.get(vb.getOid())) : null)
			        : values.higherEntry(vb.getOid());
			if (e == null) {
				if (event.getMessageProcessingModel() == 0) {
					response = (PDU) request.clone();
					response.setType(PDU.RESPONSE);
					response.setErrorStatus(PDU.noSuchName);
					response.setErrorIndex(i + 1);
					break;
				}
				vb.setVariable(request.getType() == PDU.GET ? Null.noSuchObject
				        : Null.endOfMibView);
			} else {
				vb.setOid(e.getKey());
				vb.setVariable(e.getValue());
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
			        event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
			        event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			throw new IllegalStateException(e);
		}
		event.setProcessed(true);
	}

	/** Sends an SNMPv2c trap to 127.0.0.1:port. */
	public void sendV2Trap(int port, String trapOid, VariableBinding... binds) throws IOException {
		PDU pdu = new PDU();
		pdu.setType(PDU.TRAP);
		pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
		pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
		for (VariableBinding vb : binds)
			pdu.add(vb);
		snmp.send(pdu, target(port, SnmpConstants.version2c));
	}

	private static CommunityTarget<UdpAddress> target(int port, int version) {
		CommunityTarget<UdpAddress> t = new CommunityTarget<UdpAddress>(
		        new UdpAddress(InetAddress.getLoopbackAddress(), port), new OctetString("public"));
		t.setVersion(version);
		return t;
	}

	@Override
	public void close() throws IOException {
		snmp.close();
	}
}
