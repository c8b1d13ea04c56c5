/*
 * Sends the install referrer broadcast and checks that InstallReferrerBroadcastReceiver forwards
 * it to each receiver class named in the application meta-data under INSTALL_REFERRER_PREFIX.
 * Referrer stores the intent it gets in the static received, so a test can tell whether forwarding
 * happened. NoDefaultCtor has only an int constructor, so it cannot be built without arguments.
 */
package com.galnenix.plugins.ajt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The install referrer broadcast as Android delivers it to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerBroadcastReceiverTest {
	/**
	 * Static because the forwarded receiver instances are created by
	 * InstallReferrerBroadcastReceiver, not by the test.
	 */
	static Intent received;

	public static class Referrer extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	public static class NoDefaultCtor extends Referrer {
		public NoDefaultCtor(int unused) {}
	}

	private static void send(String... receivers) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		for (String name : receivers)
			meta.putString(InstallReferrerBroadcastReceiver.INSTALL_REFERRER_PREFIX + name, name);
		// Reset before every send, so a null afterwards means that no receiver got the intent.
		received = null;
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x");
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forwardsToNamedReceiver() throws Exception {
		send(Referrer.class.getName());
		assertEquals("utm_source=x", received.getStringExtra("referrer"));
	}

	@Test
	public void skipsMissingClassAndLogsOneWithoutDefaultCtor() throws Exception {
		// The missing class is skipped without a log line at index 0. The class without a default
		// constructor is logged as failed under the receiver's class-name tag, and neither one
		// receives the intent.
		send("com.galnenix.Missing", NoDefaultCtor.class.getName());
		assertNull(received);
		assertEquals("Failed to instantiate " + NoDefaultCtor.class.getName(),
			ShadowLog.getLogsForTag(InstallReferrerBroadcastReceiver.class.getName()).get(0).msg);
	}
}
