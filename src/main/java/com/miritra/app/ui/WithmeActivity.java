/*
 * Shows a pull-to-refresh list of self-drive entries for one city and date range, above a banner
 * of remote images. init wires the back button, the city picker, the all/month/week range buttons
 * and the publish button. Then initDatas sends the first request, initList attaches the adapter
 * and the pull handlers, and getBanner loads the banner. Each range button or city choice updates
 * city, startDate and endDate and calls getDatas, whose callback refills mData, the list
 * ListViewAdapter renders, and ends the refresh. The pull and load-more handlers send no request;
 * after a delay they compare mData's size with currentRows and moreRows.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlyBanner;
import com.chanven.commonpulltorefresh.PtrClassicFrameLayout;
import com.chanven.commonpulltorefresh.PtrDefaultHandler;
import com.chanven.commonpulltorefresh.PtrFrameLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自驾列表
 */
public class WithmeActivity extends BaseFragmentActivity {
	PtrClassicFrameLayout ptrClassicFrameLayout;
	ListView mListView;
	
	Button btn_all = null;
	Button btn_week = null;
	Button btn_month = null;
	TextView tv_position = null;
	/**
	 * City code sent with every request; it stays "1" unless initDatas finds cached cities or the
	 * user picks one.
	 */
	String city = "1";
	/**
	 * The current range is kept in fields so that changing the city in showDialogCity re-queries
	 * with the range the user last chose.
	 */
	String startDate = "";
	String endDate = "";
	
	private List<WithmeItem> mData = new ArrayList<WithmeItem>();
	private ListViewAdapter mAdapter;
	Handler handler = new Handler();
	
	/**
	 * Row count seen at the last refresh or load-more; loadMore compares it with the new size to
	 * tell how many rows arrived.
	 */
	int currentRows = 0;
	/**
	 * Page size: load-more is enabled only when a refresh sees exactly this many rows, for example
	 * 30 rows enables it and 29 disables it.
	 */
	int moreRows = 30;
	private FlyBanner fly_banner = null;
	private FlyBanner mBannerNet;
	/**
	 * Link URLs from the banner response, appended in the same order as the banner images and
	 * never cleared.
	 */
	private List<String> flyList = new ArrayList<String>();
	
	/**
	 * Shared with getWeekDate, which uses it to parse the formatted Monday back into a Date at
	 * midnight.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
	@Override
	protected int getLayoutId() {
		return R.layout.activity_withme;
	}
	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton)findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView)findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.withme_list_actionbar_title));
		btn_actionbar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.withme_list_view_frame);
		mListView = (ListView) findViewById(R.id.lv_route);
		
		tv_position = (TextView) findViewById(R.id.tv_position);
		tv_position.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				showDialogCity();
			}
		});
		
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_all.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same fixed wide range that initDatas uses, so "all" restores the starting view.
				startDate = "2016-01-01";
				endDate = "2100-01-01";
				getDatas(city, startDate, endDate);
				changeDay(0);
			}
		});
		btn_week = (Button) findViewById(R.id.btn_week);
		btn_month = (Button) findViewById(R.id.btn_month);
		btn_month.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				startDate = getFirstDayOfMonth();
				endDate = getLastDayOfMonth();
				getDatas(city, startDate, endDate);
				changeDay(1);
			}
		});
		btn_week.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					String[] date = getWeekDate();
					startDate = date[0];
					endDate =  date[1];
					getDatas(city, startDate, endDate);
					changeDay(2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		fly_banner = (FlyBanner)findViewById(R.id.fly_banner);
		fly_banner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {			
			@Override
			public void onItemClick(int position) {
				
			}
		});
		Button btn_publish = (Button)findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				UIHelper.showPublishActivity(getApplicationContext());
			}
		});
		// City names are loaded only when the cache is empty; initDatas below falls back to the
		// default city if the cache is still empty when it runs.
		if(DataCache.LIST_CITY_CONTENT.size() == 0){
			DataCache.getCityList(getApplicationContext());
		}
		// initList must create mAdapter before any response is handled, because getDatas's
		// callbacks call mAdapter.notifyDataSetChanged().
		initDatas();
		initList();
		getBanner();
	}
	
	/**
	 * Highlights the chosen range button (0 all, 1 month, 2 week) with a white background and blue
	 * text, and resets the other two to blue with white text.
	 */
	private void changeDay(int dType){
		switch(dType){
			case 0:
				btn_all.setBackgroundResource(R.drawable.withme_btn_bg_white);
				btn_all.setTextColor(res.getColor(R.color.blue));
				btn_week.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_week.setTextColor(res.getColor(R.color.white));
				btn_month.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_month.setTextColor(res.getColor(R.color.white));
				break;
			case 1:
				btn_all.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_all.setTextColor(res.getColor(R.color.white));
				btn_week.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_week.setTextColor(res.getColor(R.color.white));
				btn_month.setBackgroundResource(R.drawable.withme_btn_bg_white);
				btn_month.setTextColor(res.getColor(R.color.blue));
				break;
			case 2:
				btn_all.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_all.setTextColor(res.getColor(R.color.white));
				btn_week.setBackgroundResource(R.drawable.withme_btn_bg_white);
				btn_week.setTextColor(res.getColor(R.color.blue));
				btn_month.setBackgroundResource(R.drawable.withme_btn_bg_blue);
				btn_month.setTextColor(res.getColor(R.color.white));
				break;
		}
	}
	
