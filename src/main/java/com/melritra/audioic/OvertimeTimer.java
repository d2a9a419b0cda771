/*
 * Runs a single task once, a fixed number of seconds after construction, on a private
 * single-thread scheduler. shutdown cancels the task if it is still pending and stops the
 * scheduler.
 */
package com.melritra.audioic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class OvertimeTimer
{
	private final ScheduledExecutorService executor;
	private int timeoutSeconds = 15;
	private ScheduledFuture<?> timeoutTask;

	public OvertimeTimer(final Runnable task, int timeout)
	{
		executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
		timeoutTask = null;

		if (timeout > 0)
		{
			// A timeout of zero or less keeps the 15-second default. For example, 5 schedules the
			// task after 5 seconds, while 0 or -1 schedules it after 15.
			timeoutSeconds = timeout;
		}

		cancelTask();

		timeoutTask = executor.schedule(new Runnable()
		{
			public final void run()
			{
				task.run();
			}
		}, timeoutSeconds, TimeUnit.SECONDS);
	}

	private void cancelTask()
	{
		if (timeoutTask != null)
		{
			// Passing true also interrupts the task if it is already running.
			timeoutTask.cancel(true);
			timeoutTask = null;
		}
	}

	final void shutdown()
	{
		cancelTask();
		executor.shutdown();
	}

	private static final class DaemonThreadFactory implements ThreadFactory
	{
		public final Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r);
			// Daemon threads stop a timer that is never shut down from blocking process exit.
			thread.setDaemon(true);
			return thread;
		}
	}

}
