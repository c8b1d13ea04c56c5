/*
 * Tests the Kontagent and AdX trackers that CocosAStatsFactory builds, by checking the calls that
 * reach com.kontagent.Kontagent and AdXConnect. Both record each call as an Object array in a
 * static calls list. A Kontagent call array starts with the method name; a customEvent call then
 * holds the event name and a parameter map whose "data" entry is JSON. setUp clears both lists and
 * grc_incremented, so call indexes and launch state start fresh in every test.
 */
package com.galnenix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import com.AdX.tag.AdXConnect;
import com.galnenix.AppActivity;
import com.galnenix.plugins.ajt.AJavaTools;
import com.galnenix.plugins.astats.adx.AdX;
import com.galnenix.plugins.astats.cocos.CocosAStatsFactory;
import com.kontagent.Kontagent;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Kontagent and AdX trackers as native code creates and uses them; what reaches the SDKs. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	/**
	 * The key is passed as a name/value pair array.
	 */
	private static final String[] KEY = { "ASTATS_KONTAGENT_KEY", "k1" };
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		Kontagent.calls.clear();
		AdXConnect.calls.clear();
		AJavaTools.grc_incremented = false;
	}

	/**
	 * Turns the call list into one name per call, using the event name in place of "customEvent".
	 * This lets a whole sequence of calls be compared as one list.
	 */
	private static List<Object> names() {
		List<Object> r = new ArrayList<Object>();
		for (Object[] c : Kontagent.calls)
			r.add(c[0].equals("customEvent") ? c[1] : c[0]);
		return r;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> params(int i) {
		// Index 2 of a customEvent call holds its parameter map.
		return (Map<String, String>) Kontagent.calls.get(i)[2];
	}

	private static JSONObject data(int i) throws Exception {
		return new JSONObject(params(i).get("data"));
	}

	/**
	 * Overwrites the .gludebug file with the given text, which the factory reads for
	 * KONTAGENT_MODE.
	 */
	private static void gluDebug(String text) throws Exception {
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".gludebug"));
		w.write(text);
		w.close();
	}

	@Test
	public void kontagentStartsSessionAndStops() throws Exception {
		com.galnenix.plugins.astats.kontagent.Kontagent k = CocosAStatsFactory.createKontagent(KEY, true, false);
		k.startSession();
		k.stopSession();

		// Creating the tracker already opens a session: disableDebug, startSession, APP_START,
		// SESSION_START, device information. The explicit startSession repeats startSession and
		// SESSION_START. stopSession sends SESSION_STOP before the SDK's stopSession.
		assertEquals(Arrays.asList("disableDebug", "startSession", "APP_START", "SESSION_START", "sendDeviceInformation",
			"startSession", "SESSION_START", "SESSION_STOP", "stopSession"), names());
		// startSession receives the key's value, the activity and the mode "production".
		assertEquals(Arrays.asList("startSession", "k1", activity, "production"), Arrays.asList(Kontagent.calls.get(1)));
		assertEquals("APP_START", params(2).get("st2"));
		JSONObject start = data(3);
		// jb follows the tracker's second argument: it is "1" here and "0" in the event test,
		// where false is passed.
		assertEquals("1", start.getString("jb"));
		assertEquals("1.0", start.getString("ver"));
		assertEquals(Build.MODEL, start.getString("device_version"));
		assertEquals(Locale.getDefault().getLanguage(), start.getString("language"));
		assertTrue(start.has("os_version") && start.has("country") && start.has("aid"));
		// glu_device appears only when a .gludebug file exists, and the APP_START event carries no
		// language field.
		assertFalse(start.has("glu_device") || data(2).has("language"));
	}

	@Test
	public void debugFileTurnsOnTestModeOnlyForTest() throws Exception {
		gluDebug("KONTAGENT_MODE=live");
		CocosAStatsFactory.createKontagent(KEY, false, false);
		// A .gludebug file asking for live mode still gives production, but it marks the device
		// with glu_device "1". Only KONTAGENT_MODE=test switches the mode.
		assertEquals("production", Kontagent.calls.get(1)[3]);
		assertEquals("1", data(3).getString("glu_device"));

		Kontagent.calls.clear();
		gluDebug("KONTAGENT_MODE=test");
		CocosAStatsFactory.createKontagent(KEY, false, false);
		assertEquals("test", Kontagent.calls.get(1)[3]);
	}

	@Test
	public void callerPairsWinOverBuilderValues() throws Exception {
		// The caller's pairs replace the builder's values: country becomes "XX" and ver becomes
		// "9". The trailing "odd" has no value, so it is dropped.
		CocosAStatsFactory.createKontagent(KEY, true, new String[] { "country", "XX", "odd" }, new String[] { "ver", "9" });
		assertEquals("enableDebug", Kontagent.calls.get(0)[0]);
		JSONObject start = data(3);
		assertEquals("XX", start.getString("country"));
		assertEquals("9", start.getString("ver"));
		assertFalse(start.has("odd"));
	}

	@Test
	public void eventDataJoinedGivenOrDropped() throws Exception {
		com.galnenix.plugins.astats.kontagent.Kontagent k = CocosAStatsFactory.createKontagent(KEY, false, false);
		Kontagent.calls.clear();
		// The first array's pairs become top-level parameters, and the second array's pairs are
		// joined into the data JSON with the builder fields, such as jb. The next call shows that
		// a caller-supplied data entry is kept raw instead.
		k.logEvent("E", new String[] { "st1", "S" }, new String[] { "lvl", "3" });
		k.logEvent("F", new String[] { "data", "raw" }, new String[] { "lvl", "3" });
		// A 1000-character value replaces the data with {"dropped_data":true}, while the revenue
		// amount 199 is still passed.
		k.trackRevenue(199, null, new String[] { "big", new String(new char[1000]).replace('\0', 'x') });

		assertEquals("S", params(0).get("st1"));
		assertEquals("3", data(0).getString("lvl"));
		assertEquals("0", data(0).getString("jb"));
		assertEquals("raw", params(1).get("data"));
		assertEquals(Arrays.asList("revenueTracking", 199), Arrays.asList(Kontagent.calls.get(2)).subList(0, 2));
		assertEquals("{\"dropped_data\":true}", params(2).get("data"));
	}

	@Test
	public void adxFirstLaunchThenLaterLaunch() {
		CocosAStatsFactory.createAdX();
		AdX.logEvent("Level");
		AdX.trackRevenueInUsd(0.99);
		// Clearing the flag makes the second createAdX count as a new run, so it is treated as a
		// later launch.
		AJavaTools.grc_incremented = false;
		CocosAStatsFactory.createAdX();

		// The first launch connects with false and 0 and then logs a Launch event with empty
		// fields. The later launch's connect call carries true in the same position.
		assertEquals(Arrays.asList("connect", activity, false, 0), Arrays.asList(AdXConnect.calls.get(0)));
		assertEquals(Arrays.asList("event", activity, "Launch", "", ""), Arrays.asList(AdXConnect.calls.get(1)));
		assertEquals("Level", AdXConnect.calls.get(2)[2]);
		// Revenue is sent as a Sale event with the amount as text and the currency USD.
		assertEquals(Arrays.asList("event", activity, "Sale", "0.99", "USD"), Arrays.asList(AdXConnect.calls.get(3)));
		assertEquals(true, AdXConnect.calls.get(4)[2]);
	}

	@Test
	public void astatsInitSetsDebug() {
		AStats.init(true);
		AStats.log("on");
		assertTrue(AStats.isDebug());
		AStats.init(false);
		assertFalse(AStats.isDebug());
	}
}
