/*
 * Wraps android.util.Log under one fixed tag; debug and warn fill "{}" placeholders from their
 * arguments, while the other calls log their text as given. The constructor is package-private, so
 * instances come from XLoggerFactory.
 */
package com.galnenix.plugins;

import android.util.Log;

import java.util.Arrays;

/**
 * Logger over android.util.Log. Each "{}" in a message is replaced by the next argument.
 */
public class XLogger {
	private final String mTag;

	XLogger(String tag) {
		mTag = tag;
	}

	/**
	 * Arguments fill placeholders left to right. Extra arguments are dropped and extra
	 * placeholders stay literal, so format("a {} b {}", 1) gives "a 1 b {}" and format("x {}", 1,
	 * 2) gives "x 1".
	 */
	private static String format(String message, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = message.indexOf("{}", from);
			if (at < 0)
				break;
			sb.append(message, from, at).append(arg);
			from = at + 2;
		}
		return sb.append(message.substring(from)).toString();
	}

	public void log(String message) {
		Log.i(mTag, message);
	}

	public void debug(String message, Object... args) {
		Log.d(mTag, format(message, args));
	}

	public void warn(String message, Object... args) {
		Log.w(mTag, format(message, args));
	}

	public void warn(String message, Throwable throwable) {
		Log.w(mTag, message, throwable);
	}

	public void error(String message, Throwable throwable) {
		Log.e(mTag, message, throwable);
	}

	/** Logs entry to the calling method with its arguments. */
	public void entry(Object... args) {
		Log.v(mTag, "entry " + Thread.currentThread().getStackTrace()[2].getMethodName() + Arrays.toString(args));
	}
}
