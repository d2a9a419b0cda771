package com.melritra.audioic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

/**
 * AudioRecordThread, which does all of the audio processing work.
 */
final class AudioRecordThread extends Thread
{
	/**
	 * This field is static. The constructor's assignment through this.sampleRate overwrites it for
	 * every instance.
	 */
	public static int sampleRate = 22050; /// Default audio recording sample rate, 22050Hz
	private volatile boolean running = true; /// If set to false, the recorder will stop

	private short[] audioBuffer = null;
	private AudioRecord recorder;
	private Handler handler;
	private int bias = 0;
	private int bufferSize;

	/**
	 * Holds the last five decoded bytes, newest at index 0. A header therefore arrived as 'e',
	 * 'V', length high byte, length low byte.
	 */
	private byte[] recentBytes = new byte[5];
	private byte[] frameBuffer = new byte[512];

	/**
	 * framePos, frameLength and pendingLevel are static. Every instance, and resetFrame, share
	 * this decoder state.
	 */
	private static int framePos = 0;
	private static int frameLength = 0;
	private short current = 0;
	private int pulse = 0;
	private int bitCount = 0;
	private short previous = 0;
	private short twicePrevious = 0;
	private boolean frameHeader = false;
	private boolean zeroCrossing = false; // Set when the signal crosses zero.
	private byte thisByte = 0x0;
	private static int pendingLevel = 0;
	/** While set, each frame that passes its checksum is logged. */
	private static boolean verbose = false;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public AudioRecordThread(Handler handler, int sampleRate, boolean encrypted, int bias)
	{
		this.handler = handler;
		this.sampleRate = sampleRate;
		this.bias = bias;
	}

