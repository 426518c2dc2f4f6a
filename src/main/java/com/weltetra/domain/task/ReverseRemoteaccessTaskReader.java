package com.weltetra.domain.task;

import com.weltetra.common.tool.DateParser;
import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.common.tool.xml.XMLBuilder;
import com.weltetra.common.util.IDGenerator;
import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteUser;
import com.weltetra.domain.remoteserver.RemoteServerEntity;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessService;

import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Builds the local reverse remote access activity (type 17) for one service of the master: local
 * port RAPort on the site is forwarded to DAEMON_PORT on the bridge. The task XML is made here and
 * read through the task's own parser, so the result is a complete, not yet initialised TaskObject.
 */
public class ReverseRemoteaccessTaskReader
{
	private TaskObject task;

	public ReverseRemoteaccessTaskReader(ReverseRemoteAccessService service, RemoteServerEntity master,
			SiteUser user, int localPort, Long silentTimeout) throws SAXException
	{
		ConfigurationParameters cp = ConfigurationParameters.getInstance();
		String id = String.valueOf((int)IDGenerator.getInstance().generateNumericID());

		XMLBuilder xb = new XMLBuilder();
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("ID", id);
		ht.put("VSID", master.getServerId());
		ht.put("Type", "17");
		ht.put("N", "TSK" + id);
		xb.addElement("SSPTask", ht, false);
		xb.addElement("ExecutionType", "1");
		xb.addElement("Brief", service.getName());
		xb.addElement("DestinationType", "1");
		xb.addElement("RAPort", String.valueOf(localPort));
		xb.addElement("ParameterList", false);
		xb.addNode(parameter("SERVICE_ID", String.valueOf(service.getId()), service));
		xb.addNode(parameter("DAEMON_PORT", String.valueOf(service.getAllocatedPort()), null));
		if (silentTimeout != null)
			xb.addNode(parameter("SILENT_TIMEOUT_MILLIS", String.valueOf(silentTimeout), null));
		xb.addNode(parameter("TASK_TIMEOUT", String.valueOf(service.getSessionTimeout()), null));
		xb.close();
		xb.addElement("PL", attrs("ID", "", "N", "", "Vn", ""), true);
		xb.addElement("PG", attrs("ID", "0"), true);
		xb.addElement("DueDate", false);
		xb.addElement("D", attrs("V", "", "Z", "0"), true);
		xb.close();
		xb.addElement("Source", attrs("Type", "Site", "ID", cp.getSiteID(), "Version", cp.get_buildNo()), true);
		xb.addElement("CreatedBy", attrs("ID", user.getName()), false);
		xb.addElement("Username", user.getName());
		xb.addElement("FirstName", user.getFirstName());
		xb.addElement("LastName", user.getLastName());
		xb.close();
		xb.addElement("ArrivalDate", false);
		xb.addNode(DateParser.getInstance().toXml(System.currentTimeMillis()));
		xb.close();
		xb.close();

		task = new TaskObject();
		new JDocument(xb.toString()).read(task);
	}

	public TaskObject getTask()
	{
		return task;
	}

	private static String parameter(String name, String value, ReverseRemoteAccessService service)
	{
		TaskParameter tp = new TaskParameter();
		tp.set("N", name);
		tp.set("V", value);
		if (service != null)
		{
			tp.set("ParentSelectionValue", service.getApplicationName());
			tp.set("ParentValue", service.getName());
			tp.set("AuditType", service.getAuditType());
			tp.set("IsRecordSessionRequired", service.isRecordable() ? "1" : "0");
			tp.set("SessionLogExtension", service.getSessionLogExtension());
		}
		return tp.toXml();
	}

	private static Hashtable<String, String> attrs(String... keyValues)
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			ht.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
		return ht;
	}
}
