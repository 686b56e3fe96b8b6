/*
 * Shows a screen with a back button and the person-center title on the activity_person_center
 * layout; nothing is loaded, and back simply closes it.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;

public class VersionActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_person_center;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// action bar
		final ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.person_center_actionbar_title));

		// finish() returns to whatever screen started this one.
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
