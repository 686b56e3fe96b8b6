package com.miritra.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one view per adapter item (getView(position, null, this)), left to right in rows that
 * wrap at the layout's width, with a small gap between tags. The views are rebuilt whenever the
 * adapter reports a change; the selection is kept by position.
 * <p>
 * A tapped tag is reported to OnFlowClickListener, then, by the checked mode, toggled and the
 * selected positions are reported to OnFlowSelectListener. Mode 0 (the default) selects
 * nothing; mode 1 is single choice (selecting one tag releases the other, tapping the selected
 * tag releases it and reports an empty list); any other mode is multiple choice. With single
 * click on, a tapped tag reports its selection and is released at once. A selected tag view is
 * marked with View.setSelected(true).
 */
public class FlowLayout extends ViewGroup {
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reloadData();
		}

		@Override
		public void onInvalidated() {
			reloadData();
		}
	};
	private int mTagCheckMode = 0;
	private boolean mSingleClick = false;
	private final List<Integer> mSelected = new ArrayList<Integer>();
	private OnFlowSelectListener mOnFlowSelectListener;
	private OnFlowClickListener mOnFlowClickListener;
	private final int mGap;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGap = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mSelected.clear();
		mAdapter.registerDataSetObserver(mObserver);
		reloadData();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setTagCheckedMode(int mode) {
		mTagCheckMode = mode;
	}

	public void setSingleClick(boolean singleClick) {
		mSingleClick = singleClick;
	}

	public void setOnFlowSelectListener(OnFlowSelectListener listener) {
		mOnFlowSelectListener = listener;
	}

	public void setOnFlowClickListener(OnFlowClickListener listener) {
		mOnFlowClickListener = listener;
	}

	private void reloadData() {
		removeAllViews();
		int count = mAdapter.getCount();
		for (int i = mSelected.size() - 1; i >= 0; i--) {
			if (mSelected.get(i) >= count)
				mSelected.remove(i);
		}
		for (int i = 0; i < count; i++) {
			final int position = i;
			View child = mAdapter.getView(i, null, this);
			child.setSelected(mSelected.contains(i));
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onTagClick(v, position);
				}
			});
			addView(child);
		}
	}

	private void onTagClick(View child, int position) {
		if (mOnFlowClickListener != null) {
			mOnFlowClickListener.onItemClick(this, child, position);
		}
		if (mTagCheckMode == 0)
			return;
		if (mSelected.contains(position)) {
			mSelected.remove(Integer.valueOf(position));
			child.setSelected(false);
		} else {
			if (mTagCheckMode == 1) {
				for (int p : mSelected) {
					getChildAt(p).setSelected(false);
				}
				mSelected.clear();
			}
			mSelected.add(position);
			child.setSelected(true);
		}
		if (mOnFlowSelectListener != null) {
			mOnFlowSelectListener.onItemSelect(this, new ArrayList<Integer>(mSelected));
		}
		if (mSingleClick) {
			// 单击一次后弹起
			mSelected.clear();
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(false);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int lineWidth = 0, lineHeight = 0, usedWidth = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (lineWidth > 0 && lineWidth + mGap + w > maxWidth) {
				height += lineHeight + mGap;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? mGap : 0) + w;
			lineHeight = Math.max(lineHeight, h);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		height += lineHeight;
		setMeasuredDimension(
				resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + mGap;
				lineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mGap;
			lineHeight = Math.max(lineHeight, h);
		}
	}
}
