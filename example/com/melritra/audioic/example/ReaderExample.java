package com.melritra.audioic.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.melritra.audioic.AudioActivity;
import com.melritra.audioic.AudioHandler;
import com.melritra.audioic.AudioMessager;
import com.melritra.audioic.CardData;
import com.melritra.audioic.stubs.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, run under Robolectric with the reader's stand-in plugged in:
 * start the reader, read its version, take a swipe and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample
{
	public static class ReaderActivity extends AudioActivity
	{
		AudioMessager messager;

		@Override
		protected void _OnCreate(Bundle savedInstanceState)
		{
			// The messager is built once per activity, and the test below reaches it through this
			// field.
			messager = new AudioMessager(new PrintingHandler());
		}

		@Override
		protected void _onDestroy()
		{
		}

		@Override
		public void onNoDevicePluggedIn()
		{
			System.out.println("onNoDevicePluggedIn");
		}

		class PrintingHandler extends AudioHandler
		{
			@Override public Context getMyContext() { return ReaderActivity.this; }
			@Override protected void onPowerOn()
			{
				// GetConfigArg() is false at a first start and true once an earlier start has
				// saved its settings, as the rules tests check.
				System.out.println("onPowerOn, saved settings in use: " + GetConfigArg());
				// Calling executeConfig from onPowerOn, as the tests' handler also does, carries
				// the start on to onStartSuccess or onStartFailure.
				messager.executeConfig();
			}
			@Override protected void onStartSuccess() { System.out.println("onStartSuccess"); }
			@Override protected void onStartFailure() { System.out.println("onStartFailure"); }
			@Override protected void handleOvertime() { System.out.println("handleOvertime"); }
			@Override protected void handleStopResult() { System.out.println("handleStopResult"); }
			@Override protected void handleGetVersionResult(String version) { System.out.println("version: " + version); }
			@Override protected void handleGetKsnResult(byte[] ksn) { System.out.println("ksn read"); }
			@Override protected void handleSetKSN(int status) { System.out.println("ksn set: " + status); }
			@Override protected void onSwipeCompleted(CardData card)
			{
				// With the swipe below this prints 622202...7890, the first six and last four
				// digits of the number; the name comes padded with spaces to 26 bytes, hence the
				// trim.
				System.out.println("swiped: " + card.getfCardnumber() + "..." + card.getL4pan() + ", "
						+ card.getName().trim() + ", expires " + card.getExpiryDate() + ", service code " + card.getServiceCcode());
			}
			@Override protected void onSwipeError(int code) { System.out.println("onSwipeError: " + code); }
			/**
			 * These callbacks stay empty because this run never starts those jobs.
			 */
			@Override protected void handlePowerOnICResult(byte[] atr) { }
			@Override protected void handlePowerOffICResult(int result) { }
			@Override protected void handleGetBatteryResult(byte[] data) { }
			@Override protected void handleApduCmdResult(byte[] data) { }
			@Override protected void handleKeyboardCmdResult(byte[] data) { }
			@Override protected void handleTestCardResult(byte[] data) { }
			@Override protected void handleSetLEDResult(int data) { }
			@Override protected void handleSelectKaZuoCmdResult(byte[] selectAtr) { }
		}
	}

	@Test
	public void run() throws Exception
	{
		ReaderStandIn.plugIn();
		ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class).setup().get();

		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// The plug broadcast reaches the activity's receiver only once the main looper runs.
		idle(200);
		System.out.println("plugged in: " + activity.getPluggedInState());

		activity.messager.startDevice();
		idle(10000);
		activity.messager.getVersion();
		idle(1500);
		activity.messager.waitForSwipe(10);
		ReaderStandIn.swipe(new byte[] {0x11, 0x22, 0x33, 0x44}, "6222021234567890", "ZHANG/SAN", "2812", "201");
		idle(1500);
		activity.messager.stopDevice();
		idle(3000);
	}

	/** Runs the main looper, where the app's callbacks come, for a while. */
	private static void idle(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping between idles gives the recording side time to post further callbacks
			// before the looper runs again.
			Thread.sleep(20);
		}
	}
}
