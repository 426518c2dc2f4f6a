/*
 * Stand-in for the AdventNet SNMP API (not served): SnmpTarget, SNMP v1/v2c GET and GETNEXT
 * requests to one agent, over org.snmp4j. Object IDs are shown with a leading dot; after a
 * request the object ID list holds the OIDs of the response. Values that failed are "NULL".
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget {
    private Snmp snmp;
    private String host = "localhost";
    private int port = 161;
    private int version = 0;
    private int timeoutSeconds = 5;
    private int retries = 0;
    private String community = "public";
    private String charset;
    private boolean attemptComplete;
    private String[] oids = new String[0];
    private int errorCode;
    private String errorString = "";
    private int errorIndex;

    public void setCharacterEncoding(String charset) {
        this.charset = charset;
    }

    /** All object IDs of a list go in one request. */
    public void setVarBindCount(int count) {
    }

    public void setDebug(boolean debug) {
    }

    /** When true, a GET that fails on one OID is sent again without it; its value is "NULL". */
    public void setAttemptComplete(boolean attemptComplete) {
        this.attemptComplete = attemptComplete;
    }

    public void setTargetHost(String host) {
        this.host = host;
    }

    public void setTargetPort(int port) {
        this.port = port;
    }

    /** 0 = v1, 1 = v2c. */
    public void setSnmpVersion(int version) {
        this.version = version;
    }

    /** The time to wait for a reply, in seconds. */
    public void setTimeout(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setObjectIDList(String[] list) {
        oids = list.clone();
    }

    public String[] getObjectIDList() {
        return oids;
    }

    public String getObjectID(int i) {
        return oids[i];
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /** GET of one OID; null on any failure. */
    public SnmpVar snmpGet(SnmpOID oid) {
        setObjectIDList(new String[] { oid.toString() });
        List<VariableBinding> r = request(PDU.GET, oids);
        return r == null || r.get(0).getVariable().isException() ? null : SnmpVar.of(r.get(0).getVariable());
    }

    /** GET of the object ID list; null on failure. */
    public String[] snmpGetList() {
        String[] asked = oids.clone();
        String[] values = new String[asked.length];
        List<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < asked.length; i++) {
            left.add(i);
        }
        int failed = 0;
        while (!left.isEmpty()) {
            String[] part = new String[left.size()];
            for (int i = 0; i < part.length; i++) {
                part[i] = asked[left.get(i)];
            }
            List<VariableBinding> r = request(PDU.GET, part);
            if (r != null) {
                for (int i = 0; i < part.length; i++) {
                    values[left.get(i)] = r.get(i).getVariable().isException() ? "NULL" : text(r.get(i));
                }
                break;
            }
            if (errorCode != PDU.noSuchName || !attemptComplete || errorIndex < 1 || errorIndex > part.length) {
                return null;
            }
            int bad = left.remove(errorIndex - 1);
            values[bad] = "NULL";
            failed++;
        }
        oids = asked;
        if (failed > 0) {
            errorCode = PDU.noSuchName;
            errorString = errorText(PDU.noSuchName, firstBad(values));
        }
        return failed == asked.length ? null : values;
    }

    /** GETNEXT of the object ID list, which then holds the OIDs returned; null on failure. */
    public String[] snmpGetNextList() {
        List<VariableBinding> r = request(PDU.GETNEXT, oids);
        if (r == null) {
            return null;
        }
        String[] values = new String[r.size()];
        for (int i = 0; i < values.length; i++) {
            if (r.get(i).getVariable().isException()) { // end of the MIB view, as v1's noSuchName
                errorCode = PDU.noSuchName;
                errorString = errorText(PDU.noSuchName, i + 1);
                return null;
            }
            oids[i] = "." + r.get(i).getOid();
            values[i] = text(r.get(i));
        }
        return values;
    }

    public void releaseResources() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // closing anyway
            }
            snmp = null;
        }
    }

    private String text(VariableBinding vb) {
        return SnmpVar.of(vb.getVariable()).toString(charset);
    }

    private static int firstBad(String[] values) {
        int i = 0;
        while (!"NULL".equals(values[i])) {
            i++;
        }
        return i + 1;
    }

    private static String errorText(int status, int index) {
        return PDU.toErrorStatusText(status) + " Errindex: " + index;
    }

    private List<VariableBinding> request(int type, String[] list) {
        errorCode = 0;
        errorString = "";
        try {
            if (snmp == null) {
                snmp = new Snmp(new DefaultUdpTransportMapping());
                snmp.listen();
            }
            CommunityTarget<?> target = new CommunityTarget<>(GenericAddress.parse("udp:" + host + "/" + port),
                    new OctetString(community));
            target.setVersion(version == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
            target.setTimeout(Math.max(1, timeoutSeconds) * 1000L);
            target.setRetries(retries);
            PDU pdu = new PDU();
            pdu.setType(type);
            for (String oid : list) {
                pdu.add(new VariableBinding(new OID(oid.startsWith(".") ? oid.substring(1) : oid)));
            }
            ResponseEvent<?> ev = snmp.send(pdu, target);
            PDU resp = ev.getResponse();
            if (resp == null) {
                errorCode = -1;
                errorString = "Request timed out to " + host + ":" + port;
                return null;
            }
            if (resp.getErrorStatus() != 0) {
                errorCode = resp.getErrorStatus();
                errorIndex = resp.getErrorIndex();
                errorString = errorText(errorCode, errorIndex);
                return null;
            }
            return new ArrayList<VariableBinding>(resp.getVariableBindings());
        } catch (IOException e) {
            errorCode = -1;
            errorString = e.getMessage();
            return null;
        }
    }
}
