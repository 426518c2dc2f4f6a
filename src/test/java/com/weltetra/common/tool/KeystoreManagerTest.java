package com.weltetra.common.tool;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.TestLauncher;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

/** The keystore tool's main on the keystore of the running site: re-keyed to SHA-1 and back. */
class KeystoreManagerTest {

	private static KeyStore.Entry entry(String file, String alias, String algorithm) throws Exception {
		char[] password = KeystoreManager.getMachinePassword(algorithm).toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		return ks.getEntry(alias, new KeyStore.PasswordProtection(password));
	}

	@Test
	void rekeysTheSiteKeystore() throws Exception {
		TestLauncher.ensureStarted();
		// made by the site the way its first TLS use makes it
		assertNotNull(KeystoreManager.getNNKeyStore());
		String site = SiteManager.getSitePath(), id = ConfigurationParameters.getInstance().getSiteID();
		String file = site + "/Data/Configuration/keystore";
		try {
			KeystoreManager.main(new String[] {site, id, "SHA-256", "SHA-1"});
			assertNotNull(entry(file, "VSE" + id, "SHA-1"));
		} finally {
			KeystoreManager.main(new String[] {site, id, "SHA-1", "SHA-256"});
		}
		assertNotNull(entry(file, "VSE" + id, "SHA-256"));
	}
}
