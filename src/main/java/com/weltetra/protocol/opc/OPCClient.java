/*
 * Wraps one OPC UA UaClient per device. The constructor builds the client from ProtocolSettings
 * plus static PKI settings, so init must run first. read and subscribe connect on demand, and
 * connect reopens the session. Each observer gets a listener that groups its monitored items into
 * subscriptions keyed by publishing interval, and those subscriptions are re-added after each new
 * connection. A read-write lock lets reads run together while reConnect, disconnect and
 * conditionalDisconnect take exclusive access. The object monitor guards the connect check and the
 * listener map, and conditionalDisconnect drops the session only with no listeners and no recent
 * read.
 */
package com.weltetra.protocol.opc;

import com.weltetra.logger.Logger;
import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.CertificateValidationListener;
import com.prosysopc.ua.PkiFileBasedCertificateValidator;
import com.prosysopc.ua.SecureIdentityException;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.InvalidServerEndpointException;
import com.prosysopc.ua.client.MonitoredDataItem;
import com.prosysopc.ua.client.MonitoredEventItem;
import com.prosysopc.ua.client.MonitoredItem;
import com.prosysopc.ua.client.ServerConnectionException;
import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.Subscription;
import com.prosysopc.ua.client.SubscriptionNotificationListener;
import com.prosysopc.ua.client.UaClient;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.core.ApplicationType;
import org.opcfoundation.ua.core.Attributes;
import org.opcfoundation.ua.core.DataChangeFilter;
import org.opcfoundation.ua.core.DataChangeTrigger;
import org.opcfoundation.ua.core.DeadbandType;
import org.opcfoundation.ua.core.MonitoringMode;
import org.opcfoundation.ua.core.NotificationData;
import org.opcfoundation.ua.transport.tcp.io.SecureChannelTcp;

public class OPCClient {
	/**
	 * Compared case-insensitively in initUserIdentity; a user name equal to it, or a null or empty
	 * one, yields an anonymous identity.
	 */
	static final String ANONYMOUS_USER_NAME = "Anonymous";
	public static final String SITE_SERVER_OPC_DER = "SiteServerOPC.der";
	public static final String SITE_SERVER_OPC_PEM = "SiteServerOPC.pem";
	public static final String USER_IDENTITY_OPC_DER = "UserIdentity.der";
	public static final String USER_IDENTITY_OPC_PEM = "UserIdentity.pem";
	/**
	 * Relative until init runs; init prepends basePath to the current value, so basePath /opt/app
	 * turns "pki" into /opt/app/pki on the first call.
	 */
	static String pkiRelativePath = "pki";
	/**
	 * Resolved under pkiRelativePath, e.g. /opt/app/pki/applicationIdentity/keystore; holds the
	 * application certificate that initApplicationIdentity loads or creates.
	 */
	static final String PKI_KEYSTORE_RELATIVE_PATH = "applicationIdentity" + File.separator + "keystore";
	/**
	 * Directory under pkiRelativePath handed to the certificate validator in
	 * intiCertificateValidator.
	 */
	static final String PKI_CERTS_RELATIVE_PATH = "certificateArchive";
	/**
	 * Directory for DIGITAL_CERTIFICATE user identities; initUserIdentity expects UserIdentity.der
	 * and UserIdentity.pem inside it.
	 */
	static final String PKI_USER_IDENTITY_PATH = "userIdentity" + File.separator + "keystore";
	/**
	 * The static fields below are shared by every instance and read only while connection settings
	 * are built, so a later init affects only clients constructed or reConnected afterwards.
	 */
	private static File basePath;
	private static String pkiKeystorePassword;
	private static boolean enableCertificateRenewal;
	private static boolean keepSubscriptions;
	private static ServerAuthenticationCriteria serverAuthenticationCriteria;
	private ApplicationDescription applicationDescription;
	private ApplicationIdentity applicationIdentity;
	private PkiFileBasedCertificateValidator certificateValidator;
	/**
	 * Null until the first successful read, which lets isLastReadRecent treat a client that never
	 * read as idle.
	 */
	private Long lastReadTime;
	private UserIdentity userIdentity;
	private ServerStatusListener serverStatusListener;
	private UaClient uaClient;
	private ProtocolSettings protocolSettings;
	private String deviceId;
	/**
	 * One listener per observer. A non-empty map makes reConnect connect again at once and keeps
	 * conditionalDisconnect from disconnecting.
	 */
	private Map<NotificationObserver, SubscriptionNotificationListenerImpl> subscriptionListeners;
	/**
	 * Read lock held for the whole of a read; write lock taken by reConnect, disconnect and
	 * conditionalDisconnect, so the session is not torn down while a read is in progress.
	 */
	private ReentrantReadWriteLock disconnectionLock;
	
