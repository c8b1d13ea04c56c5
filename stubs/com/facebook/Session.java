/*
 * Stand-in for the Facebook SDK 3 Session: a plain in-memory sign-in of one stand-in user, no
 * network and no login UI. Opening goes CREATED -> OPENING -> OPENED on the main looper, unless a
 * login activity result (DEFAULT_AUTHORIZE_ACTIVITY_CODE) other than RESULT_OK arrives first
 * (CLOSED_LOGIN_FAILED). New permissions are granted as OPENED_TOKEN_UPDATED; closing gives CLOSED.
 * The token and permissions are cached in SharedPreferences, so a new Session finds them as
 * CREATED_TOKEN_LOADED. The app id is the manifest's com.facebook.sdk.ApplicationId meta-data.
 * State changes reach the callbacks on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static Session sActive = null;

	private final SharedPreferences cache;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private String token;

	public Session(Context context) {
		cache = context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		applicationId = applicationId(context);
		token = cache.getString("token", null);
		if (token != null) {
			permissions.addAll(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	static String applicationId(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		setState(SessionState.OPENING);
		post(() -> {
			if (state != SessionState.OPENING)
				return;
			if (token == null) {
				token = "stand-in-" + UUID.randomUUID();
				permissions.add("public_profile");
			}
			save();
			setState(SessionState.OPENED);
		});
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		post(() -> {
			for (String permission : request.permissions)
				if (!permissions.contains(permission))
					permissions.add(permission);
			save();
			setState(SessionState.OPENED_TOKEN_UPDATED);
		});
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		if (state == SessionState.OPENING && resultCode != Activity.RESULT_OK)
			setState(SessionState.CLOSED_LOGIN_FAILED);
		return true;
	}

	public void closeAndClearTokenInformation() {
		cache.edit().clear().apply();
		token = null;
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	private void save() {
		cache.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).apply();
	}

	private void setState(final SessionState newState) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			post(() -> callback.call(this, newState, null));
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getAccessToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		/**
		 * The activity is ignored here; the SDK's OpenRequest keeps it to start the login.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * The behavior is dropped in this stub, unlike the SDK, which stores it for the login it
		 * starts.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		/**
		 * The activity is ignored, and the permissions are granted in requestNewPublishPermissions
		 * without any dialog.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}
}
