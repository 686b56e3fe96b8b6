/*
 * Shows the user's orders and sends each one to its detail or review screen. onResume calls
 * initData on every show, which replaces mData from getOrderList and redraws through OrderAdapter.
 * A row click reads order_id and order_type from mData by position. The adapter turns the numeric
 * state into a label through STATES and shows the review button only for state 4.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单: order_list for DataCache.token, reloaded each time the screen shows. A row opens its
 * order's detail screen by order_type (1 camper, 2 rental, 3 service); a finished order (state 4)
 * offers the review.
 */
public class OrderListActivity extends BaseActivity {
	/**
	 * Indexed by the order's state, from 1 (未付款) to 5 (已评价). Index 0 is not shown, and the adapter
	 * shows "" for any state outside 1 to 5.
	 */
	private static final String[] STATES = { "", "未付款", "已付款", "正在使用", "使用完成", "已评价" };

	private ListView lv_order = null;
	private OrderAdapter mAdapter = null;
	private List<JSONObject> mData = new ArrayList<JSONObject>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_order_list;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.order_list_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv_order = (ListView) findViewById(R.id.lv_order);
		mAdapter = new OrderAdapter(this);
		lv_order.setAdapter(mAdapter);
		lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position matches mData because the adapter builds its rows straight
				// from mData in order.
				JSONObject o = mData.get(position);
				String order_id = o.optString("order_id");
				String type = o.optString("order_type");
				// order_type is compared as text, so an unknown type such as "4", or a missing
				// one, opens nothing.
				if (type.equals("1")) {
					UIHelper.showCampsiteMiriTraReserveDetailActivity(getApplicationContext(), order_id);
				} else if (type.equals("2")) {
					UIHelper.showRentCarDetailViewActivity(getApplicationContext(), order_id);
				} else if (type.equals("3")) {
					UIHelper.showServiceDetail(getApplicationContext(), order_id);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here means an order changed on a detail or review screen shows its new state
		// when the user comes back.
		initData();
	}

	private void initData() {
		ChApi.getOrderList(DataCache.token, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if (object.getString("state").equals("success")) {
						JSONArray jArray = object.getJSONArray("items");
						// Cleared before refilling, so each reload replaces the list instead of
						// adding to it.
						mData.clear();
						for (int i = 0; i < jArray.length(); i++) {
							mData.add(jArray.getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
					} else {
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
			}
		});
	}

	class OrderAdapter extends BaseAdapter {
		private final Context mContext;

		public OrderAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.item_order_list, parent, false);
			}
			final JSONObject o = mData.get(position);
			// optInt gives 0 for a missing or non-numeric state, which shows no label and no
			// review button. State 4 shows "使用完成" with the button; state 5 shows "已评价" without it.
			int state = o.optInt("state");
			((TextView) view.findViewById(R.id.tv_order_name)).setText(o.optString("name"));
			((TextView) view.findViewById(R.id.tv_order_state)).setText(state > 0 && state < STATES.length ? STATES[state] : "");
			((TextView) view.findViewById(R.id.tv_order_date)).setText(o.optString("start_date") + " — " + o.optString("end_date"));
			((TextView) view.findViewById(R.id.tv_order_price)).setText(o.optString("price") + "元");

			Button btn_recommend = (Button) view.findViewById(R.id.btn_recommend);
			// Visibility is set on every bind because a recycled row may have shown an order in
			// another state.
			btn_recommend.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
			// A new listener is set on each bind, so the click uses this row's o and not the order
			// the view was first made for.
			btn_recommend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// flag 2: after the review RecommendActivity opens the order list again
					UIHelper.showRecommendActivity(getApplicationContext(), o.optString("order_id"), o.optString("name"), 2);
				}
			});
			return view;
		}
	}
}
