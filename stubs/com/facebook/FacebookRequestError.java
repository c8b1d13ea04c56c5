/* Stand-in for the Facebook SDK 3 FacebookRequestError: the error a stand-in Graph request answers. */
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return errorMessage;
	}
}
