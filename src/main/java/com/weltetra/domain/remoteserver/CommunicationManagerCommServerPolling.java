/*
 * Configures the polling "AutoHttp" variant: it adds the HttpInterval setting, builds stubs that
 * need only this manager, reads timeouts from the http entries of ConfigurationParameters and lets
 * callers switch urgency on or off for every get executor at once. By default it creates a single
 * executor for the query ".*".
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubCommServerPolling;
import com.weltetra.domain.management.ConfigurationParameters;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CommunicationManagerCommServerPolling extends
		CommunicationManagerCommServer {

	/**
	 * @param remoteServerEntity
	 * @param param
	 * @throws MalformedURLException
	 */
	public CommunicationManagerCommServerPolling(
			RemoteServerEntity remoteServerEntity, Map param)
			throws MalformedURLException {
		super(remoteServerEntity, param);
		// Runs after the parent constructor has already built the executors and stubs; a missing
		// or non-numeric HttpInterval makes Long.parseLong throw NumberFormatException, so
		// construction fails.
		this.setUserInterval(Long.parseLong((String)(param).get("HttpInterval")));
	}

	public boolean equals(Object obj) {

		if (!(obj instanceof CommunicationManagerCommServerPolling)) {
			return false;
		}

		// Compares the same fields as the continuous variant: URL, SSL flag and interval;
		// remote-access settings are ignored.
		return this.getUrl().equals(
				((CommunicationManagerCommServer) obj).getUrl())
				&& this.isSslConnection() == ((CommunicationManagerCommServer) obj)
						.isSslConnection()
				&& this.getUserInterval() == ((CommunicationManagerCommServer) obj)
						.getUserInterval();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManager#generateStub()
	 */
	protected CommunicationStub generateStub() {
		return new CommunicationStubCommServerPolling(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getCommAckTimeout()
	 */
	public long getCommAckTimeout() {
		// Minutes from configuration scaled to milliseconds, so 5 becomes 300 000.
		return ConfigurationParameters.getInstance()
				.get_httpMessageAckTimeout()
				* 60 * 1000;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getHBMinInterval()
	 */
	public long getHBMinInterval() {
		return ConfigurationParameters.getInstance()
				.get_httpHBMinimalInterval()
				* 60 * 1000;
	}

	public float getCorrectingCof() {
		return ConfigurationParameters.getInstance().get_httpCorrectingCof();
	}

	public long getInitialTimeoutInterval() {
		return ConfigurationParameters.getInstance()
				.get_httpInitTimeoutInterval() * 60 * 1000;
	}

	public String getCommunicationMethodType() {
		return "AutoHttp";
	}

	public void cancelUrgency() {
		// Loop through getExecutors and call cancel urgency on each
		Map<String, GetMessageExecutor> getExecutors = getGetExecutors();
		Iterator<GetMessageExecutor> iterator = getExecutors.values()
				.iterator();
		GetMessageExecutor getMessageExecutor;
		while (iterator.hasNext()) {
			getMessageExecutor = iterator.next();
			getMessageExecutor.cancelUrgency();
		}
	}

	public void setUrgency() {
		// Loop through getExecutors and call setUrgency on each
		Map<String, GetMessageExecutor> getExecutors = getGetExecutors();
		Iterator<GetMessageExecutor> iterator = getExecutors.values()
				.iterator();
		GetMessageExecutor getMessageExecutor;
		while (iterator.hasNext()) {
			getMessageExecutor = iterator.next();
			getMessageExecutor.setUrgency();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weltetra.domain.remoteserver.CommunicationManager#getDefaultPort()
	 */
	public int getDefaultPort() {
		// Used by addPortToUrl for non-SSL URLs without a colon.
		return 8080;
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getDefaultGetterQueryStrings()
	 */
	protected List<String> getDefaultGetterQueryStrings() {
		ArrayList<String> arrayList = new ArrayList<String>(1);
		arrayList.add(".*");
		return arrayList;
	}
}
