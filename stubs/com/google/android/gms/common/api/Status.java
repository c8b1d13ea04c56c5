/*
 * Stand-in for Google Play services' Status (play-services-base). The stand-in's results extend
 * it, so each result is its own status: code 0 is success, any other code a failure.
 */
package com.google.android.gms.common.api;

public class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	public boolean isSuccess() {
		return mStatusCode == 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
