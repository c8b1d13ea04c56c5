/*
 * Streams a camera preview into an external OES texture, draws it with a GL shader, and can take a
 * JPEG picture that is rotated, cropped, saved and passed to ImagePicker. The constructor prepares
 * the quad and shader and finds the cameras. open then binds a SurfaceTexture to the texture,
 * opens a camera and picks a preview size. onFrameAvailable lets render start drawing, and
 * onPictureTaken uses the crop from setFrameBorder and the static device orientation.
 */
package com.galnenix.plugins.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.galnenix.plugins.ImagePicker;
import com.galnenix.plugins.Platform;

import java.nio.ByteBuffer;
import java.util.List;

public class GLCamera implements SurfaceTexture.OnFrameAvailableListener, Camera.PictureCallback, Camera.AutoFocusCallback
{
	/**
	 * Last device angle in degrees reported through onOrientationChanged, shared by every instance
	 * and read when a picture is processed.
	 */
	private static int device_orientation = 0;
	private static GLCamera instance = null;

	private int mWidth, mHeight;
	private Camera mCamera = null;
	private SurfaceTexture mSurfaceTexture = null;
	private final OESTexture mCameraTexture = new OESTexture();
	private final Shader mOffscreenShader = new Shader();

	private float[] mTransformM = new float[16];
	private float[] mOrientationM = new float[16];
	/**
	 * Per-axis scale applied to the drawn quad, set in open from the preview and view sizes.
	 */
	private float[] mRatio = new float[2];
	/**
	 * Set by onFrameAvailable and cleared by close; render draws nothing until it is true.
	 */
	private boolean mCameraReady = false;
	private int mFrontCamera = -1;
	private int mBackCamera = -1;
	private int mCurrentCamera = 0;

	/**
	 * Crop rectangle in view pixels, scaled to the picture size in onPictureTaken.
	 */
	private int mClipX = 0, mClipY = 0, mClipW = 0, mClipH = 0;

	public GLCamera()
	{
		try
		{
			// Four two-component byte vertices, drawn in render as a four-vertex triangle strip.
			mFullQuadVertices = ByteBuffer.allocateDirect(4 * 2);
			mFullQuadVertices.put(new byte[] { -1, 1, -1, -1, 1, 1, 1, -1 }).position(0);
			mOffscreenShader.setProgram(vshader, fshader);
			mCameraReady = false;
			init();
		}
		catch (Exception ex)
		{
			Platform.printStackTrace(ex);
		}
	}

	public static GLCamera create()
	{
		if (instance == null)
			instance = new GLCamera();

		return instance;
	}

