/*
 * Tests the static Facebook entry points with a Robolectric AppActivity, reading every result from
 * NativeGame. sent drains NativeGame and filters its private sReceived list under the class lock,
 * while await gives one method's message. reset clears the private fbHandle and the active session
 * to act like a new process. clear drains and then empties the messages, so a test only sees what
 * comes after it. The tests cover login, post and request dialogs, permissions, FQL queries, and
 * forwarding of the activity lifecycle. They also cover calls made before Init or while logged
 * out, which must leave no trace.
 */
package com.galnenix.plugins.fb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.galnenix.AppActivity;
import com.galnenix.obscure.R;

import game.NativeGame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private ActivityController<AppActivity> app;

	@Before
	public void setUp() throws Exception {
		// reset runs before the activity is built and clear runs after it, so a test starts
		// without a session or any startup messages.
		reset();
		app = Robolectric.buildActivity(AppActivity.class).setup();
		clear();
	}

	/** Forgets Init's handle and the active session, as a new process would. */
	private static void reset() throws Exception {
		Field handle = Facebook.class.getDeclaredField("fbHandle");
		handle.setAccessible(true);
		handle.set(null, null);
		Session.setActiveSession(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clear() {
		NativeGame.drain();
		NativeGame.clear();
	}

	private static void login() {
		Facebook.Init();
		Facebook.Login(true);
		idle();
	}

	/** The messages the native side received for method, in order. */
	@SuppressWarnings("unchecked")
	private static List<String> sent(String method) throws Exception {
		NativeGame.drain();
		Field received = NativeGame.class.getDeclaredField("sReceived");
		// sReceived holds pairs of method name and message. The list is read under the NativeGame
		// class lock.
		received.setAccessible(true);
		List<String> ret = new ArrayList<String>();
		synchronized (NativeGame.class) {
			for (String[] m : (List<String[]>) received.get(null))
				if (m[0].equals(method))
					ret.add(m[1]);
		}
		return ret;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void callsBeforeInitAndWhileLoggedOutDoNothing() throws Exception {
		Facebook.Request("{}");
		// Init is called off the main thread and the looper is not idled, so the Login below still
		// finds nothing set up.
		Thread init = new Thread(Facebook::Init);
		init.start();
		init.join();
		Facebook.Login(true); // the UI thread has not run Init yet
		idle();
		Facebook.Post("{\"message\":\"Hi\"}", false);
		Facebook.RequestPermission("publish_actions");
		idle();
		assertFalse(Facebook.IsLoggedIn());
		assertFalse(Facebook.HasPermission("public_profile"));
		// While logged out, all three getters give empty strings rather than null.
		assertEquals("", Facebook.GetAppID() + Facebook.GetAccessToken() + Facebook.GetUserInfo("id"));
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		// None of these calls may send anything to native code.
		assertEquals(new ArrayList<String>(), NativeGame.methods());
	}

	@Test
	public void loginSendsOpenedOnceAndLogoutClears() throws Exception {
		login();
		// Login sends OPENING and then OPENED. The pause and resume below must not send them
		// again.
		assertEquals(Arrays.asList("OPENING", "OPENED"), sent("onFacebookLoginComplete"));
		assertEquals("success", NativeGame.await("onUserInfoRetreivalComplete"));
		assertTrue(Facebook.IsLoggedIn());
		assertEquals(app.get().getString(R.string.fb_app_id), Facebook.GetAppID());
		String token = Facebook.GetAccessToken();
		assertFalse(token.isEmpty());
		assertFalse(Facebook.GetUserInfo("id").isEmpty() || Facebook.GetUserInfo("name").isEmpty()
				|| Facebook.GetUserInfo("username").isEmpty());
		// Unlike id, name and username, the email comes back empty.
		assertEquals("", Facebook.GetUserInfo("email"));
		clear();
		app.pause().resume();
		idle();
		assertFalse(NativeGame.methods().contains("onFacebookLoginComplete"));

		reset(); // a new session finds the cached token
		Facebook.Init();
		// Login(false) reuses the cached token. After Logout it leaves the session closed, as the
		// last block shows.
		Facebook.Login(false);
		idle();
		assertEquals(token, Facebook.GetAccessToken());
		Facebook.Logout();
		idle();
		assertFalse(Facebook.IsLoggedIn());
		// Logout leaves the implementation instance with a null token and empty user info.
		assertNull(FacebookImpl.mInstance.GetAccessToken());
		assertEquals("", FacebookImpl.mInstance.GetUserInfo("id"));
		reset(); // the cached token is gone
		Facebook.Init();
		Facebook.Login(false);
		idle();
		assertFalse(Facebook.IsLoggedIn());
	}

	@Test
	public void postDialogSendGivesPostIdCancelCancelled() throws Exception {
		login();
		clear();
		Facebook.Post("{\"message\":\"Hello\",\"n\":5}", true);
		// The dialog lists each JSON field as "key: value".
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("n: 5"));
		click(AlertDialog.BUTTON_POSITIVE);
		Facebook.FQLQuery("SELECT post_id, message FROM stream");
		idle();
		String id = NativeGame.await("onFacebookPostFeedComplete");
		// The stream query returns the new post under the id that onFacebookPostFeedComplete
		// reported.
		assertTrue(NativeGame.await("onFQLQueryComplete").contains("{\"post_id\":\"" + id + "\",\"message\":\"Hello\"}"));
		clear();
		Facebook.Post("{\"message\":\"Hello\"}", true);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancelled", NativeGame.await("onFacebookPostFeedComplete"));
	}

	@Test
	public void grantedPermissionPublishesTheWaitingPost() throws Exception {
		login();
		clear();
		assertFalse(Facebook.HasPermission("publish_actions"));
		Facebook.Post("{\"message\":\"Hi\"}", false);
		idle();
		assertNotNull(ShadowToast.getLatestToast());
		// Without publish_actions, the post only shows a toast and sends nothing. Once the
		// permission is granted, OPENED_TOKEN_UPDATED is sent and the waiting post is published.
		assertTrue(NativeGame.methods().isEmpty());
		Facebook.RequestPermission("publish_actions");
		idle();
		assertEquals("OPENED_TOKEN_UPDATED", NativeGame.await("onFacebookLoginComplete"));
		String id = NativeGame.await("onFacebookPostFeedComplete");
		assertTrue(Facebook.HasPermission("publish_actions"));
		clear();
		Facebook.Post("{\"message\":\"Again\"}", false);
		idle();
		// With the permission held, a new post is published directly under a new id.
		assertNotEquals(id, NativeGame.await("onFacebookPostFeedComplete"));
	}

	@Test
	public void requestDialogSendsSuccessOrCancelled() throws Exception {
		Facebook.Init();
		// Malformed JSON opens no dialog.
		Facebook.Request("{oops");
		assertNull(ShadowDialog.getLatestDialog());
		Facebook.Request("{\"message\":\"Play\",\"to\":123}");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("to: 123"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("success", NativeGame.await("onFacebookRequestComplete"));
		clear();
		Facebook.Request("{\"message\":\"Play\"}");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancelled", NativeGame.await("onFacebookRequestComplete"));
	}

	@Test
	public void fqlQuerySendsTheDataArray() throws Exception {
		login();
		Facebook.FQLQuery("SELECT uid, name FROM user WHERE uid = me()");
		idle();
		JSONObject me = new JSONArray(NativeGame.await("onFQLQueryComplete")).getJSONObject(0);
		assertEquals(Facebook.GetUserInfo("id"), me.getString("uid"));
		assertEquals(Facebook.GetUserInfo("name"), me.getString("name"));
	}

	@Test
	public void lifecycleReachesTheSessionHelper() throws Exception {
		Facebook.Init();
		AppEventsLogger.activations.clear();
		app.pause().resume();
		// Resuming the activity after Init records one activation with the app id.
		assertEquals(Arrays.asList(app.get().getString(R.string.fb_app_id)), AppEventsLogger.activations);
		Facebook.Login(true);
		// A cancelled authorization result ends the login with CLOSED_LOGIN_FAILED after OPENING.
		app.get().onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(Arrays.asList("OPENING", "CLOSED_LOGIN_FAILED"), sent("onFacebookLoginComplete"));
		login();
		Facebook.Post("{\"message\":\"Hi\"}", false); // refused: it waits for the permission
		idle();
		Facebook.RequestPermission("publish_actions");
		Bundle out = new Bundle();
		app.saveInstanceState(out);
		// Saving state while the permission request is open stores pendingPublishReauthorization
		// as true.
		assertTrue(out.getBoolean("pendingPublishReauthorization", false));
		idle();
		clear();
		app.destroy();
		Facebook.Logout();
		idle();
		// After the activity is destroyed, the logout sends nothing to native code.
		assertTrue(NativeGame.methods().isEmpty()); // the helper no longer listens
	}
}
