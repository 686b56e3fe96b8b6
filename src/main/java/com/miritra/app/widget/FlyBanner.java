package com.miritra.app.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miritra.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging picture banner: one page per image (network URLs or drawable resources), a row of dots
 * marking the current page, and a turn to the next page every few seconds when there are several.
 * A tapped page is reported by its position. Without an exact height it takes 5/12 of its width,
 * the shape of the default banner picture.
 */
public class FlyBanner extends RelativeLayout {
	private static final int INTERVAL = 3000;

	private final ViewPager mPager;
	private final LinearLayout mDots;
	private final List<ImageView> mPages = new ArrayList<ImageView>();
	private OnItemClickListener mOnItemClickListener;

	private final Runnable mAutoPlay = new Runnable() {
		@Override
		public void run() {
			int next = (mPager.getCurrentItem() + 1) % mPages.size();
			mPager.setCurrentItem(next, next != 0);
		}
	};

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public FlyBanner(Context context) {
		this(context, null);
	}

	public FlyBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mDots = new LinearLayout(context);
		mDots.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		lp.bottomMargin = dp(8);
		addView(mDots, lp);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDots(position);
				play();
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setImagesUrl(List<String> urls) {
		List<ImageView> pages = new ArrayList<ImageView>();
		for (String url : urls) {
			ImageView iv = new ImageView(getContext());
			Picasso.with(getContext()).load(url).error(R.drawable.index_banner_default).into(iv);
			pages.add(iv);
		}
		setPages(pages);
	}

	public void setDefaultImages(List<Integer> resIds) {
		List<ImageView> pages = new ArrayList<ImageView>();
		for (int resId : resIds) {
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(resId);
			pages.add(iv);
		}
		setPages(pages);
	}

	private void setPages(List<ImageView> pages) {
		mPages.clear();
		mPages.addAll(pages);
		for (int i = 0; i < mPages.size(); i++) {
			final int position = i;
			ImageView iv = mPages.get(i);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null)
						mOnItemClickListener.onItemClick(position);
				}
			});
		}
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mPages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = mPages.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mDots.removeAllViews();
		if (mPages.size() > 1) {
			for (int i = 0; i < mPages.size(); i++) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
				lp.leftMargin = lp.rightMargin = dp(3);
				mDots.addView(new View(getContext()), lp);
			}
		}
		showDots(0);
		play();
	}

	private void showDots(int current) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == current ? 0xFFFFFFFF : 0x88FFFFFF);
			mDots.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	/** (Re)starts the countdown to the next page. */
	private void play() {
		removeCallbacks(mAutoPlay);
		if (mPages.size() > 1 && getWindowToken() != null)
			postDelayed(mAutoPlay, INTERVAL);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		play();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mAutoPlay);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 5 / 12,
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}
}
