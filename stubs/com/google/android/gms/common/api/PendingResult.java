/*
 * Stand-in for Google Play services' PendingResult (play-services-base). The stand-in's calls
 * finish at once; the result reaches its callback on the main looper, as the library delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
	}
}
