package com.miritra.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A ViewPager that takes its size from its background's intrinsic size on wrap_content sides, then
 * clears the background.
 */
public class ViewPager extends android.support.v4.view.ViewPager{
	protected final int wrap_content = LinearLayout.LayoutParams.WRAP_CONTENT;
	protected final int match_parent = LinearLayout.LayoutParams.MATCH_PARENT;
	
	/**
	 * -1 equals MATCH_PARENT, so a size no background has set yet fills the parent.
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
		ViewGroup.LayoutParams params = null;
		ph =  viewPager.getLayoutParams().height;
		pw =  viewPager.getLayoutParams().width;
		// Read before the background is replaced below, so later layout passes see the transparent
		// color instead.
		Drawable bg = viewPager.getBackground();
		int height = 0;
		int width = 0;
		if(bg != null){
			height = bg.getIntrinsicHeight();
			width = bg.getIntrinsicWidth();
			
			// wrap_content takes the drawable's intrinsic height; a fixed pixel height leaves h as
			// it was.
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
		}
		
		//设置背景为透明，否则会执行背景的绘制
		viewPager.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		// The params are built as the parent's own LayoutParams type so the parent accepts them.
		ViewParent pv = viewPager.getParent();
		if(pv instanceof LinearLayout){
			params = new LinearLayout.LayoutParams(w, h);
		}else if(pv instanceof RelativeLayout){
			params = new RelativeLayout.LayoutParams(w, h);
		}else if(pv instanceof FrameLayout){
			params = new FrameLayout.LayoutParams(w, h);
		}
		viewPager.setLayoutParams(params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
