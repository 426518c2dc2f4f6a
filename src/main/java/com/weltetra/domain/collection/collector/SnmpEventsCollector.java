/*
 * Fetches SNMP events for the collector's host through a gateway from SnmpEventGatewayFactory,
 * either as a TempFile for the base class's execute path or as a three-element Vector for scripts.
 * One static HandleCollectorsPriority is shared by every instance and handed to the base class as
 * its lock object. Files fetched for scripts are kept in _scriptFileVec.
 */
package com.weltetra.domain.collection.collector;

import com.weltetra.common.tool.TempFile;
import com.weltetra.domain.collection.collector.scriptapi.ISnmpEventCollectorScript;
import com.weltetra.domain.collection.collector.tool.HandleCollectorsPriority;
import com.weltetra.logger.Logger;
import com.weltetra.protocol.listener.SnmpEventGateway;
import com.weltetra.protocol.listener.SnmpEventGatewayFactory;

import java.util.Vector;

public class SnmpEventsCollector extends SyslogSnmpEventsBase implements ISnmpEventCollectorScript
{
    /**
     * Static, so every SnmpEventsCollector returns this same object from getLockObject.
     */
    private static HandleCollectorsPriority _hcp = new HandleCollectorsPriority();

    public SnmpEventsCollector(boolean i_isForSerial, SubRequestCollector i_src)
    {
        super(i_isForSerial, i_src, ' ');//default eventLogName
    }

    public SnmpEventsCollector(SnmpEventsCollector i_oldSnmpEvents)
    {
        super(i_oldSnmpEvents);
    }

    protected TempFile execute()
    {
        Logger.LOG("Get the snmp events log CrID: " + crID + " " + stringForDebug);
        SnmpEventGateway snmp = SnmpEventGatewayFactory.createSnmpEventsGateWay();

        return snmp.getEvents(host);
    }

    protected HandleCollectorsPriority getLockObject()
    {
        return _hcp;
    }

    /*
     * @see com.weltetra.domain.collection.collector.scriptapi.ISnmpEventCollectorScript#snmpGetEvents()
     */
    public Vector snmpGetEvents()
    {
        Logger.LOG("snmp script get events CrID: " + crID + stringForDebug);
        SnmpEventGateway snmp = SnmpEventGatewayFactory.createSnmpEventsGateWay();
        TempFile tmp = snmp.getEvents(host);

        // Result is always path, size, then an empty string; size is always 0 here, and a failed
        // fetch gives an empty path.
        Vector v = new Vector();
        if (tmp == null)//get file failed
        {
            v.addElement("");//addr
            v.addElement(new Integer(0));//size
            //is a zip
            v.addElement("");
        }
        else
        {
            //add to vector for delete
            _scriptFileVec.add(tmp);
            v.addElement(tmp.getAbsolutePath());
            v.addElement(new Integer(0));
            v.addElement("");
            tmp = null;
        }

        return v;
    }
}
