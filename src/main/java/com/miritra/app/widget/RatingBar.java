/*
 * Draws five stars in a row and lights the first mCount of them, from one star path built once in
 * the constructor and translated into each slot. onMeasure sizes the view from the same star size
 * and gap that onDraw and onTouchEvent use, so the drawn slots and the tap slots line up. A lifted
 * finger picks a star by its x position, updates the count and tells the listener the old and new
 * counts. setCount changes the count without calling the listener.
 */
package com.miritra.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miritra.app.R;

/**
 * A row of five stars, the first getCount() of them lit. Tapping the n-th star sets the count to n
 * and reports the previous and new counts. With android:enabled="false" it only shows a count.
 */
public class RatingBar extends View {
	/**
	 * The number of stars drawn and the largest count a tap can set.
	 */
	private static final int MAX = 5;
	/**
	 * Colour of a lit star as an ARGB int with full alpha; the unlit colour comes from resources
	 * instead.
	 */
	private static final int COLOR_ON = 0xFFFFB400;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mStar = new Path();
	/**
	 * Side length in pixels of the square each star fills: 24 dp, so 48 px at density 2.
	 */
	private final int mStarSize;
	/**
	 * Space in pixels between neighbouring stars. It is counted into both the measured width and
	 * each tap slot.
	 */
	private final int mGap;
	private int mCount = 0;
	private OnRatingChangeListener mListener;

	public interface OnRatingChangeListener {
		void onChange(RatingBar view, int preCount, int curCount);
	}

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mStarSize = (int) (24 * density);
		mGap = (int) (4 * density);
		// 五角星：外圆半径r，内圆半径0.4r，从正上方开始
		float r = mStarSize / 2f;
		// Ten vertices spaced PI/5 (36 degrees) apart, alternating between the outer and inner
		// radius, all centred at (r, r) inside the star's own box. At density 1, r is 12 and the
		// first point is (12, 0), the top tip.
		for (int i = 0; i < 10; i++) {
			double angle = Math.PI / 5 * i - Math.PI / 2;
			float radius = i % 2 == 0 ? r : r * 0.4f;
			float x = r + (float) (radius * Math.cos(angle));
			float y = r + (float) (radius * Math.sin(angle));
			if (i == 0)
				mStar.moveTo(x, y);
			else
				mStar.lineTo(x, y);
		}
		// Joins the last inner vertex back to the top tip, so the filled path is one closed star.
		mStar.close();
	}

	/**
	 * Takes any value without clamping: onDraw lights stars where i < mCount, so 7 lights all five
	 * and 0 or less lights none.
	 */
	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public void setOnRatingChangeListener(OnRatingChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the padding plus five stars and four gaps. At density 1 with no padding that is
		// 5*24 + 4*4 = 136 px, and the height is 24 px.
		int w = getPaddingLeft() + getPaddingRight() + MAX * mStarSize + (MAX - 1) * mGap;
		int h = getPaddingTop() + getPaddingBottom() + mStarSize;
		// resolveSize keeps the wanted size unless the parent's spec is exact, or is an upper
		// bound smaller than it.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Read at each draw, so the unlit colour follows the resource value.
		int off = getResources().getColor(R.color.gray);
		for (int i = 0; i < MAX; i++) {
			mPaint.setColor(i < mCount ? COLOR_ON : off);
			// save and restore undo each translate, so the next star is placed from the view
			// origin rather than from the previous star.
			canvas.save();
			canvas.translate(getPaddingLeft() + i * (mStarSize + mGap), getPaddingTop());
			canvas.drawPath(mStar, mPaint);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled lets the touch go on to the parent, which leaves the bar
		// display-only.
		if (!isEnabled())
			return false;
		// Only the lift sets a rating. Still, every event returns true, so the view keeps the
		// gesture after its DOWN and receives the UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Each slot is a star plus the gap to its right. At density 1 with no padding, x = 60
			// gives 60 / 28 = 2, so the count becomes 3.
			int cur = (int) ((event.getX() - getPaddingLeft()) / (mStarSize + mGap)) + 1;
			// Keeps taps beyond the last star, or left of the first one, within 1 to 5. An x of
			// 10000 gives 5.
			cur = Math.max(1, Math.min(MAX, cur));
			// Tapping the star that matches the current count changes nothing and calls no
			// listener, though performClick still runs.
			if (cur != mCount) {
				int pre = mCount;
				setCount(cur);
				if (mListener != null)
					mListener.onChange(this, pre, cur);
			}
			// Runs any click listener and the accessibility click event for each lift on an
			// enabled bar.
			performClick();
		}
		return true;
	}
}
