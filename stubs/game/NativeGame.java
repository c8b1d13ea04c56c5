/*
 * Stand-in for the game's native side (the C++ game and the cocos2d-x engine's JNI), which is not
 * part of this repository. Robolectric shadows answer each plugin's nativeSendMessage; every
 * message is kept in order and printed, so a run or a test reads what the native side received.
 * Registered in src/test/resources/robolectric.properties.
 */
package game;

import com.galnenix.plugins.ImagePicker;
import com.galnenix.plugins.Platform;
import com.galnenix.plugins.fb.Facebook;
import com.galnenix.plugins.gcm.GcmHelper;
import com.galnenix.plugins.pgs.PGSCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
	/** Each received message as {method, message}, in the order received. */
	private static final List<String[]> sReceived = new ArrayList<String[]>();

	static synchronized void receive(String method, String message) {
		System.out.println("native <- " + method + "(" + message + ")");
		sReceived.add(new String[] { method, message });
		NativeGame.class.notifyAll();
	}

	public static synchronized void clear() {
		sReceived.clear();
	}

	/** The received method names, in order, once the GL thread has run what was posted. */
	public static List<String> methods() {
		drain();
		List<String> ret = new ArrayList<String>();
		synchronized (NativeGame.class) {
			for (String[] m : sReceived)
				ret.add(m[0]);
		}
		return ret;
	}

	/** The message of the first call of method, waiting up to 10 s for it. */
	public static synchronized String await(String method) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (String[] m : sReceived)
				if (m[0].equals(method))
					return m[1];
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new IllegalStateException("native side never received " + method);
			try {
				NativeGame.class.wait(left);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Waits until the GL thread has run everything posted before this call. */
	public static void drain() {
		CountDownLatch done = new CountDownLatch(1);
		Cocos2dxHelper.runOnGLThread(done::countDown);
		try {
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implements(Platform.class)
	public static class PlatformSide {
		@Implementation
		protected static void nativeSendMessage(String method, String message) {
			receive(method, message);
		}
	}

	@Implements(ImagePicker.class)
	public static class ImagePickerSide {
		@Implementation
		protected static void nativeSendMessage(String method, String message) {
			receive(method, message);
		}
	}

	@Implements(GcmHelper.class)
	public static class GcmHelperSide {
		@Implementation
		protected static void nativeSendMessage(String method, String message) {
			receive(method, message);
		}
	}

	@Implements(Facebook.class)
	public static class FacebookSide {
		@Implementation
		protected static void nativeSendMessage(String method, String message) {
			receive(method, message);
		}
	}

	@Implements(PGSCallbacks.class)
	public static class PGSCallbacksSide {
		@Implementation
		protected static void nativeSendMessage(String method, String message) {
			receive(method, message);
		}
	}
}
