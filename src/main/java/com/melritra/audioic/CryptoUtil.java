package com.melritra.audioic;

/**
 * Byte array helpers for building command frames and reading answer frames.
 */
final class CryptoUtil
{
	private CryptoUtil()
	{
	}

	/** Returns a new array holding src followed by b. */
	static byte[] appendByte(byte[] src, byte b)
	{
		return appendBytes(src, new byte[] {b});
	}

	/** Returns a new array holding src followed by bytes. */
	static byte[] appendBytes(byte[] src, byte[] bytes)
	{
		byte[] out = new byte[src.length + bytes.length];
		System.arraycopy(src, 0, out, 0, src.length);
		System.arraycopy(bytes, 0, out, src.length, bytes.length);
		return out;
	}

	/** Returns a copy of length bytes of src from start on. */
	static byte[] subBytes(byte[] src, int start, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(src, start, out, 0, length);
		return out;
	}

	/**
	 * Returns the payload of a decoded answer frame (command byte, status, data): length bytes
	 * of frame from start on, in the clear.
	 */
	static byte[] extractPayload(byte[] frame, int start, int length)
	{
		return subBytes(frame, start, length);
	}
}
