/*
 * Tests AJavaTools statics with an AppActivity set up: the advertising id, the DEBUG flag, root
 * detection and the run count. setUp clears the private static advertisingInfo by reflection and
 * resets grc_incremented. This way every test starts without a loaded id and without a counted
 * run.
 */
package com.galnenix.plugins.ajt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.galnenix.AppActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsTest {
	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		Field info = AJavaTools.class.getDeclaredField("advertisingInfo");
		info.setAccessible(true);
		info.set(null, null);
		AJavaTools.grc_incremented = false;
	}

	@Test
	public void initReadsAdvertisingIdOnItsOwnThread() throws Exception {
		// These are the id and the limit-tracking flag that AdvertisingIdClient hands back in this
		// test.
		AdvertisingIdClient.sId = "ad-1";
		AdvertisingIdClient.sLimitAdTracking = true;
		// Before init, the getters give an empty id and a false flag.
		assertEquals("", AJavaTools.getAdvertisingID());
		assertFalse(AJavaTools.getAdvertisingIDOptOutFlag());

		AJavaTools.init(false);
		// The id is expected to arrive on another thread, so the test polls for up to 200 × 50 ms
		// = 10 s until the opt-out flag turns true.
		for (int i = 0; i < 200 && !AJavaTools.getAdvertisingIDOptOutFlag(); i++)
			Thread.sleep(50);
		assertEquals("ad-1", AJavaTools.getAdvertisingID());
		assertTrue(AJavaTools.getAdvertisingIDOptOutFlag());
		assertFalse(AJavaTools.DEBUG);
	}

	@Test
	public void debugFromArgumentOrDebugFile() throws Exception {
		AJavaTools.init(true);
		assertTrue(AJavaTools.DEBUG);
		assertFalse(AJavaTools.isGluDebug());

		// A .gludebug file in external storage turns DEBUG on even when init is given false, and
		// isGluDebug then reports true.
		new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile();
		AJavaTools.init(false);
		assertTrue(AJavaTools.DEBUG);
		assertTrue(AJavaTools.isGluDebug());
	}

	@Test
	public void rootedOnlyWithListedPackage() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.game";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		// A package that is not on the list leaves the device unrooted. Installing a listed
		// package name makes isDeviceRooted true.
		assertFalse(AJavaTools.isDeviceRooted());

		p.packageName = "eu.chainfire.supersu";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		assertTrue(AJavaTools.isDeviceRooted());
	}

	@Test
	public void runCountRaisedOncePerProcess() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ajt", 0);
		prefs.edit().putInt("runcount", 4).commit();
		// The stored count is 4. The first call raises it to 5 and saves it, and the second call
		// returns 5 again without raising it, because grc_incremented is now set.
		assertEquals(5, AJavaTools.GetRunCount());
		assertEquals(5, AJavaTools.GetRunCount());
		assertEquals(5, prefs.getInt("runcount", 0));
	}
}
