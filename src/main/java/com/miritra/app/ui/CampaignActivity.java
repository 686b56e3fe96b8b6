/*
 * Shows the campaign list. init sets up the action bar and an adapter over mData, then initData
 * fetches the items once with DataCache.token and appends them, and the adapter reads mData on
 * each redraw. A reply whose state is not "success" shows its error_message as a toast, and a
 * network failure shows a fixed toast. A reply that is not valid JSON is only logged.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.AppConfig;
import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动: the activity_list items (picture, title, dates, content) as a list.
 */
public class CampaignActivity extends BaseActivity {
	private ListView lv_campaign = null;
	private CampaignAdapter mAdapter = null;
	/**
	 * Filled by the fetch callback and read by the adapter by row position, so row i always shows
	 * mData.get(i).
	 */
	private List<JSONObject> mData = new ArrayList<JSONObject>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_campaign;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.campaign_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv_campaign = (ListView) findViewById(R.id.lv_campaign);
		mAdapter = new CampaignAdapter(this);
		lv_campaign.setAdapter(mAdapter);
		// Called only here, so the list loads once per screen; that is why the callback appends
		// rows without clearing mData first.
		initData();
	}

	private void initData() {
		ChApi.getActivity(DataCache.token, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// getString throws JSONException when "state" is missing, which ends in the
					// catch below with no message to the user.
					if (object.getString("state").equals("success")) {
						JSONArray jArray = object.getJSONArray("items");
						for (int i = 0; i < jArray.length(); i++) {
							mData.add(jArray.getJSONObject(i));
						}
						// Makes the ListView call getCount and getView again so the new rows
						// appear.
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

	class CampaignAdapter extends BaseAdapter {
		private final Context mContext;

		public CampaignAdapter(Context context) {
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
			// A recycled row is reused as it is, and every field is set again below so no text
			// from an earlier row stays.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.item_campaign, parent, false);
			}
			// optString gives "" for a missing key, so an item without end_date shows "start — ".
			// A picture that fails to load shows index_banner_default.
			JSONObject o = mData.get(position);
			((TextView) view.findViewById(R.id.tv_campaign_title)).setText(o.optString("title"));
			((TextView) view.findViewById(R.id.tv_campaign_date)).setText(o.optString("start_date") + " — " + o.optString("end_date"));
			((TextView) view.findViewById(R.id.tv_campaign_content)).setText(o.optString("content"));
			// pic is a path under the server root, like the other screens' pictures
			Picasso.with(mContext).load(AppConfig.DEFAULT_IMAGE_PATH + o.optString("pic"))
					.error(R.drawable.index_banner_default)
					.into((ImageView) view.findViewById(R.id.img_campaign));
			return view;
		}
	}
}
