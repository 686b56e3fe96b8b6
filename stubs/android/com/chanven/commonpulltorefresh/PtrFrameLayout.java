package com.chanven.commonpulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chanven.commonpulltorefresh.loadmore.DefaultLoadMoreViewFactory;
import com.chanven.commonpulltorefresh.loadmore.ILoadViewMoreFactory;

/**
 * Stand-in for the pull-to-refresh library's PtrFrameLayout (com.chanven.commonpulltorefresh,
 * not served by any registry): a small working replacement written from this app's callers.
 * It wraps the one ListView that the layout puts inside it. Pulling the list down from its top
 * past the header's height and letting go, or autoRefresh, calls the handler's onRefreshBegin
 * when its checkCanDoRefresh allows; refreshComplete ends the refresh. With load-more enabled the
 * list carries the footer made by the project's DefaultLoadMoreViewFactory; tapping it or
 * scrolling to the list's end calls LoadMoreHandler.loadMore until loadMoreComplete(false).
 */
public class PtrFrameLayout extends FrameLayout {

	public interface LoadMoreHandler {
		void loadMore();
	}

	/** Pulled distance divided by the distance the content follows. */
	private static final float RESISTANCE = 2f;

	private final int mTouchSlop;
	private final int mHeaderHeight;
	private TextView mHeader;
	private View mContent;
	private PtrHandler mPtrHandler;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;
	private float mOffset;

	private LoadMoreHandler mLoadMoreHandler;
	private ILoadViewMoreFactory.ILoadMoreView mLoadMoreView;
	private View mFooter;
	private boolean mLoadMoreEnable;
	private boolean mLoadingMore;
	private boolean mHasMore;

	public PtrFrameLayout(Context context) {
		this(context, null);
	}

	public PtrFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) (50 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = getChildAt(0);
		mHeader = new TextView(getContext());
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
	}

	public void setPtrHandler(PtrHandler handler) {
		mPtrHandler = handler;
	}

	/** Starts a refresh at once (there is no animation to skip, so the flag changes nothing). */
	public void autoRefresh(boolean atOnce) {
		if (canRefresh()) {
			startRefresh();
		}
	}

	public void refreshComplete() {
		mRefreshing = false;
		setOffset(0);
	}

	private boolean canRefresh() {
		return !mRefreshing && mPtrHandler != null && mContent != null
				&& mPtrHandler.checkCanDoRefresh(this, mContent, mHeader);
	}

	private void startRefresh() {
		mRefreshing = true;
		setOffset(mHeaderHeight);
		mHeader.setText("正在刷新…");
		mPtrHandler.onRefreshBegin(this);
	}

	/** Moves the content down by offset and shows the header above it. */
	private void setOffset(float offset) {
		mOffset = offset;
		mContent.setTranslationY(offset);
		mHeader.setTranslationY(Math.min(0, offset - mHeaderHeight));
		mHeader.setVisibility(offset > 0 ? VISIBLE : GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (!mPulling && dy > mTouchSlop && canRefresh()) {
				// From here on the pull owns the gesture; the list gets a cancel.
				mPulling = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mPulling) {
				setOffset(Math.max(0, dy) / RESISTANCE);
				mHeader.setText(mOffset >= mHeaderHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= mHeaderHeight) {
					startRefresh();
				} else {
					setOffset(0);
				}
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setLoadMoreHandler(LoadMoreHandler handler) {
		mLoadMoreHandler = handler;
	}

	/** On: the footer is on the list showing "click for more". Off: the footer is removed. */
	public void setLoadMoreEnable(boolean enable) {
		mLoadMoreEnable = enable;
		mLoadingMore = false;
		mHasMore = true;
		final ListView list = (ListView) mContent;
		if (enable) {
			if (mLoadMoreView == null) {
				mLoadMoreView = new DefaultLoadMoreViewFactory().madeLoadMoreView();
				mLoadMoreView.init(new FootViewAdder(list), new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadMore();
					}
				});
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if (scrollState == SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view.getCount() - 1) {
							loadMore();
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
			} else {
				if (list.getFooterViewsCount() == 0) {
					list.addFooterView(mFooter, null, false);
				}
				mLoadMoreView.showNormal();
			}
		} else if (mFooter != null) {
			list.removeFooterView(mFooter);
		}
	}

	/** Ends a load: hasMore keeps the footer ready for the next page, false shows "no more". */
	public void loadMoreComplete(boolean hasMore) {
		mLoadingMore = false;
		mHasMore = hasMore;
		if (mLoadMoreView != null) {
			if (hasMore) {
				mLoadMoreView.showNormal();
			} else {
				mLoadMoreView.showNomore();
			}
		}
	}

	private void loadMore() {
		if (!mLoadMoreEnable || mLoadingMore || !mHasMore || mLoadMoreHandler == null) {
			return;
		}
		mLoadingMore = true;
		mLoadMoreView.showLoading();
		mLoadMoreHandler.loadMore();
	}

	/** Adds the footer as a list row that item clicks do not reach. */
	private class FootViewAdder implements ILoadViewMoreFactory.FootViewAdder {
		private final ListView list;

		FootViewAdder(ListView list) {
			this.list = list;
		}

		@Override
		public View addFootView(int id) {
			return addFootView(LayoutInflater.from(getContext()).inflate(id, list, false));
		}

		@Override
		public View addFootView(View view) {
			mFooter = view;
			list.addFooterView(view, null, false);
			return view;
		}
	}
}