	/**
	 * LIfecycle management
	 * 
	 * @param deviceId
	 * @param protocolSettings
	 * @throws GeneralConfigurationException
	 */
	public OPCClient(String deviceId, ProtocolSettings protocolSettings) throws GeneralConfigurationException{
		this.deviceId = deviceId;
		this.protocolSettings = protocolSettings;
		disconnectionLock = new ReentrantReadWriteLock();
		subscriptionListeners = new HashMap<>();	
		// Needs init to have run, since it reads the static PKI path, keystore password and server
		// authentication criteria.
		initConnectionSettings();
	}
	
	/**
	 * Process-wide setup that must precede any constructor call. The TCP thread pool size is set
	 * on the library's SecureChannelTcp class, not on one client.
	 */
	static void init(final File basePath, final String keyPassword, final boolean enableCertificateRenewal, final boolean keepSubscriptions, 
			final ServerAuthenticationCriteria serverAuthenticationCriteria, final int tcpMaxThreadPoolSize){
		OPCClient.basePath = basePath;
		pkiRelativePath = basePath + File.separator + pkiRelativePath;
		OPCClient.pkiKeystorePassword = keyPassword;
		OPCClient.enableCertificateRenewal = enableCertificateRenewal;
		OPCClient.keepSubscriptions = keepSubscriptions;
		OPCClient.serverAuthenticationCriteria = serverAuthenticationCriteria;
		SecureChannelTcp.setMaxThreadPoolSize(tcpMaxThreadPoolSize);
	}
	
	/**
	 * Builds a new UaClient for the current protocolSettings; called by the constructor and by
	 * reConnect, replacing the previous client. The order matters: the application description
	 * must exist before the identity certificate is loaded or created for it, and the status
	 * listener and identities must exist before they are set on the client. Every checked failure
	 * is logged and rethrown as GeneralConfigurationException.
	 */
	private void initConnectionSettings() throws GeneralConfigurationException {
		try{
			// A fresh client carries no session or subscriptions from the old one;
			// createNewConnection re-adds stored subscriptions when it next connects.
			uaClient = new UaClient(protocolSettings.getDeviceURI());
		    initApplicationDescription();
			initApplicationIdentity();
			initServerStatusListener();
			initUserIdentity();
			intiCertificateValidator();
			uaClient.setApplicationIdentity(applicationIdentity);
			uaClient.setCertificateValidator(certificateValidator);
			uaClient.setLocale(Locale.ENGLISH);
			uaClient.setTimeout(protocolSettings.getsynchronousCallTimeout());
			uaClient.addServerStatusListener(serverStatusListener);
			uaClient.setSecurityMode(protocolSettings.getSecurityModeType().getNativeUASecurityMode());
			uaClient.setUserIdentity(userIdentity);
			uaClient.setKeepSubscriptions(keepSubscriptions);
		}catch(CertificateNotYetValidException e){
			Logger.ERROR("CertificateNotYetValidException", e);
			throw new GeneralConfigurationException(e);
		}catch(CertificateExpiredException e){
			Logger.ERROR("CertificateExpiredException", e);
			throw new GeneralConfigurationException(e);
		}catch(InvalidKeySpecException e){
			Logger.ERROR("InvalidKeySpecException", e);
			throw new GeneralConfigurationException(e);
		}catch(SecureIdentityException e){
			Logger.ERROR("SecureIdentityException", e);
			throw new GeneralConfigurationException(e);
		}catch(IOException e){
			Logger.ERROR("Security configuration / Certificate IO error", e);
			throw new GeneralConfigurationException(e);
		}catch(URISyntaxException e){
			Logger.ERROR("URISyntaxException: " + e.toString());
			throw new GeneralConfigurationException(e);
		}catch(SessionActivationException e){
			Logger.ERROR("SessionActivationException", e);
			throw new GeneralConfigurationException(e);
		}catch(ArrayIndexOutOfBoundsException e){
			Logger.ERROR("Probably incorrect URI syntax: " + protocolSettings.getDeviceURI(), e);
			URISyntaxException thisShouldntHappen = new URISyntaxException(protocolSettings.getDeviceURI(), "Invalid OPC Device URI");
			throw new GeneralConfigurationException(thisShouldntHappen);
		}
	}

