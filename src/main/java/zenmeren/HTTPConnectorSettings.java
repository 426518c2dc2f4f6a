/*
 * Holds one connector's listening address, port, SSL flag and keystore file name, read from and
 * written back to a string Hashtable under the keys Address, Port, SSLEnabled and KeystoreFile,
 * and builds the connector URL from them.
 */
package zenmeren;

import java.util.Hashtable;

public class HTTPConnectorSettings implements Cloneable {

    private String address;
    private int port;
    private boolean SSLEnabled;
    private String keystoreFile;

    public HTTPConnectorSettings(Hashtable<String, String> settings) {
        address = settings.get("Address");
        // A missing or non-numeric Port throws NumberFormatException.
        port = Integer.valueOf( settings.get("Port"));
        // Boolean.valueOf gives false for a missing value or any text other than "true" in any
        // case.
        SSLEnabled = Boolean.valueOf( settings.get("SSLEnabled"));
        keystoreFile = settings.get("KeystoreFile");
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public boolean isSSLEnabled() {
        return SSLEnabled;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public Hashtable<String, String> getAsHashtable() {
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("Address", address);
        settings.put("Port", Integer.toString( port ));
        settings.put("SSLEnabled", Boolean.toString(SSLEnabled));
        // Hashtable rejects null values, so the keystore key is written only when one is set.
        if (keystoreFile != null) {
            settings.put("KeystoreFile", keystoreFile);
        }
        return settings;
    }

    String getURL() {
        return getSchemeForURL() + address + ':' + port;
    }

    String getSchemeForURL() {
        return isSSLEnabled() ? "https://" : "http://";
    }

    @Override
    public String toString() {
        return "HTTPConnectorSettings@" + Integer.toHexString(hashCode()) + "{" +
                "keystoreFile='" + keystoreFile + '\'' +
                ", SSLEnabled=" + SSLEnabled +
                ", port=" + port +
                ", address='" + address + '\'' +
                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The shallow copy is independent of the original, since every field is a String or a
        // primitive.
        return super.clone();
    }
}
