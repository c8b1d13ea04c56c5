/*
 * Stand-in for the Facebook SDK 3 RequestAsyncTask: runs Graph requests against the in-memory
 * stand-in Graph and gives each answer to its callback on the main looper, as the real task does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public void execute() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (Request request : requests)
				request.complete();
		});
	}
}
