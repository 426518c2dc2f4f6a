package com.weltetra.domain.toolkit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltetra.domain.management.ConfigurationParameters;
import com.weltetra.domain.management.ManagementTestBase;
import com.weltetra.test.SiteClient;

import org.junit.jupiter.api.Test;

/** The fetch handler refuses offline (the fetch itself: RemoteServersJobsTest.toolkitFetchedFromTheMaster). */
class ToolkitJobsTest extends ManagementTestBase {

	@Test
	void fetchingNeedsTheOnlineMode() throws Exception {
		boolean online = ConfigurationParameters.getInstance().is_online();
		if (online)
			client.post("ManagementRef_changeOnlineOfflineMode", "", admin);
		try {
			SiteClient.Reply r = client.post("ManagementRef_fetchToolkit", "", admin);
			assertTrue(r.body.contains("cannot be retrieved offline"), r.body);
		} finally {
			if (online)
				client.post("ManagementRef_changeOnlineOfflineMode", "", admin);
		}
	}
}
