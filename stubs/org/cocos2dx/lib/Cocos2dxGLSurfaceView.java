/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: the engine's surface with its edit
 * text. It draws nothing.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;

public class Cocos2dxGLSurfaceView extends SurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;
	private final Cocos2dxEditText mEditText;

	public Cocos2dxGLSurfaceView(Cocos2dxActivity activity, Cocos2dxEditText editText) {
		super(activity);
		mEditText = editText;
		sInstance = this;
	}

	public Cocos2dxEditText getCocos2dxEditText() {
		return mEditText;
	}

	/** Focuses the edit text (true) or takes the focus away from it (false). */
	public static void setEditTextFocus(boolean focus) {
		final Cocos2dxEditText editText = sInstance.mEditText;
		editText.post(() -> {
			if (focus) {
				editText.requestFocus();
			} else {
				editText.clearFocus();
			}
		});
	}

	public static void closeIMEKeyboard() {
		Cocos2dxEditText editText = sInstance.mEditText;
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