	/**
	 * Changes only the connection inactivity timeout, and does so in the current settings object
	 * without rebuilding the client; other settings take effect only through reConnect.
	 */
	void resetNonStandardOPCProtocolSettings(ProtocolSettings protocolSettings){
		this.protocolSettings.setConnectionInactivityTimeout(protocolSettings.getConnectionInactivityTimeout());
	}
	
	/**
	 * Double-checked: the unsynchronized check keeps calls on a live session cheap, and the check
	 * under the monitor stops two threads from both connecting. SessionActivationException becomes
	 * an authentication failure; the other library errors become GeneralConnectionException.
	 */
	public void connect() throws GeneralAuthenticationException, GeneralConnectionException {
		try{
			if(!uaClient.isConnected()){
				synchronized (this) {
					if(!uaClient.isConnected()){
						createNewConnection();
					}
				}		
			}
		}catch(StatusException e){
			Logger.ERROR("StatusException while attempting to connect OPCClient: " + e.getDiagnosticInfo() + 
					" status: "+ e.getStatusCode().toString(), e);
			throw new GeneralConnectionException(e);
		}catch(InvalidServerEndpointException e){
			Logger.ERROR("InvalidServerEndpointException while attempting to connect OPCClient.", e);
			throw new GeneralConnectionException(e);
		}catch(SessionActivationException e){
			Logger.ERROR("SessionActivationException while attempting to connect OPCClient.", e);
			throw new GeneralAuthenticationException(e);
		}catch(ServiceException e){
			Logger.ERROR("ServiceException while attempting to connect OPCClient.", e);
			throw new GeneralConnectionException(e);
		}catch(ServerConnectionException e){
			Logger.ERROR("ServerConnectionException while attempting to connect OPCClient.", e);
			throw new GeneralConnectionException(e);
		}
	}

	/**
	 * Runs under the monitor from connect. Re-adding stored subscriptions right after connecting
	 * restores notifications for observers registered before a disconnect or reConnect.
	 */
	private UaClient createNewConnection() throws InvalidServerEndpointException, ServiceException, StatusException{
		uaClient.connect();
		resubscribe();
		return uaClient;
	}
	
	/**
	 * Takes the write lock before the monitor, the same order as conditionalDisconnect and as read
	 * (read lock, then monitor in connect), so it waits for reads in progress. Listeners survive
	 * the rebuild; connect runs only when listeners exist, otherwise the next read or subscribe
	 * opens the session. Configuration errors propagate, and finally still releases the lock.
	 */
	void reConnect(ProtocolSettings protocolSettings) throws GeneralConfigurationException, GeneralAuthenticationException, 
																							GeneralConnectionException{
		try{
			disconnectionLock.writeLock().lock();
			synchronized (this) {
				if (uaClient.isConnected()) {
					uaClient.disconnect();
				}
				this.protocolSettings = protocolSettings;
				initConnectionSettings();
				if (!subscriptionListeners.isEmpty()) {
					connect();
				}	
			}
		}finally{
			disconnectionLock.writeLock().unlock();
		}
	}
	
	/**
	 * Also forgets every listener, so a later connect resubscribes nothing and observers must call
	 * subscribe again. Runtime errors from the library are logged, not thrown.
	 */
	public void disconnect(){
		try{
			disconnectionLock.writeLock().lock();
			synchronized (this) {
				if (uaClient.isConnected()) {
					uaClient.disconnect();
				}
				subscriptionListeners.clear();
			}
		}catch(RuntimeException e){
			Logger.ERROR("SchedulingException while performing disconnect.", e);
		}finally{
			disconnectionLock.writeLock().unlock();
		}
	}
	
	/**
	 * The first check avoids locking in the common case; it is repeated under the write lock and
	 * the monitor because a subscribe or read may have happened meanwhile. disconnect takes the
	 * same locks again, which works because both are reentrant for the holding thread. Example:
	 * with a 5-minute timeout, no listeners and a last read 6 minutes ago, the client disconnects.
	 */
	void conditionalDisconnect(){
		if (subscriptionListeners.isEmpty() && !isLastReadRecent()) {
			try {
				disconnectionLock.writeLock().lock();
				synchronized (this) {
					if (subscriptionListeners.isEmpty() && !isLastReadRecent()) {
						disconnect();
					}
				}
			}finally{
				disconnectionLock.writeLock().unlock();
			}
		}
	}
	
