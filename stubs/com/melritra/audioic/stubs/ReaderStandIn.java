/*
 * Stand-in for the card reader at the other end of the audio jack. The reader is a device and is
 * not rebuilt here: this plain stand-in only lets the library's own code run end to end under
 * Robolectric. It hears what AudioTonePlayer plays (as a shadow of AudioTrack, registered in
 * robolectric.properties), decodes the command frame, answers from its own state and hands the
 * answer, F2F-coded, to AudioRecordThread through ShadowAudioRecord's source.
 */
package com.melritra.audioic.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Implements(AudioTrack.class)
public class ReaderStandIn extends ShadowAudioTrack
{
	public static final byte OK = (byte) 0xAA;
	public static final byte NO_CARD = (byte) 0xE1;
	private static final short LEVEL = 8000;

	// The reader's state; a test sets what it needs after plugIn().
	public static volatile boolean plugged;
	public static volatile String version;
	public static volatile byte[] ksn;
	public static volatile byte[] key;
	/** ATR of the IC card in the reader, null with no card in. */
	public static volatile byte[] atr;
	/** ATR of the card in each slot, by slot number. */
	public static final Map<Integer, byte[]> slots = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
	/** What the IC card answers to an APDU. */
	public static volatile byte[] cardAnswer;
	/** Keys pressed on the keypad. */
	public static volatile byte[] keys;
	public static volatile byte[] battery;
	public static volatile boolean led;
	/** Each command heard: command byte, then its data. */
	public static final List<byte[]> heard = Collections.synchronizedList(new ArrayList<byte[]>());

	private static final LinkedList<short[]> answers = new LinkedList<short[]>();

	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private boolean muted;

