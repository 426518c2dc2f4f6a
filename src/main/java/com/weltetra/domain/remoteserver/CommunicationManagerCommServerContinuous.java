/*
 * Configures the continuous "AutoTcp" variant of the CommServer manager: the shared settings come
 * from the parent, while this class binds each stub to the server's incoming-messages path and
 * reads its timeouts from the tcp entries of ConfigurationParameters. The parent constructor calls
 * generateStub once per getter query while building executors, before this constructor's body
 * runs.
 */
package com.weltetra.domain.remoteserver;

import com.weltetra.common.remoting.CommunicationStub;
import com.weltetra.common.remoting.CommunicationStubCommServerContinuous;
import com.weltetra.domain.management.ConfigurationParameters;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CommunicationManagerCommServerContinuous extends CommunicationManagerCommServer{
	
	/**
	 * @param remoteServerEntity
	 * @param param
	 * @throws MalformedURLException 
	 */
	public CommunicationManagerCommServerContinuous(RemoteServerEntity remoteServerEntity, Map param) throws MalformedURLException{
		super(remoteServerEntity, param);
	}
	public boolean equals(Object obj) {
		
		if (!(obj instanceof CommunicationManagerCommServerContinuous)) {
			return false;
		}
		
		// Remote-access settings are not compared, and a polling manager with the same values
		// never equals this one because of the instanceof check.
		return this.getUrl().equals(((CommunicationManagerCommServer)obj).getUrl())
		&& this.isSslConnection() == ((CommunicationManagerCommServer)obj).isSslConnection()
		&& this.getUserInterval() == ((CommunicationManagerCommServer)obj).getUserInterval();
	
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.remoteserver.CommunicationManager#generateStub()
	 */
	protected CommunicationStub generateStub() {
		String path = RemoteServerService.getIncomingMessagesPathOfRemoteEntity(getSrvId());
		return new CommunicationStubCommServerContinuous(this, path);
	}
	
	/* (non-Javadoc)
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getCommAckTimeout()
	 */
	public long getCommAckTimeout() {
		// The configured value is multiplied by 60 000, turning minutes into milliseconds; for
		// example 2 gives 120 000.
		return ConfigurationParameters.getInstance().get_tcpMessageAckTimeout() * 60 * 1000;
	}
	/* (non-Javadoc)
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getHBMinInterval()
	 */
	public long getHBMinInterval() {
		return ConfigurationParameters.getInstance().get_tcpHBMinimalInterval() * 60 * 1000;
	}
	public float getCorrectingCof() {
		return ConfigurationParameters.getInstance().get_tcpCorrectingCof();
	}
	public long getInitialTimeoutInterval() {
		return ConfigurationParameters.getInstance().get_tcpInitTimeoutInterval() * 60 * 1000;
	}
	public String getCommunicationMethodType() {
		return "AutoTcp";
	}
	public int getDefaultPort() {
		return  8447;
	}

	/* (non-Javadoc)
	 * @see com.weltetra.domain.remoteserver.CommunicationManagerCommServer#getDefaultGetterQueryStrings()
	 */
	protected List<String> getDefaultGetterQueryStrings() {
		ArrayList<String> arrayList = new ArrayList<String>(2);
		// If the executors treat these as regular expressions, the two character classes split
		// names by whether the first character is C, T or X, giving two executors by default.
		arrayList.add("[CTX].*");
		arrayList.add("[^CTX].*");
		return arrayList;
	}
}