	public boolean isConnected(){
		return uaClient.isConnected();
	}
	
	/**
	 * Holds the read lock across connect and readAttribute, so a concurrent disconnect waits until
	 * the value is back. lastReadTime is set only after a successful read, which keeps
	 * conditionalDisconnect from closing an active connection.
	 */
	public DataValue read(NodeId nodeId) throws GeneralReadException, GeneralConnectionException, GeneralAuthenticationException {
		try{
			DataValue value;
			disconnectionLock.readLock().lock();
			connect();
			value = uaClient.readAttribute(nodeId, Attributes.Value);
			lastReadTime = System.currentTimeMillis();
			return value;
		}catch(ServiceException e){
			Logger.ERROR("ServiceException while trying to read " + nodeId, e);
			throw new GeneralReadException(e);
		}catch(StatusException e){
			Logger.ERROR("StatusException while trying to read " + nodeId, e);
			throw new GeneralReadException(e);
		}finally{
			disconnectionLock.readLock().unlock();			
		}
	}
	
	/**
	 * The timeout setting is in minutes. Example: timeout 5 gives 300000 ms; a read 200000 ms ago
	 * is recent, one exactly 300000 ms ago is not, because the comparison is strict. Never having
	 * read gives false.
	 */
	boolean isLastReadRecent(){
		return lastReadTime != null && System.currentTimeMillis() - lastReadTime < 
				TimeUnit.MINUTES.toMillis(protocolSettings.getConnectionInactivityTimeout());
	}
	
    /**
     * OPCService prepares node ids for the properties before the monitor is taken. An observer
     * already registered is rejected with IllegalStateException. The listener is stored only after
     * all its subscriptions were created; on a library error the ones already added are removed
     * and the error is wrapped. Connect failures propagate before any subscription exists.
     */
    public void subscribe(NotificationObserver observer, Set<SubscriptionBasedProperty> properties) throws 
    														SubscriptionFailureException, GeneralConnectionException, 
    														GeneralAuthenticationException {
    	OPCService.getInstance().initNodeIdList(deviceId, properties);
    	synchronized (this) {
	    	if(subscriptionListeners.containsKey(observer)){
	    		throw new IllegalStateException("Cannot subscribe with a previously subscribed observer");
	    	}
			SubscriptionNotificationListenerImpl subscriptionNotificationListener = new SubscriptionNotificationListenerImpl(observer, properties);
			try{
				connect();
		    	subscriptionNotificationListener.subscribe();
		    	subscriptionListeners.put(observer, subscriptionNotificationListener);
			}catch(ServiceException e){
				//TODO handle possible permission issues etc
				Logger.ERROR("ServiceException while trying to subscribe.  Service result: " + e.getServiceResult(), e);
				removeAddedSubscriptions(subscriptionNotificationListener);
				throw new SubscriptionFailureException("Exception occurred while trying to subscribe", e);
			} catch (StatusException e) {
				//TODO handle possible permission issues etc
				Logger.ERROR("StatusException while trying to subscribe, status code: " + e.getStatusCode() + " DiagnosticInfo: " + e.getDiagnosticInfo(), e);
				removeAddedSubscriptions(subscriptionNotificationListener);
				throw new SubscriptionFailureException("Exception occurred while trying to subscribe", e);
			}
		}
	}

	/**
	 * Nothing to remove when no subscription was created. Removal errors are only logged, so the
	 * caller throws the original subscribe error.
	 */
	private void removeAddedSubscriptions(SubscriptionNotificationListenerImpl listener){
		if(listener.subscriptions.isEmpty()){
			return;
		}
		try{
			listener.unsubscribe();
		}catch(ServiceException e){
			Logger.ERROR("ServiceException while removing subscriptions of a failed subscribe.", e);
		}
	}
	
	/**
	 * 
	 * Resumes all subscriptions, since connection is lost
	 * 
	 * @throws ServiceException
	 * @throws StatusException
	 */
	private void resubscribe() throws ServiceException, StatusException{
    	// Called from createNewConnection while the monitor is held, so the listener map cannot
    	// change during the loop.
    	for(SubscriptionNotificationListenerImpl listener : subscriptionListeners.values()){
    		listener.resubscribe();
    	}
	}
	
