/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which is
 * not part of this repository. No network: register makes a registration id in memory from the
 * sender id and the package; getMessageType reads the push intent's "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** Set by a test to make the next register calls fail as the service would. */
	public static volatile boolean sFailRegister = false;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
			throw new IOException("MISSING_SENDER");
		if (sFailRegister)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return mContext.getPackageName() + ":" + String.join(",", senderIds);
	}

	/** A push without the extra is a plain message. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
