/*
 * Callback for a click on a FlowLayout child, with its position.
 */
package com.miritra.app.widget;

import android.view.View;

public interface OnFlowClickListener {
	public void onItemClick(FlowLayout parent, View view, int position);
}
