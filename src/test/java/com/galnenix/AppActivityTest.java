/*
 * Robolectric tests for AppActivity. Launch intents carrying shared text, a shared image or a
 * notification sender must be held as pending values and reported to native code. Pending state
 * and the current chat must survive recreation, and keyboard measurement, the emoji popup, engine
 * text input and lifecycle events must reach the plugins and native code. NativeGame collects what
 * native code receives: method names in order, and messages that can be awaited by name.
 */
package com.galnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galnenix.plugins.Database;
import com.galnenix.plugins.Platform;
import com.galnenix.plugins.gcm.GcmHelper;

import game.NativeGame;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Before
	public void setUp() {
		// Empties NativeGame's record so that each test sees only the calls from its own launch.
		NativeGame.clear();
	}

	private static ActivityController<AppActivity> launch(Intent intent) {
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the class it is called on. Names starting
		// with "m", such as mGLSurfaceView, are therefore looked up on Cocos2dxActivity, and all
		// other names on AppActivity.
		Field f = (name.startsWith("m") ? org.cocos2dx.lib.Cocos2dxActivity.class : AppActivity.class).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static EditText editText(AppActivity activity) throws Exception {
		return ((org.cocos2dx.lib.Cocos2dxGLSurfaceView) field(activity, "mGLSurfaceView")).getCocos2dxEditText();
	}

	@Test
	public void sharedTextIsPendingAndSent() {
		AppActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi there")).get();
		assertEquals("hi there", activity.getPendingText());
		assertEquals("hi there", NativeGame.await("onTextSelectedLaunch"));

		NativeGame.clear();
		// ACTION_SEND without EXTRA_TEXT leaves the pending text empty and sends nothing to native
		// code.
		activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")).get();
		assertEquals("", activity.getPendingText());
		assertFalse(NativeGame.methods().contains("onTextSelectedLaunch"));
	}

	@Test
	public void sharedImageIsResizedIntoCache() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		File png = new File(context.getFilesDir(), "shared.png");
		FileOutputStream out = new FileOutputStream(png);
		// A 2000x1000 PNG, so the checks below show the image was both resized and re-encoded.
		Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Uri uri = Uri.fromFile(png);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
		// The same file arrives once as the EXTRA_STREAM of ACTION_SEND and once as the data of
		// ACTION_VIEW. Both must end at the same cache path.
		for (Intent intent : new Intent[] { send, view }) {
			NativeGame.clear();
			AppActivity activity = launch(intent).get();
			String path = Platform.getCacheDir() + "/imagepicker_file";
			assertEquals(path, activity.getPendingImage());
			assertEquals(path, NativeGame.await("onImageSelectedLaunch"));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			byte[] head = new byte[2];
			java.io.FileInputStream in = new java.io.FileInputStream(path);
			in.read(head);
			in.close();
			// The first two bytes must be the JPEG start-of-image marker, which shows the PNG
			// input was saved as JPEG.
			assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF));
			// Only the bounds are decoded. The 2000x1000 source must come out as 1024x512, keeping
			// its 2:1 aspect.
			assertEquals(1024, options.outWidth);
			assertEquals(512, options.outHeight);
			// The file is deleted each round, so the second intent cannot pass using the first
			// one's output.
			new File(path).delete();
		}
	}

	@Test
	public void notificationLaunchAndNewIntentGiveSender() {
		String sender = "{\"id\":\"p1\",\"name\":\"Ann\"}";
		ActivityController<AppActivity> controller = launch(new Intent().putExtra("sender", sender));
		assertEquals(sender, controller.get().getPendingSender());
		assertEquals(sender, NativeGame.await("onNotificationLaunch"));

		NativeGame.clear();
		controller.newIntent(new Intent().putExtra("sender", "{\"id\":\"p2\"}"));
		assertEquals("{\"id\":\"p2\"}", controller.get().getPendingSender());
		assertEquals("{\"id\":\"p2\"}", NativeGame.await("onNotificationLaunch"));
	}

	@Test
	public void recreatedActivityRestoresStateAndCurrentChat() {
		ActivityController<AppActivity> controller = launch(new Intent());
		// This chat, not an intent extra, becomes the pending sender after recreation, written as
		// JSON with id and name.
		GcmHelper.setCurrentChat("p1", "Ann");
		controller.get().setPendingState(2);
		controller.recreate();
		assertEquals(2, controller.get().getPendingState());
		assertEquals("{\"id\":\"p1\",\"name\":\"Ann\"}", controller.get().getPendingSender());

		GcmHelper.setCurrentChat("", "");
		controller.recreate();
		assertEquals("", controller.get().getPendingSender());
	}

	@Test
	public void keyboardOffsetStoresOnlyRealKeyboardHeights() throws Exception {
		AppActivity activity = launch(new Intent()).get();
		int statusBar = activity.getResources().getDimensionPixelSize(
				activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		android.content.SharedPreferences prefs = activity.getSharedPreferences("emoji", 0);
		// Cleared so that kbd_height can only come from the measurements below.
		prefs.edit().clear().commit();
		org.robolectric.shadows.ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());

		// A visible area that is short by the status bar plus 50dp is not treated as a keyboard,
		// so no height is stored.
		display.setHeight(screenHeight - statusBar - Platform.dp(50));
		activity.getKeyboardOffset();
		assertFalse(prefs.contains("kbd_height"));

		// A visible area short by 200 pixels stores a height of 200. The offset returned is the GL
		// view's 325-pixel upward shift plus the status bar height.
		display.setHeight(screenHeight - statusBar - 200);
		((android.view.View) field(activity, "mGLSurfaceView")).setTranslationY(-325);
		assertEquals(325 + statusBar, activity.getKeyboardOffset());
		assertEquals(200, prefs.getInt("kbd_height", 0));
	}

	@Test
	public void emojiPopupInsertsAtCursorAndDeletes() throws Exception {
		AppActivity activity = launch(new Intent()).get();
		EditText edit = editText(activity);
		edit.setText("ab");
		edit.setSelection(1);
		activity.getSharedPreferences("emoji", 0).edit().putInt("kbd_height", 400).commit();
		activity.showEmojiPopup(true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isEmojiPopupShowing());

		android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertEquals(400, popup.getHeight());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), popup.getWidth());
		ViewGroup keyboard = (ViewGroup) popup.getContentView();
		// Key 1 of row 0. Its first char is a surrogate, which shows the key holds a code point
		// above 0xFFFF that is two chars long.
		android.widget.TextView key = (android.widget.TextView) ((ViewGroup) keyboard.getChildAt(0)).getChildAt(1);
		String emoji = key.getText().toString();
		assertTrue(Character.isSurrogate(emoji.charAt(0)));
		key.performClick();
		assertEquals("a" + emoji + "b", edit.getText().toString());
		// The emoji is inserted at the cursor between a and b, and the cursor ends just after it,
		// at 1 + emoji.length().
		assertEquals(1 + emoji.length(), edit.getSelectionEnd());

		edit.setSelection(edit.length());
		android.widget.TextView backspace = (android.widget.TextView) keyboard.getChildAt(keyboard.getChildCount() - 1);
		assertFalse(backspace.getText().toString().isEmpty());
		// With the cursor at the end, backspace deletes the b.
		backspace.performClick();
		assertEquals("a" + emoji, edit.getText().toString());

		// The game closes it from the engine's GL thread.
		Cocos2dxHelper.runOnGLThread(() -> activity.showEmojiPopup(false));
		// The close is requested from GL-thread work, so the test drains NativeGame and then idles
		// the main looper before checking that the view is detached and the dismissal was
		// reported.
		NativeGame.drain();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(keyboard.isAttachedToWindow());
		assertFalse(activity.isEmojiPopupShowing());
		assertTrue(NativeGame.methods().contains("onEmojiPopupDismiss"));
	}

	@Test
	public void engineTextInputReachesNativeSide() throws Exception {
		AppActivity activity = launch(new Intent()).get();
		EditText edit = editText(activity);
		edit.setText("hello");
		// Each text change is sent to native code with the full text, and a search action sends
		// onSystemTextInputSearch.
		assertEquals("hello", NativeGame.await("onEditTextChange"));
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		NativeGame.await("onSystemTextInputSearch");

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
		activity.showEmojiPopup(true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A back key handled before the IME must hide both the soft keyboard and the emoji popup,
		// and report that the popup was dismissed.
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(((ShadowInputMethodManager) shadowOf(imm)).isSoftInputVisible());
		assertFalse(activity.isEmojiPopupShowing());
		NativeGame.await("onEmojiPopupDismiss");
	}

	@Test
	public void lifecycleReachesPluginsAndEndsProcess() throws Exception {
		ActivityController<AppActivity> controller = launch(new Intent());
		// gameRunning follows the activity: it is true while resumed and false while paused.
		assertTrue(GcmHelper.gameRunning);
		controller.pause();
		assertFalse(GcmHelper.gameRunning);
		controller.resume();
		assertTrue(GcmHelper.gameRunning);

		// Request code 101 with a cancelled result is reported as onImagePickingCancelled.
		controller.get().onActivityResult(101, Activity.RESULT_CANCELED, null);
		NativeGame.await("onImagePickingCancelled");

		Database.open("db");
		// Reset first, so the assertion below shows that destroy itself asked the engine to
		// terminate.
		Cocos2dxHelper.sTerminateRequested = false;
		controller.pause().stop().destroy();
		// mDatabase is static, hence get(null). Destroy must have closed and cleared the database
		// opened above.
		Field db = Database.class.getDeclaredField("mDatabase");
		db.setAccessible(true);
		assertEquals(null, db.get(null));
		assertTrue(Cocos2dxHelper.sTerminateRequested);
		// The full native record is setup's resume, then the pause, the resume, the cancelled pick
		// and the final pause. Stop and destroy add nothing to it.
		assertEquals(java.util.Arrays.asList("onResume", "onPause", "onResume", "onImagePickingCancelled", "onPause"), NativeGame.methods());
	}
}
