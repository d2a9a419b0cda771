/*
 * Drives an audio-jack card reader: Instruction messages from AudioHandler arrive on this
 * handler's own Looper, each request is framed as a byte packet, and the packet is played as tones
 * through AudioTonePlayer. A packet is four 0xFF bytes, the 0x65 0x56 sync pair, a two-byte
 * length, the command code and its data, then an XOR checksum and padding. Replies reach
 * handleMessage as message 65281, are matched against expectedCmd and are forwarded to
 * AudioHandler as Result messages. Start-up waits until both audio threads report ready; CONFIG
 * then runs a CommandThread handshake that steps through sample rates, offsets, output inversion
 * and channel modes, and saves the working combination to SharedPreferences. The handler thread,
 * CommandThread, the timeout task and the test task all share expectedCmd, ready and active; 0xFF
 * in expectedCmd means no reply is awaited.
 */
package com.melritra.audioic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melritra.audioic.Messages.Instruction;
import com.melritra.audioic.Messages.Result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CardReaderHandler extends Handler {
	private static final String logTag = CardReaderHandler.class.getSimpleName();
	/**
	 * Trailer appended after the checksum of a SET_KEY_KSN packet in place of the usual three pad
	 * bytes.
	 */
	private static final byte[] keyBytes = {
        (byte) 0xEA, 0x51, (byte) 0xEA, 0x51, 0x01, (byte) 0x81, (byte) 0xB1, 0x61, 0x56, 0x01, (byte) 0x8B, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8B, (byte) 0xB9, 0x61, 0x56, 0x01, (byte) 0x8B, (byte) 0xB9, 0x00, 0x00, 0x00
	};
	/**
	 * Three zero bytes appended after the checksum of every other packet.
	 */
	private static final byte[] padBytes = new byte[3];
	private AudioTonePlayer sender;
	private AudioRecordThread recorder;
	private AudioHandler handler;
	private SharedPreferences preferences = null;

	/**
	 * Payload byte of the 0xBC handshake packet at 22050 Hz; a forced restart in case 65285
	 * changes it to 0xE0.
	 */
	private byte seed = (byte) 0xDE;
	/**
	 * Recording rate. tryNextSampleRate cycles it through 22050, 32000 and 44100; -1 means every
	 * choice is exhausted, and -2 marks special mode until it is reset to 22050.
	 */
	private int sampleRate = 44100;
	private boolean invertOutput = false;
	private int channelCount = 1;
	/**
	 * msg.arg2 of the latest reply, copied into CardData by parseCardData.
	 */
	private byte lastCheckSum = 0;

	/**
	 * Set once both audio threads have reported ready; most instructions are ignored until then.
	 */
	private boolean active = false;
	/**
	 * True after a successful handshake (or in special mode); commands are only sent while both
	 * this and active are set.
	 */
	private boolean ready = false;
	/**
	 * True while a CommandThread handshake runs, so CONFIG cannot start a second one.
	 */
	private boolean waiting = false;
	private boolean[] portReady;
	/**
	 * Set when a full saved configuration was loaded; the handshake then tries only that
	 * configuration and tryNextSampleRate gives up instead of stepping.
	 */
	private boolean useSavedConfig = false;
	private boolean encrypted = true;
	/**
	 * Distinguishes a recorder restart from the first start in onBothPortsReady.
	 */
	private boolean restarting = false;
	/**
	 * Volatile because CommandThread and CommandTestTask poll it in busy loops while the handler
	 * thread clears it when a reply arrives.
	 */
	private volatile byte expectedCmd = (byte)0xFF;
	private Context context;
	private CommandThread handshakeThread;
	private OvertimeTimer timeoutTimer;
	private int offset = 0;
	/**
	 * Offsets tried together with 44100 Hz once 32000 Hz has failed; offsetIndex starts at -1 so
	 * the first increment selects index 0.
	 */
	private int[] offsetCandidates = new int[]{1000, 2500};
	private int offsetIndex = -1;
	/**
	 * In special mode the handshake is skipped and the reader is declared ready at 22050 Hz.
	 */
	private boolean specialMode = false;
	/**
	 * Static, so a reset requested before any instance exists still applies at the next START.
	 */
	private static boolean resetRequested = false;
	
	/**
	 * Timeout that sendBytes arms for every command; setOvertimeSeconds keeps it at zero or above.
	 */
	private static int overtimeSeconds = 0;

	public CardReaderHandler(AudioHandler handler) {
		this.handler = handler;
		portReady = new boolean[2];
		portReady[0] = false;
		portReady[1] = false;
		context = handler.getMyContext();
		preferences = context.getSharedPreferences("PhoneConfig",
				Context.MODE_PRIVATE);
		// First run: stores 44100 as the saved rate, but none of BDirect, BSpecial or the other
		// keys, so the next run takes the branch that restores only the rate.
		if (!preferences.contains("IInputfreq")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("IInputfreq", 44100);
			editor.commit();
			this.sampleRate = Build.MODEL.equals("") ? 22050 : 44100;
		} else if (!preferences.contains("BSpecial")) { // Normal saved mode
			// BDirect is written only by savePreferences, so its presence means a handshake once
			// succeeded and the whole set of values can be reused.
			if (preferences.contains("BDirect")) {
				useSavedConfig = true;
				sampleRate = preferences.getInt("IInputfreq", 44100);
				invertOutput = preferences.getBoolean("BDirect", false);
				channelCount = preferences.getInt("IChannel", 1);
				offset = preferences.getInt("IOffset", 0);
			} else {
				sampleRate = preferences.getInt("IInputfreq", 44100);
			}
		} else { // Special saved mode
			useSavedConfig = true;
			sampleRate = preferences.getInt("IInputfreq", 44100);
			specialMode = true;
		}
	}

	@Override
	public void handleMessage(Message msg) {

		// All cases run on this handler's Looper and then fall through to super.handleMessage.
		switch (msg.what) {

		// region Internal operations
		case 65285:
			// CommandThread posts 65285 when its handshake attempts all failed. When the
			// Build.MODEL test holds, the first failure restarts the recorder once with seed 0xE0,
			// since retryCount goes from 0 to 1. A second failure stops both threads and reports
			// failure. Otherwise the next sample rate is tried.
			if (Build.MODEL.equals("")) {
				if (retryCount <= 0) {
					if (recorder != null && recorder.isAlive()) {
						recorder.stopRecording();
					}

					ready = false;
					try {
						// Pauses this handler thread for two seconds after stopping the old
						// recorder, before the new one is created.
						Thread.sleep(2000);
					}  catch (Exception e) {
						// nothing
					}
					retryCount++;
					seed = (byte) 0xE0;
					restarting = true;
					active = false;
					AudioTonePlayer.setInvert(false);
					channelCount = 1;
					
					// Clearing the recorder's readiness flag makes onBothPortsReady wait for the
					// new recorder's 65282 message; restarting makes that call rerun the handshake
					// instead of reporting RESULT_POWER_ON.
					portReady[1] = false;
					recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
					recorder.start();
					break;
				}
				if (recorder != null && recorder.isAlive()) {
					recorder.stopRecording();
				}
				if (sender != null && sender.isAlive()) {
					sender.stopThread();
				}
				// After quit, this handler processes no further messages, so the failure result is
				// the last thing it does.
				Looper.myLooper().quit();
				// arg1 is 1 on this give-up path, while the successful start paths send 0.
				handler.obtainMessage(Result.RESULT_START, 1,
						-1).sendToTarget();
				break;
			}
			tryNextSampleRate();
			break;

		case Instruction.START: {
			// msg.obj is a two-element Boolean array: element 0 says whether element 1 should be
			// stored as the CardReaderType preference.
			Boolean[] readerTypeArg = (Boolean[]) msg.obj;
			if (readerTypeArg[0]) {
				preferences.edit().putBoolean("CardReaderType", readerTypeArg[1]).commit();
			}

			if (resetRequested) {
				resetRequested = false;
				
				// A reset wipes every saved tuning value, so the next handshake starts again from
				// 44100 Hz without useSavedConfig.
				if (!preferences.contains("CardReaderType")) {
					// delete saved choices
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					editor.commit();
					
					// reset to default values
					specialMode = false;
					useSavedConfig = false;
					sampleRate = 44100;
				} else {
					// Read before clear so the reader type survives the reset; it defaults to true
					// when unreadable.
					boolean wasAutomatic = preferences.getBoolean("CardReaderType",
							true);

					// delete saved choices
					SharedPreferences.Editor editor = preferences.edit();
					editor.clear();
					editor.commit();
					
					// reset to default values
					specialMode = false;
					useSavedConfig = false;
					sampleRate = 44100;
					
					// keep the previous reader type setting
					editor.putBoolean("CardReaderType", wasAutomatic);
					editor.commit();
				}	
			}
				
			// The two threads must each report ready (65283 with arg1 31 and 65282 with arg1 47)
			// before active is set.
			if (!active) {
				sender = new AudioTonePlayer(this, invertOutput);
				recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
				sender.start();
				recorder.start();
			}
		}	
			break;
		case 65286:
			// Another trigger for stepping to the next sample rate.
			tryNextSampleRate();
			break;
		// endregion

		// region Initialization
		case 65283:
		{
			// Messages with any other arg1, or arriving while already active, are ignored.
			if (msg.arg1 == 31 && !active) {
				portReady[0] = true;
				onBothPortsReady();
			}
			break;
		}
		case 65282:
			if (msg.arg1 == 47 && !active) {
				portReady[1] = true;
				onBothPortsReady();
			}
			break;
		case Instruction.SET_LED: {
			// msg.obj must be a Boolean; sendStatus turns it into a one-byte status payload and
			// expects a 0x41 reply.
			if ((Boolean) msg.obj) {
				sendStatus((byte) 0x01);
			} else {
				sendStatus((byte) 0x00);
			}
		}
			break;
		case Instruction.STOP: {
			// Sends the 0x4A command straight to sender rather than through sendBytes, so no
			// timeout is armed during shutdown.
			if (active) {
				byte[] cmdBytes = {
						(byte)0xFF,
						(byte)0xFF,
						(byte)0xFF,
						(byte)0xFF,
						0x65,
						0x56,
						0x00,
						0x01,
						0x4A
				};
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sender.encodeBytes(cmdBytes);

				// give the command one second before shutting everything down
				long start_time = System.currentTimeMillis();
				// Spins for one second on this thread so the tones are played out before the
				// sender is stopped.
				while (System.currentTimeMillis() - start_time < 1000) {
				}

				if (handshakeThread != null && handshakeThread.isAlive()) {
					handshakeThread.stopRunning();
				}
				if (sender != null && sender.isAlive()) {
					sender.stopThread();
				}
				if (recorder != null && recorder.isAlive()) {
					recorder.stopRecording();
				}
				// RESULT_STOP is queued before the looper quits, so it reaches AudioHandler even
				// though this handler stops.
				handler.obtainMessage(Result.RESULT_STOP).sendToTarget();
				Looper.myLooper().quit();
			}
			break;
		}
		case Instruction.CONFIG: {
			// Only after both ports are ready and when neither a completed nor a running handshake
			// exists.
			if (active && !ready && !waiting) {
				sender.setAudible(true);
				if (!specialMode) {
					// The CommandThread constructor sets waiting and starts the thread itself, so
					// creating it starts the handshake.
					handshakeThread = new CommandThread();
					break;
				}
				if (recorder != null) {
					AudioRecordThread.setVerbose(true);
				}
				ready = true;
				expectedCmd = (byte) 0xFF;
				handler.obtainMessage(Result.RESULT_START, 0, -1)
						.sendToTarget();
			}
			break;
		}
		// endregion

		// region Commands (simple)
		case Instruction.GET_VERSION: {
			// Every simple command follows this pattern: set expectedCmd so the reply case will
			// accept the answer, build header plus length 00 01 (just the code), append checksum
			// and pad, and send through sendBytes, which arms the timeout. Example for 0x30: FF FF
			// FF FF 65 56 00 01 30 02 00 00 00, where the checksum 02 is 65^56^00^01^30.
			if (active && ready) {
				expectedCmd = 0x30;
				byte[] cmdBytes = {};
				// When encrypted is false the packet stays empty, and the result is just a zero
				// checksum followed by the pad.
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x30
					};
				}
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.GET_KSN: {
			if (active && ready) {
				// The reader answers with code 0x9B and the KSN bytes after the status byte.
				expectedCmd = (byte) 0x9B;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							(byte) 0x9B
					};
				}
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.POWERON_IC: {
			if (active && ready) {
				// A success reply (0x32, status 0xAA) carries the bytes after the status byte; any
				// other status is forwarded as a one-byte array.
				expectedCmd = 0x32;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x32
					};
				}

				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.POWEROFF_IC: {
			if (active && ready) {
				expectedCmd = 0x33;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x33
					};
				}

				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.GET_BATTERY: {
			if (active && ready) {
				// The reply 0x42 is forwarded with its data bytes regardless of status.
				expectedCmd = 0x42;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x42
					};
				}

				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.TEST_CARD: {
			if (active && ready) {
				expectedCmd = 0x31;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x31
					};
				}

				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.OUTAGE_CMD: {
			if (active && ready) {
				expectedCmd = 0x4A;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x4A
					};
				}

				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		// endregion

		// region Commands (complex)
		case Instruction.SET_KEY_KSN: {
			// Checked before active and ready, so a null payload throws even when the reader is
			// not running.
			if (msg.obj == null) {
				throw new IllegalArgumentException("(KeyKsn) keyKsn == null");
			}
			KeyKsn keyKsn = (KeyKsn) msg.obj;
			if (active && ready) {
				expectedCmd = (byte) 0xBE;
				byte[] cmdBytes = {};
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x2E,
							(byte) 0xBE
					};
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getOldKey());
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getNewKey());
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getKns());
					
					// The 0xFF marker is part of the CRC input; the unencrypted branch appends a
					// second 0xFF in place of the CRC.
					cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)0xFF);
					
				   // CRC-16 (polynomial 0xA001) over the payload starting at the command byte
				   int len = 1 + keyKsn.getOldKey().length + keyKsn.getNewKey().length + keyKsn.getKns().length + 1;
				   // Bitwise reflected CRC, starting at zero: a single input byte 0x01 yields
				   // 0xC0C1, appended as C0 then C1.
				   int crc = 0x0000;
				   byte[] data = new byte[len];
				   System.arraycopy(cmdBytes, 8, data, 0, len);
				   for (short j=0; j<len; j++)
				   {
				      crc = crc ^ (data[j] & 0xFF);
				      for (int i = 0; i < 8; i++)
				      {
				         final int lsb = (crc & 1);
				         crc = crc >> 1;
				         if(lsb > 0) crc = crc ^ 0xA001;
				      }
				   }
					cmdBytes = CryptoUtil.appendByte(cmdBytes,
							(byte)(crc >> 8));
					cmdBytes = CryptoUtil.appendByte(cmdBytes,
							(byte)(crc) );
					
					// The XOR checksum covers the CRC too, and keyBytes replaces the zero pad at
					// the end.
					cmdBytes = CryptoUtil.appendByte(cmdBytes,
							checksum(cmdBytes));
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyBytes);
				}
				else
				{
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getOldKey());
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getNewKey());
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyKsn.getKns());
					
					cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)0xFF);
					cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)0xFF);
					
					cmdBytes = CryptoUtil.appendByte(cmdBytes,
							checksum(cmdBytes));
									
					cmdBytes = CryptoUtil.appendBytes(cmdBytes, keyBytes);
				}
				
				sendBytes(cmdBytes);
			}
			break;
		}
		case Instruction.GET_CARD_DATA: {
			// Nothing is sent: the reader reports a card on its own, so this only arms the wait
			// for a 0xA6 reply for msg.arg1 seconds. Zero or less means no timeout.
			int seconds = msg.arg1;
			if (active && ready) {
				expectedCmd = (byte) 0xA6;
				startOvertime(seconds);
			}
			break;
		}
		case Instruction.APDU_IC: {
			byte[] datas = (byte[])msg.obj;
			if (active && ready) {
				expectedCmd = 0x34;
				byte[] cmdBytes = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x65, 0x56};
				// Length counts the code byte plus data, high byte first. For 5 data bytes that
				// gives 00 06; for 255 it gives 01 00 because 256 wraps to 0 in the byte cast.
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)((datas.length + 1) / 256));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)(datas.length % 256 + 1));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte) 0x34);
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, datas);
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		// endregion

		// region Commands (send card command)
		case Instruction.KEYBOARD_CMD: {
			byte[] datas = (byte[])msg.obj;
			if (active && ready) {
				// Same framing as APDU_IC with command code 0x80.
				expectedCmd = (byte) 0x80;
				byte[] cmdBytes = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x65, 0x56};
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)((datas.length + 1) / 256));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)(datas.length % 256 + 1));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte) 0x80);
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, datas);
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		
		case Instruction.KAZUO_SELECT: {
			byte[] datas = (byte[])msg.obj;
			if (active && ready) {
				// Same framing as APDU_IC with command code 0x35.
				expectedCmd = 0x35;
				byte[] cmdBytes = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x65, 0x56};
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)((datas.length + 1) / 256));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte)(datas.length % 256 + 1));
				cmdBytes = CryptoUtil.appendByte(cmdBytes, (byte) 0x35);
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, datas);
				
				cmdBytes = CryptoUtil.appendByte(cmdBytes,
						checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				sendBytes(cmdBytes);
			}
			break;
		}
		// endregion

		case Instruction.SET_VOLUME: {
			if (msg.obj == null) {
				throw new IllegalArgumentException("volume == null");
			}
			if (!active) break;
			sender.setAudible(((Boolean)msg.obj).booleanValue());
			// Turning audio off drops ready, so commands are refused until CONFIG succeeds again.
			if (!((Boolean)msg.obj).booleanValue()) ready = false;
			break;
		}
		case 65281: {
			// A reply is handled only when arg1 is 15, the reader is active and some reply is
			// awaited. obj[0] is the echoed command code, obj[1] the status and the rest is data.
			if (msg.arg1 != 15 || !active || expectedCmd == (byte)0xFF) break;
			lastCheckSum = (byte) msg.arg2;
			byte[] obj = (byte[]) msg.obj;
			if (obj == null || obj.length < 2) break;
			
			byte cmdByte = obj[0]; // command code returned
			byte statusByte = obj[1]; // status returned
			int dataLen = obj.length - 2;
			
			switch (cmdByte) {
			case (byte) 0x80:
				if (expectedCmd == (byte) 0x80) {
					// Status 0xAA forwards the data bytes; other statuses forward the status byte
					// alone as a one-byte array.
					if (statusByte == (byte) 0xAA) {
						handler.obtainMessage(
								Result.RESULT_KEYBOARD_CMD, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen))
								.sendToTarget();
					} else {
						handler.obtainMessage(
								Result.RESULT_KEYBOARD_CMD, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 1, 1)).sendToTarget();
					}
				}
				break;
			case (byte) 0x8B:
				if (expectedCmd == (byte) 0x8B) {
					// A live handshake thread means this reply ends the handshake; otherwise it is
					// treated as a version answer.
					if (handshakeThread != null && handshakeThread.isAlive()) {
						handshakeThread.stopRunning();
						if (!useSavedConfig) savePreferences();
						ready = true;
						expectedCmd = (byte) 0xFF;
						handler.obtainMessage(Result.RESULT_START, 0, -1)
								.sendToTarget();
					}
					else {
						handler.obtainMessage(
								Result.RESULT_GET_VERSION, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen)).sendToTarget();
					}
				}
				break;
			case (byte) 0x9B:
				if (expectedCmd == (byte) 0x9B) {
					handler.obtainMessage(
							Result.RESULT_GET_KSN, statusByte & 0xFF, -1,
							CryptoUtil.subBytes(obj, 2, dataLen)).sendToTarget();
				}
				break;
			case (byte) 0xA6:
				if (expectedCmd == (byte) 0xA6) {
					// Card data is forwarded only for statuses 0xAA, 0xA1 or 0xA2 with more than
					// two data bytes. Encrypted replies skip two bytes after the status and
					// unencrypted ones skip one, and parseCardData returns null below 53 bytes.
					if ((statusByte == (byte) 0xAA || statusByte == (byte) 0xA1 || statusByte == (byte) 0xA2) && dataLen > 2) {
						if (encrypted) {
							handler.obtainMessage(
									Result.RESULT_GET_CARD_DATA,
									statusByte & 0xFF,
									-1,
									parseCardData(CryptoUtil.subBytes(obj, 4,
											dataLen - 2)))
									.sendToTarget();
						}
						else {
							handler.obtainMessage(
									Result.RESULT_GET_CARD_DATA,
									statusByte & 0xFF,
									-1,
									parseCardData(CryptoUtil.subBytes(obj, 3,
											dataLen - 1)))
									.sendToTarget();
						}
					} else {
						handler.obtainMessage(
								Result.RESULT_GET_CARD_DATA, statusByte & 0xFF, -1,
								null).sendToTarget();
					}
				}
				break;
			case (byte) 0xBC:
			case (byte) 0xBD: {
				if ((expectedCmd == (byte) 0xBC)
						|| (expectedCmd == (byte) 0xBD)) {
					// Status 0xAA from a 0xBC or 0xBD handshake packet stops CommandThread's
					// current retry loop, which then moves on to the version query.
					if (statusByte == (byte) 0xAA) {
						if (handshakeThread != null && handshakeThread.isAlive()) {
							handshakeThread.stopRunning();
						}
					} else {
						DebugUtil.logError(logTag, 
								"CODE_SET_FREQUENCY : " + "state = " + Integer.toHexString(statusByte & 0xFF));
					}
				}
				break;
			}
			case (byte) 0xBE:
				if (expectedCmd == (byte) 0xBE) {
					handler.obtainMessage(
							Result.RESULT_SET_KEY_KSN,
							statusByte & 0xFF, -1).sendToTarget();
				}
				break;
			case 0x30: {
				if (expectedCmd == 0x30) {
					// During a handshake the version reply confirms the configuration: the working
					// settings are saved (unless they came from preferences), ready is set and
					// RESULT_START reports success with arg1 0.
					if (handshakeThread != null && handshakeThread.isAlive()) {
						handshakeThread.stopRunning();	
						
						if (!useSavedConfig) savePreferences();
						
						ready = true;
						expectedCmd = (byte) 0xFF;
						handler.obtainMessage(Result.RESULT_START, 0, -1)
								.sendToTarget();
					}
					else {

						handler.obtainMessage(
								Result.RESULT_GET_VERSION, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen)).sendToTarget();
					}
				}
				break;
			}
			case 0x31:
				if (expectedCmd == 0x31) {
					handler.obtainMessage(
							Result.RESULT_TEST_CARD, statusByte & 0xFF, -1,
							CryptoUtil.subBytes(obj, 2, dataLen)).sendToTarget();
				}
				break;
			case 0x32:
				if (expectedCmd == 0x32) {
					if (statusByte == (byte) 0xAA) {
						handler.obtainMessage(
								Result.RESULT_POWERON_IC, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen))
								.sendToTarget();
					} else {
						handler.obtainMessage(
								Result.RESULT_POWERON_IC, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 1, 1)).sendToTarget();
					}
				}
				break;
			case 0x33:
				if (expectedCmd == 0x33) {
					handler.obtainMessage(
							Result.RESULT_POWEROFF_IC,
							statusByte & 0xFF, -1).sendToTarget();
				}
				break;
			case 0x34:
				if (expectedCmd == 0x34) {
					if (statusByte == (byte) 0xAA) {
						handler.obtainMessage(
								Result.RESULT_APDU_IC, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen))
								.sendToTarget();
					} else {
						handler.obtainMessage(
								Result.RESULT_APDU_IC, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 1, 1)).sendToTarget();
					}
				}
				break;
			case 0x35:
				if (expectedCmd == 0x35) {
					if (statusByte == (byte) 0xAA) {
						if (dataLen > 0) {
							handler.obtainMessage(
									Result.RESULT_KAZUO_SELECT,
									statusByte & 0xFF,
									-1,
									CryptoUtil.subBytes(obj, 2,dataLen))
									.sendToTarget();
						} else {
							handler.obtainMessage(
									Result.RESULT_KAZUO_SELECT,
									statusByte & 0xFF,
									-1,
									CryptoUtil.subBytes(obj, 1, 1)).sendToTarget();
						}
					} else {
						handler.obtainMessage(
								Result.RESULT_KAZUO_SELECT,
								statusByte & 0xFF,
								-1,
								CryptoUtil.subBytes(obj, 1, 1))
								.sendToTarget();
					}
				}
				break;
			case 0x41:
				if (expectedCmd == 0x41) {
					handler.obtainMessage(
							Result.RESULT_SET_LED,
							statusByte & 0xFF, -1).sendToTarget();
				}
				break;
			case 0x42:
				if (expectedCmd == 0x42) {
					handler.obtainMessage(
							Result.RESULT_GET_BATTERY,
							statusByte & 0xFF, -1, CryptoUtil.subBytes(obj, 2,
									dataLen)).sendToTarget();
				}
				break;
			case 0x48:
				if (expectedCmd == 0x48) {
					if (statusByte == (byte) 0xAA) {
						handler.obtainMessage(
								Result.RESULT_SEND_RETURN, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 2, dataLen))
								.sendToTarget();
					} else {
						handler.obtainMessage(
								Result.RESULT_SEND_RETURN, statusByte & 0xFF, -1,
								CryptoUtil.subBytes(obj, 1, 1)).sendToTarget();
					}
				}
				break;
			default:
				break;
			}
			// Clears the expectation and cancels the timeout after a matching reply. A 0xA6 wait
			// without a timer keeps expectedCmd at 0xA6, so later card reads are still accepted.
			// During the handshake ready is false, so expectedCmd is left untouched here.
			if (cmdByte == expectedCmd && ready) {
				if (expectedCmd != (byte) 0xA6 || timeoutTimer != null){
					expectedCmd = (byte)0xFF;
				}
				if (timeoutTimer != null) {
					timeoutTimer.shutdown();
					timeoutTimer = null;
				}
			}
			break;
		}
		default:
			// Unknown message codes are only logged.
			DebugUtil.logDebug(logTag, "case : " + msg.what);
			break;
		}
		
		super.handleMessage(msg);
	}

	private void onBothPortsReady() {
		// The first time both are ready this reports RESULT_POWER_ON and waits for CONFIG. After a
		// restart it reruns the handshake at once, or in special mode goes straight to ready.
		if (portReady[0] && portReady[1]) {
			if (!restarting) {
				handler.obtainMessage(Result.RESULT_POWER_ON, useSavedConfig).sendToTarget();
			} else {
				if (!specialMode) {					
					sender.setAudible(true);
					
					handshakeThread = new CommandThread();
				} else {
					
					if (recorder != null) {
						AudioRecordThread.setVerbose(true);
					}
					// Special mode pins 22050 Hz and persists BSpecial, so the constructor takes
					// the special saved branch next time.
					sampleRate = 22050;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("IInputfreq", sampleRate);
					editor.putBoolean("BSpecial", true);
					editor.commit();
					
					ready = true;
					
					expectedCmd = (byte) 0xFF;
					handler.obtainMessage(Result.RESULT_START, 0, -1)
							.sendToTarget();
				}
			}
			active = true;
		}
	}

	// Stops the recorder and restarts it with the next sample rate / offset to try
	private void tryNextSampleRate() {
		// Starting from 44100 with offset 0, failures step 44100, 22050, 32000, then 44100 with
		// offset 1000, 22050, 32000, then 44100 with offset 2500, 22050, 32000. After that
		// sampleRate becomes -2 under the model test, otherwise -1. The offset carries over into
		// the 22050 and 32000 attempts.
		if (recorder != null && recorder.isAlive()) {
			recorder.stopRecording();
		}

		ready = false;

		// Any rate other than these three is left unchanged.
		switch(sampleRate) {
			case 22050: // low to high
				sampleRate = 32000;
				
				break;
			case 32000:
				offsetIndex++;
				if (offsetIndex < offsetCandidates.length) {
					sampleRate = 44100;
					offset = offsetCandidates[offsetIndex];
					break;
				}			

				if (Build.MODEL.equals("")) {
					specialMode = true;
					sampleRate = -2;
					break;
				}

				// We're done here
				sampleRate = -1;
				
				break;
			case 44100: // high to low
				sampleRate = 22050;
				break;
		}

		// A saved configuration is never varied, so its failure ends the attempt immediately with
		// RESULT_START arg1 1.
		if (useSavedConfig || sampleRate == -1) {
			if (sender != null && sender.isAlive()) {
				sender.stopThread();
			}
			Looper.myLooper().quit();
			handler.obtainMessage(Result.RESULT_START, 1,
					-1).sendToTarget();				
		}
		else {
			try {
				Thread.sleep(2000);
			}  catch (Exception e) {
				// nothing
			}
			
			restarting = true;
			active = false;
			AudioTonePlayer.setInvert(false);
			channelCount = 1;
			
			portReady[1] = false;

			// Special mode replaces the -2 marker with 22050 Hz and no offset before recording.
			if (specialMode) {
				sampleRate = 22050;
				offset = 0;
			}

			// The new recorder's ready message re-enters onBothPortsReady with restarting set.
			recorder = new AudioRecordThread(this, sampleRate, encrypted, offset);
			recorder.start();
		}
	}

	private void sendStatus(byte status) {
		// Length 00 02 covers the 0x41 code plus the status byte; the reply 0x41 becomes
		// RESULT_SET_LED.
		if (active && ready) {
			expectedCmd = 0x41;
			byte[] cmdBytes = {};
			if (encrypted) {
				cmdBytes = new byte[] {
						(byte)0xFF,
						(byte)0xFF,
						(byte)0xFF,
						(byte)0xFF,
						0x65,
						0x56,
						0x00,
						0x02,
						0x41
				};
			}				

			cmdBytes = CryptoUtil.appendByte(cmdBytes, status);
			cmdBytes = CryptoUtil.appendByte(cmdBytes,
					checksum(cmdBytes));
			cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
			sendBytes(cmdBytes);
		}
	}

	/**
	 * Handed to OvertimeTimer; when it fires it posts RESULT_FAILURE and clears expectedCmd so a
	 * late reply is dropped.
	 */
	final class TimeoutTask implements Runnable {
		@Override
		public final void run() {
			handler.obtainMessage(Result.RESULT_FAILURE, -1, -1).sendToTarget();
			expectedCmd = (byte)0xFF;
		}
	}

	/**
	 * Handshake worker. It sends a 0xBC packet whose payload byte depends on the rate (seed at
	 * 22050, 0xEE at 44100, 0xE7 at 32000), waits for a 0xBC or 0xBD success, and then confirms
	 * with a 0x30 version query held in altCmd.
	 */
	private final class CommandThread extends Thread {
		
		private byte[] cmdBytes;
		private byte[] altCmd = null;
		private volatile boolean running = true;
		private byte[] statusCmd;

		public CommandThread() {
			super();
			
			// Set before start so CONFIG cannot create a second thread while this one runs.
			waiting = true;

			statusCmd = new byte[] {
					(byte)0xFF,
					(byte)0xFF,
					(byte)0xFF,
					(byte)0xFF,
					0x65,
					0x56,
					0x00,
					0x01,
					0x30
			};
			
			if (sampleRate == 22050) {
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x02,
							(byte) 0xBC,
							seed
					};
					altCmd = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x30
					};
				}
				else {
					cmdBytes = new byte[] {};
					altCmd = new byte[] {};
				}

			} else if (sampleRate ==44100) {
				if (encrypted) {
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x02,
							(byte) 0xBC,
							(byte)0xEE
					};
					altCmd = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x30
					};
				}
				else {
					cmdBytes = new byte[] {};
					altCmd = new byte[] {};
				}
			} else if (sampleRate == 32000) {
				if (encrypted){
					cmdBytes = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x02,
							(byte) 0xBC,
							(byte)0xE7
					};
				
					altCmd = new byte[] {
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							(byte)0xFF,
							0x65,
							0x56,
							0x00,
							0x01,
							0x30
					};				
				}else
				{
					cmdBytes = new byte[] {};
					altCmd = new byte[] {};
				}				
			}

			statusCmd = CryptoUtil.appendByte(statusCmd, checksum(statusCmd));
			statusCmd = CryptoUtil.appendBytes(statusCmd, padBytes);
			// Unencrypted mode leaves cmdBytes and altCmd empty, so each is sent as four zero
			// bytes.
			cmdBytes = CryptoUtil.appendByte(cmdBytes, checksum(cmdBytes));
			cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
			
			if (!(altCmd == null)) {
				altCmd = CryptoUtil.appendByte(altCmd, checksum(altCmd));
				altCmd = CryptoUtil.appendBytes(altCmd, padBytes);
			}
			Log.e(logTag, "INPUTFREQ = " + AudioRecordThread.sampleRate);
			start();
		}


		public final void stopRunning() {
			// Called from the handler thread; running is volatile so the polling loops in this
			// thread see it at once.
			running = false;
			waiting = false;
		}

		@Override
		public final void run() {
			super.run();
			
			// Saved configuration: only the stored channel mode is tried, with three 0xBC attempts
			// and then three version queries. A confirmed version reply returns; anything else
			// falls through to posting 65285.
			if (useSavedConfig) {
				if (channelCount == 1) { 
					if (retryCmd()) {
						running = true;
						waiting = true;
						if (retryAltCmd()) return;
					}
				}
				else if (channelCount == 2) {
						sendModeTwo();
							if (retryCmd()) {
							running = true;
							waiting = true;
							if (retryAltCmd()) return;
						}
				}
			} else {

				byte[] cmdBytes = {};
				// Fresh handshake: mode-one packet (0xBD with 0x56) first, then six 0xBC attempts,
				// then the mode-two packet and six more attempts.
				channelCount = 1;
				
				if(encrypted){
					cmdBytes = new byte[] {
							0x00,
							0x65,
							0x56,
							0x00,
							0x02,
							(byte) 0xBD,
							(byte)0x56
					};
				}
				else{
					cmdBytes = new byte[] {
							0x00,
							0x65,
							0x56,
							0x02,
							(byte) 0xBD,
							(byte)0x56
					};
				}
				cmdBytes = CryptoUtil.appendByte(cmdBytes, checksum(cmdBytes));
				cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
				// Checksum of this packet is 65^56^00^02^BD^56 = 0xDA; the leading 0x00 is before
				// the sync byte and is not counted.
				expectedCmd = (byte) 0xBD;
				sender.encodeBytes(cmdBytes);

			// A true result means a 0xBC or 0xBD success stopped the loop, so running is re-armed
			// for the version query.
			if (retryWithReset()) {
				if (altCmd == null) {
					return;
				}
				
				running = true;
				waiting = true;
				if (retryAltCmd()) return;
			}
				sendModeTwo();

				// A stop during the mode switch, for example from STOP or a version reply, ends
				// the thread without reporting failure.
				if (!running) return;

			if (retryWithReset()) {
				if (altCmd == null) {
					return;
				}
				
				running = true;
				waiting = true;
				if (retryAltCmd()) return;
			}

		}

		// Resolves to the enclosing handler's obtainMessage, so case 65285 runs on the handler
		// thread to restart or step the sample rate.
		obtainMessage(65285).sendToTarget();
		waiting = false;
		return;
		}

		private boolean retryCmd() {
			// Each attempt resends the packet and busy-waits one second while polling running.
			// Returns true as soon as a reply stops the thread, and false after three silent
			// seconds.
			for (int i = 0; i < 3; i++) {
				if (!running) return true;

				expectedCmd = (byte) 0xBC;
				sender.encodeBytes(cmdBytes);
				long start_time = System.currentTimeMillis();
				while (true) {
					if (!running) return true;
				if (System.currentTimeMillis() - start_time < 1000) {
						continue;
					}
					if (running) {
						break;
					}else return true;
				}
			}
			return false;
		}
		private boolean retryWithReset() {
			for (int i = 0; i < 6; i++) {
				if (!running) return true;
				
				// Attempts 4 to 6 play inverted output; that global setting is what
				// savePreferences stores as BDirect if the handshake later succeeds.
				if (i > 2) { // switch to inverted output after three attempts
					AudioTonePlayer.setInvert(true);
				}

				expectedCmd = (byte) 0xBC;
				sender.encodeBytes(cmdBytes);
				long start_time = System.currentTimeMillis();
				while (true) {
					if (!running) return true;
					if (System.currentTimeMillis() - start_time < 1000) {
						continue;
					}
					if (running) {
						break;
					}else return true;
				}
			}
			return false;
		}
		private boolean retryAltCmd() {
		
			for (int i = 0; i < 3; i++) {
				if (!running) return true;
				
				// Waits for the 0x30 version reply, whose handler calls stopRunning and completes
				// the start.
				expectedCmd = 0x30;
				sender.encodeBytes(altCmd);
				long start_time = System.currentTimeMillis();
				while (true) {
					if (!running) return true;
					if (System.currentTimeMillis() - start_time < 1000) {
						continue;
					}
					if (running) {
						break;
					}else return true;
				}
			}
			return false;
		}
		
		private void sendModeTwo() {
			// Recorded so savePreferences stores channel mode 2 if a later attempt succeeds; the
			// 0x55 packet checksums to 0xD9.
			channelCount = 2;

			byte[] cmdBytes = {};
			
			if(encrypted){
				cmdBytes = new byte[] {
						0x00,
						0x65,
						0x56,
						0x00,
						0x02,
						(byte) 0xBD,
						(byte)0x55
				};
			}
			else{
				cmdBytes = new byte[] {
						0x00,
						0x65,
						0x56,
						0x02,
						(byte) 0xBD,
						(byte)0x55
				};
			}
			cmdBytes = CryptoUtil.appendByte(cmdBytes, checksum(cmdBytes));
			cmdBytes = CryptoUtil.appendBytes(cmdBytes, padBytes);
			expectedCmd = (byte) 0xBD;
			sender.encodeBytes(cmdBytes);
		}
	}


	private synchronized void sendBytes(byte[] bytes) {
		// Synchronized with startOvertime so the two never interleave replacing the timer; any
		// earlier timeout is shut down before the new one is armed.
		this.sender.encodeBytes(bytes);
		
		if (timeoutTimer != null) timeoutTimer.shutdown();
		timeoutTimer = new OvertimeTimer(new TimeoutTask(), overtimeSeconds);
	}
	
	private synchronized void startOvertime(int seconds) {
		if (timeoutTimer != null) timeoutTimer.shutdown();
		// Zero or negative seconds leaves no timer, which keeps expectedCmd at 0xA6 after each
		// card read in the reply handler.
		if (seconds > 0) {
			timeoutTimer = new OvertimeTimer(new TimeoutTask(), seconds);
		} else {
			timeoutTimer = null;
		}

	}

	private CardData parseCardData(byte[] bytes) {
		// The last 53 bytes are fixed fields (6+4+26+4+3+10) and everything before them is the
		// encrypted block. For 120 input bytes, bytes 0 to 66 are encrypted data and the fields
		// start at 67.
		if (bytes == null || bytes.length < 53) {
			return null;
		}
		CardData cardData = new CardData();
		int index = 0;
		byte[] temp = CryptoUtil.subBytes(bytes, index, bytes.length - 53);
		index += bytes.length - 53;
		cardData.setEncryptData(temp);
		temp = CryptoUtil.subBytes(bytes, index, 6);
		index += 6;
		// Text fields use the platform default charset.
		cardData.setfCardnumber(new String(temp));
		temp = CryptoUtil.subBytes(bytes, index, 4);
		index += 4;
		cardData.setL4pan(new String(temp));
		temp = CryptoUtil.subBytes(bytes, index, 26);
		index += 26;
		cardData.setName(new String(temp));
		temp = CryptoUtil.subBytes(bytes, index, 4);
		index += 4;
		cardData.setExpiryDate(new String(temp));
		temp = CryptoUtil.subBytes(bytes, index, 3);
		index += 3;
		cardData.setServiceCcode(new String(temp));
		temp = CryptoUtil.subBytes(bytes, index, 10);
		// The 10 KSN bytes end exactly at the last byte of the array.
		cardData.setKsn(temp);
		cardData.setCheckSum(new byte[] { lastCheckSum });
		
		return cardData;
	}

 /**
  * Counts forced restarts in case 65285; only the first failure, at count 0, gets one.
  */
 private int retryCount = 0;
	
	// XOR of all bytes starting at the first 0x65 sync byte
	private static byte checksum(byte[] array) {
		// Bytes before the first 0x65 (the 0xFF preamble or a leading 0x00) are skipped; an array
		// with no 0x65, or an empty one, gives 0.
		int checksum = 0;
		boolean bWatchingSync = true;
		for (int i = 0; i < array.length; ++i) {
			if(bWatchingSync) {
				if(array[i] != 0x65) continue;
				bWatchingSync = false;
			}
			checksum ^= (array[i] & 0xFF);
		}
		return (byte) (checksum);
	}

	private void savePreferences() {
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the combination that just passed the handshake; the constructor later reads these
		// keys back and sets useSavedConfig.
		editor.putInt("IInputfreq", sampleRate);				
		editor.putBoolean("BDirect", AudioTonePlayer.getInvert());

		editor.putInt("IChannel", channelCount);
		editor.putInt("IOffset", offset);
		
		editor.commit();

		// Prints the values with no separators, for example 4410011000 for 44100 Hz, one channel
		// and offset 1000.
		System.out.println("" + sampleRate + "" + channelCount + "" + offset);
	}
	
	/**
	 * Reliability test that sends each stored packet 50 times and counts how many get a matching
	 * reply within one second. results maps the expected reply code to the packet.
	 */
	private final class CommandTestTask extends AsyncTask<Void, Void, String> {
		private Map<Byte, Object> results = new HashMap<Byte, Object>();
		private ProgressDialog progressDialog;
		private int successCount = 0;
		
		public CommandTestTask() {
			super();
		}

		@Override
		public final void onPreExecute() {
			super.onPreExecute();
			byte[] statusCmd = {
					(byte)0xFF,
					(byte)0xFF,
					(byte)0xFF,
					(byte)0xFF,
					0x65,
					0x56,
					0x00,
					0x01,
					0x30
			};
			
			statusCmd = CryptoUtil.appendByte(statusCmd,
					checksum(statusCmd));
			statusCmd = CryptoUtil.appendBytes(statusCmd, padBytes);

			// Bytes 8 to 96 are the 0x48 code plus 88 zero bytes, 89 in all, which matches the
			// length field 0x0059.
			byte[] gsmCmd = new byte[97];
			gsmCmd[0] = (byte)0xFF;
			gsmCmd[1] = (byte)0xFF;
			gsmCmd[2] = (byte)0xFF;
			gsmCmd[3] = (byte)0xFF;
			gsmCmd[4] = 0x65;
			gsmCmd[5] = 0x56;
			gsmCmd[7] = 0x59;
			gsmCmd[8] = 0x48;
			gsmCmd = CryptoUtil.appendByte(gsmCmd,checksum(gsmCmd));
			gsmCmd = CryptoUtil.appendBytes(gsmCmd, padBytes);
			
			results.put((byte) 0x30, statusCmd);
			results.put((byte) 0x48, gsmCmd);
			
			// The dialog can be cancelled, but the listener does nothing, so the test keeps
			// running.
			progressDialog = ProgressDialog.show(context, "test",
					"Is Testing All Cmd,Please Wait...", true, true,  new DialogInterface.OnCancelListener() {
						
						public final void onCancel(DialogInterface dialog) {
						}
					});
		}

		@Override
		protected final void onPostExecute(String out) {
			super.onPostExecute(out);
			// Runs after doInBackground and hands the summary text to AudioHandler as
			// RESULT_TEST_ALL_CMD.
			handler.obtainMessage(Result.RESULT_TEST_ALL_CMD, out).sendToTarget();
			progressDialog.dismiss();
		}

		@Override
		protected final String doInBackground(Void... params) {
			StringBuffer sb = new StringBuffer("test result:\n");

			// HashMap order is unspecified, so either command may be tested first.
			Iterator iterator = results.entrySet().iterator();
			
			while (iterator.hasNext()) {
				successCount = 0;
				Map.Entry entry = (Map.Entry) iterator.next();
				byte[] cmdBytes = (byte[]) entry.getValue();

				for (int i = 0; i < 50; i++) {
					expectedCmd = ((Byte) entry.getKey()).byteValue();
					sender.encodeBytes(cmdBytes);
					long start_time = System.currentTimeMillis();

					while (true) {
						// A success relies on the reply path resetting expectedCmd to 0xFF, which
						// only happens while ready is true.
						if (expectedCmd == (byte)0xFF) {
							break;
						} else {
							if (System.currentTimeMillis() - start_time < 1000) {
								continue;
							} else {
								break;
							}
						}
					}
					// Compares with -1, which is 0xFF as a byte. A miss resets the recorder's
					// frame state before the next send.
					if (expectedCmd == -1) {
						successCount++;
					} else {
						System.out.println("" + successCount);
						recorder.resetFrame();
					}
				}
				
				// Produces lines such as "cmd:30 repeat:50 success:48".
				sb.append("cmd:"
						+ Integer.toHexString(((Byte) entry.getKey())
								.byteValue() & 0xFF) + " repeat:"
						+ Integer.toString(50) + " success:"
						+ Integer.toString(successCount) + "\n");
			}

			return sb.toString();
		}
	}
		
	/**
	 * Request complete reset at next recordings start
	 */
	public static void requestReset() {
		// Consumed by the next START, which clears saved tuning values while keeping
		// CardReaderType.
		resetRequested = true;
	}

	/**
	 * Sets the timeout used for command responses; negative values become 0.
	 */
	public static void setOvertimeSeconds(int seconds) {
		overtimeSeconds = (seconds >= 0) ? seconds : 0;
	}
	public final void startTest() {
		// The test runs in the background and reports through RESULT_TEST_ALL_CMD; it assumes
		// sender and recorder already exist.
		new CommandTestTask().execute(new Void[] { null });
	}
}
