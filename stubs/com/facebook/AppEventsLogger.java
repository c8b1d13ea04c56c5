/* Stand-in for the Facebook SDK 3 AppEventsLogger: app activations are kept in memory, not sent. */
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
	/** The app id of each activateApp call, in order (a test reads it). */
	public static final List<String> activations = new ArrayList<String>();

	public static void activateApp(Context context) {
		activations.add(Session.applicationId(context));
	}
}
