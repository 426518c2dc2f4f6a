/*
 * Stand-in for the Prosys OPC UA Java SDK (com.prosysopc.ua, a vendor SDK that no registry serves):
 * only the members the Site Server calls, handing the work to Eclipse Milo 0.6 (org.eclipse.milo).
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.PkiFileBasedCertificateValidator;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.Stack;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.core.ServerState;
import org.opcfoundation.ua.core.ServerStatusDataType;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.opcfoundation.ua.transport.tcp.io.SecureChannelTcp;

/**
 * Client of one OPC UA server, over a Milo OpcUaClient made at connect. While connected it reads
 * the server status every few seconds and tells the status listeners.
 */
public class UaClient {

	private static final long STATUS_CHECK_INTERVAL_MILLIS = 5000;
	/** Milo's own time limit for opening the connection, added to the call timeout while connecting. */
	private static final long CONNECT_MILLIS = 5000;

	private final String uri;
	private ApplicationIdentity applicationIdentity;
	private PkiFileBasedCertificateValidator certificateValidator;
	private Locale locale = Locale.ENGLISH;
	private int timeout = 10000;
	private SecurityMode securityMode = SecurityMode.NONE;
	private UserIdentity userIdentity = new UserIdentity();
	private boolean keepSubscriptions;
	private final List<ServerStatusListener> serverStatusListeners = new CopyOnWriteArrayList<>();
	private final Set<Subscription> subscriptions = ConcurrentHashMap.newKeySet();
	private volatile OpcUaClient client;
	private volatile boolean sessionActive;
	private ScheduledFuture<?> statusCheck;
	private ServerState serverState = ServerState.Unknown;
	private volatile String serverStatusError;

	/** @param uri endpoint URL of the server, e.g. opc.tcp://127.0.0.1:4840 */
	public UaClient(String uri) throws URISyntaxException {
		if (new URI(uri).getHost() == null)
			throw new URISyntaxException(uri, "No host in the server address");
		this.uri = uri;
	}

