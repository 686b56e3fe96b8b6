/*
 * Lists camps for a city or keyword as selectable tags and routes the user onward when one is
 * tapped. init sets the FlowLayout to single selection, reads the city, keywords and two mode
 * flags from the intent, and starts one list request. The shared mHandler passes the response to
 * operateData, which builds CampsiteItem objects into dataSource and appends them to the adapter.
 * On selection, the tapped item is found in dataSource. Depending on the flags it is then returned
 * as a result, opened in the service screen, or opened in the detail screen.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.adapter.CampsiteItem;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.OnFlowSelectListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 营地查询
 */

public class CampsiteSearchActivity extends BaseActivity {
	private final String TAG = CampsiteSearchActivity.class.getSimpleName();
	private FlowLayout mFlowLayout;
	private CampsiteRecommendAdapter<CampsiteItem> mAdapter;
	private String city = "";
	private String keywords = "";
	/**
	 * Set from the "rent_car" extra. When true, a selection is returned as a result instead of
	 * opening another screen, and this check is made before isService.
	 */
	private boolean isRentCar = false;	
	private boolean isService = false;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_search;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.campsite_actionbar_search_title));

		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		mFlowLayout = (FlowLayout) findViewById(R.id.campsite_search_flow_layout);

		mAdapter = new CampsiteRecommendAdapter<CampsiteItem>(this);

		mFlowLayout.setTagCheckedMode(1);// 设置模式为单选模式
		mFlowLayout.setSingleClick(true);// 设置单击一次后弹起
		mFlowLayout.setAdapter(mAdapter);
		
		mFlowLayout.setOnFlowSelectListener(new OnFlowSelectListener() {
			@Override
			public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {
				if (selectedList != null && selectedList.size() > 0) {
					if (selectedList != null && selectedList.size() > 0) {
						// Only the first dataSource entry matching a selected item is acted on,
						// because the break after handling it ends this loop.
						for (int j = 0; j < dataSource.size(); j++) {
							boolean isSelect = false;

							CampsiteItem camp = dataSource.get(j);

							for (int i : selectedList) {
								// The adapter's list was filled from dataSource, so its items are
								// the same CampsiteItem objects and their ids come from the same
								// instances.
								CampsiteItem selected = (CampsiteItem) parent.getAdapter().getItem(i);
								if (camp.getId() == selected.getId()) {
									isSelect = true;
									break;
								}
							}

							if (isSelect) {
								// Rent-car mode puts the camp id and name into the result intent
								// with RESULT_OK and closes this screen.
								if (isRentCar) {
									Intent intent = new Intent(getApplicationContext(), RentCarActivity.class);
									intent.putExtra("id", camp.getId());
									intent.putExtra("name", camp.getName());
									setResult(RESULT_OK, intent);

									finish();
								}else{
									if (isService){
										UIHelper.showService2Activity(getApplicationContext(), camp.getId());
										
										finish();
									}else{
										// In plain mode the detail screen opens and this screen
										// stays open, unlike the other two branches, which both
										// finish.
										UIHelper.showCampsiteDetailActivity(getApplicationContext(), camp.getId());
									}
								}
								break;
							}
						}
					}
				}
			}
		});

		city = getIntent().getStringExtra("city");	
		keywords = getIntent().getStringExtra("keywords");
		isRentCar = getIntent().getBooleanExtra("rent_car", false);
		isService = getIntent().getBooleanExtra("isService", false);
		initSizeData();
	}

	/**
	 * Adapter over an internal list that holds references to the items passed in. getItemId simply
	 * returns the position.
	 */
	class CampsiteRecommendAdapter<T> extends BaseAdapter {

		private final Context mContext;
		private final List<T> mDataList;

		public CampsiteRecommendAdapter(Context context) {
			mContext = context;
			mDataList = new ArrayList<T>();
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call. The image loads asynchronously through
			// Picasso, and the bundled campsite drawable is shown if loading fails.
			final View view = LayoutInflater.from(mContext).inflate(R.layout.item_campsite_recommend_flow, null);
			final TextView textView = (TextView) view.findViewById(R.id.tv_tag);
			final ImageView imageView = (ImageView) view.findViewById(R.id.img_tag);
			T t = mDataList.get(position);
			if (t instanceof CampsiteItem) {
				CampsiteItem tag = (CampsiteItem) t;
				
				textView.setText(tag.getName());

				Picasso picasso = Picasso.with(mContext);
				RequestCreator rc = picasso.load(tag.getRsImage());
				rc.error(R.drawable.campsite);
				rc.into(imageView);	
			}
			
			return view;
		}

		/**
		 * Appends the items and refreshes the view. clearAndAddAll empties the list first, so its
		 * items replace the contents.
		 */
		public void onlyAddAll(List<T> datas) {
			mDataList.addAll(datas);
			this.notifyDataSetChanged();
		}

		public void clearAndAddAll(List<T> datas) {
			mDataList.clear();
			onlyAddAll(datas);
		}

	}
	
	/**
	 * Shared by all three list requests. Success bodies go to operateData and failures are dropped
	 * without feedback.
	 */
	protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			operateData(new String(arg2));
		}
		
		@Override
		public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
		}
	};
	
	/**
	 * Holds every camp parsed so far. The selection listener searches it to map a tapped tag back
	 * to its camp.
	 */
	List<CampsiteItem> dataSource = new ArrayList<CampsiteItem>();
	private void initSizeData() {
		// A non-empty city wins over keywords. With neither, the keyword request is sent with an
		// empty string.
		if (city != null && !city.isEmpty()){
			ChApi.getCampListByCity(city, mHandler);
		}else{
			if (keywords != null && !keywords.isEmpty()){
				ChApi.getCampListByKeywords(keywords, mHandler);
			}else{
				ChApi.getCampListByKeywords("", mHandler);
			}		
		}
	}
	
	private void operateData(String data){
		try {
			
			JSONObject jsonObject = new JSONObject(data);
			if (!jsonObject.has("error_code")){
				JSONArray jArray = jsonObject.getJSONArray("camps");
	
				CampsiteItem item;
				
				// Each camp needs id, name and thumbnail. A missing key throws before the adapter
				// update, so no tags appear, though camps parsed before it stay in dataSource.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject o = jArray.getJSONObject(i);
					
					item = new CampsiteItem();
					item.setId(o.getString("id"));
					item.setName(o.getString("name"));
					AppConfig.getAppConfig(getApplicationContext());
					// The thumbnail name becomes a full URL by prefixing
					// AppConfig.DEFAULT_IMAGE_PATH, the same prefix the detail banner uses.
					item.setRsImage(AppConfig.DEFAULT_IMAGE_PATH + o.getString("thumbnail"));
					
					dataSource.add(item);
				}
				
				mAdapter.onlyAddAll(dataSource);
			}else{
				DialogUtils.toast(getApplicationContext(), jsonObject.getString("error_message"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
