package com.chanven.commonpulltorefresh;

import android.view.View;

/**
 * Stand-in for the pull-to-refresh library's PtrDefaultHandler (not served by any registry): a
 * refresh may start when the content cannot scroll up any further; screens write onRefreshBegin.
 */
public abstract class PtrDefaultHandler implements PtrHandler {
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return !content.canScrollVertically(-1);
	}
}
