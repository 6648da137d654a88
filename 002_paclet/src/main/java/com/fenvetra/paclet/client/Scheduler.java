package com.fenvetra.paclet.client;

/**
 * Scheduler for runnable tasks. Tasks may be scheduled and rescheduled. The task runs on a dedicated daemon thread,
 * not on the thread requesting scheduling.
 */
public class Scheduler implements Runnable {
	private Thread thread;
	private Runnable task;
	private long delay;					// The minimum delay (in millis) between task invocations
	private long interval;			// Wait timeout (in millis) while polling, 0 waits until notified
	private boolean scheduled;	// Status of the scheduler
	private boolean suspended;	// Status of the scheduler
	private boolean cancelled;	// Status of the scheduler
	private long lastInvokeTime;// Last time of invocation
	private long nextInvokeTime;// Next time that we want to invoke the task
	private int priorityIncrement;	// Thread priority increment for running task, 0 is normal/default priority

	/**
	 * Constructs a Scheduler object.
	 * @param task           the Runnable object that can be scheduled
	 * @param delay          the minimum delay in milliseconds from initial scheduling
	 * @param priorityIncrement
	 * 		the increment to add to the default thread priority 
	 * 		while running the task. Has range -5 through +5, while Thread.MIN_PRIORITY 
	 *		through Thread.MAX_PRIORITY.
	 */
	public Scheduler(Runnable task, long delay, int priorityIncrement) {
		this.task = task;
		this.delay = delay;
		this.priorityIncrement = priorityIncrement;
		this.suspended = false;
		this.cancelled = false;
		lastInvokeTime = 0;
		reset();
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Schedules the task to be invoked, no sooner than the delay after the last invocation - immediately if 
	 * there has not been an invocation. If a task is already scheduled, this request is ignored.
	 */
	public synchronized void schedule() {
		if (!scheduled && !cancelled) {
			scheduled = true;
			// Before the first run lastInvokeTime is 0, so the task is due immediately; after
			// that, delay milliseconds after the last run, e.g. last run at 10000 with delay 5000
			// gives 15000.
			nextInvokeTime = (lastInvokeTime > 0) ? lastInvokeTime + delay : System.currentTimeMillis();
			// With a timeout the run loop wakes every second to check the clock, since notify
			// alone would not arrive once the due time passes.
			interval = 1000L;
			notify();
		}
	}

	/**
	 * Schedules the task to be invoked immediately.
	 */
	public synchronized void scheduleNow() {
		if (!cancelled) {
			// Unlike schedule(), this replaces any pending due time, even one that is already set.
			scheduled = true;
			nextInvokeTime = System.currentTimeMillis();
			notify();
		}
	}

	/**
	 * Immediately invokes the task on the calling thread, clearing any pending schedule.
	 */
	public void invoke() {
		reset();
		lastInvokeTime = System.currentTimeMillis();
		task.run();
	}

	/**
	 * Suspends execution of task.
	 */
	public synchronized void suspend() {
		this.suspended = true;
	}

	/**
	 * Resumes execution of task.
	 */
	public synchronized void resume() {
		this.suspended = false;
		notify();
	}

	/**
	 * Cancels the task, the Scheduler no longer can be used.
	 */
	public synchronized void cancel() {
		this.cancelled = true;
		notify();
	}

	/**
	 * Runs the task if it is scheduled, enabled, and the time is reached.
	 */
	public void run() {
		for (;;) {
			synchronized (this) {
				// Suspension keeps a due task waiting; cancellation ends the loop even while
				// suspended.
				while (!cancelled && (nextInvokeTime > System.currentTimeMillis() || suspended)) {
					try {
						wait(interval);
					} catch (InterruptedException e) {
					}
				}
				if (cancelled)
					return;
				// Clearing the schedule before running lets schedule() calls made during the run
				// queue the next invocation, due delay milliseconds after this one.
				reset();
				lastInvokeTime = System.currentTimeMillis();
			}
			// Priority is changed only while the task runs; an exception from the task goes to the
			// thread's handler and the loop goes on, so later schedules still run.
			thread.setPriority(Thread.NORM_PRIORITY + priorityIncrement);
			try {
				task.run();
			} catch (RuntimeException e) {
				thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
			} finally {
				thread.setPriority(Thread.NORM_PRIORITY);
			}
		}
	}

	private synchronized void reset() {
		scheduled = false;
		// Long.MAX_VALUE means nothing is due, and an interval of 0 makes wait() block until
		// notified.
		nextInvokeTime = Long.MAX_VALUE;
		interval = 0;
	}
}
