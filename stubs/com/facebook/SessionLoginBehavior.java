/* Stand-in for the Facebook SDK 3 SessionLoginBehavior; the stand-in sign-in shows no UI for any. */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
