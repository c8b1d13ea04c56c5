/*
 * Stand-in for the AdX tracking SDK, which is not part of this repository. Nothing is sent
 * anywhere: each call is kept in memory, in order, so a test can read what would have been sent.
 */
package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdXConnect {
	/** Each call as { method name, its arguments... }. */
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	public static void getAdXConnectInstance(Context context, boolean update, int debug) {
		calls.add(new Object[] { "connect", context, update, debug });
	}

	public static void getAdXConnectEventInstance(Context context, String event, String price, String currency) {
		calls.add(new Object[] { "event", context, event, price, currency });
	}
}