	/** Plugs a reader with default state into the jack. */
	public static void plugIn()
	{
		version = "STANDIN-1.0";
		ksn = new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 1};
		key = new byte[16];
		atr = null;
		slots.clear();
		cardAnswer = new byte[] {(byte) 0x90, 0x00};
		keys = new byte[0];
		battery = new byte[] {0x0F, (byte) 0xA0};
		led = false;
		heard.clear();
		synchronized (answers)
		{
			answers.clear();
		}
		plugged = true;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking)
			{
				int read = size;
				sleep(10);
				Arrays.fill(buffer, offset, offset + size, (short) 0);
				synchronized (answers)
				{
					// Answers are handed over whole: one that does not fit waits for the next read.
					while (!answers.isEmpty() && answers.peek().length <= size)
					{
						short[] answer = answers.poll();
						System.arraycopy(answer, 0, buffer, offset, answer.length);
						offset += answer.length;
						size -= answer.length;
					}
				}
				return read;
			}
		});
	}

	/** A magnetic card swiped through the reader: sends the A6 frame. */
	public static void swipe(byte[] track, String pan, String name, String expiry, String serviceCode)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xA6);
		out.write(OK);
		out.write(0);
		out.write(0);
		out.write(track, 0, track.length);
		write(out, pan.substring(0, 6), 6);
		write(out, pan.substring(pan.length() - 4), 4);
		write(out, name, 26);
		write(out, expiry, 4);
		write(out, serviceCode, 3);
		out.write(ksn, 0, 10);
		send(frame(out.toByteArray()));
	}

	/** Returns the answer frame for a payload (command, status, data). */
	public static byte[] frame(byte[] payload)
	{
		byte[] frame = new byte[payload.length + 5];
		frame[0] = 0x65;
		frame[1] = 0x56;
		frame[2] = (byte) (payload.length >> 8);
		frame[3] = (byte) payload.length;
		byte chk = (byte) (0x33 ^ frame[2] ^ frame[3]);
		for (int i = 0; i < payload.length; i++)
		{
			frame[i + 4] = payload[i];
			chk ^= payload[i];
		}
		frame[frame.length - 1] = chk;
		return frame;
	}

	/** Sends bytes to the phone, F2F-coded: a 1 bit is one half-wave, a 0 bit two short ones. */
	public static void send(byte[] bytes)
	{
		short[] samples = new short[(bytes.length * 10 + 12) * 6 + 60];
		int[] pos = {0};
		short[] level = {LEVEL};
		for (int i = 0; i < 8; i++)
			bit(samples, pos, level, 1);
		for (byte b : bytes)
		{
			bit(samples, pos, level, 0);
			for (int i = 0; i < 8; i++)
				bit(samples, pos, level, (b >> i) & 1);
			bit(samples, pos, level, 1);
		}
		for (int i = 0; i < 4; i++)
			bit(samples, pos, level, 1);
		synchronized (answers)
		{
			answers.add(samples);
		}
	}

	private static void bit(short[] samples, int[] pos, short[] level, int bit)
	{
		int half = bit == 1 ? 6 : 3;
		for (int h = 0; h < 6 / half; h++)
		{
			Arrays.fill(samples, pos[0], pos[0] + half, level[0]);
			pos[0] += half;
			level[0] = (short) -level[0];
		}
	}

	private static void write(ByteArrayOutputStream out, String text, int length)
	{
		byte[] field = Arrays.copyOf(text.getBytes(), length);
		for (int i = text.length(); i < length; i++)
			field[i] = ' ';
		out.write(field, 0, length);
	}

	@Implementation
	protected void native_setVolume(float left, float right)
	{
		muted = left == 0 && right == 0;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking)
	{
		for (int i = offset; i < offset + size; i += 2)
		{
			short sample = muted ? 0 : data[i];
			if (sample != 0)
			{
				message.write(sample > 0 ? 1 : 0);
			}
			else if (message.size() > 0)
			{
				// The reader answers as soon as the message has ended, while the phone still plays.
				hear(message.toByteArray());
				message.reset();
			}
		}
		sleep(size / 2 * 1000L / 44100);
		return size;
	}

	/** Decodes the left channel's signs: each 4-sample symbol flips at mid-symbol when the previous bit was 0. */
	private static void hear(byte[] signs)
	{
		int symbols = signs.length / 4;
		int[] bits = new int[symbols];
		for (int k = 1; k < symbols; k++)
			bits[k - 1] = signs[4 * k + 1] != signs[4 * k + 2] ? 0 : 1;
		bits[symbols - 1] = 1;
		byte[] bytes = new byte[symbols / 10];
		for (int i = 0; i < bytes.length; i++)
		{
			if (bits[10 * i] != 0 || bits[10 * i + 9] != 1)
				return;
			for (int j = 0; j < 8; j++)
				bytes[i] |= bits[10 * i + 1 + j] << j;
		}
		for (int p = 0; p + 4 < bytes.length; p++)
		{
			if (bytes[p] != 0x65 || bytes[p + 1] != 0x56)
				continue;
			int length = ((bytes[p + 2] & 0xFF) << 8) | (bytes[p + 3] & 0xFF);
			if (length < 1 || p + 4 + length >= bytes.length)
				return;
			byte chk = 0;
			for (int i = p; i < p + 4 + length; i++)
				chk ^= bytes[i];
			if (chk == bytes[p + 4 + length] && plugged)
				answer(Arrays.copyOfRange(bytes, p + 4, p + 4 + length));
			return;
		}
	}

	private static void answer(byte[] command)
	{
		heard.add(command);
		byte cmd = command[0];
		byte[] data = Arrays.copyOfRange(command, 1, command.length);
		byte[] reply;
		switch (cmd & 0xFF)
		{
		case 0x30:
			reply = version.getBytes();
			break;
		case 0x9B:
			reply = ksn;
			break;
		case 0xBE:
			key = Arrays.copyOfRange(data, 16, 32);
			ksn = Arrays.copyOfRange(data, 32, 42);
			reply = new byte[0];
			break;
		case 0x32:
			reply = atr;
			break;
		case 0x34:
			reply = atr == null ? null : cardAnswer;
			break;
		case 0x35:
			reply = slots.get(data.length > 0 ? data[0] & 0xFF : 0);
			break;
		case 0x80:
			reply = keys;
			break;
		case 0x41:
			led = data.length > 0 && data[0] != 0;
			reply = new byte[0];
			break;
		case 0x42:
			reply = battery;
			break;
		case 0x31:
			reply = new byte[] {(byte) (atr == null ? 0 : 1)};
			break;
		case 0x4A:
			return;
		default:
			reply = new byte[0];
			break;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd);
		out.write(reply == null ? NO_CARD : OK);
		if (reply != null)
			out.write(reply, 0, reply.length);
		send(frame(out.toByteArray()));
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
