package com.weltetra.domain.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.common.tool.xml.JDocument;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.UsersManagerFactory;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.domain.remoteserver.RemoteServerFacadeFactory;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessFacadeFactory;
import com.weltetra.domain.reverseremoteaccess.ReverseRemoteAccessService;
import com.weltetra.domain.task.vpn.VPNMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The task engine's due dates and the task XML that is stored and read back. */
class TaskRulesTest extends ManagementTestBase {

	@Test
	void expiryIsTheEarlierOfTimeoutAndRuleEnd() {
		Date arrival = new Date(1_000_000L);
		assertEquals(new Date(1_000_000L + 3_600_000L), StateExecutedHelper.calculateExpirationDate(3_600_000L, arrival, new Date(9_000_000L)));
		assertEquals(new Date(2_000_000L), StateExecutedHelper.calculateExpirationDate(3_600_000L, arrival, new Date(2_000_000L)));
		assertEquals(new Date(2_000_000L), StateExecutedHelper.calculateExpirationDate(0, null, new Date(2_000_000L)));
		assertTrue(StateExecutedHelper.calculateExpirationDate(0, arrival, null).after(new Date(4_000_000_000_000L)),
		        "no time-out and no rule end: no expiry");
	}

	@Test
	void dueDatesOfTheStates() {
		HashMap<String, Object> p = new HashMap<String, Object>();
		Date updated = new Date(5_000_000L);
		p.put("LAST_UPDATE_DATE", updated);
		p.put("EXECUTION_DATE", "");
		p.put("TASK_TIMEOUT", Long.valueOf(60_000L));
		assertEquals(updated, new StateScheduled().getDateToBeExecuted(p, new Vector()), "immediate");
		p.put("EXECUTION_DATE", "20300102 03:04:05");
		assertEquals(new StateScheduled().calculate("20300102 03:04:05"), new StateScheduled().getDateToBeExecuted(p, new Vector()));
		assertEquals(new Date(5_060_000L), new StateExecuted().getDateToBeExecuted(p, new Vector()), "started + time-out");
		p.put("RULE_EXPIRATION_DATE", new Date(7_000_000L));
		assertEquals(new Date(7_000_000L), new StateExecuted().getDateToBeExecuted(p, new Vector()), "the rule end set at intake");
		assertEquals(new Date(10423362600000L), new StateWaitingForApproval().getDateToBeExecuted(p, new Vector()),
		        "the key TaskManager.removeWFATask looks up");
		assertTrue(new StateFinished().getDateToBeExecuted(p, new Vector()).after(updated));
		assertEquals(null, new StateFinished().execute(null), "a finished task leaves the queue");
	}

	@Test
	void reverseRemoteAccessTaskSurvivesStoringAndReading() throws Exception {
		CentralFixture.master(client, admin);
		ReverseRemoteAccessService service = ReverseRemoteAccessFacadeFactory.getInstance()
		        .getReverseRemoteAccessServicesOfEntity("none").getService(1);
		TaskObject task = new ReverseRemoteaccessTaskReader(service,
		        RemoteServerFacadeFactory.getRemoteServers().getMasterServieCenter(),
		        UsersManagerFactory.getUsersManager().getUser("admin"), 15042, 60_000L).getTask();
		TaskObject read = new TaskObject();
		new JDocument(task.toString()).read(read);
		assertEquals(17, read.getType());
		assertEquals(CentralFixture.MASTER, read.getVendorId());
		assertEquals("admin", read.getUsername());
		assertTrue(read.toString().contains("<RAPort>15042</RAPort>"));
		HashMap<String, TaskParameter> byName = new HashMap<String, TaskParameter>();
		for (Object o : read.getVecOfParameters())
			byName.put(((TaskParameter) o).getName(), (TaskParameter) o);
		TaskParameter serviceParam = byName.get("SERVICE_ID");
		assertEquals("1", serviceParam.getValue());
		assertEquals("telnet", serviceParam.getParentSelectionValue());
		assertEquals("Central console", serviceParam.getParentValue());
		assertEquals("0", serviceParam.getAuditType());
		assertEquals("0", serviceParam.getIsRecordSessionRequired());
		assertEquals("txt", serviceParam.getSessionLogExtension());
		assertEquals("2323", byName.get("DAEMON_PORT").getValue());
		assertEquals("60000", byName.get("SILENT_TIMEOUT_MILLIS").getValue());
		assertEquals(6 * 60 * 60 * 1000L, read.getTimeOut());
		assertEquals(VPNMode.NONE, read.getVPNVpnMode());
	}
}
