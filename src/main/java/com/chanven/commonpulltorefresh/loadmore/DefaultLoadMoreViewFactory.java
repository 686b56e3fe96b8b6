/*
 * Supplies a load-more footer whose text, progress bar and click handling switch between states.
 * The factory returns a new helper each time. init must run first: it inflates the footer through
 * the adder and stores the views and click listener that every show and hide method then reuses.
 */
package com.chanven.commonpulltorefresh.loadmore;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chanven.commonpulltorefreshview.R;

public class DefaultLoadMoreViewFactory implements ILoadViewMoreFactory {
    @Override
    public ILoadMoreView madeLoadMoreView() {
        return new LoadMoreHelper();
    }

    private class LoadMoreHelper implements ILoadMoreView {
        protected ProgressBar footerBar;
        protected TextView footerTv;
        protected View.OnClickListener onClickRefreshListener;

        @Override
        public void init(FootViewAdder adder, View.OnClickListener onClickRefreshListener) {
            View footView = adder.addFootView(R.layout.loadmore_default_footer);
            footerTv = (TextView) footView
                    .findViewById(R.id.loadmore_default_footer_tv);
            footerBar = (ProgressBar) footView
                    .findViewById(R.id.loadmore_default_footer_progressbar);
            this.onClickRefreshListener = onClickRefreshListener;
            // Starts in the normal state, so the footer text is clickable right after init.
            showNormal();
        }

        @Override
        public void showNormal() {
            footerTv.setText(R.string.cube_ptr_foot_click_more);
            footerBar.setVisibility(View.GONE);
            footerTv.setOnClickListener(onClickRefreshListener);
        }

        @Override
        public void showLoading() {
            footerTv.setText(R.string.cube_ptr_foot_loading);
            footerBar.setVisibility(View.VISIBLE);
            // Clicks are detached while loading, so a tap cannot start a second load.
            footerTv.setOnClickListener(null);
        }

        @Override
        public void showFail(Exception exception) {
            footerTv.setText(R.string.cube_ptr_foot_load_failed);
            footerBar.setVisibility(View.GONE);
            // A failed load reattaches the listener, so tapping the text retries.
            footerTv.setOnClickListener(onClickRefreshListener);
        }

        @Override
        public void showNomore() {
            footerTv.setText(R.string.cube_ptr_foot_load_finish);
            footerBar.setVisibility(View.GONE);
            footerTv.setOnClickListener(null);
        }

        @Override
        public void hideNormal() {
            // With empty text and no listener, the footer stays in place but is blank and does
            // nothing when tapped.
            footerTv.setText("");
            footerBar.setVisibility(View.GONE);
            footerTv.setOnClickListener(null);
        }
    }
}
