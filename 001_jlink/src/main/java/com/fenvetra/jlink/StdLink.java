package com.fenvetra.jlink;

/**
 * Holds the link through which the kernel called into this Java runtime. The host that starts the
 * Java side hands it the link with setLink; code running in Java reaches the kernel through
 * getLink().
 */
public class StdLink
{
	private static KernelLink link;
	private static final Object lock = new Object();

/**
 * Hands StdLink the link the kernel uses to call into Java; null removes it.
 */
public static void setLink(KernelLink ml) {
	synchronized (lock) {
		link = ml;
		lock.notifyAll();
	}
}
/**
 * @return the link to the kernel, or null if the host has not set one
 */
public static KernelLink getLink() {
	synchronized (lock) {
		return link;
	}
}
/**
 * Called by a thread the kernel did not call into, before it writes to the link. Returns at once
 * when the host has set a link; otherwise waits until it does (or the thread is interrupted).
 */
public static void requestTransaction() {
	synchronized (lock) {
		while (link == null) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
}