	public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
		this.applicationIdentity = applicationIdentity;
	}

	public void setCertificateValidator(PkiFileBasedCertificateValidator certificateValidator) {
		this.certificateValidator = certificateValidator;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** Time limit of each service call, in milliseconds. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addServerStatusListener(ServerStatusListener listener) {
		serverStatusListeners.add(listener);
	}

	/** Applies at the next connect. */
	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	/** Applies at the next connect. */
	public void setUserIdentity(UserIdentity userIdentity) throws SessionActivationException {
		this.userIdentity = userIdentity;
	}

	/** When set, a subscription the server lost during a connection break is created again when the session comes back. */
	public void setKeepSubscriptions(boolean keepSubscriptions) {
		this.keepSubscriptions = keepSubscriptions;
	}

	public boolean isConnected() {
		return client != null && sessionActive;
	}

	public String getServerStatusError() {
		return serverStatusError;
	}

	/**
	 * Opens a session on the server endpoint that has the security mode set, or waits for the
	 * session of an existing connection to come back. On failure the connection is closed.
	 */
	public synchronized void connect() throws InvalidServerEndpointException, ServiceException, StatusException {
		try {
			if (client == null)
				client = createClient();
			get(client.connect(), timeout + CONNECT_MILLIS);
			sessionActive = true;
		} catch (ServiceException e) {
			disconnect();
			throw e;
		}
		if (statusCheck == null) {
			statusCheck = Stack.sharedScheduledExecutor().scheduleWithFixedDelay(this::checkServerStatus,
					STATUS_CHECK_INTERVAL_MILLIS, STATUS_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	private OpcUaClient createClient() throws ServiceException {
		List<EndpointDescription> endpoints = get(DiscoveryClient.getEndpoints(uri), timeout + CONNECT_MILLIS);
		EndpointDescription endpoint = endpoints.stream()
				.filter(e -> securityMode.getSecurityPolicy().getUri().equals(e.getSecurityPolicyUri())
						&& securityMode.getMessageSecurityMode() == e.getSecurityMode())
				.findFirst()
				.orElseThrow(() -> new InvalidServerEndpointException("The server " + uri + " has no endpoint with security " + securityMode));
		// the server may name itself by another host name than the one configured
		endpoint = EndpointUtil.updateUrl(endpoint, EndpointUtil.getHost(uri), EndpointUtil.getPort(uri));

		OpcUaClientConfigBuilder config = OpcUaClientConfig.builder()
				.setEndpoint(endpoint)
				.setIdentityProvider(userIdentity.getIdentityProvider())
				.setRequestTimeout(Unsigned.uint(timeout))
				.setSessionLocaleIds(new String[] { locale.toLanguageTag() })
				.setExecutor(SecureChannelTcp.getExecutor());
		if (applicationIdentity != null) {
			ApplicationDescription description = applicationIdentity.getApplicationDescription();
			config.setApplicationName(description.getApplicationName().toMilo())
					.setApplicationUri(description.getApplicationUri())
					.setProductUri(description.getProductUri())
					.setKeyPair(applicationIdentity.getKeyPair())
					.setCertificate(applicationIdentity.getCertificate());
		}
		if (certificateValidator != null)
			config.setCertificateValidator(certificateValidator);
		try {
			OpcUaClient created = OpcUaClient.create(config.build());
			created.addSessionActivityListener(new SessionActivityListener() {
				@Override
				public void onSessionActive(UaSession session) {
					sessionActive = true;
				}

				@Override
				public void onSessionInactive(UaSession session) {
					sessionActive = false;
				}
			});
			created.getSubscriptionManager().addSubscriptionListener(new UaSubscriptionManager.SubscriptionListener() {
				@Override
				public void onSubscriptionTransferFailed(UaSubscription lost, org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode statusCode) {
					for (Subscription subscription : subscriptions) {
						if (keepSubscriptions && subscription.uaSubscription == lost)
							Stack.sharedExecutor().execute(() -> recreate(subscription));
					}
				}
			});
			return created;
		} catch (UaException e) {
			throw toServiceException(e);
		}
	}

	private void recreate(Subscription subscription) {
		try {
			addSubscription(subscription);
		} catch (Exception e) {
			subscription.notifyError(e);
		}
	}

	/** Closes the session; subscriptions are kept on this side, to be added again after the next connect. */
	public synchronized void disconnect() {
		if (statusCheck != null) {
			statusCheck.cancel(false);
			statusCheck = null;
		}
		OpcUaClient closing = client;
		client = null;
		sessionActive = false;
		for (Subscription subscription : subscriptions)
			subscription.uaSubscription = null;
		if (closing != null) {
			try {
				closing.disconnect().get(timeout, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// the connection is given up either way
			}
		}
	}

	/** @throws StatusException when the server returns the attribute with a bad status */
	public DataValue readAttribute(NodeId nodeId, UnsignedInteger attributeId) throws ServiceException, StatusException {
		ReadValueId readValueId = new ReadValueId(nodeId.toMilo(), attributeId.toMilo(), null, QualifiedName.NULL_VALUE);
		org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value =
				get(connected().read(0, TimestampsToReturn.Both, List.of(readValueId)), timeout).getResults()[0];
		if (value.getStatusCode() != null && value.getStatusCode().isBad())
			throw new StatusException("Reading " + nodeId + " failed", new StatusCode(value.getStatusCode().getValue()));
		return new DataValue(value);
	}

	/** Creates the subscription and its items on the server, unless it already lives there. */
	public void addSubscription(Subscription subscription) throws ServiceException, StatusException {
		OpcUaClient on = connected();
		synchronized (subscription) {
			if (subscription.client == this && on.getSubscriptionManager().getSubscriptions().contains(subscription.uaSubscription))
				return;
			UaSubscription created = get(on.getSubscriptionManager().createSubscription(subscription.publishingInterval), timeout);
			if (!subscription.publishingEnabled)
				get(created.setPublishingMode(false), timeout);
			subscription.client = this;
			subscription.uaSubscription = created;
			subscriptions.add(subscription);
			createItems(subscription, subscription.items);
		}
	}

	void createItems(Subscription subscription, List<MonitoredItem> items) throws ServiceException, StatusException {
		UaSubscription on = subscription.uaSubscription;
		if (items.isEmpty())
			return;
		List<MonitoredItemCreateRequest> requests = new ArrayList<>();
		for (MonitoredItem item : items) {
			ExtensionObject filter = null;
			if (item instanceof MonitoredDataItem && ((MonitoredDataItem) item).dataChangeFilter != null) {
				filter = ExtensionObject.encode(connected().getStaticSerializationContext(),
						((MonitoredDataItem) item).dataChangeFilter.toMilo());
			}
			ReadValueId readValueId = new ReadValueId(item.nodeId.toMilo(), item.attributeId.toMilo(), null, QualifiedName.NULL_VALUE);
			requests.add(new MonitoredItemCreateRequest(readValueId, item.monitoringMode.toMilo(),
					new MonitoringParameters(on.nextClientHandle(), item.samplingInterval, filter, Unsigned.uint(10), true)));
		}
		List<UaMonitoredItem> created = get(on.createMonitoredItems(TimestampsToReturn.Both, requests, (uaItem, i) -> {
			if (items.get(i) instanceof MonitoredDataItem)
				uaItem.setValueConsumer(value -> subscription.notifyDataChange((MonitoredDataItem) items.get(i), value));
		}), timeout);
		for (int i = 0; i < created.size(); i++) {
			if (created.get(i).getStatusCode().isBad()) {
				throw new StatusException("Monitoring " + items.get(i).getNodeId() + " failed",
						new StatusCode(created.get(i).getStatusCode().getValue()));
			}
		}
	}

	/** Deletes the subscriptions on the server; one status per subscription. */
	public StatusCode[] removeSubscriptions(Subscription[] removed) throws ServiceException {
		StatusCode[] results = new StatusCode[removed.length];
		for (int i = 0; i < removed.length; i++) {
			Subscription subscription = removed[i];
			subscriptions.remove(subscription);
			UaSubscription on = subscription.uaSubscription;
			subscription.uaSubscription = null;
			OpcUaClient current = client;
			if (on == null || current == null || subscription.client != this
					|| !current.getSubscriptionManager().getSubscriptions().contains(on)) {
				results[i] = new StatusCode(StatusCodes.Bad_SubscriptionIdInvalid);
			} else {
				get(current.getSubscriptionManager().deleteSubscription(on.getSubscriptionId()), timeout);
				results[i] = new StatusCode(0);
			}
		}
		return results;
	}

	private OpcUaClient connected() {
		OpcUaClient current = client;
		if (current == null)
			throw new ServerConnectionException("Not connected to " + uri);
		return current;
	}

	private void checkServerStatus() {
		OpcUaClient on = client;
		if (on != null) {
			ReadValueId serverStatus = new ReadValueId(Identifiers.Server_ServerStatus, Unsigned.uint(13), null, QualifiedName.NULL_VALUE);
			on.read(0, TimestampsToReturn.Neither, List.of(serverStatus)).orTimeout(timeout, TimeUnit.MILLISECONDS)
					.whenComplete((response, failure) -> onServerStatus(on, response, failure));
		}
	}

	private void onServerStatus(OpcUaClient on, ReadResponse response, Throwable failure) {
		ServerState state;
		try {
			if (failure != null)
				throw failure;
			org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType read =
					(org.eclipse.milo.opcua.stack.core.types.structured.ServerStatusDataType) ((ExtensionObject) response.getResults()[0]
							.getValue().getValue()).decode(on.getStaticSerializationContext());
			ServerStatusDataType status = new ServerStatusDataType(read);
			serverStatusError = null;
			state = status.getState();
			for (ServerStatusListener listener : serverStatusListeners)
				listener.onStatusChange(this, status);
			if (state == ServerState.Shutdown) {
				long seconds = read.getSecondsTillShutdown() == null ? 0 : read.getSecondsTillShutdown().longValue();
				String reason = read.getShutdownReason() == null ? "" : read.getShutdownReason().getText();
				for (ServerStatusListener listener : serverStatusListeners)
					listener.onShutdown(this, seconds, new LocalizedText(reason, locale));
			}
		} catch (Throwable e) {
			serverStatusError = e.toString();
			state = ServerState.Unknown;
		}
		if (state != serverState) {
			ServerState old = serverState;
			serverState = state;
			for (ServerStatusListener listener : serverStatusListeners)
				listener.onStateChange(this, old, state);
		}
	}

	private <T> T get(CompletableFuture<T> future, long millis) throws ServiceException {
		try {
			return future.get(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException("Interrupted while waiting for " + uri, new StatusCode(StatusCodes.Bad_RequestCancelledByClient), e);
		} catch (TimeoutException e) {
			throw new ServiceException("No answer from " + uri + " within " + millis + " ms", new StatusCode(StatusCodes.Bad_Timeout), e);
		} catch (ExecutionException e) {
			throw toServiceException(e.getCause());
		}
	}

	private ServiceException toServiceException(Throwable cause) {
		long code = UaException.extractStatusCode(cause).map(s -> s.getValue()).orElse(StatusCodes.Bad_CommunicationError);
		String message = uri + ": " + cause.getMessage();
		if (code == StatusCodes.Bad_UserAccessDenied || code == StatusCodes.Bad_IdentityTokenInvalid
				|| code == StatusCodes.Bad_IdentityTokenRejected)
			return new SessionActivationException(message, new StatusCode(code), cause);
		return new ServiceException(message, new StatusCode(code), cause);
	}
}
