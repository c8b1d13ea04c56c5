package com.galnenix.plugins.camera;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * An external OES texture that the camera preview's SurfaceTexture streams into.
 */
public class OESTexture
{
	private int mTextureId = 0;

	/**
	 * Makes a new texture, deleting the previous one if any.
	 */
	public void init()
	{
		destroy();
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	public int getTextureId()
	{
		return mTextureId;
	}

	public void destroy()
	{
		if (mTextureId != 0)
		{
			GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
			mTextureId = 0;
		}
	}
}
