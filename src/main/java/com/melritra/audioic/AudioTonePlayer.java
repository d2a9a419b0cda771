/*
 * Streams 44.1 kHz 16-bit stereo PCM through an AudioTrack on its own thread. It writes silence
 * until bytes are queued, then plays them as a square-wave bit stream. encodeBytes builds the
 * whole interleaved sample array and marks it pending. The run loop sees the volatile flag, and
 * flushPending writes the array out in buffer-sized chunks before the loop goes back to silence.
 * encodeBytes and flushPending lock the same object, so a flush never reads a half-built array.
 */
package com.melritra.audioic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

final class AudioTonePlayer extends Thread {
    private AudioTrack audioTrack;

    private Handler messageHandler;
    /**
     * Idle buffer of zeros, written whenever nothing is pending; flushPending also copies it to
     * pad the final partial chunk.
     */
    private short[] sampleBuffer;

    /**
     * Volatile so the player thread sees a flag set by the thread calling encodeBytes.
     */
    private volatile boolean hasPending = false;
    private volatile boolean running = true;

    /**
     * Interleaved left/right samples from the latest encodeBytes call; a second call before a
     * flush replaces the first.
     */
    private short[] pendingSamples = null;
    /**
     * Static, so every instance shares it and each constructor call overwrites it.
     */
    private static boolean invert = false;
    /**
     * Frames per bit; encodeBytes writes samples[0] to samples[3] by fixed index, so its patterns
     * assume this is 4.
     */
    private static int samplesPerSymbol = 4;

    /**
     * Taken from getMinBufferSize and used as the number of shorts in every write.
     */
    private int bufferSize;

    public AudioTonePlayer(Handler handler, boolean invert) {
        this.messageHandler = handler;

        setInvert(invert);
    }

    @Override
    public final void run() {
        this.sampleBuffer = new short[50000];

        // audioTrack is created only here, so setAudible needs this thread to have reached this
        // point first.
        this.bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);

        // Sets the first bufferSize entries, the part written as idle output, to silence.
        for (int i = 0; i < bufferSize; i += 2) {
            this.sampleBuffer[i] = 0;
            this.sampleBuffer[(i + 1)] = 0;
        }

        this.audioTrack.play();

        // Sent once playback has started, telling the handler's thread the track is live.
        this.messageHandler.obtainMessage(65283, 31, -1).sendToTarget();

        while (this.running) {
            if (this.hasPending) {
                flushPending();
                continue;
            }

            this.audioTrack.write(this.sampleBuffer, 0, this.bufferSize);
        }

        // Reached after stopThread, once the current write returns.
        this.audioTrack.stop();
        this.audioTrack.release();

