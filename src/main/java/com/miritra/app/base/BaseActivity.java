/*
 * Base of the app's screens: onCreate sets the layout from getLayoutId and then calls init, and
 * each screen makes one wait dialog the first time it is asked for and shows or hides it on
 * request.
 */
package com.miritra.app.base;

import android.support.v4.app.FragmentActivity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Screens give their layout through getLayoutId and set themselves up in init.
 */
public abstract class BaseActivity extends FragmentActivity {
	protected Resources res;
	private ProgressDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(getLayoutId());
		// init runs after setContentView, so subclasses can look up their views there.
		init(savedInstanceState);
	}

	protected abstract int getLayoutId();

	protected abstract void init(Bundle savedInstanceState);

	public void showWaitDialog() {
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage("加载中…");
			waitDialog.setCancelable(false);
		}
		// A screen that is finishing does not show the dialog; it is still created, so a later
		// hideWaitDialog works as usual.
		if (!isFinishing()) {
			waitDialog.show();
		}
	}

	public void hideWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}
}
