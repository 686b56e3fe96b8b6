/*
 * Shows a three-tab filter screen (price, type, brand), each tab holding a RadioGroup of options,
 * and returns the chosen option values to the caller. Option lists live in DataCache maps keyed by
 * the display text ("content"), each entry holding its "value" and "content". A list is fetched
 * with ChApi.getSetupData only while its cache map is empty, either at start-up or when its tab is
 * selected; otherwise its group is built straight from the cache. Checking a radio stores its
 * display key through the matching radioMap, and OK turns each key back into its "value" for the
 * result intent.
 */
package com.miritra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentCarFilterActivity extends BaseActivity {

	RadioGroup tb_price = null;
	RadioGroup tb_type = null;
	RadioGroup tb_brand = null;	
	/**
	 * Per-group map from a radio button's view id to its display key, filled by initRadioGroup and
	 * read by the group's checked-change listener.
	 */
	private HashMap<Integer, String> radioMap_price = new HashMap<Integer, String>();
	private HashMap<Integer, String> radioMap_type = new HashMap<Integer, String>();
	private HashMap<Integer, String> radioMap_brand = new HashMap<Integer, String>();
	/**
	 * Selected display keys, empty until the user checks a radio in the matching group.
	 */
	private String price = "";
	private String type = "";
	private String brand = "";
	
	private Button btn_ok = null;
	private Button btn_cancel = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_rentcar_filter;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton)this.findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(this.getResources().getString(R.string.rentcar_filter_actionbar_title));
		
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish(); // 返回按钮
			}
		});
		
		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);

		// All three tab indicators are inflated from the same layout and differ only in their
		// label text.
		LinearLayout tabStyle1 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.item_rentcar_tab, null);
		((TextView)tabStyle1.findViewById(R.id.tab_label)).setText("按价格");
		
		LinearLayout tabStyle2 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.item_rentcar_tab, null);
		((TextView)tabStyle2.findViewById(R.id.tab_label)).setText("按类型");
		
		LinearLayout tabStyle3 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.item_rentcar_tab, null);
		((TextView)tabStyle3.findViewById(R.id.tab_label)).setText("按品牌");
		
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabStyle1).setContent(R.id.sv_price));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabStyle2).setContent(R.id.sv_type));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabStyle3).setContent(R.id.sv_brand));
		// Selecting a tab retries that tab's fetch only while its cache is still empty, for
		// example when an earlier request returned no items.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("tab1")){
					if(DataCache.LIST_PRICE.size() == 0)
						getPriceList();
				}else if(tabId.equals("tab2")){					
					if(DataCache.LIST_CAR_HOUSE_TYPE.size() == 0)
						getMiriTraTypeList();
				}else if(tabId.equals("tab3")){
					if(DataCache.LIST_CAR_BRAND.size() == 0)
						getCarBrandList();
				}
			}
		});
		
		tb_price = (RadioGroup)findViewById(R.id.tb_price);
		tb_type = (RadioGroup)findViewById(R.id.tb_type);
		tb_brand = (RadioGroup)findViewById(R.id.tb_brand);
		tb_price.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				price = radioMap_price.get(checkedId);
			}
		});
		tb_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				type = radioMap_type.get(checkedId);
			}
		});
		tb_brand.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				brand = radioMap_brand.get(checkedId);
			}
		});
		
		// Called after the listeners are attached, so groups built from the cache are already
		// wired to record selections.
		initRadio();
		
		btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getApplicationContext(),RentCarListActivity.class);			
				// A selected key is mapped to its option's "value"; when the key has no cache
				// entry, as with the empty key left when nothing was checked, the extra is an
				// empty string.
				intent.putExtra("price", DataCache.LIST_PRICE.get(price) == null ? "" : DataCache.LIST_PRICE.get(price).get("value"));
				intent.putExtra("type", DataCache.LIST_CAR_HOUSE_TYPE.get(type) == null ? "" : DataCache.LIST_CAR_HOUSE_TYPE.get(type).get("value"));
				intent.putExtra("brand", DataCache.LIST_CAR_BRAND.get(brand) == null ? "" : DataCache.LIST_CAR_BRAND.get(brand).get("value"));
				// The caller receives the three extras "price", "type" and "brand" together with
				// RESULT_OK.
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The caller only needs RESULT_CANCELED here; this intent carries no extras.
				Intent intent = new Intent(getApplicationContext(),CampsiteMiriTraReserveActivity.class);
				setResult(RESULT_CANCELED,intent);
				finish();
			}
		});
	}
	
	private void initRadio(){
		// Each of the three lists is handled on its own: fetched asynchronously if its cache is
		// empty, otherwise its group is filled at once from the cached keys.
		if(DataCache.LIST_PRICE.size() == 0)
			getPriceList();
		else
			initRadioGroup(radioMap_price, tb_price, DataCache.LIST_PRICE.keySet());
		
		if(DataCache.LIST_CAR_HOUSE_TYPE.size() == 0)
			getMiriTraTypeList();
		else
			initRadioGroup(radioMap_type, tb_type, DataCache.LIST_CAR_HOUSE_TYPE.keySet());
		
		if(DataCache.LIST_CAR_BRAND.size() == 0)
			getCarBrandList();
		else
			initRadioGroup(radioMap_brand, tb_brand, DataCache.LIST_CAR_BRAND.keySet());
	}
	/**
	 * For every key, adds a radio button labelled with the key, followed by a 1-pixel divider
	 * view. Only the radio ids are recorded in radioMap, so checked-change lookups never hit a
	 * divider. Buttons appear in the key set's iteration order. The group's earlier buttons are
	 * removed first, so a second fetch of the same list does not show each choice twice.
	 */
	private void initRadioGroup(HashMap<Integer, String> radioMap,RadioGroup radioGroup,Set<String> keySet){
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		radioGroup.removeAllViews();
		
		for(String key : keySet){
			RadioButton radio = (RadioButton)inflater.inflate(R.layout.widget_radiobutton, null);
			FrameLayout.LayoutParams radioParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			radio.setLayoutParams(radioParams);
			radio.setText(key);
			radioGroup.addView(radio);
			
			View view = new View(getApplicationContext());
			FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,1);
			view.setBackgroundColor(res.getColor(R.color.item_divider));
			view.setLayoutParams(viewParams);
			radioGroup.addView(view);
			
			// The id is read after addView because RadioGroup assigns a generated id to a child
			// added without one, so the id recorded here matches the one later passed to
			// onCheckedChanged.
			radioMap.put(radio.getId(), key);			
		}
	}
	
	private void getPriceList(){
		// Fetches the setup-data list for code "0001" and stores it in DataCache.LIST_PRICE.
		ChApi.getSetupData("0001",new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// The response counts as valid whenever it lacks an error_code field;
					// otherwise its error_message is shown as a toast.
					if(!object.has("error_code")){
						JSONArray jArray = object.getJSONArray("item");
						Map<String, String> map = new HashMap<String, String>();
						for(int i = 0;i < jArray.length();i++){
							JSONObject o = jArray.getJSONObject(i);
							// A fresh map is made for every item so each cache entry keeps its own
							// value/content pair; an item whose content repeats replaces the
							// earlier entry under that key.
							map = new HashMap<String, String>();
							map.put("value", o.getString("value"));
							map.put("content", o.getString("content"));
							DataCache.LIST_PRICE.put(o.getString("content"), map);
						}
						// The group is rebuilt from the whole cache, which includes any entries
						// stored before this response.
						initRadioGroup(radioMap_price, tb_price,DataCache.LIST_PRICE.keySet());
					}else
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
		});
	}
	private void getMiriTraTypeList(){
		// Same flow as getPriceList, but for code "0002", filling DataCache.LIST_CAR_HOUSE_TYPE
		// and the type group.
		ChApi.getSetupData("0002",new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if(!object.has("error_code")){
						JSONArray jArray = object.getJSONArray("item");
						Map<String, String> map = new HashMap<String, String>();
						for(int i = 0;i < jArray.length();i++){
							JSONObject o = jArray.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("value", o.getString("value"));
							map.put("content", o.getString("content"));
							DataCache.LIST_CAR_HOUSE_TYPE.put(o.getString("content"), map);
						}
						initRadioGroup(radioMap_type, tb_type,DataCache.LIST_CAR_HOUSE_TYPE.keySet());
					}else
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
		});
	}
	private void getCarBrandList(){
		// Same flow again, for code "0003", filling DataCache.LIST_CAR_BRAND and the brand group.
		ChApi.getSetupData("0003",new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if(!object.has("error_code")){
						JSONArray jArray = object.getJSONArray("item");
						Map<String, String> map = new HashMap<String, String>();
						for(int i = 0;i < jArray.length();i++){
							JSONObject o = jArray.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("value", o.getString("value"));
							map.put("content", o.getString("content"));
							DataCache.LIST_CAR_BRAND.put(o.getString("content"), map);
						}
						initRadioGroup(radioMap_brand,tb_brand, DataCache.LIST_CAR_BRAND.keySet());
					}else
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				
			}
		});
	}	
}