	private String getFirstDayOfMonth()   
    {   
        String str = "";   
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");   
      
        Calendar firstDay = Calendar.getInstance();   
        
        // Only the day changes, so the month and year stay current; the time of day is dropped by
        // the date-only format.
        firstDay.set(Calendar.DATE, 1);//设为当前月的1号   
        str = sdf.format(firstDay.getTime());      
        return str;
    }    
	
	private String getLastDayOfMonth(){  
        String str = "";  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
          
        Calendar lastDate = Calendar.getInstance();  
        lastDate.set(Calendar.DATE, 1);//设为当前月的1号  
        // Going to the next month's 1st and stepping back one day handles 28, 29, 30 and 31-day
        // months alike; in a 30-day month, 1 becomes the next month's 1 and then 30.
        lastDate.add(Calendar.MONTH,1);//加一个月，变为下月的1号  
        lastDate.add(Calendar.DATE,-1);//减去一天，变为当月最后一天  
          
        str = sdf.format(lastDate.getTime());
        return str;  
}  
	
	/**
	 * Returns {Monday, Sunday} of the current week as yyyy-MM-dd. Which day set(DAY_OF_WEEK) lands
	 * on depends on the default locale's first day of the week.
	 */
	private String[] getWeekDate() throws ParseException{
		
		int offset = 0; 
		String[] rValue = new String[2];
		//获取当前日期  
        Calendar cal = Calendar.getInstance(); 
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = cal.getTime();
        // In a Sunday-first week, Monday is the day after the week's Sunday, so on a Sunday this
        // lands on tomorrow.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        rValue[0] = df.format(cal.getTime()); 
        // Compares Monday at midnight with the present moment; a positive result means the chosen
        // Monday is still ahead. On a Monday itself midnight has passed, so t1 is negative and
        // offset stays 0.
        long t1 = format.parse(rValue[0]).getTime() - currentDate.getTime();
        if(t1 > 0){
        	// One week in milliseconds: 7*24*60*60*1000 = 604,800,000. It moves both ends back a
        	// week. On a Sunday, Monday (tomorrow) becomes the Monday six days ago.
        	offset = 7*24*60*60*1000;
        	rValue[0] = df.format(cal.getTime().getTime() - offset);
        }
        
        // With a Sunday-first week this is the week's starting Sunday. Adding a week gives the
        // following Sunday, so on a Wednesday the range runs from two days ago to four days ahead.
        // On a Sunday, subtracting offset brings the end back to today.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);  
        //周日加一周  
        cal.add(Calendar.WEEK_OF_YEAR, +1);  
        //本周日的日期  
        rValue[1] = df.format(cal.getTime().getTime() - offset);  
		return rValue;
	}
	
	private void initDatas(){
		// Defaults to the first cached city and shows its name. The code is looked up through
		// LIST_CITY, keyed by display name, under "value".
		if(DataCache.LIST_CITY_CONTENT.size() != 0){
			tv_position.setText(DataCache.LIST_CITY_CONTENT.get(0));
			city = DataCache.LIST_CITY.get(DataCache.LIST_CITY_CONTENT.get(0)).get("value");
		}
		startDate = "2016-01-01";
		endDate = "2100-01-01";
		getDatas(city, startDate, endDate);
	}
	
