/*
 * Debug helpers that copy messages to logcat and to files under DEBUG_PATH. logSource overwrites a
 * named file with raw bytes, while log appends a timestamped line to a shared debugLog file. Write
 * errors are caught and reported instead of being thrown.
 */
package com.melritra.audioic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil
{
	public static final String TAG = DebugUtil.class.getSimpleName();
	public static final boolean DEBUG = true;

	public static final String DEBUG_PATH = "/sdcard/melritra";

	public static void logSource(byte[] source, String filename)
	{
		File dir = new File(DEBUG_PATH);

		if (!dir.exists())
			dir.mkdir();

		try
		{
			// filename is appended to DEBUG_PATH with no separator, so it must begin with one.
			try (FileOutputStream fos = new FileOutputStream(DEBUG_PATH + filename))
			{
				fos.write(source, 0, source.length);
			}
		}
		catch (Exception e)
		{
			log(TAG, e.getMessage());
		}
	}


	public static void logError(String tag, String message)
	{
		Log.e(tag, (message == null) ? "null" : message);
		log(tag, message);
	}

	public static void logDebug(String tag, String message)
	{
		Log.d(tag, (message == null) ? "null" : message);
		log(tag, message);
	}

	public static void log(String tag, String message)
	{
		File dir = new File(DEBUG_PATH);

		if (!dir.exists())
			dir.mkdir();

		try
		{
			StringBuilder sb = new StringBuilder();
			// Each line has the form time  |  tag  |  message, and a null message is written as
			// the text null.
			sb.append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date())).append("  |  ");
			sb.append(tag).append("  |  ");
			sb.append(message).append("\n");

			byte[] buf = sb.toString().getBytes();

			// Passing true opens the file in append mode, so earlier entries are kept.
			try (FileOutputStream fos = new FileOutputStream(DEBUG_PATH + "/debugLog", true))
			{
				fos.write(buf, 0, buf.length);
			}
		}
		catch (Exception e)
		{
			Log.e(tag, e.getMessage());
		}
	}
}
