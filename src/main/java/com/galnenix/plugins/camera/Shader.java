package com.galnenix.plugins.camera;

import android.opengl.GLES20;

import com.galnenix.plugins.Platform;

import java.util.HashMap;

/**
 * A GL program built from a vertex and a fragment shader, with its attribute and uniform handles
 * looked up by name.
 */
public class Shader
{
	private int mProgram = 0;
	private final HashMap<String, Integer> mHandles = new HashMap<String, Integer>();

	public void setProgram(String vertexSource, String fragmentSource)
	{
		int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vertex);
		GLES20.glAttachShader(mProgram, fragment);
		GLES20.glLinkProgram(mProgram);
		mHandles.clear();
	}

	private static int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0)
			Platform.log("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	public void useProgram()
	{
		GLES20.glUseProgram(mProgram);
	}

	/**
	 * An attribute's location, or else a uniform's; -1 when the program has neither.
	 */
	public int getHandle(String name)
	{
		Integer handle = mHandles.get(name);
		if (handle == null)
		{
			handle = GLES20.glGetAttribLocation(mProgram, name);
			if (handle == -1)
				handle = GLES20.glGetUniformLocation(mProgram, name);
			mHandles.put(name, handle);
		}
		return handle;
	}
}
