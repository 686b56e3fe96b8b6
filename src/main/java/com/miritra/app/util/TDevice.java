package com.miritra.app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class TDevice {
	/**
	 * Hides the soft keyboard shown for the view's window; a null view (nothing focused) does
	 * nothing.
	 */
	public static void hideSoftKeyboard(View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
