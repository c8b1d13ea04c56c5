/*
 * Stand-in for Google+ PlusShare (play-services-plus): builds the share intent for the Google+
 * app, with the content url and call-to-action as extras.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Collects everything into one ACTION_SEND intent aimed at a fixed app package; the launching
 * activity passed to the builder is ignored.
 */
public class PlusShare {
	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus")
				.setType("text/plain");

		public Builder(Activity launchingActivity) {
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setStream(Uri streamUri) {
			mIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri.toString());
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			Bundle action = new Bundle();
			action.putString("label", label);
			action.putString("url", uri.toString());
			action.putString("deepLinkId", deepLinkId);
			mIntent.putExtra("com.google.android.apps.plus.CALL_TO_ACTION", action);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
