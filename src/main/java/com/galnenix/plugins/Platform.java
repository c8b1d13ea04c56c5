package com.galnenix.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Shared helpers for the plugins: logging, messages to native code, folders, and image decoding,
 * resizing and saving.
 */
public class Platform {
	private static final String TAG = "Platform";

	/**
	 * Set by code that runs without the activity, such as a broadcast receiver. When null, the
	 * engine's activity is used.
	 */
	private static Context sCurrentContext = null;

	public static void log(String message) {
		if (Config.DEBUG)
			Log.d(TAG, message);
	}

	public static void printStackTrace(Throwable e) {
		Log.e(TAG, e.toString(), e);
	}

	public static void SendMessage(final String method, final String message) {
		// The native callback runs on the GL thread, as the other plugins' SendMessage do.
		try {
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeSendMessage(method, message);
				}
			});
		} catch (Exception e) {
			printStackTrace(e);
		}
	}

	public static Context currentContext() {
		return sCurrentContext != null ? sCurrentContext : Cocos2dxHelper.getActivity();
	}

	public static void setCurrentContext(Context context) {
		sCurrentContext = context;
	}

	public static String getPlayChatDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/PlayChat";
	}

	public static void createPlayChatDir() {
		new File(getPlayChatDir()).mkdirs();
	}

	public static String getCacheDir() {
		return currentContext().getCacheDir().getAbsolutePath();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				currentContext().getResources().getDisplayMetrics());
	}

	/**
	 * Results of requests that Platform starts. It starts none yet, so results are only logged.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult: " + requestCode + ", " + resultCode);
	}

	/**
	 * The largest power of two that keeps both decoded sides at least as large as the requested
	 * ones.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/** Reads the image through the ContentResolver and writes it as a JPEG that fits width x height. */
	public static void resizeImage(Uri uri, int width, int height, int quality, String outPath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeStream(uri, options);
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			resizeImage(decodeStream(uri, options), width, height, quality, outPath, false);
		} catch (Exception e) {
			printStackTrace(e);
		}
	}

	private static Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws Exception {
		InputStream is = currentContext().getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}

	public static void resizeImage(String path, int width, int height, int quality, String outPath, boolean exactSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			resizeImage(BitmapFactory.decodeFile(path, options), width, height, quality, outPath, exactSize);
		} catch (Exception e) {
			printStackTrace(e);
		}
	}

	/**
	 * Writes bitmap as a JPEG: exactly width x height when exactSize is set, otherwise scaled down
	 * to fit inside width x height keeping its aspect.
	 */
	public static void resizeImage(Bitmap bitmap, int width, int height, int quality, String outPath, boolean exactSize) {
		Bitmap scaled = exactSize ? Bitmap.createScaledBitmap(bitmap, width, height, true)
				: applyOrientation(bitmap, 0, width, height);
		saveImage(scaled, quality, outPath);
	}

	/** Rotates by rotation degrees, then scales down to fit inside maxWidth x maxHeight. */
	public static Bitmap applyOrientation(Bitmap image, int rotation, int maxWidth, int maxHeight) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		boolean turned = rotation % 180 != 0;
		int w = turned ? image.getHeight() : image.getWidth();
		int h = turned ? image.getWidth() : image.getHeight();
		float scale = Math.min(1f, Math.min(maxWidth / (float) w, maxHeight / (float) h));
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}

	/** Mirrors the image left to right. */
	public static Bitmap flipBitmap(Bitmap image) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}

	/** Writes the bitmap as a JPEG, creating the folder first. */
	public static void saveImage(Bitmap bitmap, int quality, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}
	}

	/** Decodes a base64 encoded image, such as the preview of a picture push. */
	public static Bitmap decodeImage(String data) {
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static native void nativeSendMessage(String method, String message);
}
