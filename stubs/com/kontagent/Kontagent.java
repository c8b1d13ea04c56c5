/*
 * Stand-in for the Kontagent analytics SDK, which is not part of this repository. Nothing is sent
 * anywhere: each call is kept in memory, in order, so a test can read what would have been sent.
 */
package com.kontagent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Kontagent {
	/** Each call as { method name, its arguments... }. */
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	public static void enableDebug() {
		calls.add(new Object[] { "enableDebug" });
	}

	public static void disableDebug() {
		calls.add(new Object[] { "disableDebug" });
	}

	public static void startSession(String apiKey, Context context, String mode) {
		calls.add(new Object[] { "startSession", apiKey, context, mode });
	}

	public static void customEvent(String name, Map<String, String> params) {
		calls.add(new Object[] { "customEvent", name, params });
	}

	public static void revenueTracking(int value, Map<String, String> params) {
		calls.add(new Object[] { "revenueTracking", value, params });
	}

	public static void sendDeviceInformation(Map<String, String> params) {
		calls.add(new Object[] { "sendDeviceInformation", params });
	}

	public static void stopSession() {
		calls.add(new Object[] { "stopSession" });
	}
}
