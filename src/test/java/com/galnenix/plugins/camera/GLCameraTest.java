/*
 * Tests GLCamera, which puts the camera preview into a GL external texture and crops the pictures
 * it takes. setUp registers a back camera (id 0, orientation 0) and a front camera (id 1,
 * orientation 270), each offering the preview sizes 1920x1080, 1280x720 and 640x480. It then
 * clears the static instance by reflection, sets the device orientation to 0 and creates a new
 * GLCamera. shoot fakes the JPEG the camera returns and decodes the file whose path is sent to
 * onImagePicked.
 */
package com.galnenix.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Looper;

import com.galnenix.AppActivity;

import game.NativeGame;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GLCameraTest {
	private GLCamera cam;

	@Before
	public void setUp() {
		NativeGame.clear();
		Robolectric.buildActivity(AppActivity.class).setup();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// instance is the static singleton. Clearing it makes create build a new camera for every
		// test.
		ReflectionHelpers.setStaticField(GLCamera.class, "instance", null);
		GLCamera.onOrientationChanged(0);
		cam = GLCamera.create();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		// The preview sizes added here are the ones GLCamera.open later chooses from, as the
		// preview-size test shows.
		Camera.Parameters p = Camera.open(id).getParameters();
		shadowOf(p).initSupportedPreviewSizes();
		shadowOf(p).addSupportedPreviewSize(1920, 1080);
		shadowOf(p).addSupportedPreviewSize(1280, 720);
		shadowOf(p).addSupportedPreviewSize(640, 480);
	}

	/** Keeps the target of the last texture bind. */
	@Implements(GLES20.class)
	public static class BindingGLES20 extends ShadowGLES20 {
		static int target;

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			BindingGLES20.target = target;
		}
	}

	private Camera camera() {
		return ReflectionHelpers.getField(cam, "mCamera");
	}

	/** The camera delivers a 400x600 JPEG, red on its left half and blue on its right. */
	private Bitmap shoot() throws Exception {
		int[] px = new int[400 * 600];
		for (int i = 0; i < px.length; i++)
			px[i] = i % 400 < 200 ? Color.RED : Color.BLUE;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, 400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		cam.takePicture();
		// The JPEG callback that takePicture gave the camera is read back and called by hand with
		// the prepared bytes.
		Camera.PictureCallback cb = ReflectionHelpers.getField(camera(), "mJpegCallback");
		cb.onPictureTaken(jpeg.toByteArray(), camera());
		return BitmapFactory.decodeFile(NativeGame.await("onImagePicked"));
	}

	@Test
	public void takePictureSendsTheCroppedImage() throws Exception {
		cam.open(200, 300, false);
		cam.setFrameBorder(100, 150, 50, 75);
		// The view is 200x300 and the picture 400x600, so each view unit is 2 pixels. The numbers
		// fit a border given as x, y, width and height in view units: 50x75 becomes 100x150, and x
		// 100 starts at pixel 200, inside the blue half.
		Bitmap b = shoot();
		assertEquals(100, b.getWidth());
		assertEquals(150, b.getHeight());
		int px = b.getPixel(5, 5);
		assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);
	}

	@Test
	public void frontPictureTurnsAgainstTheRoundedDeviceOrientation() throws Exception {
		// 350 degrees is expected to round to 0. The 100x150 border gives 200x300 pixels, and the
		// expected 300x200 shows that the front picture is turned a quarter turn.
		GLCamera.onOrientationChanged(350);
		cam.open(200, 300, true);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		cam.setFrameBorder(0, 0, 100, 150);
		Bitmap b = shoot();
		assertEquals(300, b.getWidth());
		assertEquals(200, b.getHeight());
	}

	@Test
	public void openTakesTheSmallestPreviewSizeCoveringTheView() {
		cam.open(720, 1280, false);
		// Each result is the smallest preview size covering the view: 1280x720 for a 720x1280
		// view, and 640x480 for 400x600. No size covers 2000x3000, so the largest, 1920x1080, is
		// taken.
		assertEquals(1280, camera().getParameters().getPreviewSize().width);
		cam.open(400, 600, false);
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		cam.open(2000, 3000, false);
		assertEquals(1920, camera().getParameters().getPreviewSize().width);
		// Only the back camera is opened when front is false.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	@Config(shadows = BindingGLES20.class)
	public void renderWaitsForAFrameAndModesReachTheCamera() {
		cam.open(720, 1280, false);
		// render returns false until a frame has arrived.
		assertFalse(cam.render());
		SurfaceTexture st = ReflectionHelpers.getField(cam, "mSurfaceTexture");
		// Posts a frame-available event for the surface texture, which is delivered when the main
		// looper is idled.
		ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
				ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(st)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cam.render());
		assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, BindingGLES20.target);
		cam.setFlashMode("torch");
		// The flash mode is read back as set. The focus mode reaches the camera parameters and
		// starts an autofocus request.
		cam.setFocusMode("macro");
		assertEquals("torch", cam.getFlashMode());
		assertEquals("macro", camera().getParameters().getFocusMode());
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		cam.close();
		// After close, render returns false again.
		assertFalse(cam.render());
	}
}