	private void init()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameracount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameracount; i++)
		{
			Camera.getCameraInfo(i, info);
			// The last front-facing camera in index order is kept, while only the first
			// back-facing one is kept.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				mFrontCamera = i;
			}
			else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				if (mBackCamera == -1)
					mBackCamera = i;
			}
		}
	}

	public void open(int width, int height, boolean front)
	{
		try
		{
			mWidth = width;
			mHeight = height;
			mCameraTexture.init();
			// The previous SurfaceTexture is released only after its replacement exists and has
			// this object as frame listener.
			SurfaceTexture oldSurfaceTexture = mSurfaceTexture;
			mSurfaceTexture = new SurfaceTexture(mCameraTexture.getTextureId());
			mSurfaceTexture.setOnFrameAvailableListener(this);
			if( oldSurfaceTexture != null )
				oldSurfaceTexture.release() ;
			
			int camera_width = 0;
			int camera_height = 0;
			
			if(mCamera != null )
			{
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

			if (front && mFrontCamera != -1)
			{
				mCamera = Camera.open(mFrontCamera);
				mCurrentCamera = mFrontCamera;
			}
			else if (!front && mBackCamera != -1)
			{
				mCamera = Camera.open(mBackCamera);
				mCurrentCamera = mBackCamera;
			}
			else
			{
				// With no camera of the requested facing, the default camera is opened and index 0
				// is assumed for later orientation lookups.
				mCamera = Camera.open();
				mCurrentCamera = 0;
			}
			
			mCamera.setPreviewTexture(mSurfaceTexture);
			// Width and height are swapped because the preview is drawn rotated by 90 degrees
			// through mOrientationM.
			int targetWidth = height;
			int targetHeight = width;
			Camera.Parameters param = mCamera.getParameters();
			List<Camera.Size> psize = param.getSupportedPreviewSizes();
			if (psize.size() > 0)
			{
				int i;
				// Stops at the first size smaller than the target in either dimension and steps
				// back one: target 1920x1080 with sizes [1920x1080, 1280x720] breaks at index 1
				// and picks 1920x1080. If the first size is too small, index 0 is kept, and if
				// none is, the last is used.
				for (i = 0; i < psize.size(); ++i)
				{
					if (psize.get(i).width < targetWidth || psize.get(i).height < targetHeight)
						break;
				}
				if (i > 0)
					--i;
				param.setPreviewSize(psize.get(i).width, psize.get(i).height);
				camera_width = psize.get(i).width;
				camera_height = psize.get(i).height;
			}
			mCamera.setParameters(param);
			mCamera.startPreview();

			Matrix.setRotateM(mOrientationM, 0, 90, 0, 0, 1);
			float scalex = camera_width / (float) targetWidth;
			float scaley = camera_height / (float) targetHeight;
			// Each ratio is the larger scale over the smaller, so both are at least 1: a 1280x960
			// preview for a 1920x1080 target gives scalex 0.667 and scaley 0.889, so the ratios
			// are (1.333, 1).
			if (scalex < scaley)
			{
				mRatio[1] = 1.0f;
				mRatio[0] = scaley / scalex;
			}
			else
			{
				mRatio[1] = scalex / scaley;
				mRatio[0] = 1.0f;
			}

		}
		catch (Exception ex)
		{
			Platform.printStackTrace( ex );
		}
	}

	public boolean render()
	{
		boolean rendered = false;
		if (mCameraReady)
		{
			try
			{
				mSurfaceTexture.updateTexImage();
				mSurfaceTexture.getTransformMatrix(mTransformM);

				GLES20.glViewport(0, 0, mWidth, mHeight);
				mOffscreenShader.useProgram();

				final int uTransformM = mOffscreenShader.getHandle("uTransformM");
				final int uOrientationM = mOffscreenShader.getHandle("uOrientationM");
				final int uRatioV = mOffscreenShader.getHandle("ratios");
				GLES20.glUniformMatrix4fv(uTransformM, 1, false, mTransformM, 0);
				GLES20.glUniformMatrix4fv(uOrientationM, 1, false, mOrientationM, 0);
				GLES20.glUniform2fv(uRatioV, 1, mRatio, 0);

				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTexture.getTextureId());
				final int aPosition = mOffscreenShader.getHandle("aPosition");
				GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_BYTE, false, 0, mFullQuadVertices);
				GLES20.glEnableVertexAttribArray(aPosition);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
			catch (Exception ex)
			{
				Platform.printStackTrace(ex);
			}
			rendered = true;
		}
		return rendered;
	}

	public void close()
	{
		try
		{
			if(mSurfaceTexture != null )
				mSurfaceTexture.release() ;
			mSurfaceTexture=null;
			
			if(mCamera != null)
			{
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
			}
			
			mCamera = null ;
			mCameraReady = false ;
			mCameraTexture.destroy();
		}
		catch (Exception ex)
		{
			Platform.printStackTrace(ex);
		}
	}

	public String getFlashMode()
	{
		String flashMode = "";
		if (mCamera != null)
		{
			Camera.Parameters param = mCamera.getParameters();
			flashMode = param.getFlashMode();
		}
		return flashMode;
	}

	public void setFlashMode(String mode)
	{
		if (mCamera != null)
		{
			Camera.Parameters param = mCamera.getParameters();
			param.setFlashMode(mode);
			mCamera.setParameters(param);
		}
	}

	public void setFocusMode(String mode)
	{
		if (mCamera != null)
		{
			mCamera.cancelAutoFocus();
			Camera.Parameters param = mCamera.getParameters();
			param.setFocusMode(mode);
			mCamera.setParameters(param);
			// Any running autofocus is cancelled before the mode changes, and a new one starts
			// with this object's empty onAutoFocus as callback.
			mCamera.autoFocus(this);
		}
	}

	public void setFrameBorder(int x, int y, int w, int h)
	{
		mClipX = x;
		mClipY = y;
		mClipW = w;
		mClipH = h;

	}

	public void takePicture()
	{
		if (mCamera != null)
		{
			mCamera.takePicture(null, null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCurrentCamera, info);
			int orientation = device_orientation;
			// Rounds the device angle to the nearest multiple of 90, e.g. 100 becomes 90 and 315
			// becomes 360.
			orientation = ((orientation + 45) / 90) * 90;
			int rotation = 0;
			// The front camera subtracts the device angle and the back camera adds it; a back
			// sensor at 90 with the device at 90 gives rotation 180.
			if (mCurrentCamera == mFrontCamera)
			{
				rotation = (info.orientation - orientation + 360) % 360;
			}
			else
			{
				rotation = (info.orientation + orientation) % 360;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions, so the sample size can be chosen to fit
			// 1024x1024 before the full decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = Platform.calculateInSampleSize(options, 1024, 1024);
			options.inJustDecodeBounds = false;
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			String outpath = Platform.getCacheDir() + "/imagepicker_file";
			Bitmap rotatedImage = Platform.applyOrientation(image, rotation, 1024, 1024);
			if (mCurrentCamera == mFrontCamera)
			{
				rotatedImage = Platform.flipBitmap(rotatedImage);
			}
			int width = rotatedImage.getWidth();
			int height = rotatedImage.getHeight();
			// Scales the crop from view pixels to bitmap pixels, multiplying before dividing: x
			// 108 in a 1080-wide view on a 1024-wide image gives 102.
			int x = mClipX * width / mWidth;
			int y = mClipY * height / mHeight;
			int w = mClipW * width / mWidth;
			int h = mClipH * height / mHeight;
			Bitmap clippedbitmap = Bitmap.createBitmap(rotatedImage, x, y, w, h);
			Platform.saveImage(clippedbitmap, 100, outpath);
			ImagePicker.onImagePicked(outpath);
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		mCameraReady = true;
	}

	public static void onOrientationChanged(int orientation)
	{
		GLCamera.device_orientation = orientation;
	}

	private ByteBuffer mFullQuadVertices;
	
	static final private String fshader = "\t#extension GL_OES_EGL_image_external : require \n"
			+ "\tprecision mediump float; \n"
			+ "\tuniform samplerExternalOES sTexture; \n"
			+ "\tvarying vec2 vTextureCoord; \n"
			+ "\tvoid main(){ \n"
			+ "\t\tgl_FragColor = texture2D(sTexture, vTextureCoord); \n" + "\t} ";

	/**
	 * Vertex shader: rotates the position by uOrientationM, shifts it by 1 and halves it, applies
	 * the SurfaceTexture transform to get the texture coordinate, then scales the drawn position
	 * by ratios.
	 */
	static final private String vshader = "\tuniform mat4 uTransformM; \n"
			+ "\tuniform mat4 uOrientationM; \n" + "\tuniform vec2 ratios; \n"
			+ "\tattribute vec2 aPosition; \n"
			+ "\tvarying vec2 vTextureCoord; \n" + "\tvoid main(){ \n"
			+ "\t\tgl_Position = vec4(aPosition, 0.0, 1.0); \n"
			+ "\t\tvTextureCoord = (uTransformM * ((uOrientationM * gl_Position + 1.0)*0.5)).xy; \n"
			+ "\t\tgl_Position.xy *= ratios; \n" + "\t} ";

}
