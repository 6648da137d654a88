package com.fenvetra.paclet.client;

/**
 * Utility class to work with Threads of lower than default priority.
 * By default, thread priority will be set to exactly 1 lower than the default value of 
 * Thread.NORM_PRIORITY.
 */
public class LowPriorityThread
{

    /**
     * Invoke the given Runnable in a daemon Thread at a priority level of Thread.NORM_PRIORITY - 1.
     * @param r Runnable to invoke in Thread. Will be threaded.
     */
    public static Thread invoke(Runnable r)
    {
        // An offset of -1 gives priority 4 with the standard constants, which is always in range.
        return invoke(r, -1);
    }

    /**
     * Invoke the given Runnable in a daemon Thread at a priority level of Thread.NORM_PRIORITY + n.
     * @param r Runnable to invoke in Thread. Will be threaded.
     * @param priorityOffset the offset from Thread.NORM_PRIORITY.
     * @exception IllegalArgumentException if the calculated priority is out of range of
     *   Thread.MIN_PRIORITY and Thread.MAX_PRIORITY.
     */
    public static Thread invoke(Runnable r, int priorityOffset)
    {
        Thread t = new Thread(r);
        // Throws IllegalArgumentException when the sum leaves 1..10, e.g. an offset of -5 gives 0;
        // the thread is never started in that case.
        t.setPriority(Thread.NORM_PRIORITY + priorityOffset);
        // Daemon status must be set before start(); it lets the JVM exit while this thread is
        // still running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Private constructor. */
    private LowPriorityThread()
    {
    }
}
