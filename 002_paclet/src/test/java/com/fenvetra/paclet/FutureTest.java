/*
 * Checks that Future.invoke runs a task apart from the caller, reports it unfinished while it
 * waits, and keeps the exception the task throws for getException.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class FutureTest {

	@Test
	public void waitsForTaskAndReportsFinished() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		Future f = Future.invoke(new Runnable() {
			public void run() {
				try {
					go.await();
				} catch(InterruptedException e) {
				}
				throw new IllegalStateException("done");
			}
		}, 0);
		// This is certain to be false here, because the task is held on the latch until the next
		// line opens it.
		assertFalse(f.isFinished());
		go.countDown();
		f.waitForFinish();
		assertTrue(f.isFinished());
		assertEquals("done", f.getException().getMessage());
	}
}