	/**
	 * Requests entries for the given city and range. The parameters shadow the fields, so callers
	 * pass the values they have just stored.
	 */
	private void getDatas(String city, String start_date, String end_date){
		ChApi.getSelfDrive(city, start_date, end_date, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// Cleared before the state is checked, so a failed or error response leaves
					// the list empty rather than showing the previous city's rows.
					mData.clear();
					if(object.getString("state").equals("success")){
						if(object.has("self_drive_list")){
							JSONArray jArray = object.getJSONArray("self_drive_list");
							for(int i=0;i<jArray.length();i++){
								JSONObject o = jArray.getJSONObject(i);
								WithmeItem item = new WithmeItem();
								item.setId(o.getString("id"));
								item.setName(o.getString("name"));
								// Stored as a full URL by prefixing the configured image path to
								// the relative "pic" value.
								item.setResImage(AppConfig.DEFAULT_IMAGE_PATH + o.getString("pic"));
								item.setAddress(o.getString("dest"));
								item.setDate(o.getString("time"));
								item.setWeixin(o.getString("weixin"));
								item.setPhone(o.getString("tel"));
								// If any field is missing, getString throws and the loop stops.
								// Rows added so far stay in mData and the catch below still shows
								// them.
								mData.add(item);
							}
						}
					}else{
						if(!object.has("error_message")){
							DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
						}else{
							DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
						}
					}
					// mData is the same list the adapter holds, so it must be notified after every
					// change, and refreshComplete ends any pull-to-refresh spinner.
					mAdapter.notifyDataSetChanged();
					ptrClassicFrameLayout.refreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
					ptrClassicFrameLayout.refreshComplete();
					DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DialogUtils.toast(getApplicationContext(), error.getMessage());
			}
		});
	}
	
	private void initList(){
		mAdapter = new ListViewAdapter(getApplicationContext(), mData);
		mListView.setAdapter(mAdapter);
		// Starts the refresh animation 150 ms after setup, which triggers onRefreshBegin below.
		ptrClassicFrameLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrClassicFrameLayout.autoRefresh(true);
			}
		}, 150);
		
		ptrClassicFrameLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Reads the rows already in mData. Exactly moreRows rows suggests a full
						// page, so load-more is enabled; any other count, including zero, disables
						// it.
						int rows = mData.size();
						if (rows != 0) {
							if (rows == moreRows) {
								ptrClassicFrameLayout.setLoadMoreEnable(true);
							} else {
								ptrClassicFrameLayout.setLoadMoreEnable(false);
							}
						} else {
							ptrClassicFrameLayout.setLoadMoreEnable(false);
						}
						currentRows = rows;
						mAdapter.notifyDataSetChanged();
						ptrClassicFrameLayout.refreshComplete();
					}
				}, 1000);
			}
		});

		//设置加载更多   
		ptrClassicFrameLayout.setLoadMoreHandler(new PtrFrameLayout.LoadMoreHandler() {
			@Override
			public void loadMore() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the list grew by exactly moreRows, loadMoreComplete(true) reports
						// that more may follow; no growth or a partial page reports false.
						int rows = mData.size();
						mAdapter.notifyDataSetChanged();
						if (currentRows < rows) {
							if ((rows - currentRows) == moreRows) {
								ptrClassicFrameLayout.loadMoreComplete(true);
							} else {
								ptrClassicFrameLayout.loadMoreComplete(false);
							}
						} else {
							ptrClassicFrameLayout.loadMoreComplete(false);
						}
						currentRows = rows;
					}
				}, 1000);
			}
		});
	}
	
	/**
	 * One row of the list, filled from a self_drive_list entry: address from "dest", date from
	 * "time", phone from "tel". resImage holds the full image URL.
	 */
	public class WithmeItem{
		private String id;
		private String name;
		private String resImage;
		private String address;
		private String date;
		private String weixin;
		private String phone;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getResImage() {
			return resImage;
		}
		public void setResImage(String resImage) {
			this.resImage = resImage;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		
		public String getWeixin() {
			return weixin;
		}
		public void setWeixin(String weixin) {
			this.weixin = weixin;
		}
		public String getPhone() {
			return phone;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		
	}
	/**
	 * Renders the list passed to its constructor. It keeps that reference rather than a copy, so
	 * changes to mData show after notifyDataSetChanged.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<WithmeItem> datas;

		public ListViewAdapter(Context context, List<WithmeItem> data) {
			inflater = LayoutInflater.from(context);
			datas = data;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row view is reused, so every field and listener below is set again on
			// each bind to avoid showing or dialing a previous row's data.
			if (v == null) {
				v = inflater.inflate(R.layout.item_route_list, null);
			}
			ImageView img_main = (ImageView)v.findViewById(R.id.img_withme_main);
			TextView tv_title = (TextView)v.findViewById(R.id.tv_withme_title);
			TextView tv_address = (TextView)v.findViewById(R.id.tv_withme_address);
			TextView tv_date = (TextView)v.findViewById(R.id.tv_width_date);
			
			TextView tv_wixi = (TextView)v.findViewById(R.id.tv_withme_wixi);
			TextView tv_phone = (TextView)v.findViewById(R.id.tv_withme_phone);
			final WithmeItem item = datas.get(position);
			Picasso picasso = Picasso.with(getApplicationContext());
	    	RequestCreator rc = picasso.load(item.getResImage());
			// A failed image load falls back to the bundled campsite drawable.
			rc.error(R.drawable.campsite);
			rc.into(img_main);
			tv_title.setText(item.getName());
			tv_address.setText(item.getAddress());
			tv_date.setText(item.getDate());
			tv_wixi.setText(item.getWeixin());
			tv_phone.setText(item.getPhone());
			// The listener captures this binding's item, so a recycled row dials its current
			// entry. ACTION_DIAL opens the dialer with the number filled in, without placing the
			// call.
			tv_phone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("tel:" + item.getPhone());
		            Intent it = new Intent(Intent.ACTION_DIAL, uri);
		            startActivity(it);
				}
			});
			tv_wixi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			return v;
		}
		
		/**
		 * Returns the adapter's list itself, which is the activity's mData.
		 */
		public List<WithmeItem> getData(){
			return datas;
		}
	}
	
	private void showDialogCity(){
		// Snapshot of the cached city names; the index the user picks is mapped back through this
		// same array.
		final String[] items = DataCache.LIST_CITY_CONTENT.toArray(new String[DataCache.LIST_CITY_CONTENT.size()]);
		new AlertDialog.Builder(this).setTitle("请点击选择地点")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						city = DataCache.LIST_CITY.get(items[which]).get("value");
						tv_position.setText(items[which]);						
						// Keeps the current range, so the highlighted range button stays valid
						// after changing city.
						getDatas(city, startDate, endDate);
					}
				}).show();
	}
	
	private void getBanner(){
		ChApi.getBanner(new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					// Each item supplies an image path for the banner and a link URL added to
					// flyList at the same position.
					if(object.getString("state").equals("success")){
						JSONArray jArray = object.getJSONArray("items");
						String[] imgUrl = new String[jArray.length()];
						for(int i=0;i<jArray.length();i++){
							JSONObject o = jArray.getJSONObject(i);
							imgUrl[i] = o.getString("photo_src");
							flyList.add(o.getString("link_url"));
						}
						initNetBanner(imgUrl);
					}else{	
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	private void initNetBanner(String[] mImagesUrl){
		// Same view as fly_banner, looked up again by the same id.
		mBannerNet = (FlyBanner)findViewById(R.id.fly_banner);
		if(mImagesUrl.length != 0){
			List<String> imagesUrl = new ArrayList<String>();
			for(int i=0;i<mImagesUrl.length;i++){
				// Relative photo paths are made absolute with the configured image prefix, as list
				// images are in getDatas.
				imagesUrl.add(AppConfig.DEFAULT_IMAGE_PATH + mImagesUrl[i]);
			}
			mBannerNet.setImagesUrl(imagesUrl);
		}else{
			// An empty items array shows a single bundled placeholder image instead of a blank
			// banner.
			List<Integer> defaultImages = new ArrayList<Integer>();
			defaultImages.add(R.drawable.index_banner_default);
			mBannerNet.setDefaultImages(defaultImages);
		}
	}
}
