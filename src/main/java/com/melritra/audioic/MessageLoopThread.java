/*
 * Worker thread that prepares a Looper, creates the CardReaderHandler on it and then loops, so
 * every Instruction sent to that handler is processed on this thread. awaitHandler lets the thread
 * that started it block until the handler exists.
 */
package com.melritra.audioic;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * “MessageLoopThread”，is a worker thread that runs the Looper of the CardReaderHandler
 * “MessageLoopThread”，是一个工作者线程，CardReaderHandler在其Looper上接收Instruction
 */
class MessageLoopThread extends Thread
{
	private static final String TAG = MessageLoopThread.class.getSimpleName();
	private CardReaderHandler commandHandler;
	private final CountDownLatch readyLatch;
	private AudioHandler handler;

	public MessageLoopThread(AudioHandler audioHandler)
	{
		handler = audioHandler;
		readyLatch = new CountDownLatch(1);
	}

	public final CardReaderHandler awaitHandler()
	{
		try
		{
			// If the wait is interrupted, it ends early and the returned handler may still be
			// null.
			readyLatch.await();
		}
		catch (InterruptedException ignored)
		{
		}
		return commandHandler;
	}

	@Override
	public void run()
	{
		Log.d(TAG, "Thread Enter");
		Looper.prepare();
		this.commandHandler = new CardReaderHandler(handler);
		this.readyLatch.countDown();
		Looper.loop();
		Log.d(TAG, "Thread Exit");
		super.run();
	}

}
