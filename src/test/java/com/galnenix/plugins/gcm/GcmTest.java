/*
 * Robolectric tests that drive push handling end to end: each case builds a GCM RECEIVE broadcast,
 * lets the main looper run the receiver, then checks three things. These are the notification with
 * id 1, the calls NativeGame recorded and the rows in Database. GcmHelper's static flags, the
 * Database and the current context outlive a test, so setUp and tearDown put them back each time.
 * The cases cover registration, chat text while the game runs or not, blocked senders, match
 * commands, picture thumbnails and GCM control messages.
 */
package com.galnenix.plugins.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.galnenix.AppActivity;
import com.galnenix.obscure.R;
import com.galnenix.plugins.Database;
import com.galnenix.plugins.LocalNotification;
import com.galnenix.plugins.Platform;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import game.NativeGame;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Drains, then clears, the recorded native calls, so await and methods in this test only
		// see calls made by this test.
		NativeGame.drain();
		NativeGame.clear();
		// Each test starts as if the game runs with no chat open; the queueing and open-chat cases
		// change these themselves.
		GcmHelper.gameRunning = true;
		GcmHelper.currentChatPid = "";
	}

	@After
	public void tearDown() {
		// The database, context and register flag are static and would leak into the next test
		// without this reset.
		Database.close();
		Platform.setCurrentContext(null);
		GoogleCloudMessaging.sFailRegister = false;
	}

	/** Delivers the push as GCM does and returns the ticker of the notification it raised, or null. */
	private String push(String type, String message, String... extras) {
		Platform.setCurrentContext(app);
		// Clears earlier notifications so the lookup of id 1 below can only find one raised by
		// this push.
		LocalNotification.clearAllNotifications();
		// The category must be the app's package, or the broadcast does not match the receiver's
		// filter.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		intent.putExtra("uuid", "m1").putExtra("sender", "s1").putExtra("name", "Sam");
		intent.putExtra("type", type).putExtra("message", message);
		// Extras come as name, value pairs, so ("message_type", X) adds one extra; an odd count
		// would read past the end.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendOrderedBroadcast(intent, null);
		// The receiver's work is posted to the main looper; without idling, no notification or
		// native call would exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Every path must release the wake lock the receiver took, including pushes that raise
		// nothing.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
		return n == null ? null : n.tickerText.toString();
	}

	private String says(int res) {
		return "Sam " + app.getString(res);
	}

	@Test
	public void registersWithTheSenderIdSetting() {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		GcmHelper.register();
		// The success message is the package name, a colon and the pgs_app_id string, e.g.
		// "com.x:123".
		assertEquals(app.getPackageName() + ":" + activity.getString(R.string.pgs_app_id), NativeGame.await("onRegisterSuccess"));
		GoogleCloudMessaging.sFailRegister = true;
		GcmHelper.register();
		// With registration forced to fail, the failure callback carries an empty message.
		assertEquals("", NativeGame.await("onRegisterFailed"));
	}

	@Test
	public void forwardsTextWhileRunningAndSkipsTheOpenChat() throws Exception {
		assertEquals(says(R.string.notification_message), push("text", "hi"));
		JSONObject json = new JSONObject(NativeGame.await("onNewMessage"));
		assertEquals("hi", json.getString("message"));
		assertEquals("s1", json.getString("sender"));
		// A message starting with %%sticker is announced with the sticker text rather than the
		// message text.
		assertEquals(says(R.string.notification_sticker), push("text", "%%sticker1"));
		GcmHelper.setCurrentChat("s1", "Sam");
		NativeGame.clear();
		// Once the sender's chat is open, no notification is raised, yet the message still reaches
		// the game as one onNewMessage call.
		assertNull(push("text", "hi"));
		assertEquals("[onNewMessage]", NativeGame.methods().toString());
	}

	@Test
	public void queuesWhileNotRunningAndDropsBlockedSenders() throws Exception {
		GcmHelper.gameRunning = false;
		// While the game is not running, the message is still announced, and it is stored under
		// chatpending by its uuid for later.
		assertEquals(says(R.string.notification_message), push("text", "hi"));
		assertEquals("", NativeGame.await("onNewMessage"));
		assertEquals("hi", new JSONObject(Database.getItem("chatpending", "m1")).getString("message"));

		Database.removeItem("chatpending", "m1");
		// The blocked list holds an entry with a null id ahead of the sender, so that entry must
		// not stop the match on s1.
		Database.setItem("base", "blocked", "[{\"id\":null},{\"id\":\"s1\"}]".getBytes("UTF-8"));
		NativeGame.clear();
		assertNull(push("text", "hi"));
		// A blocked sender leaves no pending row, no notification and no native call.
		assertEquals("", Database.getItem("chatpending", "m1"));
		assertTrue(NativeGame.methods().isEmpty());
	}

	@Test
	public void commandsNotifyOnlyForHeldMatches() throws Exception {
		String match = "{\"cmd\":\"match\",\"uuid\":\"g1\",\"status\":";
		// A match command notifies only when the match uuid is held in the match table; g1 is not
		// held yet.
		assertNull(push("command", match + "4}"));
		Database.setItem("match", "g1", "{}".getBytes("UTF-8"));
		assertEquals(says(R.string.notification_expose), push("command", match + "4}"));
		assertEquals(says(R.string.notification_exposed), push("command", match + "5}"));
		// Status 6 raises nothing even for a held match, while 4, 5 and 7 each have their own
		// text.
		assertNull(push("command", match + "6}"));
		assertEquals(says(R.string.notification_unlock), push("command", match + "7}"));
		assertEquals(says(R.string.notification_rated), push("command", "{\"cmd\":\"rate\",\"uuid\":\"g1\"}"));
		assertNull(push("command", "{\"cmd\":\"rate\",\"uuid\":\"g2\"}"));

		LocalNotification.sendNotification(app, "g1", "x", "s1", "Sam");
		// A delete command for g1 removes the local notification stored for it.
		push("command", "{\"cmd\":\"delete\",\"uuid\":\"g1\"}");
		assertEquals(0, LocalNotification.get(app).length());
	}

	@Test
	public void savesPictureThumbnailsInsideTheirFolder() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		assertEquals(says(R.string.notification_picture), push("picture", "{\"uuid\":\"p1\",\"image\":\"" + image + "\"}"));
		assertTrue(new File(app.getCacheDir(), "thumbnail/p1.preview").length() > 0);
		// A uuid with ../ must not let the thumbnail land outside the thumbnail folder.
		push("picture", "{\"uuid\":\"../x\",\"image\":\"" + image + "\"}");
		assertFalse(new File(app.getCacheDir(), "x.preview").exists());
	}

	@Test
	public void acknowledgesSendErrorsAndDeletedMessages() {
		// Send-error and deleted control messages raise no notification and call nothing in the
		// game.
		assertNull(push(null, null, "message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR));
		assertNull(push(null, null, "message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
		assertTrue(NativeGame.methods().isEmpty());
	}
}