	public static void setVerbose(boolean v)
	{
		verbose = v;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** Stops the recording loop. */
	public final void stopRecording()
	{
		// The loop sees this only after the current read returns. The recorder is then stopped and
		// released on the recording thread.
		running = false;
	}

	@Override
	public final void run()
	{
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
		{
			// The recorder's internal buffer is twice the minimum size. Each read takes bufferSize
			// shorts.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1);

			audioBuffer = new short[bufferSize];

			recorder.startRecording();

			handler.obtainMessage(65282, 47, -1).sendToTarget();

			int bufferLength = 0;

			Log.e("AudioRecordThread", "run() AudioRecordThread");

			while (running)
			{
				bufferLength = recorder.read(audioBuffer, 0, bufferSize); /// Read in a buffer of audio.

				if (bufferLength > 0)
				{
					decodeSamples(audioBuffer, bufferLength);
				}
			}

			// 退出或关闭记录及释放资源
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		else
		{
			handler.obtainMessage(65286).sendToTarget();
		}

		super.run();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void decodeSamples(short[] buffer, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// bias shifts the signal before the zero test. The sum is truncated to short, so 32767
			// + 1 becomes -32768.
			current = (short) (buffer[i] + bias);

			// Detect a zero crossing in the signal.
			zeroCrossing = (current < 0 && previous >= 0) || (current > 0 && previous <= 0);

			if (zeroCrossing)
			{
				// A certain number of frames are needed to determine whether the wave was HIGH or LOW.
				if (pulse < 2 || pulse > 8)
				{
					pendingLevel = 0;
					pulse = 0;
					bitCount = 0;
				}
				else
				{
					// An interval of 5 to 8 samples closes a bit. With a short half pending it is
					// a 0 bit; a lone long interval is a 1 bit.
					if (pulse > 4)
					{
						if (pendingLevel == 1)
						{
							pendingLevel = 0;
							bitCount++;

							// A 0 bit in the stop position (count 10) discards the byte.
							if (bitCount > 9)
							{
								bitCount = 0;
								pulse = 0;
							}
							else
							{
								// Bits shift in from the top, least significant first. The first 0
								// bit is the start bit, and the eight data bits that follow shift
								// it out.
								thisByte = (byte) ((thisByte & 0xFF) >> 1);
							}
						}
						else
						{
							// While idle (bitCount 0), 1 bits are ignored until a start bit
							// arrives.
							if (bitCount > 0)
							{
								bitCount++;

								// Counts 2 to 9 are data bits. A 1 bit at count 10 is the stop bit
								// and completes the byte.
								if (bitCount < 10)
								{
									thisByte = (byte) ((thisByte & 0xFF) >> 1);
									thisByte |= 0x80;
								}
								else
								{
									bitCount = 0;
									byte pushData = thisByte;

									if (!frameHeader)
									{
										// Shift bytes by one, then push the new byte into the header array.
										for (int j = 4; j > 0; j--)
											recentBytes[j] = recentBytes[j - 1];

										recentBytes[0] = pushData;

										// Search for header, record the length of the data frame.
										if (recentBytes[3] == 'e' && recentBytes[2] == 'V')
										{
											// The length is big-endian, so bytes 0x01, 0x02 give
											// 258.
											int length = ((recentBytes[1] & 0xFF) << 8) + (recentBytes[0] & 0xFF);

											// The frame (leading byte plus data) has to fit into frameBuffer. A
											// length below 2 holds no command and status: the header is dropped
											// and the search goes on.
											if (length >= 2 && length < frameBuffer.length)
											{
												frameLength = length;
												framePos = 0;
												frameHeader = true;
											}
										}
									}

									// Dump 8-bit bytes into a new data array and decode it.
									if (frameHeader)
									{
										if (frameLength >= 2)
										{
											// The low length byte falls through in the same pass
											// and lands in index 0. The payload fills
											// 1..frameLength, so length 3 fills 0..3 and the next
											// byte is the checksum.
											if (framePos < (frameLength + 1))
											{
												frameBuffer[framePos] = pushData;
												framePos++;
											}
											else
											{
												if (framePos == frameLength + 1) // Indicates that this is a checksum byte.
												{
													// Build a checksum byte from the header.
													byte chk = (byte) (0x33 ^ (recentBytes[1] & 0xFF) ^ (recentBytes[0] & 0xFF));

													// XOR the data frame to complete the checksum byte.
													for (int h = 0; h < frameLength; h++)
														chk ^= frameBuffer[h + 1];

													// A mismatched frame is dropped without a message.
													// Either way the decoder returns to header search.
													if (chk == pushData)
													{
														// Checksum is valid, pass the data up the chain
														byte checkSum = (byte) (pushData ^ 0x65 ^ 0x56 ^ frameLength ^ 0xa6 ^ 0xaa ^ 0xFF);
														byte[] payload = CryptoUtil.extractPayload(frameBuffer, 1, frameLength);
														if (verbose)
															Log.d("AudioRecordThread", "frame " + Arrays.toString(payload));
														handler.obtainMessage(65281, 15, checkSum, payload).sendToTarget();
													}

													frameLength = 0;
													framePos = 0;
													frameHeader = false;
												}
											}
										}
									}
								}
							}
						}
						// Any long interval ends the current measurement.
						pulse = 0;
					}
					else
					{
						// After the first short interval pulse keeps counting, so the next
						// crossing measures both halves: 3 + 3 gives 6, a 0 bit.
						if (pendingLevel == 0)
						{
							pendingLevel = 1;
						}
						else
						{
							// If state is already digital HIGH, reset and start over.
							pendingLevel = 0;
							pulse = 0;
							bitCount = 0;
						}
					}
				}
			}

			// pulse stops at 50, so a long silence stays above 8 and resets the decoder at the
			// next crossing.
			if (pulse < 50)
				pulse++;

			twicePrevious = previous;
			previous = current;
		}
	}

	/**
	 * Returns the decoder to header search. These fields are static, so this affects every
	 * instance.
	 */
	public final void resetFrame()
	{
		frameLength = 0;
		framePos = 0;
		frameHeader = false;
	}
}