    /**
     * An unknown observer gets IllegalStateException. The entry is removed only if the library
     * call did not throw, so a failed unsubscribe leaves the observer registered for another
     * attempt; subscriptions that are merely refused with a bad status are only logged and the
     * entry is still removed.
     */
    public synchronized void unsubscribe(NotificationObserver observer) throws SubscriptionFailureException {
    	SubscriptionNotificationListenerImpl subscriptionNotificationListener = subscriptionListeners.get(observer);
    	if(subscriptionNotificationListener == null){
    		throw new IllegalStateException("Cannot unsubscribe with observer that was not used for the prerequisite subscribe method call");
    	}
		try {
			subscriptionNotificationListener.unsubscribe();
			subscriptionListeners.remove(observer);
		} catch (ServiceException e) {
			Logger.ERROR("ServiceException, service result: " + e.getServiceResult(), e);
			throw new SubscriptionFailureException("Exception occurred while trying to unsubscribe", e);
		}
    }
	
	private void initServerStatusListener(){
		serverStatusListener = new ServerStatusListenerImpl();
	}

	/**
	 * CREDENTIALS: a null, empty or "Anonymous" user name gives an anonymous identity, and a null
	 * password becomes the empty string. DIGITAL_CERTIFICATE: certificate and key files are read
	 * from the user identity directory, with the shared keystore password for the key.
	 */
	private void initUserIdentity() throws IOException, SecureIdentityException{
		String userName = protocolSettings.getUserName();
		switch(protocolSettings.getUserIdentityType()){
			case CREDENTIALS:
				if(userName == null || userName.equals("") || userName.equalsIgnoreCase(ANONYMOUS_USER_NAME)){
					userIdentity = new UserIdentity();
				}else{
					String password = protocolSettings.getUserPassword();
					if(password == null){
						password = "";
					}
					userIdentity = new UserIdentity(protocolSettings.getUserName(), password);
				}
				break;
			case DIGITAL_CERTIFICATE:
				File userIdentityDir = new File(pkiRelativePath + File.separator + PKI_USER_IDENTITY_PATH);
				// The directory is created when absent; if that fails, the IOException ends up as
				// GeneralConfigurationException.
				if(!userIdentityDir.exists() && !userIdentityDir.mkdirs()){
					throw new IOException("OPC User Identity root dir cannot be created:" + userIdentityDir);
				}
				File userCertificate = new File(userIdentityDir, USER_IDENTITY_OPC_DER);
				File userKey = new File(userIdentityDir, USER_IDENTITY_OPC_PEM);
				userIdentity = new UserIdentity(userCertificate, userKey, pkiKeystorePassword);
				break;
			default:
				// Reached only for an identity type outside the two cases; with assertions
				// disabled userIdentity keeps its previous value.
				assert(false) : "bug - must be one of predetermined values";
		}
	}

	/**
	 * Loads the application certificate from the keystore directory, or creates one for
	 * applicationDescription when none is found; enableCertificateRenewal is passed to the library
	 * unchanged.
	 */
	private void initApplicationIdentity() throws CertificateNotYetValidException, CertificateExpiredException, InvalidKeySpecException, SecureIdentityException, IOException{
		applicationIdentity = ApplicationIdentity
				.loadOrCreateCertificate(applicationDescription, protocolSettings.getOrganizationName(), pkiKeystorePassword,
						new File(pkiRelativePath, PKI_KEYSTORE_RELATIVE_PATH), enableCertificateRenewal);
	}

	/**
	 * Identifies this program to servers as a Client application; the name carries the English
	 * locale, and both URIs come from the settings.
	 */
	private void initApplicationDescription() {
		applicationDescription = new ApplicationDescription();
		applicationDescription.setApplicationName(new LocalizedText(protocolSettings.getApplicationName(), Locale.ENGLISH));
		applicationDescription.setApplicationUri(protocolSettings.getApplicationURI());
		applicationDescription.setProductUri(protocolSettings.getProductURI());
		applicationDescription.setApplicationType(ApplicationType.Client);
	}
	
