package com.miritra.app.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is struck through, for the old price.
 */
public class StrikethroughTextView extends TextView {

	public StrikethroughTextView(Context context) {
		this(context, null);
	}

	public StrikethroughTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
