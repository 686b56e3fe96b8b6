/*
 * Shows the full comment list for one campsite. The layout embeds a CampsiteCommentMoreFragment,
 * and init sets up the back button and title, reads the "camp_id" extra and passes it to that
 * fragment's initList to load the comments.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.ui.fragment.CampsiteCommentMoreFragment;

public class CampsiteCommentMoreActivity extends BaseFragmentActivity {
	String camp_id = "";
	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_comment_more;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.title_activity_campsite_comment));

		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// getStringExtra returns null when the extra is absent, so in that case camp_id becomes
		// null instead of keeping its empty default, and initList receives that null.
		camp_id = getIntent().getStringExtra("camp_id");
		//评论数据加载
		CampsiteCommentMoreFragment msgFragment = (CampsiteCommentMoreFragment) getSupportFragmentManager().findFragmentById(R.id.fg_comment_more);
		if(msgFragment != null) {
			msgFragment.initList(camp_id);
		}
	}
}
