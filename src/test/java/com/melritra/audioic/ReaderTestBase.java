package com.melritra.audioic;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.melritra.audioic.stubs.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the library as an app does: an activity extending AudioActivity, an AudioHandler that
 * records each callback, AudioMessager's calls, and the reader's stand-in at the jack.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase
{
	public static class TestActivity extends AudioActivity
	{
		int noDevice;

		@Override protected void _OnCreate(Bundle savedInstanceState) { }
		@Override protected void _onDestroy() { }
		@Override public void onNoDevicePluggedIn() { noDevice++; }
	}

	/** Callbacks as {name, value}, in the order they came on the main looper. */
	protected final List<Object[]> events = new ArrayList<Object[]>();
	protected ActivityController<TestActivity> controller;
	protected TestActivity activity;
	protected RecordingHandler handler;
	protected AudioMessager messager;
	private boolean started;

	class RecordingHandler extends AudioHandler implements AudioHandler.TestDataInt
	{
		private void add(String name, Object value) { events.add(new Object[] {name, value}); }

		@Override public Context getMyContext() { return activity; }
		@Override protected void onPowerOn()
		{
			add("onPowerOn", GetConfigArg());
			messager.executeConfig();
		}
		@Override protected void onStartSuccess() { add("onStartSuccess", null); }
		@Override protected void onStartFailure() { add("onStartFailure", null); }
		@Override protected void handleOvertime() { add("handleOvertime", null); }
		@Override protected void handleStopResult() { add("handleStopResult", null); }
		@Override protected void handleGetVersionResult(String version) { add("version", version); }
		@Override protected void handleGetKsnResult(byte[] ksn) { add("ksn", ksn); }
		@Override protected void handleSetKSN(int status) { add("setKsn", status); }
		@Override protected void onSwipeCompleted(CardData card) { add("swipe", card); }
		@Override protected void onSwipeError(int code) { add("swipeError", code); }
		@Override protected void handlePowerOnICResult(byte[] atr) { add("powerOnIC", atr); }
		@Override protected void handlePowerOffICResult(int result) { add("powerOffIC", result); }
		@Override protected void handleGetBatteryResult(byte[] data) { add("battery", data); }
		@Override protected void handleApduCmdResult(byte[] data) { add("apdu", data); }
		@Override protected void handleKeyboardCmdResult(byte[] data) { add("keyboard", data); }
		@Override protected void handleTestCardResult(byte[] data) { add("testCard", data); }
		@Override protected void handleSetLEDResult(int data) { add("led", data); }
		@Override protected void handleSelectKaZuoCmdResult(byte[] selectAtr) { add("slot", selectAtr); }
		@Override public void handleSendReturnCmdResult(byte[] data) { add("sendReturn", data); }
		@Override public void handleTestingAllCmdResult(String data) { add("testAll", data); }
	}

	@Before
	public void plugReaderIn()
	{
		ReaderStandIn.plugIn();
		controller = Robolectric.buildActivity(TestActivity.class).setup();
		activity = controller.get();
		newMessager();
	}

	@After
	public void stopReader()
	{
		AudioHandler.tdi = null;
		AudioMessager.SetCmdOverTime(0);
		if (started)
			stop();
	}

	/** A new AudioMessager and handler, as an app makes at its next start. */
	protected void newMessager()
	{
		handler = new RecordingHandler();
		messager = new AudioMessager(handler);
	}

	/** Starts the reader, as an app does, and returns GetConfigArg() seen in onPowerOn. */
	protected boolean start()
	{
		messager.startDevice();
		boolean saved = (Boolean) await("onPowerOn");
		await("onStartSuccess");
		started = true;
		return saved;
	}

	protected void stop()
	{
		messager.stopDevice();
		await("handleStopResult");
		started = false;
	}

	/** Idles the main looper until the named callback comes, and returns (and takes) its value. */
	protected Object await(String name)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			for (Object[] event : events)
			{
				if (event[0].equals(name))
				{
					events.remove(event);
					return event[1];
				}
			}
			idle(20);
		}
		throw new AssertionError("no " + name + " came; got " + names());
	}

	/** Idles the main looper for ms and checks that the named callback did not come. */
	protected void assertNone(String name, long ms)
	{
		idle(ms);
		assertFalse(name + " came", names().contains(name));
	}

	protected void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		while (System.currentTimeMillis() < end);
	}

	protected List<String> names()
	{
		List<String> names = new ArrayList<String>();
		for (Object[] event : events)
			names.add((String) event[0]);
		return names;
	}

	/** The last command the reader heard with this command byte, or null. */
	protected static byte[] heard(int cmd)
	{
		byte[] found = null;
		synchronized (ReaderStandIn.heard)
		{
			for (byte[] command : ReaderStandIn.heard)
				if ((command[0] & 0xFF) == cmd)
					found = command;
		}
		return found;
	}
}
