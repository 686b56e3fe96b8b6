/*
 * Contract for load-more footers: a factory makes an ILoadMoreView, which adds its footer through
 * a FootViewAdder, by layout id or by view, then switches display states.
 */
package com.chanven.commonpulltorefresh.loadmore;

import android.view.View;

public interface ILoadViewMoreFactory {

    interface FootViewAdder {
        View addFootView(int id);

        View addFootView(View view);
    }

    interface ILoadMoreView {
        void init(FootViewAdder footViewAdder, View.OnClickListener onClickRefreshListener);

        void showNormal();

        void showLoading();

        void showFail(Exception exception);

        void showNomore();

        void hideNormal();
    }

    ILoadMoreView madeLoadMoreView();
}
