package com.melritra.audioic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melritra.audioic.stubs.ReaderStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** One test a job, as an app runs it. */
public class ReaderJobsTest extends ReaderTestBase
{
	/**
	 * Builds the broadcast Android sends when a headset is plugged in (state 1) or out (state 0).
	 */
	private static Intent plug(int state)
	{
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	@Test
	public void headsetPlugSetsTheStateUntilDestroy()
	{
		activity.sendBroadcast(plug(1));
		idle(0);
		assertTrue(activity.getPluggedInState());
		activity.sendBroadcast(plug(0));
		idle(0);
		assertFalse(activity.getPluggedInState());
		// One plug and one unplug leave the no-device count at one.
		assertEquals(1, activity.noDevice);

		controller.destroy();
		// Sent through the application after destroy, the unplug must no longer reach the
		// activity, so the count stays at one.
		RuntimeEnvironment.getApplication().sendBroadcast(plug(0));
		idle(0);
		assertEquals(1, activity.noDevice);
	}

	@Test
	public void startSucceedsOnceAndSavesTheSettings()
	{
		assertFalse(start());
		// start() already took the first onStartSuccess, so this checks that no second one follows
		// within 1.5 s.
		assertNone("onStartSuccess", 1500);
		SharedPreferences config = activity.getSharedPreferences("PhoneConfig", Context.MODE_PRIVATE);
		// A first start saves its audio settings under PhoneConfig; these are the values expected.
		assertEquals(44100, config.getInt("IInputfreq", 0));
		assertEquals(1, config.getInt("IChannel", 0));
		assertTrue(config.contains("BDirect"));
	}

	@Test
	public void stopSendsThePowerCutAndReports()
	{
		start();
		stop();
		assertNotNull(heard(0x4A));
	}

	@Test
	public void getVersionReturnsTheReadersText()
	{
		ReaderStandIn.version = "V7.31-TEST";
		start();
		messager.getVersion();
		assertEquals("V7.31-TEST", await("version"));
	}

	@Test
	public void getKsnReturnsTheReadersKsn()
	{
		byte[] ksn = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		ReaderStandIn.ksn = ksn.clone();
		start();
		messager.getKsn();
		assertArrayEquals(ksn, (byte[]) await("ksn"));
	}

	@Test
	public void setKsnWritesTheNewKeyAndKsn()
	{
		KeyKsn keyKsn = new KeyKsn();
		keyKsn.setOldKey(new byte[16]);
		byte[] newKey = new byte[16];
		byte[] ksn = new byte[10];
		for (int i = 0; i < 16; i++)
			newKey[i] = (byte) (0x10 + i);
		for (int i = 0; i < 10; i++)
			ksn[i] = (byte) (0xF0 + i);
		keyKsn.setNewKey(newKey);
		keyKsn.setKns(ksn);
		start();
		messager.setKsn(keyKsn);
		assertEquals(0xAA, await("setKsn"));
		assertArrayEquals(newKey, ReaderStandIn.key);
		messager.getKsn();
		assertArrayEquals(ksn, (byte[]) await("ksn"));
	}

	@Test
	public void swipeGivesTheCardsFields()
	{
		ReaderStandIn.ksn = new byte[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
		start();
		messager.waitForSwipe(10);
		idle(100);
		byte[] track = {0x3B, 0x62, 0x22, 0x02, 0x12, 0x34};
		ReaderStandIn.swipe(track, "6222021234567890", "LI/SI", "2903", "101");
		CardData card = (CardData) await("swipe");
		assertArrayEquals(track, card.getEncryptData());
		// The frame carries 6222021234567890 as its first six and last four digits only, 622202
		// and 7890; the name comes padded with spaces to 26 bytes.
		assertEquals("622202", card.getfCardnumber());
		assertEquals("7890", card.getL4pan());
		assertEquals("LI/SI", card.getName().trim());
		assertEquals("2903", card.getExpiryDate());
		assertEquals("101", card.getServiceCcode());
		assertArrayEquals(ReaderStandIn.ksn, card.getKsn());
	}

	@Test
	public void icCardPowersOnAndOff()
	{
		byte[] atr = {0x3B, 0x6D, 0x00, 0x00, (byte) 0x80, 0x31};
		ReaderStandIn.atr = atr;
		start();
		messager.PowerOnIC();
		assertArrayEquals(atr, (byte[]) await("powerOnIC"));
		messager.PowerOffIC();
		assertEquals(0xAA, await("powerOffIC"));
	}

	@Test
	public void apduReachesTheCardAndReturnsItsAnswer()
	{
		ReaderStandIn.atr = new byte[] {0x3B, 0x00};
		ReaderStandIn.cardAnswer = new byte[] {0x6F, 0x10, (byte) 0x90, 0x00};
		byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00};
		start();
		messager.ApduCmd(apdu);
		assertArrayEquals(ReaderStandIn.cardAnswer, (byte[]) await("apdu"));
		// The frame holds command byte 0x34 followed by the APDU unchanged.
		assertArrayEquals(new byte[] {0x34, 0x00, (byte) 0xA4, 0x04, 0x00}, heard(0x34));
	}

	@Test
	public void slotSelectReturnsTheSlotsAtr()
	{
		byte[] atr = {0x3B, 0x02, 0x14, 0x50};
		ReaderStandIn.slots.put(2, atr);
		start();
		// The data byte picks the slot, so slot 2 returns the ATR stored under key 2.
		messager.SelectKaZuoCmd(new byte[] {2});
		assertArrayEquals(atr, (byte[]) await("slot"));
	}

	@Test
	public void keypadReturnsTheKeysPressed()
	{
		ReaderStandIn.keys = "4711#".getBytes();
		start();
		messager.KeyboardCmd(new byte[] {0x05, 0x30});
		assertArrayEquals("4711#".getBytes(), (byte[]) await("keyboard"));
		// The keypad frame is 0x80 followed by the two argument bytes as given.
		assertArrayEquals(new byte[] {(byte) 0x80, 0x05, 0x30}, heard(0x80));
	}

	@Test
	public void batteryReturnsTheVoltageBytes()
	{
		ReaderStandIn.battery = new byte[] {0x0E, 0x42};
		start();
		messager.GetBattery();
		assertArrayEquals(new byte[] {0x0E, 0x42}, (byte[]) await("battery"));
	}

	@Test
	public void testCardTellsWhetherACardIsIn()
	{
		ReaderStandIn.atr = new byte[] {0x3B};
		start();
		messager.TestCard();
		assertArrayEquals(new byte[] {1}, (byte[]) await("testCard"));
	}

	@Test
	public void setLedSwitchesTheReadersLed()
	{
		start();
		messager.SetLED(true);
		assertEquals(0xAA, await("led"));
		assertTrue(ReaderStandIn.led);
		messager.SetLED(false);
		assertEquals(0xAA, await("led"));
		assertFalse(ReaderStandIn.led);
	}

	@Test
	public void powerOffHoldsCommandsUntilConfigRestarts()
	{
		start();
		messager.powerOn(false);
		int heard = ReaderStandIn.heard.size();
		messager.getVersion();
		assertNone("version", 1500);
		assertEquals(heard, ReaderStandIn.heard.size());
		messager.powerOn(true);
		// Power back on plus executeConfig must bring a fresh onStartSuccess before commands work
		// again.
		messager.executeConfig();
		await("onStartSuccess");
		messager.getVersion();
		assertEquals(ReaderStandIn.version, await("version"));
	}

	@Test
	public void outageSendsThePowerCutCommand()
	{
		start();
		messager.outageCmd();
		idle(500);
		// The power-cut command goes out as the bare byte 0x4A with no data.
		assertArrayEquals(new byte[] {0x4A}, heard(0x4A));
	}

	@Test
	public void resetClearsSavedSettingsAndKeepsTheReaderType()
	{
		messager.SetCardReaderType(false);
		start();
		stop();
		AudioMessager.SetResetArg();
		newMessager();
		// After SetResetArg a new messager's start reports no saved settings, yet the reader type
		// set before the first start stays saved as false.
		assertFalse(start());
		SharedPreferences config = activity.getSharedPreferences("PhoneConfig", Context.MODE_PRIVATE);
		assertTrue(config.contains("CardReaderType"));
		assertFalse(config.getBoolean("CardReaderType", true));
	}

	@Test
	public void commandTimeoutCallsOvertime()
	{
		// ReaderTestBase's @After sets this back to 0.
		AudioMessager.SetCmdOverTime(1);
		start();
		ReaderStandIn.plugged = false;
		messager.getVersion();
		long sent = System.currentTimeMillis();
		await("handleOvertime");
		assertTrue(System.currentTimeMillis() - sent < 5000);
	}

	@Test
	public void readerTypeIsSavedAtStart()
	{
		messager.SetCardReaderType(false);
		start();
		SharedPreferences config = activity.getSharedPreferences("PhoneConfig", Context.MODE_PRIVATE);
		assertFalse(config.getBoolean("CardReaderType", true));
	}

	@Test
	public void selfTestCountsEveryAnswer()
	{
		start();
		// The self test reports through AudioHandler.tdi, set to the recording handler and cleared
		// again by the base's @After.
		AudioHandler.tdi = handler;
		messager.testAllCommand();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The report lists two commands, each run 50 times and all answered; 50 sendReturn
		// callbacks arrive, and the progress dialog shows while it runs and is dismissed after.
		assertEquals("test result:\ncmd:30 repeat:50 success:50\ncmd:48 repeat:50 success:50\n", await("testAll"));
		assertEquals(50, java.util.Collections.frequency(names(), "sendReturn"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
