/*
 * Shows the service layout under an action bar that carries its title from resources and a visible
 * back button that closes the screen.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;

public class ServiceActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_service;
	}

	@Override
	protected void init(Bundle savedInstanceState) {

        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.service_actionbar_title));

        // No result is set before finishing, so a caller waiting for one receives RESULT_CANCELED.
        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceActivity.this.finish();
            }
        });
	}

}
