package com.chanven.commonpulltorefresh;

import android.view.View;

/**
 * Stand-in for the pull-to-refresh library's PtrHandler (com.chanven.commonpulltorefresh, not
 * served by any registry): asked whether a refresh may start, then told that it has begun.
 */
public interface PtrHandler {
	boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

	void onRefreshBegin(PtrFrameLayout frame);
}
