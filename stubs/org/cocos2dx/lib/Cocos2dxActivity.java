/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: it lays out the engine's surface and edit
 * text, hands the activity to Cocos2dxHelper and forwards the edit text's input through the
 * onSystemTextInput* hooks. No rendering and no native library.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	protected Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);

		FrameLayout frame = new FrameLayout(this);
		Cocos2dxEditText editText = new Cocos2dxEditText(this);
		frame.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this, editText);
		frame.addView(mGLSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(frame);
	}

	/** Text typed into the engine's edit text. */
	public void onSystemTextInput(String text) {}

	/** The keyboard's search action. */
	public void onSystemTextInputSearch() {}

	/** The back key while the keyboard is up. */
	public void onSystemTextInputBackkey() {}
}
