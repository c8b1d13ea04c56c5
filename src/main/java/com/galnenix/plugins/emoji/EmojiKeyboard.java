/*
 * Builds a vertical keyboard view with the emoji code points eight to a row and a full-width
 * backspace row below them. Every tap is forwarded to the Listener, if one is set.
 */
package com.galnenix.plugins.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A grid of emoji keys with a backspace key below them. Taps go to the Listener.
 */
public class EmojiKeyboard extends LinearLayout
{
	public interface Listener
	{
		void onBackspace();
		void onEmojiSelected(String emoji);
	}

	private static final int[] EMOJIS = {
		0x1F600, 0x1F602, 0x1F609, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F622,
		0x1F621, 0x1F631, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F494,
		0x1F525, 0x1F389, 0x1F381, 0x1F339, 0x2B50, 0x1F31E, 0x1F436, 0x1F431,
	};
	/**
	 * Keys per row. With 24 code points this gives three full rows plus the backspace row, and the
	 * four rows share the height equally because each has height 0 and weight 1.
	 */
	private static final int COLUMNS = 8;

	private Listener mListener;

	public EmojiKeyboard(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		LinearLayout row = null;
		for (int i = 0; i < EMOJIS.length; i++)
		{
			// New rows start at indexes 0, 8 and 16, so row is never null when a key is added to
			// it.
			if (i % COLUMNS == 0)
			{
				row = new LinearLayout(context);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			}
			// Character.toChars yields two UTF-16 chars for code points above 0xFFFF and one char
			// otherwise, so key strings differ in length.
			final String emoji = new String(Character.toChars(EMOJIS[i]));
			TextView key = key(context, emoji);
			key.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taps made before setListener is called are ignored.
					if (mListener != null)
						mListener.onEmojiSelected(emoji);
				}
			});
			row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		TextView backspace = key(context, "\u232B");
		backspace.setBackgroundColor(Color.rgb(0xB0, 0xB0, 0xB0));
		backspace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
					mListener.onBackspace();
			}
		});
		addView(backspace, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	private static TextView key(Context context, String text)
	{
		TextView key = new TextView(context);
		key.setText(text);
		key.setTextSize(24);
		key.setTextColor(Color.BLACK);
		key.setGravity(Gravity.CENTER);
		return key;
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}
}
