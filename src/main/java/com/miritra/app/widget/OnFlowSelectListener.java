/*
 * Callback that passes a FlowLayout and the list of selected positions.
 */
package com.miritra.app.widget;

import java.util.List;

public interface OnFlowSelectListener {
	public void onItemSelect(FlowLayout parent, List<Integer> selectedList);
}