        super.run();
    }

    public static void setInvert(boolean invert) {
        AudioTonePlayer.invert = invert;
    }

    public static boolean getInvert() {
        return invert;
    }

    /**
     * Worked example with bufferSize 1000 and 2500 pending shorts: three chunks are written, from
     * offsets 0 and 1000, then 500 tail samples followed by 500 zeros.
     */
    private synchronized void flushPending() {
        int i = 0;
        short[] tempSampleBuffer = new short[bufferSize];
        System.arraycopy(this.sampleBuffer, 0, tempSampleBuffer, 0, bufferSize);

        if ((this.pendingSamples == null) || (this.pendingSamples.length == 0)) {
            this.hasPending = false;
            return;
        }

        int pendingLength = this.pendingSamples.length;
        int chunkCount = 0;
        int remaining = 0;

        // With fewer shorts than one buffer, a single padded chunk is written.
        if (pendingLength / bufferSize > 0) {
            chunkCount = pendingLength / bufferSize;
            remaining = pendingLength;
        } else if (pendingLength / bufferSize == 0) {
            chunkCount = (pendingLength / bufferSize) + 1;
            remaining = pendingLength;
        }
        // The trailing partial chunk is written over a copy of the idle buffer.
        if (pendingLength % bufferSize > 0) {
            System.arraycopy(this.pendingSamples, pendingLength - pendingLength % bufferSize, tempSampleBuffer, 0, pendingLength % bufferSize);
            chunkCount = (pendingLength / bufferSize) + 1;
            remaining = pendingLength;
        }

        while (i < chunkCount) {
            // Full chunks come straight from pendingSamples; once fewer than bufferSize remain,
            // the padded copy is written instead.
            if (remaining < bufferSize) {
                this.audioTrack.write(tempSampleBuffer, 0, bufferSize);
            } else {
                this.audioTrack.write(this.pendingSamples, pendingLength - remaining, bufferSize);
                remaining -= bufferSize;
            }
            i++;
        }
        this.pendingSamples = null;
        this.hasPending = false;
    }

    /**
     * Each byte becomes ten 4-frame symbols; the very first symbol starts at +1 because samples
     * begins at 0.
     */
    public final synchronized void encodeBytes(byte[] data) {
        if (data == null) {
            return;
        }
        int symbolSample = 0;
        int symbolLength = samplesPerSymbol;
        byte currentByte = 0;
        int bitIndex = 0;
        BitState bitState = BitState.STARTBIT;

        byte previousBit = 1;
        int byteIndex = 0;
        int byteCount = data.length;

        float[] samples = new float[samplesPerSymbol];
        // 10 bits times 4 frames gives 40 frames per byte, doubled for two channels, so 3 bytes
        // give 240 shorts.
        short[] samplesOut = new short[(byteCount * 40 << 1)];

        for (int i = 0; i < samplesOut.length; i += 2) {
            // A symbol ends after 4 frames; after the stop bit (bitIndex 10), a new byte starts.
            if (symbolSample >= symbolLength) {
                bitState = bitIndex >= 10 ? BitState.STARTBIT : BitState.NEXTBIT;
            }

            switch (bitState) {

                case STARTBIT:
                    currentByte = data[byteIndex++];
                    // Wraps so the read index stays in range after the last byte.
                    if (byteIndex >= byteCount) {
                        byteIndex = 0;
                    }
                    bitIndex = 0;
                    // fall through

                case NEXTBIT: {
                    // Frame: start bit (0), eight data bits LSB first, stop bit (1)
                    byte bit;
                    if (bitIndex == 0) {
                        bit = 0;
                    } else if (bitIndex >= 9) {
                        bit = 1;
                    } else {
                        bit = (byte) (currentByte >> bitIndex - 1 & 0x1);
                    }
                    // Each symbol starts at the opposite of the previous symbol's last level.
                    // Across the four cases, it also flips halfway exactly when the previous bit
                    // was 0.
                    if (bit == previousBit) {
                        if (bit == 0) {
                            for (int j = 0; j < samplesPerSymbol; j++) {
                                if (samples[3] == 1.0F) {
                                    samples[0] = -1.0F;
                                    samples[1] = -1.0F;
                                    samples[2] = 1.0F;
                                    samples[3] = 1.0F;
                                } else {
                                    samples[0] = 1.0F;
                                    samples[1] = 1.0F;
                                    samples[2] = -1.0F;
                                    samples[3] = -1.0F;
                                }
                            }
                        } else {
                            for (int j = 0; j < samplesPerSymbol; j++) {
                                if (samples[3] == 1.0F) {
                                    samples[j] = -1.0F;
                                } else {
                                    samples[j] = 1.0F;
                                }
                            }
                        }
                    } else {
                        if (bit == 0) {
                            for (int j = 0; j < samplesPerSymbol; j++) {
                                if (samples[3] == 1.0F) {
                                    samples[j] = -1.0F;
                                } else {
                                    samples[j] = 1.0F;
                                }
                            }
                        } else {
                            for (int j = 0; j < samplesPerSymbol; j++) {
                                if (samples[3] == 1.0F) {
                                    samples[0] = -1.0F;
                                    samples[1] = -1.0F;
                                    samples[2] = 1.0F;
                                    samples[3] = 1.0F;
                                } else {
                                    samples[0] = 1.0F;
                                    samples[1] = 1.0F;
                                    samples[2] = -1.0F;
                                    samples[3] = -1.0F;
                                }
                            }
                        }
                    }
                    previousBit = bit;
                    bitIndex++;
                    // SAMEBIT falls to default, so the next three frames reuse these levels.
                    bitState = BitState.SAMEBIT;
                    symbolSample = 0;
                    symbolLength = samplesPerSymbol;
                    break;
                }

                default:
                    break;
            }
            // The left channel gets the level scaled to full 16-bit range, and the right gets its
            // negation.
            samplesOut[i] = (short) (samples[(symbolSample % samplesPerSymbol)] * 32767.0F);
            samplesOut[(i + 1)] = (short) (samples[(symbolSample % samplesPerSymbol)] * -32767.0F);
            symbolSample++;
        }

        this.pendingSamples = samplesOut;
        // Set after pendingSamples so the run loop never sees the flag with a stale array.
        this.hasPending = true;
    }

    public final void stopThread() {
        // Volatile, so the run loop sees the change on its next pass.
        this.running = false;
    }

    public final void setAudible(boolean audible) {
        float maxVol = AudioTrack.getMaxVolume();
        float minVol = AudioTrack.getMinVolume();
        if (audible) {
            this.audioTrack.setStereoVolume(maxVol, maxVol);
        } else {
            this.audioTrack.setStereoVolume(minVol, minVol);
        }
    }

    /**
     * encodeBytes uses STARTBIT, NEXTBIT and SAMEBIT as its per-symbol states.
     */
    enum BitState {
        STARTBIT,
        SAMEBIT,
        NEXTBIT,
        STOPBIT,
        STARTBIT_FALL,
        DECODE,
        DECODENEW
    }
}
