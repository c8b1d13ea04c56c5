/*
 * Stand-in for the cocos2d-x engine's Cocos2dxEditText: the hidden edit text that takes the
 * system keyboard's input and hands it to the activity.
 */
package org.cocos2dx.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Each edit hands the activity the whole current text; the back key is consumed before the
 * keyboard sees it.
 */
public class Cocos2dxEditText extends EditText {
	private final Cocos2dxActivity mActivity;

	public Cocos2dxEditText(Cocos2dxActivity activity) {
		super(activity);
		mActivity = activity;
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				mActivity.onSystemTextInput(s.toString());
			}
		});
		setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				mActivity.onSystemTextInputSearch();
				return true;
			}
			return false;
		});
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mActivity.onSystemTextInputBackkey();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
