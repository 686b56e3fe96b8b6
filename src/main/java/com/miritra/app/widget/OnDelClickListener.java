/*
 * Callback that reports a clicked view and its position.
 */
package com.miritra.app.widget;

import android.view.View;

public interface OnDelClickListener {
	public void onItemClick(View v, int position);
}