	/**
	 * Server certificates are checked against the certificateArchive directory, and
	 * CertificateValidationListenerImpl decides acceptance with the static criteria from init.
	 */
	private void intiCertificateValidator(){
		certificateValidator = new PkiFileBasedCertificateValidator(new File(pkiRelativePath, PKI_CERTS_RELATIVE_PATH).getAbsolutePath());
		CertificateValidationListener certificateValidationListener = new CertificateValidationListenerImpl(serverAuthenticationCriteria);
		certificateValidator.setValidationListener(certificateValidationListener);
	}
	
	ProtocolSettings getProtocolSettings(){
		return protocolSettings;
	}
	
	/**
	 * Groups the monitored items of one observer into subscriptions keyed by publishing interval
	 * and forwards data changes to the observer.
	 */
	class SubscriptionNotificationListenerImpl implements SubscriptionNotificationListener{
	
		/**
		 * Properties given to subscribe; getProperty searches them to map notified nodes back to a
		 * property.
		 */
		private Set<SubscriptionBasedProperty> properties;
		private NotificationObserver notificationObserver;
		/**
		 * Publishing interval in seconds mapped to its Subscription; properties with the same
		 * interval share one Subscription.
		 */
		Map<Integer, Subscription> subscriptions;
		
		SubscriptionNotificationListenerImpl(NotificationObserver notificationObserver, Set<SubscriptionBasedProperty> properties){
			subscriptions = new HashMap<>();
			this.notificationObserver = notificationObserver;
			this.properties = properties;
		}
		
		/**
		 * Example: three data-change properties with intervals 5, 5 and 10 produce two
		 * subscriptions, and the first one holds the items of both 5-second properties. Properties
		 * that yield no items, such as event properties, create no subscription. An unknown
		 * property type throws IllegalArgumentException.
		 */
		private void subscribe() throws ServiceException, StatusException{
			for(SubscriptionBasedProperty property : properties){
				MonitoredItem[] monitoredItems;
				if(property instanceof DataChangeProperty)
					monitoredItems = getMonitoredItems((DataChangeProperty) property);
				else if(property instanceof EventProperty)
					monitoredItems = getMonitoredItems((EventProperty) property);
				else
					throw new IllegalArgumentException("Unexpected SubscriptionProperty type while subscribing");

				if (monitoredItems.length != 0){
						
					Subscription subscription = subscriptions.get(property.getPublishingInterval());
					if(subscription == null){
						subscription = createNewSubscription(property);
						subscription.addNotificationListener(this);
						uaClient.addSubscription(subscription);
						// Stored only after the client accepted it, so removeAddedSubscriptions
						// and unsubscribe remove only subscriptions that were actually added.
						subscriptions.put(property.getPublishingInterval(), subscription);
					}
					subscription.addItems(monitoredItems);
				}
			}
		}
		
		/**
		 * 
		 * Resumes all subscriptions, since connection is lost
		 * 
		 * @throws ServiceException
		 * @throws StatusException
		 */
		private void resubscribe() throws ServiceException, StatusException{
			// Re-adds the same Subscription objects, with their items, to the client after a new
			// connection.
			for(Subscription subscription : subscriptions.values()){
				uaClient.addSubscription(subscription);
			}
		}
		
		/**
		 * Removes all of this listener's subscriptions in one call; bad status codes are only
		 * logged, and the map is not cleared.
		 */
		private void unsubscribe() throws ServiceException{
			Subscription[] subscriptionArray = new Subscription[subscriptions.size()];
			subscriptions.values().toArray(subscriptionArray);
			StatusCode[] status = uaClient.removeSubscriptions(subscriptionArray);
			for(StatusCode statusCode : status){
				if(!statusCode.isGood()){
					Logger.WARNING("status not good while removing subscription: " + statusCode.getDescription());
				}
			}
		}
		
