/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (Java side), which is not part of this
 * repository. It keeps the engine's activity, runs posted work on one stand-in GL thread and
 * records a request to end the process instead of ending the JVM. No rendering.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
	private static Activity sActivity = null;
	private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GLThread");
		t.setDaemon(true);
		return t;
	});
	/** Set by terminateProcess; the stand-in never ends the process it runs in. */
	public static volatile boolean sTerminateRequested = false;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void runOnGLThread(Runnable runnable) {
		sGLThread.execute(runnable);
	}

	public static void terminateProcess() {
		sTerminateRequested = true;
		System.out.println("engine: terminateProcess requested");
	}
}
