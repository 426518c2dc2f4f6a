/*
 * Plain stand-in of an OPC UA device, for tries and tests (no real device can be had): an Eclipse
 * Milo 0.6 server on 127.0.0.1 with a few variables in namespace 2 (string node ids).
 *   java -cp <classpath> standin.OpcUaDevice [port [user password]]
 * serves opc.tcp://127.0.0.1:<port> (default 4840) until stopped; "Counter" then counts up every second.
 */
package standin;

import com.prosysopc.ua.ApplicationIdentity;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;
import org.opcfoundation.ua.core.ApplicationDescription;

public class OpcUaDevice {

	private static final String APPLICATION_URI = "urn:site-server:standin:opcua-device";
	private static final String NAMESPACE_URI = APPLICATION_URI + ":variables";
	private static final String[][] VARIABLES = { { "Temperature", "21.5" }, { "Pressure", "1013.25" }, { "Counter", "0" },
			{ "Line1.Status", "Running" }, { "Line2.Status", "Stopped" } };

	private final OpcUaServer server;
	private final X509Certificate certificate;
	private final Map<String, UaVariableNode> nodes = new LinkedHashMap<>();

	/**
	 * @param user     user name accepted with password; anonymous and certificate users are accepted too
	 * @param pkiDirectory keeps the server certificate, so clients that trusted it go on trusting it
	 */
	public OpcUaDevice(int port, String user, String password, File pkiDirectory) throws Exception {
		ApplicationDescription description = new ApplicationDescription();
		description.setApplicationName(new org.opcfoundation.ua.builtintypes.LocalizedText("OpcUaDevice", Locale.ENGLISH));
		description.setApplicationUri(APPLICATION_URI);
		ApplicationIdentity identity = ApplicationIdentity.loadOrCreateCertificate(description, "Stand-in", "standin",
				new File(pkiDirectory, "own"), true);
		certificate = identity.getCertificate();

		Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
		Object[][] securities = { { SecurityPolicy.None, MessageSecurityMode.None },
				{ SecurityPolicy.Basic256, MessageSecurityMode.Sign }, { SecurityPolicy.Basic256, MessageSecurityMode.SignAndEncrypt },
				{ SecurityPolicy.Basic128Rsa15, MessageSecurityMode.Sign }, { SecurityPolicy.Basic128Rsa15, MessageSecurityMode.SignAndEncrypt } };
		for (Object[] security : securities) {
			endpoints.add(EndpointConfiguration.newBuilder().setBindAddress("127.0.0.1").setHostname("127.0.0.1").setBindPort(port)
					.setPath("").setCertificate(certificate).setSecurityPolicy((SecurityPolicy) security[0])
					.setSecurityMode((MessageSecurityMode) security[1])
					.addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS, OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME,
							OpcUaServerConfig.USER_TOKEN_POLICY_X509)
					.build());
		}
		ServerCertificateValidator acceptAll = new ServerCertificateValidator() {
			@Override
			public void validateCertificateChain(List<X509Certificate> chain) {
			}

			@Override
			public void validateCertificateChain(List<X509Certificate> chain, String applicationUri) {
			}
		};
		File trustDirectory = new File(pkiDirectory, "trust");
		Files.createDirectories(trustDirectory.toPath());
		OpcUaServerConfig config = OpcUaServerConfig.builder()
				.setApplicationUri(APPLICATION_URI)
				.setApplicationName(LocalizedText.english("OPC UA device stand-in"))
				.setProductUri(APPLICATION_URI)
				.setBuildInfo(new BuildInfo(APPLICATION_URI, "Stand-in", "OPC UA device stand-in", "1", "1", DateTime.now()))
				.setEndpoints(endpoints)
				.setCertificateManager(new DefaultCertificateManager(identity.getKeyPair(), certificate))
				.setTrustListManager(new DefaultTrustListManager(trustDirectory))
				.setCertificateValidator(acceptAll)
				.setIdentityValidator(new CompositeValidator<>(
						new UsernameIdentityValidator(true, c -> c.getUsername().equals(user) && c.getPassword().equals(password)),
						new X509IdentityValidator(c -> true)))
				.build();
		server = new OpcUaServer(config);
		new DeviceNamespace(server).startup();
	}

	public void start() throws Exception {
		server.startup().get();
	}

	public void stop() throws Exception {
		server.shutdown().get();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/** Sets a variable, e.g. setValue("Temperature", 22.0); subscribers are told at their next sampling. */
	public void setValue(String name, Object value) {
		nodes.get(name).setValue(new DataValue(new Variant(value)));
	}

	public int getSessionCount() {
		return server.getSessionManager().getCurrentSessionCount().intValue();
	}

	private class DeviceNamespace extends ManagedNamespaceWithLifecycle {

		private final SubscriptionModel subscriptionModel;

		DeviceNamespace(OpcUaServer server) {
			super(server, NAMESPACE_URI);
			subscriptionModel = new SubscriptionModel(server, this);
			getLifecycleManager().addLifecycle(subscriptionModel);
			getLifecycleManager().addStartupTask(this::addNodes);
		}

		private void addNodes() {
			for (String[] variable : VARIABLES) {
				String name = variable[0];
				Object value = name.contains("Status") ? variable[1]
						: name.equals("Counter") ? (Object) Integer.valueOf(variable[1]) : Double.valueOf(variable[1]);
				NodeId dataType = value instanceof String ? Identifiers.String : value instanceof Integer ? Identifiers.Int32 : Identifiers.Double;
				UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext()).setNodeId(newNodeId(name))
						.setBrowseName(newQualifiedName(name)).setDisplayName(LocalizedText.english(name)).setDataType(dataType)
						.setTypeDefinition(Identifiers.BaseDataVariableType).build();
				node.setValue(new DataValue(new Variant(value)));
				getNodeManager().addNode(node);
				node.addReference(new org.eclipse.milo.opcua.sdk.core.Reference(node.getNodeId(), Identifiers.Organizes,
						Identifiers.ObjectsFolder.expanded(), false));
				nodes.put(name, node);
			}
		}

		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsCreated(dataItems);
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsModified(dataItems);
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
			subscriptionModel.onDataItemsDeleted(dataItems);
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
			subscriptionModel.onMonitoringModeChanged(monitoredItems);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4840;
		OpcUaDevice device = new OpcUaDevice(port, args.length > 2 ? args[1] : "user", args.length > 2 ? args[2] : "password",
				new File("opcua-device-pki"));
		device.start();
		System.out.println("OPC UA device stand-in at opc.tcp://127.0.0.1:" + port + ", variables ns=2;s=<name>: " + device.nodes.keySet());
		for (int counter = 1;; counter++) {
			Thread.sleep(1000);
			device.setValue("Counter", counter);
		}
	}
}
