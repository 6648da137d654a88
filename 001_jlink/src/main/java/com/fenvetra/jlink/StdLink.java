package com.fenvetra.jlink;

/**
 * Holds the link through which the kernel called into this Java runtime. The host that starts the
 * Java side hands it the link with setLink; code running in Java reaches the kernel through
 * getLink().
 */
public class StdLink
{
	private static KernelLink link;

/**
 * Hands StdLink the link the kernel uses to call into Java; null removes it.
 */
public static synchronized void setLink(KernelLink ml) {
	link = ml;
	// Wakes the threads waiting in requestTransaction.
	StdLink.class.notifyAll();
}
/**
 * @return the link to the kernel, or null if the host has not set one
 */
public static synchronized KernelLink getLink() {
	return link;
}
/**
 * Called by a thread the kernel did not call into, before it writes to the link. Returns at once
 * when the host has set a link; otherwise waits until it does (or the thread is interrupted).
 */
public static synchronized void requestTransaction() {
	while (link == null) {
		try {
			StdLink.class.wait();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method returns, so getLink() may still be
			// null afterwards.
			Thread.currentThread().interrupt();
			return;
		}
	}
}
}
