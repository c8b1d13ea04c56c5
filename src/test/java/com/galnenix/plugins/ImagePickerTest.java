/*
 * Drives ImagePicker's album and camera flows through a Robolectric AppActivity. Each test takes
 * the intent the picker started, writes a 400x300 JPEG where the picker will look for the image,
 * and then feeds a result back to the activity. The picker is expected to post to onImagePicked
 * the path of a resized copy, fitted into the requested box with its aspect kept, or to send
 * onImagePickingCancelled. setUp clears NativeGame's recorded messages and the static sRunning
 * flag so that every test starts with a free picker.
 */
package com.galnenix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnenix.AppActivity;

import game.NativeGame;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
	private ShadowActivity activity;

	@Before
	public void setUp() {
		NativeGame.clear();
		// sRunning is static, so a value left by another test would carry over. The album test
		// shows that a second pick made while a pick is open starts nothing.
		ImagePicker.sRunning = false;
		activity = shadowOf(Robolectric.buildActivity(AppActivity.class).setup().get());
		Robolectric.setupContentProvider(ContactTest.Device.class, "media");
	}

	/** A 400x300 JPEG, as a gallery or camera app leaves it. */
	private static void writeJpeg(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Every successful pick is expected at the same fixed cache file, imagepicker_file. Only its
	 * decoded size differs between tests.
	 */
	private static void assertPicked(int width, int height) {
		String path = NativeGame.await("onImagePicked");
		assertEquals(Platform.getCacheDir() + "/imagepicker_file", path);
		Bitmap b = BitmapFactory.decodeFile(path);
		assertEquals(width, b.getWidth());
		assertEquals(height, b.getHeight());
	}

	@Test
	public void pickFromAlbumSendsTheResizedImage() throws Exception {
		ImagePicker.pickFromAlbum(200, 200, 80);
		// This call comes while the first pick is still open, so only the first request, for
		// 200x200, starts an activity. The assertNull below confirms that.
		ImagePicker.pickFromAlbum(100, 100, 80);
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertNull(activity.getNextStartedActivityForResult());
		File f = new File(Platform.getCacheDir(), "gallery.jpg");
		writeJpeg(f);
		activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// A 400x300 image fitted into 200x200 takes the smaller scale, min(200/400, 200/300) =
		// 0.5, which gives 200x150.
		assertPicked(200, 150);
	}

	@Test
	public void pickFromCameraResizesAndDeletesTheCapture() throws Exception {
		ImagePicker.pickFromCamera(100, 100, 80, true);
		Intent capture = activity.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Asking for the front camera adds the CAMERA_FACING extra with the value 1. The cancel
		// test shows that the extra is absent otherwise.
		assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The camera writes to the file named by EXTRA_OUTPUT, which is expected in the play-chat
		// directory. The test writes the JPEG there itself, as the camera app would.
		assertEquals(Platform.getPlayChatDir(), shot.getParent());
		writeJpeg(shot);
		activity.receiveResult(capture, Activity.RESULT_OK, null);
		// A 400x300 image into 100x100 gives a scale of 0.25, so 100x75. The capture file must
		// then be gone.
		assertPicked(100, 75);
		assertFalse(shot.exists());
	}

	@Test
	public void cancelledPickIsReportedAndFreesThePicker() {
		ImagePicker.pickFromCamera(100, 100, 80, false);
		Intent capture = activity.getNextStartedActivityForResult().intent;
		assertFalse(capture.hasExtra("android.intent.extras.CAMERA_FACING"));
		activity.receiveResult(capture, Activity.RESULT_CANCELED, null);
		// A cancelled result sends an empty message. The pick that follows must start an activity,
		// which shows that the picker was freed.
		assertEquals("", NativeGame.await("onImagePickingCancelled"));
		ImagePicker.pickFromAlbum(100, 100, 80);
		assertEquals(Intent.ACTION_PICK, activity.getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void camerasFollowTheDevice() {
		// With no camera info registered there is no camera. A back camera is enough for hasCamera
		// but not for hasFrontCamera.
		assertFalse(ImagePicker.hasCamera());
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		assertTrue(ImagePicker.hasCamera());
		assertFalse(ImagePicker.hasFrontCamera());
		info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, info);
		assertTrue(ImagePicker.hasFrontCamera());
	}
}
