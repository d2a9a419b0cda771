/*
 * Checks the edge cases the jobs rest on: the answer decoder skipping bad frames, swipe refusals
 * and timeouts, a missing IC card, calls made before any start, and how saved settings change a
 * later start.
 */
package com.melritra.audioic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melritra.audioic.stubs.ReaderStandIn;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class ReaderRulesTest extends ReaderTestBase
{
	@Test
	public void decoderDropsBadFramesAndKeepsListening()
	{
		start();
		ReaderStandIn.plugged = false;
		messager.getVersion();
		idle(200);
		byte[] corrupt = ReaderStandIn.frame(new byte[] {0x30, (byte) 0xAA, 'B', 'A', 'D'});
		// Flipping a bit of the checksum byte makes this frame fail its check; only the later GOOD
		// frame may reach the version handler.
		corrupt[corrupt.length - 1] ^= 0x01;
		ReaderStandIn.send(corrupt);
		ReaderStandIn.send(ReaderStandIn.frame(new byte[] {0x4A}));
		ReaderStandIn.send(ReaderStandIn.frame(new byte[] {0x30, (byte) 0xAA, 'G', 'O', 'O', 'D'}));
		assertEquals("GOOD", await("version"));
	}

	@Test
	public void swipeErrorsAndTimeout()
	{
		start();
		messager.waitForSwipe(10);
		idle(100);
		byte[] refused = new byte[4 + 60];
		refused[0] = (byte) 0xA6;
		refused[1] = (byte) 0xE2;
		// A swipe frame whose status is not OK, 0xE2 here, is reported through onSwipeError with
		// that status.
		ReaderStandIn.send(ReaderStandIn.frame(refused));
		assertEquals(0xE2, await("swipeError"));

		messager.waitForSwipe(10);
		idle(100);
		// An OK status with a payload too short for the card fields still fails, and the error
		// carries 0xAA.
		ReaderStandIn.send(ReaderStandIn.frame(new byte[] {(byte) 0xA6, (byte) 0xAA, 0, 0, 1, 2, 3}));
		assertEquals(0xAA, await("swipeError"));

		// With no card swiped the wait ends in handleOvertime and never in a swipe.
		messager.waitForSwipe(1);
		await("handleOvertime");
		assertFalse(names().contains("swipe"));
	}

	@Test
	public void icPowerOnWithoutCardGivesOnlyTheStatus()
	{
		start();
		messager.PowerOnIC();
		assertArrayEquals(new byte[] {ReaderStandIn.NO_CARD}, (byte[]) await("powerOnIC"));
	}

	@Test
	public void commandsBeforeStartDoNothing()
	{
		messager.executeConfig();
		messager.getVersion();
		messager.getKsn();
		messager.setKsn(new KeyKsn());
		messager.waitForSwipe(1);
		messager.PowerOnIC();
		messager.ApduCmd(new byte[] {0});
		messager.SetLED(true);
		messager.powerOn(true);
		messager.outageCmd();
		messager.testAllCommand();
		messager.stopDevice();
		idle(1500);
		assertTrue(names().isEmpty());
		assertTrue(ReaderStandIn.heard.isEmpty());
	}

	@Test
	public void savedSettingsAreUsedAtTheNextStartAndFailWithoutReader()
	{
		assertFalse(start());
		stop();
		newMessager();
		// The second start finds the first start's saved settings, so GetConfigArg is true.
		assertTrue(start());
		stop();

		newMessager();
		ReaderStandIn.plugged = false;
		// startDevice is called directly since start() would wait for onStartSuccess: saved
		// settings still give onPowerOn true, but with no reader the start fails.
		messager.startDevice();
		assertEquals(Boolean.TRUE, await("onPowerOn"));
		await("onStartFailure");
		assertFalse(names().contains("onStartSuccess"));
	}
}
