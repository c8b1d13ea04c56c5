/* Stand-in for the Facebook SDK 3 FacebookOperationCanceledException: the user cancelled a dialog. */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException() {
		super("cancelled");
	}
}
