package com.weltetra.common.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolImplTest {

	/** The collectors start a refused synchronous job themselves, so the pool must not run it too. */
	@Test
	void jobRefusedWhenAllThreadsBusyIsNotKept() throws Exception {
		Properties props = new Properties();
		props.setProperty("maxThreads", "1");
		props.setProperty("minThreads", "0");
		props.setProperty("maxIdleTime", "10000");
		ThreadPool pool = new ThreadPoolImpl(props);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch busy = new CountDownLatch(1);
		assertTrue(pool.addJob(() -> { busy.countDown(); await(release); }, false));
		assertTrue(busy.await(5, TimeUnit.SECONDS));

		AtomicInteger refusedRuns = new AtomicInteger();
		assertFalse(pool.addJob(refusedRuns::incrementAndGet, true));
		CountDownLatch queued = new CountDownLatch(1);
		assertTrue(pool.addJob(queued::countDown, false));
		assertEquals(1, pool.getStats().pendingJobs);

		release.countDown();
		assertTrue(queued.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(0, refusedRuns.get());
	}

	private static void await(CountDownLatch latch) {
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
