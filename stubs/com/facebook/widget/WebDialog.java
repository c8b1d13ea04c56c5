/*
 * Stand-in for the Facebook SDK 3 WebDialog (feed and app requests dialogs): a plain AlertDialog
 * that lists the dialog's parameters. Send keeps the post or the request in the in-memory Graph and
 * completes with its id (post_id, or request); Cancel or back completes with a
 * FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends AlertDialog {
	private WebDialog(BuilderBase builder) {
		super(builder.context);
		setTitle(builder.action);
		StringBuilder text = new StringBuilder();
		for (String key : builder.params.keySet())
			text.append(key).append(": ").append(builder.params.getString(key)).append('\n');
		setMessage(text);
		setButton(BUTTON_POSITIVE, "Send", (dialog, which) -> {
			Bundle values = new Bundle();
			boolean feed = builder.action.equals("feed");
			values.putString(feed ? "post_id" : "request",
					Request.store(feed ? "stream" : "apprequest", feed ? "post_id" : "request_id", builder.params));
			builder.listener.onComplete(values, null);
		});
		setButton(BUTTON_NEGATIVE, "Cancel", (dialog, which) -> cancel());
		setOnCancelListener(dialog -> builder.listener.onComplete(new Bundle(), new FacebookOperationCanceledException()));
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase {
		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		BuilderBase(Context context, String action, Bundle params) {
			this.context = context;
			this.action = action;
			this.params = params;
		}

		public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase {
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, "feed", params);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase {
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, "apprequests", params);
		}
	}
}
