/*
 * Hosts the Cocos2d-x game view and connects Android lifecycle events, share and notification
 * intents, and an emoji keyboard to the native side through Platform.SendMessage. handleIntent
 * parses both launch intents and new intents. It stores the shared text, the resized image path or
 * the notification sender in pending fields, which native code reads back through the getters.
 * pendingState and the current chat id and name are saved in the instance bundle and restored when
 * the activity is recreated. Screen size and status-bar height are captured in onCreate so
 * getKeyboardOffset and the emoji popup can size themselves. Lifecycle callbacks are forwarded to
 * the plugin classes, and onDestroy ends the whole process.
 */
package com.galnenix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.galnenix.plugins.Database;
import com.galnenix.plugins.ImagePicker;
import com.galnenix.plugins.LocalNotification;
import com.galnenix.plugins.Platform;
import com.galnenix.plugins.camera.GLCamera;
import com.galnenix.plugins.emoji.EmojiKeyboard;
import com.galnenix.plugins.fb.Facebook;
import com.galnenix.plugins.gcm.GcmHelper;
import com.galnenix.plugins.pgs.PGS;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * Built by createEmojiPopup on the UI thread the first time the popup is shown; it stays null
	 * until then.
	 */
	private EmojiKeyboard  emojiKeyboard;
	/**
	 * Null until the first showEmojiPopup(true) runs its UI runnable, so every reader checks for
	 * null before using it.
	 */
	private PopupWindow    emojiPopup;
	// Background app
	private boolean isPaused             = false;
	/**
	 * Holds either the raw sender extra from a notification launch or, after recreation, a JSON
	 * object with id and name built from the saved chat; an empty string means neither.
	 */
	private String  pendingSender        = "";
	private String  pendingImage         = "";
	private String  pendingText          = "";
	/**
	 * This class never interprets the value: native code sets it through setPendingState, it is
	 * saved as "State", restored on recreation, and reset to 0 on a fresh launch.
	 */
	private int     pendingState         = 0;
	
	// screen size & offset (to manage emoji keyboard)
	private int     screenWidth, screenHeight;
	/**
	 * Pixel height of the system status bar, or 0 when the platform resource is not found;
	 * getKeyboardOffset subtracts it twice.
	 */
	private int     statusBarHeight      = 0;
	
	private OrientationEventListener orientationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE keeps the window content out of screenshots and shows it blank in
		// recent-apps previews; it is applied only on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
            	WindowManager.LayoutParams.FLAG_SECURE,
            	WindowManager.LayoutParams.FLAG_SECURE
            );
        }
		// Volume keys control the ring stream
		setVolumeControlStream (AudioManager.STREAM_RING);

		// Display size in pixels is read only here; nothing else in this class updates screenWidth
		// or screenHeight.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize (size);
		screenWidth  = size.x;
		screenHeight = size.y;
		statusBarHeight = getStatusBarHeight ();
		enableOrientationListener ();
		
		Platform.createPlayChatDir ();
		LocalNotification.clearAllNotifications ();
		
		// A fresh launch parses the starting intent. A recreated activity skips the intent and
		// restores the state saved by onSaveInstanceState instead.
		if (savedInstanceState == null) {
			pendingState = 0;
			handleIntent (getIntent(), true);
		} else {
			try {
				pendingState = savedInstanceState.getInt ("State");
				try {
					String chatId = savedInstanceState.getString ("ChatID");
					String chatName = savedInstanceState.getString ("ChatName");
					// Both the id and the name must be non-empty, otherwise pendingSender keeps
					// its empty default; for example ChatID "a1" and ChatName "Team" give
					// {"id":"a1","name":"Team"}.
					if (chatId != null && chatId.length () > 0 && chatName != null && chatName.length () > 0) {
						JSONObject jsres = new JSONObject ();
						jsres.put ("id", chatId);
						jsres.put ("name", chatName);
						pendingSender = jsres.toString ();
					}
				} catch (Exception e) {}
				Platform.log ("PendingState: " + pendingState + ", Id:" + pendingSender);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Looks up the framework dimension status_bar_height by name; getIdentifier returns 0 when it
	 * is absent, so the result falls back to 0.
	 */
	private int getStatusBarHeight() { 
		int statusBarHeight = 0;
		
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
	    	statusBarHeight = getResources().getDimensionPixelSize(resourceId);
	    }
		return statusBarHeight;
	}
	
	/**
	 * Passes the device orientation in degrees to GLCamera. onPause disables this same listener
	 * and onResume re-enables it, so it must exist before either callback runs.
	 */
	private void enableOrientationListener () {
		orientationListener = new OrientationEventListener (this, SensorManager.SENSOR_DELAY_NORMAL) {
	        @Override
	        public void onOrientationChanged (int orientation) {
	        	// ORIENTATION_UNKNOWN is reported when the device lies flat. Skipping it lets the
	        	// camera keep its last orientation.
	        	if (orientation != ORIENTATION_UNKNOWN) {
	        		GLCamera.onOrientationChanged (orientation);
	        	}
	        }
	    };
	    
	    if (orientationListener.canDetectOrientation ()) {
	        orientationListener.enable();
	    }
	}
	
	/**
	 * SEND with text/plain stores the text. SEND with any other type reads EXTRA_STREAM as an
	 * image, and VIEW reads the data URI as an image. Images are resized into a cache file before
	 * native code receives the path. isLaunch is only logged. Any exception is swallowed and
	 * leaves the pending fields unchanged.
	 */
	public void handleIntent (Intent intent, boolean isLaunch) {
		try {
			Platform.log ("LaunchIntent: " + isLaunch);
			String action = intent.getAction();
		    String type = intent.getType();
	
		    if (Intent.ACTION_SEND.equals (action)) {
		        if ("text/plain".equals (type)) {
		            String str = intent.getStringExtra (Intent.EXTRA_TEXT);
		            if (str != null) {
		            	pendingText = str;
		                Platform.SendMessage ("onTextSelectedLaunch", str);
		            }
		        } else {
		        	Uri uri = intent.getParcelableExtra (Intent.EXTRA_STREAM);
		            if (uri != null) {
		            	String file = resizeSelectedImage (uri);
		            	pendingImage = file;
		            	Platform.SendMessage ("onImageSelectedLaunch", file);
		            }
		        }
		    } else if (Intent.ACTION_VIEW.equals (action)) {
		    	 Uri imageUri = intent.getData();
		    	 if (imageUri != null) {
		    		 String path = resizeSelectedImage (imageUri);
		    		 pendingImage = path;
		    		 Platform.SendMessage ("onImageSelectedLaunch", path);
		    	 }
		    } else {
		    	// Any other intent that has extras counts as a notification launch. The sender is
		    	// "" when there is no "sender" extra.
		    	Bundle data = intent.getExtras();
		        if (data != null) {
		        	String str = data.getString ("sender", "");
		        	Platform.log ("Launch from " + str);
		        	pendingSender = str;
		        	Platform.SendMessage ("onNotificationLaunch", str);
		        }
		    }
		} catch (Exception e) {}
	}
	/**
	 * Nothing in this class clears the pending values after they are read, so callers keep seeing
	 * the last intent's data until another intent overwrites it.
	 */
	public String getPendingSender () {
		return pendingSender;
	}
	public String getPendingImage () {
		return pendingImage;
	}
	public String getPendingText () {
		return pendingText;
	}
	public int getPendingState () {
		return pendingState;
	}
	public void setPendingState (int state) {
		pendingState = state;
	}
	@Override
	public void onNewIntent (Intent intent) {
		handleIntent (intent, false);
	}	
	/**
	 * Always writes to the same cache path, so each new image replaces the previous file. The path
	 * is returned whatever Platform.resizeImage does with the 1024, 1024 and 100 arguments.
	 */
	private String resizeSelectedImage (Uri pickedImage) {
		String out_path = Platform.getCacheDir () + "/imagepicker_file";
		Platform.resizeImage (pickedImage, 1024, 1024, 100, out_path);
		return out_path;
	}
	/**
	 * Estimates the soft keyboard height as screen height minus the visible frame minus the status
	 * bar; for example 1920 - (1160 - 60) - 60 = 760. The return value is the GL view's window
	 * position below the status bar, negated: a view at y 60 gives 0, and a view pushed to y -700
	 * gives 760.
	 */
	public int getKeyboardOffset () {
		Rect r = new Rect ();
		mGLSurfaceView.getWindowVisibleDisplayFrame (r);
	    int kbdHeight = screenHeight - (r.bottom - r.top) - statusBarHeight;
	    
	    // Heights of 50dp or less are not saved, so a closed keyboard never overwrites the height
	    // stored for the emoji popup.
	    if (kbdHeight > Platform.dp (50)) {
	    	SharedPreferences share = getSharedPreferences ("emoji", MODE_PRIVATE);
	    	share.edit().putInt ("kbd_height", kbdHeight).commit();
	    }
	    
	    int[] location = new int[2];
	    mGLSurfaceView.getLocationInWindow (location);
	    int vspace = -(location[1] - statusBarHeight);
	    
	    return vspace;
	}
	@Override
	public void onSystemTextInput (String text) {
		Platform.SendMessage ("onEditTextChange", text);
	}
	@Override
	public void onSystemTextInputSearch () {
		Platform.SendMessage ("onSystemTextInputSearch", "");
	}
	/**
	 * Hiding the popup here also sends onEmojiPopupDismiss to native code.
	 */
	@Override
	public void onSystemTextInputBackkey () {
		Cocos2dxGLSurfaceView.closeIMEKeyboard ();
		if (emojiPopup != null && emojiPopup.isShowing ()) {
			showEmojiPopup (false);
		}
	}
	/**
	 * Closes the database and lets Facebook clean up before teardown, then terminates the process,
	 * so no static plugin state carries over into a later launch.
	 */
	@Override
	public void onDestroy () {
		Database.close ();
		Facebook.onDestroy();
		
		super.onDestroy ();
		Cocos2dxHelper.terminateProcess ();
	}

	/**
	 * Every result is forwarded to all four plugins in turn, whatever its request code.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		
		PGS.onActivityResult (requestCode, resultCode, data);
		ImagePicker.onActivityResult (requestCode, resultCode, data);
		Facebook.onActivityResult (requestCode, resultCode, data);
		Platform.onActivityResult (requestCode, resultCode, data);
	}
	/**
	 * onCreate reads these keys back. A null chat id or name is stored as it is and then skipped
	 * by onCreate's non-empty check.
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		savedInstanceState.putInt ("State", pendingState);
		savedInstanceState.putString ("ChatID", GcmHelper.currentChatPid);
		savedInstanceState.putString ("ChatName", GcmHelper.currentChatPname);
		super.onSaveInstanceState (savedInstanceState);
		Facebook.onSaveInstanceState (savedInstanceState);
	}
	
	@Override
	public void onPause () {
		super.onPause ();
		isPaused = true;
		PGS.onPause ();
		GcmHelper.onPause ();
		Facebook.onPause ();
		Platform.SendMessage ("onPause", "");
		
		if (orientationListener.canDetectOrientation ()) {
	        orientationListener.disable();
	    }
	}
	/**
	 * Clears notifications on every resume. Any emoji popup left open is hidden, which also
	 * notifies native code.
	 */
	@Override
	public void onResume () {
		super.onResume ();
		
		isPaused = false;
		PGS.onResume ();
		GcmHelper.onResume ();
		Facebook.onResume ();
		LocalNotification.clearAllNotifications ();
		Platform.SendMessage ("onResume", "");
		
		if (orientationListener.canDetectOrientation ()) {
	        orientationListener.enable();
	    }
		if (emojiPopup != null && emojiPopup.isShowing ()) {
			showEmojiPopup (false);
		}
	}
	/**
	 * Runs only from showEmojiPopup's UI-thread runnable. The keyboard's keys act directly on the
	 * Cocos2dx edit text.
	 */
	private void createEmojiPopup () {
		emojiKeyboard = new EmojiKeyboard (this);
		emojiKeyboard.setListener (new EmojiKeyboard.Listener() {
			@Override
			public void onBackspace () {
				// Simulates a delete press by dispatching only an ACTION_DOWN event for
				// KEYCODE_DEL.
				mGLSurfaceView.getCocos2dxEditText().dispatchKeyEvent(new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			}
			@Override
			public void onEmojiSelected (String emoji) {
				// Inserts at the selection end and then moves the caret past the insertion.
				// length() counts UTF-16 units, so a caret at 3 plus a two-unit emoji leaves the
				// caret at 5.
				int i = mGLSurfaceView.getCocos2dxEditText().getSelectionEnd ();
				mGLSurfaceView.getCocos2dxEditText().setText (mGLSurfaceView.getCocos2dxEditText().getText().insert (i, emoji));
				int j = i + emoji.length ();
				mGLSurfaceView.getCocos2dxEditText().setSelection (j, j);
			}
		});
		
		emojiPopup = new PopupWindow (emojiKeyboard);
	}
	// Show / Hide emoji keyboard
	public void showEmojiPopup (final boolean show) {
		// Show requests edit-text focus on the calling thread and builds the popup on the UI
		// thread the first time it is needed. Hide dismisses it on the UI thread and always sends
		// onEmojiPopupDismiss, even if the popup was never created.
		if (show) {
			Cocos2dxGLSurfaceView.setEditTextFocus (true);
			runOnUiThread (new Runnable () {
				@Override
				public void run () {
					if (emojiPopup == null) {
						createEmojiPopup ();
					}
					
					// Uses the keyboard height last saved by getKeyboardOffset, or 300dp if none
					// has been recorded, so the popup covers the area the soft keyboard used.
					SharedPreferences share = getSharedPreferences ("emoji", MODE_PRIVATE);
					int currentHeight = share.getInt ("kbd_height", Platform.dp (300));
					emojiPopup.setHeight (currentHeight);
					emojiPopup.setWidth (screenWidth);
					// Anchored to the decor view at the bottom-left with no offset, spanning the
					// full screen width measured in onCreate.
					emojiPopup.showAtLocation (getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				}
			});
		} else {
			runOnUiThread (new Runnable () {
				@Override
				public void run () {
					if (emojiPopup != null) {
						emojiPopup.dismiss ();
					}
				}
			});
			// Sent immediately on the calling thread, possibly before the dismiss runnable has
			// run.
			Platform.SendMessage ("onEmojiPopupDismiss", "");
		}
	}
	public boolean isEmojiPopupShowing () {
		return (emojiPopup != null && emojiPopup.isShowing ());
	}
}
