/*
 * Checks that a Scheduler runs its task again after a second schedule(): the second run comes at
 * least the delay after the first, and a task that throws once still runs later. Each run adds a
 * timestamp to a queue, which the test reads with a 5-second timeout.
 */
package com.fenvetra.paclet.client;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The Scheduler as the manager uses it for its grouped writes.
 */
public class SchedulerTest {

	@Test
	public void scheduleAfterARunWaitsForTheDelay() throws Exception {
		final BlockingQueue<Long> runs = new LinkedBlockingQueue<Long>();
		Scheduler s = new Scheduler(() -> runs.add(System.currentTimeMillis()), 1000, -1);
		s.schedule();
		long first = runs.poll(5, TimeUnit.SECONDS);
		s.schedule();
		long second = runs.poll(5, TimeUnit.SECONDS);
		// With a 1000 ms delay, a run at t and the next at t+1000 or later passes.
		assertTrue((second - first) + " ms", second - first >= 1000);
		s.cancel();
	}

	@Test
	public void aRunThatThrowsLeavesLaterRunsScheduled() throws Exception {
		final BlockingQueue<Long> runs = new LinkedBlockingQueue<Long>();
		// A one-element array lets the lambda count its calls, since captured locals must be
		// effectively final.
		final int[] n = {0};
		Scheduler s = new Scheduler(() -> {
			runs.add(System.currentTimeMillis());
			if (n[0]++ == 0)
				throw new IllegalStateException("first run fails");
		}, 0, -1);
		s.schedule();
		assertNotNull(runs.poll(5, TimeUnit.SECONDS));
		s.schedule();
		// poll returns null after the timeout, so this fails if the throwing first run stopped
		// later runs.
		assertNotNull(runs.poll(5, TimeUnit.SECONDS));
		s.cancel();
	}
}
