/*
 * Stand-in for Google Play services' ImageManager (play-services-base): decodes the image behind a
 * uri through the ContentResolver and hands it to the listener on the main looper; a load that
 * fails gives a null drawable.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public class ImageManager {
	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context mContext;

	private ImageManager(Context context) {
		mContext = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
		new Handler(Looper.getMainLooper()).post(() -> {
			Drawable drawable = null;
			try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null)
					drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			} catch (Exception e) {
				// a missing or unreadable image is reported below as a null drawable
			}
			listener.onImageLoaded(uri, drawable, drawable != null);
		});
	}
}
