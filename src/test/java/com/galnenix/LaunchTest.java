/*
 * Launches AppActivity once under Robolectric and checks the window flags, the volume stream, the
 * PlayChat folder and the lifecycle calls that native code received.
 */
package com.galnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.WindowManager;

import com.galnenix.plugins.Platform;

import game.NativeGame;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: launches AppActivity, takes it through pause and resume, prints what native code got. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchSecuresWindowAndResumesGame() {
		// Cleared first so the list holds only this launch. Setup resumes once, then pause and
		// resume add onPause and onResume.
		NativeGame.clear();
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
		controller.pause().resume();
		AppActivity activity = controller.get();

		// FLAG_SECURE must be among the window flags; any nonzero masked value passes.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		assertEquals(AudioManager.STREAM_RING, activity.getVolumeControlStream());
		assertTrue(new File(Platform.getPlayChatDir()).isDirectory());
		assertEquals(Arrays.asList("onResume", "onPause", "onResume"), NativeGame.methods());
	}
}
