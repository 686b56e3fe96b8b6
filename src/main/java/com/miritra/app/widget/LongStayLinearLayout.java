/*
 * Builds one guest row in code as a horizontal line of three text views: name, phone and a blue
 * "删除" control, each padded in dp-derived pixels. Callers fill it with setName and setPhone and
 * register a listener. A tap on the control calls that listener with this row and a position
 * computed at tap time by walking the parent's children, so the number stays right after earlier
 * rows are removed.
 */
package com.miritra.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.R;

/**
 * One guest in a row: name, phone and a "删除" control. The control reports this row and its
 * position among the guest rows of its parent, counted when tapped (so earlier removals are
 * taken into account).
 */
public class LongStayLinearLayout extends LinearLayout {
	private final TextView tv_name;
	private final TextView tv_phone;
	/**
	 * Stays null until setOnDelClickListener is called, and a tap does nothing while it is null.
	 */
	private OnDelClickListener mOnDelClickListener;

	public LongStayLinearLayout(Context context) {
		this(context, null);
	}

	public LongStayLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Converts 8 dp to whole pixels, so a density of 2 gives 16 px. The same value pads the
		// row, and twice it separates the phone from its neighbours.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		tv_name = new TextView(context);
		tv_phone = new TextView(context);
		tv_phone.setPadding(pad * 2, 0, pad * 2, 0);
		// Kept local rather than in a field, because only its click listener refers to it after
		// construction.
		TextView tv_del = new TextView(context);
		tv_del.setText("删除");
		tv_del.setTextColor(getResources().getColor(R.color.blue));
		tv_del.setPadding(pad, 0, pad, 0);
		tv_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDelClickListener != null)
					mOnDelClickListener.onItemClick(LongStayLinearLayout.this, getPosition());
			}
		});
		// The order of these calls fixes the child indices: 0 is the name, 1 the phone and 2 the
		// delete control, which callers can reach as getChildAt(2).
		addView(tv_name);
		addView(tv_phone);
		addView(tv_del);
	}

	public void setName(String name) {
		tv_name.setText(name);
	}

	public void setPhone(String phone) {
		tv_phone.setText(phone);
	}

	public void setOnDelClickListener(OnDelClickListener listener) {
		mOnDelClickListener = listener;
	}

	/**
	 * Counts only the LongStayLinearLayout siblings placed before this row, so other kinds of
	 * views in the parent never shift the number. With children [header, rowA, rowB], rowB gets 1
	 * and rowA gets 0.
	 */
	private int getPosition() {
		ViewGroup parent = (ViewGroup) getParent();
		int position = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			// Stops before counting itself, so the first guest row is position 0.
			if (child == this)
				break;
			if (child instanceof LongStayLinearLayout)
				position++;
		}
		return position;
	}
}
