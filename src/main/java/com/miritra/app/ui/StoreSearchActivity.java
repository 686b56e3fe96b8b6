/*
 * Fetches campsites for a city or a keyword and shows them as selectable image tags; picking one
 * either opens its detail screen or returns it to the calling screen. init sets up the action bar
 * and the flow layout, reads the "city", "keywords" and "rent_car" extras, then calls
 * initSizeData, which sends one request through ChApi with mHandler as the callback. On success
 * operateData parses the JSON into CampsiteItem objects, stores them in dataSource and appends
 * them to the adapter. The selection listener looks up the tapped adapter item in dataSource. Tags
 * only exist after operateData has set dataSource, so the listener never runs before the first
 * successful response.
 */
package com.miritra.app.ui;

import android.app.Activity;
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

public class StoreSearchActivity extends BaseActivity {

	private final String TAG = StoreSearchActivity.class.getSimpleName();
	
	private FlowLayout mFlowLayout;
	/**
	 * Holds every tag shown in the flow layout. The selection listener reads items back from it by
	 * position.
	 */
	private CampsiteRecommendAdapter<CampsiteItem> mAdapter;
	private String city = "";
	private String keywords = "";
	/**
	 * Read from the "rent_car" extra, false when absent. When true, a pick is returned to the
	 * caller instead of opening the detail screen.
	 */
	private boolean isRentCar = false;
	

	@Override
	protected int getLayoutId() {
		return R.layout.activity_store_search;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// action bar init begin
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.store_actionbar_search_title));

		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mFlowLayout = (FlowLayout)findViewById(R.id.store_search_flow_layout);
		mAdapter = new CampsiteRecommendAdapter<CampsiteItem>(this);
		mFlowLayout.setTagCheckedMode(1);
		mFlowLayout.setSingleClick(true);
		mFlowLayout.setAdapter(mAdapter);
		mFlowLayout.setOnFlowSelectListener(new OnFlowSelectListener() {

			@Override
			public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {
				// A null or empty selection does nothing.
				if(selectedList != null && selectedList.size() > 0) {
					// For each loaded campsite, checks whether any selected position maps to an
					// adapter item whose getId() compares equal to it. Example: dataSource has
					// three items and selectedList is [2]; the adapter item at position 2 is
					// compared against each store in turn until one matches.
					for(int j=0;j<dataSource.size();j++) {
						boolean isSelect = false;
						CampsiteItem store = dataSource.get(j);
						for(int i:selectedList) {
							CampsiteItem selected = (CampsiteItem)parent.getAdapter().getItem(i);
							if(store.getId() == selected.getId()) {
								isSelect = true;
								break;
							}
						}
						
						if(isSelect) {
							if(isRentCar) {
								// opened to pick a campsite: hand the choice back to the caller
								Intent intent = new Intent(getApplicationContext(),RentCarActivity.class);
								intent.putExtra("id", store.getId());
								intent.putExtra("name", store.getName());
								setResult(Activity.RESULT_OK,intent);
								finish();
							} else {
								// The application context is passed, so UIHelper's
								// FLAG_ACTIVITY_NEW_TASK is what allows this start.
								UIHelper.showCampsiteDetailActivity(getApplicationContext(), store.getId());
							}							
							// Stops at the first match, so one selection triggers at most one
							// action.
							break;
						}
					}
					
				}
			}
		});
		
		// A missing extra yields null, which initSizeData's null checks handle.
		city = getIntent().getStringExtra("city");
		keywords = getIntent().getStringExtra("keywords");
		isRentCar = getIntent().getBooleanExtra("rent_car", false);
		
		initSizeData();
	}

	
	private List<CampsiteItem> dataSource = null;
	
	/**
	 * City takes priority. With both city and keywords set, only the city query is sent. With
	 * neither set, no request is made and the list stays empty.
	 */
	private void initSizeData() {
		if(city != null && !city.isEmpty()) {
			ChApi.getCampListByCity(city, mHandler);
		} else if(keywords != null && !keywords.isEmpty()){
			ChApi.getCampListByKeywords(keywords, mHandler);
		}
	}

	protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// The failure message from the throwable is shown as a toast. Nothing is retried.
			DialogUtils.toast(getApplicationContext(), error.getMessage());
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The body is decoded with the platform default charset before parsing.
			operateData(new String(responseBody));
		}
	};
	
	/**
	 * If "error_code" is present, the server's "error_message" is shown. Otherwise every entry in
	 * "camps" must have id, name and thumbnail. A missing key throws and is reported, and nothing
	 * from that response reaches the adapter, because the items are added after the loop.
	 */
	private void operateData(String ctx) {
		try {
			JSONObject root = new JSONObject(ctx);
			if(!root.has("error_code")) {
				JSONArray jArray = root.getJSONArray("camps");
				dataSource = new ArrayList<CampsiteItem>();
				for(int i=0;i<jArray.length();i++) {
					JSONObject o = jArray.getJSONObject(i);
					CampsiteItem item = new CampsiteItem();
					item.setId(o.getString("id"));
					item.setName(o.getString("name"));
					AppConfig.getAppConfig(getApplicationContext());
					// The image path is DEFAULT_IMAGE_PATH followed by the thumbnail value; for
					// example, a thumbnail of "a.jpg" becomes DEFAULT_IMAGE_PATH + "a.jpg".
					item.setRsImage(AppConfig.DEFAULT_IMAGE_PATH + o.getString("thumbnail"));
					
					dataSource.add(item);
				}
				
				// The adapter appends, so items from an earlier response stay in the layout
				// alongside the new ones.
				mAdapter.onlyAddAll(dataSource);
			} else {
				DialogUtils.toast(getApplicationContext(), root.getString("error_message"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse failure, including a missing "camps" or "error_message", ends here with a
			// fixed message.
			DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
		}
	}
	
	/**
	 * Generic list adapter for the flow layout. Rows are only filled in for CampsiteItem entries.
	 */
	class CampsiteRecommendAdapter<T> extends BaseAdapter {

		private final List<T> mDataList;
		private final Context mContext;

		public CampsiteRecommendAdapter(Context context) {
			this.mContext = context;
			this.mDataList = new ArrayList<T>();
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
			// The position doubles as the id, so ids are not stable across changes to the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		

			// A new row is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_campsite_recommend_flow, null);
			final TextView textView = (TextView) view.findViewById(R.id.tv_tag);
			final ImageView imageView = (ImageView)view.findViewById(R.id.img_tag);
			T t = mDataList.get(position);
			if (t instanceof CampsiteItem) {
				CampsiteItem tag = (CampsiteItem) t;
				textView.setText(tag.getName());
				
				Picasso picasso = Picasso.with(mContext);
				// Picasso loads the image asynchronously into the row and falls back to the
				// campsite drawable if loading fails.
				RequestCreator rc = picasso.load(tag.getRsImage());
				rc.error(R.drawable.campsite);
				rc.into(imageView);
				
			}
			return view;
		}

		/**
		 * Appends to the current contents, then tells the attached view to redraw.
		 */
		public void onlyAddAll(List<T> datas) {
			this.mDataList.addAll(datas);
			notifyDataSetChanged();
		}

		/**
		 * Empties the list first, so the view ends up showing only the given items.
		 */
		public void clearAndAddAll(List<T> datas) {
			this.mDataList.clear();
			onlyAddAll(datas);
		}

	}
	
	
}
