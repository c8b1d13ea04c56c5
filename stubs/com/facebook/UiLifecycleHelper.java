/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: makes the active Session, listens to it while
 * the activity is resumed (not after onPause or onDestroy) and hands it the activity results.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
	}

	public void onResume() {
		Session.getActiveSession().addCallback(callback);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onDestroy() {
		onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	/** The stand-in Session lives in memory (its token in SharedPreferences): nothing to save. */
	public void onSaveInstanceState(Bundle outState) {
	}
}
