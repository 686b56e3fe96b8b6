package com.miritra.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A ViewPager that takes its size from its background's intrinsic size on wrap_content sides, then
 * clears the background.
 */
public class ViewPager extends android.support.v4.view.ViewPager{
	protected final int wrap_content = LinearLayout.LayoutParams.WRAP_CONTENT;
	protected final int match_parent = LinearLayout.LayoutParams.MATCH_PARENT;
	
	/**
	 * The size applied at the last layout pass, and the declared size it was taken from.
	 */
	protected int w=-1, h=-1,pw=-1,ph=-1;
	protected ViewPager viewPager = null;

	public ViewPager(Context context) {
		super(context);
		viewPager = this;
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = this;
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The pager's own params are resized in place, so the parent's type, margins, weight and
		// rules stay as declared.
		ViewGroup.LayoutParams params = viewPager.getLayoutParams();
		ph =  params.height;
		pw =  params.width;
		// A side that is not wrap_content keeps its declared size.
		h = ph;
		w = pw;
		// Read before the background is replaced below, so later layout passes see the transparent
		// color instead.
		Drawable bg = viewPager.getBackground();
		int height = 0;
		int width = 0;
		if(bg != null){
			height = bg.getIntrinsicHeight();
			width = bg.getIntrinsicWidth();
			
			// wrap_content takes the drawable's intrinsic height.
			if(ph == wrap_content){
				h = height;
			}else if(ph == match_parent){
				h = ph;
			}
			
			if(pw == wrap_content){
				w = width;
			}else if(pw == match_parent){
				w = pw;
			}
			
			//设置背景为透明，否则会执行背景的绘制
			viewPager.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		
		params.width = w;
		params.height = h;
		viewPager.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
