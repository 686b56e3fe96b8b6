/*
 * Shows a chat screen from the rong_conversation layout inside a FragmentActivity, so the layout
 * can host support fragments. onCreate only shows the action bar's back button, sets the title to
 * the rong_chat string and finishes on back.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.R;

/** 对话窗口 */
public class ConversationActivity extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rong_conversation);
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.rong_chat));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
