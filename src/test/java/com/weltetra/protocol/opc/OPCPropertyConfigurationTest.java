package com.weltetra.protocol.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weltetra.domain.management.TestLauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;

/** The node map of a device in ThresholdDB, written from a property configuration file and read back by property and index. */
class OPCPropertyConfigurationTest {

	private static final String DEVICE = "opc-configuration";
	private static OPCRepository repository;

	@BeforeAll
	static void start() throws Exception {
		TestLauncher.ensureStarted();
		repository = new OPCRepositoryImpl();
	}

	private static File write(Path dir, String xml) throws Exception {
		File file = dir.resolve("PropertyConfigurationFile.xml").toFile();
		Files.writeString(file.toPath(), xml);
		return file;
	}

	@Test
	void indexedAndPlainNodesAreStoredAndFoundByIndex(@TempDir Path dir) throws Exception {
		OPCService.getInstance().writePropertyConfigurationToDB(DEVICE, write(dir, "<PropertyConfiguration>"
		        + "<Property Id=\"1\" Name=\"Temperature\" NodeId=\"ns=2;s=Temperature\"/>"
		        + "<Definition><Property Id=\"10\" Name=\"Line\"/><Property Id=\"11\" Name=\"Status\"/></Definition>"
		        + "<Instance><Index Name=\"Line\" Value=\"1\"/>"
		        + "<Property Name=\"Status\" NodeId=\"ns=2;s=Line1.Status\"/></Instance>"
		        + "<Instance><Index Name=\"Line\" Value=\"2\"/>"
		        + "<Property Name=\"Status\" NodeId=\"ns=2;s=Line2.Status\"/></Instance>"
		        + "</PropertyConfiguration>"));
		assertEquals(Collections.singleton(NodeId.parseNodeId("ns=2;s=Temperature")), repository.getNodeList(DEVICE, 1));

		Index line2 = new Index();
		line2.add(10, "2");
		Map<Index, Map<PropertyInstance, List<DataValue>>> byIndex = repository
		        .getIndexedPropertyInstances(DEVICE, Collections.singleton(new Property(11)), new HashMap<>());
		assertEquals(2, byIndex.size());
		assertEquals(Collections.singleton(new PropertyInstance(new Property(11), NodeId.parseNodeId("ns=2;s=Line2.Status"))),
		        byIndex.get(line2).keySet());
		Set<PropertyInstance> ofLine2 = repository.getPropertyInstances(DEVICE, Collections.singleton(new Property(11)), line2);
		assertEquals(byIndex.get(line2).keySet(), ofLine2);
	}

	@Test
	void indexElementHoldingItsPropertiesAsTheClassCommentShows(@TempDir Path dir) throws Exception {
		OPCService.getInstance().writePropertyConfigurationToDB(DEVICE + "-wrapped", write(dir, "<PropertyConfiguration>"
		        + "<Definition><Property Id=\"10\" Name=\"Line\"/><Property Id=\"11\" Name=\"Status\"/></Definition>"
		        + "<Instance><Index><Property Name=\"Line\" Value=\"3\"/></Index>"
		        + "<Property Name=\"Status\" NodeId=\"ns=2;s=Line3.Status\"/></Instance>"
		        + "</PropertyConfiguration>"));
		Index line3 = new Index();
		line3.add(10, "3");
		assertEquals(Collections.singleton(new PropertyInstance(new Property(11), NodeId.parseNodeId("ns=2;s=Line3.Status"))),
		        repository.getPropertyInstances(DEVICE + "-wrapped", Collections.singleton(new Property(11)), line3));
	}
}
