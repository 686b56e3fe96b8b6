/*
 * Callback that receives the picker dialog plus the chosen date and time.
 */
package com.miritra.app.widget;

public interface OnDateTimeSetListener {
	// 返回选中年月日+选中的时间
	void OnDateTimeSet(DateTimePickDialogUtil dd, int year, int monthOfYear,
			int dayOfMonth, int hours, int minute);
}
