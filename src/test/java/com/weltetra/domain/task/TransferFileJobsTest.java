package com.weltetra.domain.task;

import static com.weltetra.domain.remoteserver.CentralFixture.await;
import static com.weltetra.domain.remoteserver.CentralFixture.central;
import static com.weltetra.domain.remoteserver.CentralFixture.siteId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.remoteserver.CentralFixture;
import com.weltetra.test.SiteClient.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transfer of files between sites (the licence's add-on, set by the test launcher): a file put in a
 * remote site's source folder is sent by the transfer job as an activity (type 16) with the file, and
 * a received transfer activity puts its file in the incoming folder of the sending site.
 */
class TransferFileJobsTest extends ManagementTestBase {

	@BeforeAll
	static void master() throws Exception {
		CentralFixture.master(client, admin);
	}

	@Test
	void fileUploadedToTheSourceFolderOfARemoteSite() throws Exception {
		Reply r = post("ManagementRef_addRemoteVSE", "ID=9200&MethodType=AutoTcp&HttpUrl=127.0.0.1:" + CentralFixture.tcpPort
		        + "&SSLConnection=false&localId1=lab&destinationIds1=77%3B78&description1=Lab", admin);
		assertTrue(r.body.contains("Remote+site+9200+was+added."), r.body);
		try {
			assertTrue(get("ManagementRef_getRemoteVSEs", admin).body.contains("lab (77;78)"));
			r = client.upload("ManagementRef_uploadFileToSourceFolder",
			        new String[][] {{"ID", "9200"}, {"SourceFolder", "lab"}, {"UploadFileName", "notes.txt"}}, "message",
			        "notes.txt", "hello".getBytes(StandardCharsets.UTF_8), admin);
			assertTrue(r.body.contains("'status':0"), r.body);
			File waiting = new File(SiteManager.getPathForTransferFileOutgoingDir(), "lab/notes.txt");
			assertEquals("hello", new String(Files.readAllBytes(waiting.toPath()), StandardCharsets.UTF_8));
			// saving the remote site runs the transfer job at once
			List<File> before = central().received();
			post("ManagementRef_updateRemoteVSE", "ID=9200&MethodType=AutoTcp&HttpUrl=127.0.0.1:" + CentralFixture.tcpPort
			        + "&SSLConnection=false&localId1=lab&destinationIds1=77%3B78&description1=Lab", admin);
			assertTrue(await(() -> sentSince(before).contains("<FN>notes.txt</FN>")),
			        "the transfer message at the central server");
			String message = sentSince(before);
			assertTrue(message.contains("Type=\"16\"") && message.contains("VSID=\"" + siteId() + "\"")
			        && message.contains("<Destination ID=\"77;78\"") && message.contains("Brief>File notes.txt sent by site")
			        && message.contains("<LastName>(file transfer)</LastName>") && message.contains("hello"), message);
			assertTrue(await(() -> !waiting.exists()), "the sent file leaves the source folder");

			r = client.upload("ManagementRef_uploadFileToSourceFolder",
			        new String[][] {{"ID", "9200"}, {"SourceFolder", "elsewhere"}, {"UploadFileName", "x.txt"}}, "message",
			        "x.txt", "x".getBytes(StandardCharsets.UTF_8), admin);
			assertTrue(r.body.contains("'status':-1") && r.body.contains("not+defined"), r.body);
		} finally {
			post("ManagementRef_removeRemoteVSE", "ID=9200", admin);
		}
	}

	@Test
	void receivedTransferActivityStoresTheFileForItsSender() throws Exception {
		String task = "<SSPTask ID=\"601\" VSID=\"" + CentralFixture.MASTER + "\" Type=\"16\" N=\"TSK601\">"
		        + "<ExecutionType>1</ExecutionType><Brief>File report.txt</Brief><Dsc>File transfer</Dsc>"
		        + "<DestinationType>1</DestinationType><RAPort>0</RAPort><RPL/><SubTaskList/><ParameterList/><CMDL/>"
		        + "<PL ID=\"\" N=\"\" Vn=\"\"/><PG ID=\"0\"><N></N></PG><DueDate><D V=\"\" Z=\"0\"/></DueDate>"
		        + "<Source Type=\"Site\" ID=\"" + CentralFixture.MASTER + "\" Version=\"99.0\"/><CreatedBy ID=\"0\">"
		        + "<Username>FileTransfer</Username><FirstName>Other</FirstName><LastName>(site)</LastName></CreatedBy>"
		        + "<ArrivalDate><D V=\"20260101 10:00:00\" Z=\"0\"/></ArrivalDate><FN>report.txt</FN></SSPTask>";
		central().queueMessage(siteId(), new String[][] {{"Task", task}, {"UserFile", "report.txt"}},
		        Collections.singletonMap("report.txt", "figures".getBytes(StandardCharsets.UTF_8)));
		File received = new File(SiteManager.getPathForSiteData(),
		        "TransferFileIncomingDir/" + CentralFixture.MASTER + "/report.txt");
		assertTrue(await(() -> "figures".equals(Files.readString(received.toPath()))),
		        "stored for the sender " + received);
	}

	@Test
	void fileForManyDestinationsReachesTheCentralServer() throws Exception {
		// 200 destinations make the send request's frame longer than 1000 bytes
		String form = "ID=9201&MethodType=AutoTcp&HttpUrl=127.0.0.1:" + CentralFixture.tcpPort
		        + "&SSLConnection=false&localId1=many&description1=Many&destinationIds1="
		        + IntStream.range(1000, 1200).mapToObj(String::valueOf).collect(Collectors.joining("%3B"));
		Reply r = post("ManagementRef_addRemoteVSE", form, admin);
		assertTrue(r.body.contains("Remote+site+9201+was+added."), r.body);
		try {
			r = client.upload("ManagementRef_uploadFileToSourceFolder",
			        new String[][] {{"ID", "9201"}, {"SourceFolder", "many"}, {"UploadFileName", "wide.txt"}}, "message",
			        "wide.txt", "wide".getBytes(StandardCharsets.UTF_8), admin);
			assertTrue(r.body.contains("'status':0"), r.body);
			List<File> before = central().received();
			post("ManagementRef_updateRemoteVSE", form, admin);
			assertTrue(await(() -> sentSince(before).contains("<FN>wide.txt</FN>")), "the transfer message at the central server");
		} finally {
			post("ManagementRef_removeRemoteVSE", "ID=9201", admin);
		}
	}

	/** The text of the transfer messages (F) that reached the central server since 'before', files included. */
	private static String sentSince(List<File> before) throws IOException {
		StringBuilder all = new StringBuilder();
		for (File f : central().received())
			if (!before.contains(f) && f.getName().startsWith("F"))
				all.append(CentralFixture.messageText(f));
		return all.toString();
	}
}
