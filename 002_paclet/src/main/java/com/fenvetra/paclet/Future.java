package com.fenvetra.paclet;

/**
 * The Future class is a simple asynchronous Thread class defined in the J/Link paclet API.
 * Use of the Future class is optional, and you may use Thread derivatives or other mechanisms just
 * as well.
 */
public class Future extends Thread {
    
    private Throwable  t;
    
    /**
     * Creates and starts a thread whose priority is one below that of the calling thread.
     */
    public static Future invoke(Runnable task) {
        // An offset of -1 runs the task one priority step below the caller.
        return invoke(task,-1);
    }

    /**
     * Creates and starts a thread with the specified relative priority.
     * @param priority the value to be added to the priority of the calling thread.
     */
    public static Future invoke(Runnable task, int priority) {
        Future f = new Future(task,priority);
        f.start();
        return f;
    }

    /**
     * Creates a thread with the specified relative priority. The thread is not started.
     * @param priority the value to be added to the priority of the calling thread.
     */
    public Future(Runnable task, int priority) {
        super(task);
        // A new thread starts with its creator's priority, so this offsets from the caller's
        // priority. A result outside MIN_PRIORITY..MAX_PRIORITY makes setPriority throw
        // IllegalArgumentException; for example, a caller at 1 with offset -1.
        setPriority(getPriority()+priority);
    }
    
    public void run() {
        // Any Throwable from the task is kept for getException rather than reaching the
        // uncaught-exception handler.
        try{super.run();}
        catch(Throwable tt){t=tt;}
    }
    
    /**
     * Waits until the task has ended.
     */
    public void waitForFinish() {
        try { join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    
    /**
     * Tells whether the task has ended.
     */
    public boolean isFinished() {
        return getState() == State.TERMINATED;
    }

    /**
     * If the thread threw an exception when terminating, this
     * will return it.
     */
    public Throwable getException() {
        return t;
    }
}
