/*
 * Lists the feature screens by their Chinese titles, and tapping a row starts the matching
 * activity with a plain Intent that carries no extras. getLayoutId supplies the layout. init hides
 * the back button and fills the list from titles. The row position is the only link between a
 * title and its screen, so the titles array and the switch cases must stay in step.
 */
package com.miritra.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.base.BaseActivity;
import com.miritra.app.ui.AboutActivity;
import com.miritra.app.ui.CampaignActivity;
import com.miritra.app.ui.CampsiteActivity;
import com.miritra.app.ui.CampsiteMiriTraActivity;
import com.miritra.app.ui.CampsiteMiriTraReserveActivity;
import com.miritra.app.ui.CampsiteMiriTraReserveDetailActivity;
import com.miritra.app.ui.CampsiteDetailActivity;
import com.miritra.app.ui.CampsiteSearchActivity;
import com.miritra.app.ui.CouponActivity;
import com.miritra.app.ui.IndexActivity;
import com.miritra.app.ui.LikeActivity;
import com.miritra.app.ui.LoginActivity;
import com.miritra.app.ui.LongStayActivity;
import com.miritra.app.ui.OpinionActivity;
import com.miritra.app.ui.PersonCenterActivity;
import com.miritra.app.ui.RecommendActivity;
import com.miritra.app.ui.RegisterActivity;
import com.miritra.app.ui.RentCarActivity;
import com.miritra.app.ui.RentCarDetailActivity;
import com.miritra.app.ui.RentCarDetailViewActivity;
import com.miritra.app.ui.RentCarFilterActivity;
import com.miritra.app.ui.RentCarListActivity;
import com.miritra.app.ui.SettingActivity;
import com.miritra.app.ui.WithmeActivity;

public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Order matters. Inserting a title in the middle moves every later row onto the wrong screen
	 * unless the later case numbers are shifted as well.
	 */
	private static final String titles[] = { "登录", "注册", "首页", "营地", "营地详情",
			"营地搜索", "预定住宿房车列表", "预定房车", "预定房车订单详情", "评价", "优惠券", "租车", "租车列表",
			"租车选择条件", "租车订单确认", "租车订单详情", "伴我行", "活动", "个人中心", "收藏", "设置", "关于",
			"意见反馈", "常住人口登记" };
	private ListView lv;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		// The back button is hidden on this screen, so it offers no way back through the action
		// bar.
		btn_actionbar_back.setVisibility(View.GONE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);

		lv = (ListView) findViewById(R.id.list_simple);
		// simple_list_item_1 shows each string as a single text row, in array order.
		lv.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, titles));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is the row's index into titles. For example, 0 ("登录") opens LoginActivity
				// and 23 ("常住人口登记") opens LongStayActivity.
				switch (position) {
				case 0:
					goToActivity(LoginActivity.class);
					break;
				case 1:
					goToActivity(RegisterActivity.class);
					break;
				case 2:
					goToActivity(IndexActivity.class);
					break;
				case 3:
					goToActivity(CampsiteActivity.class);
					break;
				case 4:
					goToActivity(CampsiteDetailActivity.class);
					break;
				case 5:
					goToActivity(CampsiteSearchActivity.class);
					break;
				case 6:
					goToActivity(CampsiteMiriTraActivity.class);
					break;
				case 7:
					goToActivity(CampsiteMiriTraReserveActivity.class);
					break;
				case 8:
					goToActivity(CampsiteMiriTraReserveDetailActivity.class);
					break;
				case 9:
					goToActivity(RecommendActivity.class);
					break;
				case 10:
					goToActivity(CouponActivity.class);
					break;
				case 11:
					goToActivity(RentCarActivity.class);
					break;
				case 12:
					goToActivity(RentCarListActivity.class);
					break;
				case 13:
					goToActivity(RentCarFilterActivity.class);
					break;
				case 14:
					goToActivity(RentCarDetailActivity.class);
					break;
				case 15:
					goToActivity(RentCarDetailViewActivity.class);
					break;
				case 16:
					goToActivity(WithmeActivity.class);
					break;
				case 17:
					goToActivity(CampaignActivity.class);
					break;
				case 18:
					goToActivity(PersonCenterActivity.class);
					break;
				case 19:
					goToActivity(LikeActivity.class);
					break;
				case 20:
					goToActivity(SettingActivity.class);
					break;
				case 21:
					goToActivity(AboutActivity.class);
					break;
				case 22:
					goToActivity(OpinionActivity.class);
					break;
				case 23:
					goToActivity(LongStayActivity.class);
					break;
				// Not reached while titles has 24 entries. A title added without a matching case
				// does nothing when tapped.
				default:
					break;
				}
			}
		});
	}

	/**
	 * The Intent carries no extras. Any screen started from here that reads an extra, as
	 * ServiceDetailActivity reads "order_id", would get null.
	 */
	private void goToActivity(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}
}
