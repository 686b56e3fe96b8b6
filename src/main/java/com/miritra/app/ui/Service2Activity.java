/*
 * Lists the services of the camp named by the "camp_id" intent extra. initData fetches them with
 * ChApi.getCampServices and appends one MListModel per entry to mData, which ListViewAdapter
 * draws. Each row's button opens the buy screen with the service id, the camp id, a whole-number
 * price, the charge type and the name. A failed request shows nothing, while a reply that is not a
 * success shows a message.
 */
package com.miritra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.chanven.commonpulltorefresh.PtrClassicFrameLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service2Activity extends BaseActivity {

	private ListView mListView;
	PtrClassicFrameLayout ptrClassicFrameLayout;
	private ListViewAdapter mAdapter;
	Handler handler = new Handler();
	int currentRows = 0;
	int moreRows = 50;

	int currentPage = 0;

	private List<MListModel>  mData=new ArrayList<MListModel>();
	String camp_id="";
	Context context = null;
	Activity activity = null;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_service2;
	}

	@Override
	protected void init(Bundle savedInstanceState) {

        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.service2_actionbar_title));

        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service2Activity.this.finish();
            }
        });

		// Read before initData, which sends it; an absent extra makes it null.
		camp_id = getIntent().getStringExtra("camp_id");
		mListView = (ListView) findViewById(R.id.list_service);
		// The adapter must be set before the request, since onSuccess calls notifyDataSetChanged
		// on it.
		mAdapter = new ListViewAdapter(getApplicationContext(), mData);
		mListView.setAdapter(mAdapter);
		initData();
	}

	/**
	 * Sets camp_id and replaces the adapter with a new one over the same mData, built on the
	 * activity context rather than the application context. Its row click listener does nothing,
	 * so the row button is the only action.
	 */
	public void initList(String id)
	{
		this.camp_id = id;

		mAdapter = new ListViewAdapter(this, mData);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});


	}

	/**
	 * Appends to mData without clearing it, so each call adds the reply's services after any rows
	 * already shown.
	 */
	public void initData() {

		ChApi.getCampServices(camp_id,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] arg1, byte[] content) {
				try {
					JSONObject object = new JSONObject(new String(content));
					if (object.getString("state").equals("success")) {
						JSONArray jArray = object.getJSONArray("services");

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject o = jArray.getJSONObject(i);
							MListModel model = new MListModel();
							model.setService_id(o.getString("service_id"));
							model.setName(o.getString("name"));
							model.setBrief(o.getString("brief"));
							model.setPhotos(o.getString("photos"));
							model.setContact_address(o.getString("contact_address"));
							model.setContact_type(o.getString("contact_type"));

                            // The charge type is read as a number and stored as text, so the
                            // adapter's comparison with "1" works: 1 becomes "1".
                            model.setCharge_type(String.valueOf(o.getInt("charge_type")));

							model.setPrice(o.getString("price"));

							mData.add(model);
						}
						// The list is redrawn once, after the whole array. If parsing fails
						// midway, the catch redraws the rows already appended.
						mAdapter.notifyDataSetChanged();
					} else {
						// A non-success reply without "error_message" throws and ends up in the
						// catch.
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
					DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
				}
			}

			// A failed request changes nothing and shows no message.
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {
			}
		});

	}


	public class ListViewAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<MListModel> datas;

		public ListViewAdapter(Context context, List<MListModel> data) {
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
			// A view is inflated only when there is none to recycle. All fields are reassigned
			// below, so a reused row shows nothing stale.
			if (null == v) {
				try {
					v = inflater.inflate(R.layout.item_service2, null);
				} catch (Exception e) {
					e.printStackTrace();
					return v;
				}
			}

			ImageView iv_photo = (ImageView)v.findViewById(R.id.iv_photo);
			TextView tv_name = (TextView)v.findViewById(R.id.tv_name);
			TextView tv_type = (TextView)v.findViewById(R.id.tv_type);
			TextView tv_price = (TextView)v.findViewById(R.id.tv_price);
			TextView btn_into_service = (TextView)v.findViewById(R.id.btn_into_service);
			final MListModel model = datas.get(position);
			tv_name.setText(model.getName());
			// Charge type "1" gets the per-use label, and any other value gets the by-duration
			// label.
			if (model.getCharge_type().equals("1"))
				tv_type.setText("按次");
			else
				tv_type.setText("按时长");
			tv_price.setText(model.getPrice());
			// The image path is AppConfig.DEFAULT_IMAGE_PATH with the photos field appended. It is
			// loaded with the campsite drawable as the fallback on error.
			String photo = AppConfig.DEFAULT_IMAGE_PATH + model.getPhotos();

			Picasso picasso = Picasso.with(Service2Activity.this.getApplicationContext());
			RequestCreator rc = picasso.load(photo);
			rc.error(R.drawable.campsite);
			rc.into(iv_photo);

			// The listener is set on each bind so that a recycled row's button captures this row's
			// model, not the one the row was first built for.
			btn_into_service.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The buy screen counts in whole yuan: "120" passes 120, and "120.5" passes
					// the nearest, 121.
					UIHelper.showService2BuyActivity(Service2Activity.this.getApplicationContext(),
							model.getService_id(), camp_id, (int) Math.round(Double.parseDouble(model.getPrice())),
							model.getCharge_type(), model.getName());
				}
			});

			return v;
		}
		public List<MListModel> getData() {
			return datas;
		}
	}
	/**
	 * Holds one service as text, exactly as read from the reply, with the charge type already
	 * turned into text.
	 */
	public class MListModel
	{
		private String service_id;
		private String name;
		private String brief;
		private String photos;
		private String contact_type;
		private String contact_address;
		private String charge_type;
		private String price;

		public String getService_id() {
			return service_id;
		}
		public void setService_id(String service_id) {
			this.service_id = service_id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getBrief() {
			return brief;
		}
		public void setBrief(String brief) {
			this.brief = brief;
		}
		public String getPhotos() {
			return photos;
		}
		public void setPhotos(String photos) {
			this.photos = photos;
		}
		public String getContact_type() {
			return contact_type;
		}
		public void setContact_type(String contact_type) {
			this.contact_type = contact_type;
		}
		public String getContact_address() {
			return contact_address;
		}
		public void setContact_address(String contact_address) {
			this.contact_address = contact_address;
		}
		public String getCharge_type() {
			return charge_type;
		}
		public void setCharge_type(String charge_type) {
			this.charge_type = charge_type;
		}
		public String getPrice() {
			return price;
		}
		public void setPrice(String price) {
			this.price = price;
		}

	}

}