		/**
		 * A filter is built only when a deadband type is set, and that one filter object is shared
		 * by every node of the property. An item whose setup throws is logged and left out, so the
		 * array can be shorter than the node set.
		 */
		private MonitoredItem[] getMonitoredItems(DataChangeProperty property){
			List<MonitoredDataItem> monitoredItems = new ArrayList<>();
			DataChangeFilter filter = null;
			DeadbandType deadbandType = property.getDeadbandType();
			if(deadbandType != null){
				filter = new DataChangeFilter();
				filter.setDeadbandValue(property.getDeadbandValue());
				// report changes in either status or value
				filter.setTrigger(DataChangeTrigger.StatusValue);
				// The filter stores the deadband type as its numeric code.
				filter.setDeadbandType(UnsignedInteger.valueOf(deadbandType.getValue()));
			}
			for(NodeId nodeId : property.getNodeSet()){
				MonitoredDataItem monitoredDataItem = new MonitoredDataItem(nodeId, Attributes.Value, MonitoringMode.Reporting);
				try {
					// In OPC UA a negative sampling interval asks the server to sample at the
					// subscription's publishing interval.
					monitoredDataItem.setSamplingInterval(-1);
					if(filter != null){
						monitoredDataItem.setDataChangeFilter(filter);
					}
					monitoredItems.add(monitoredDataItem);
				} catch (StatusException e) {
					Logger.ERROR("Error setting Data Change Filter on monitored item " + nodeId, e);
				} catch (ServiceException e) {
					Logger.ERROR("Error setting Sampling Interval on monitored item " + nodeId, e);
				}
			}
			MonitoredDataItem[] array = new MonitoredDataItem[monitoredItems.size()];
			return monitoredItems.toArray(array);
		}
		
		private MonitoredDataItem[] getMonitoredItems(EventProperty property){
			// events are not monitored: no items, so the property creates no subscription
			return new MonitoredDataItem[0];
		}
		
		private Subscription createNewSubscription(SubscriptionBasedProperty property) throws ServiceException, StatusException{
			Subscription subscription = new Subscription();
			subscription.setPublishingEnabled(true);
			// Publishing intervals are kept in seconds; e.g. 5 becomes 5000 ms.
			subscription.setPublishingInterval(TimeUnit.SECONDS.toMillis(property.getPublishingInterval()));
			return subscription;
		}
		
		/**
		 * Linear search; the first property in iteration order whose node set contains the node
		 * wins. An unknown node throws IllegalStateException inside the notification callback.
		 */
		private OPCProperty getProperty(NodeId nodeId){
			for(SubscriptionBasedProperty property : properties){
				if(property.getNodeSet().contains(nodeId)){
					return property;
				}
			}
			throw new IllegalStateException("could not find Property for node " + nodeId.toString());
		}

		/**
		 * Pairs the changed node with its property and passes the new value to this listener's
		 * observer.
		 */
		public void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue) {
			NodeId nodeId = item.getNodeId();
			Property property = getProperty(nodeId); 
			PropertyInstance propertyInstance = new PropertyInstance(property, nodeId);
			Notification notification = new Notification(propertyInstance, newValue);
			notificationObserver.onDataChange(notification);
		}

		/**
		 * Only logged; the observer is not told.
		 */
		public void onError(Subscription subscription, Object notification, Exception exception) {
			String[] params = {"Subscription: ", ""+subscription,
							   "Notification: ", ""+notification}; 
			Logger.WARNING("An onError event has occurred on an OPC Subscription ", params, exception);
		}

		/**
		 * No action for raw notification data; observers learn of changes only through
		 * onDataChange.
		 */
		public void onNotificationData(Subscription subscription, NotificationData notificationData) {
		}
		
		public void onStatusChange(Subscription subscription, StatusCode oldStatusCode, StatusCode newStatusCode, DiagnosticInfo diagnosticInfo) {
			Logger.WARNING(String.format("Subscription %s received status change. Old Status: %s, new status: %s, diagnosis info: %s."
					, subscription.toString(), oldStatusCode.getDescription(), newStatusCode.getDescription(),diagnosticInfo));			
		}
		
		/**
		 * getMonitoredItems never creates event items, so this is only logged.
		 */
		public void onEvent(Subscription subscription, MonitoredEventItem monitoredEventItem, Variant[] variants) {
			Logger.LOG("we don't support events. Shouldn't happen");
		}
		
		public void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber, ExtensionObject[] notificationData) {
			String[] params = {"Subscription: ", ""+subscription,
			   "sequenceNumber:", "" + sequenceNumber};
			Logger.WARNING("An onError event has occurred on an OPC Subscription ", params);
		}

		/**
		 * Only logs the sequence gap; no data is recovered.
		 */
		public long onMissingData(UnsignedInteger lastSequenceNumber, long sequenceNumber, long newSequenceNumber, StatusCode serviceResult) {
			String[] params = {"lastSequenceNumber: ", ""+lastSequenceNumber,
			   "sequenceNumber:", "" + sequenceNumber,
			   "serviceResult", "" + serviceResult};
			Logger.WARNING("An onError event has occurred on an OPC Subscription ", params);
			return 0;
		}
	}
}
