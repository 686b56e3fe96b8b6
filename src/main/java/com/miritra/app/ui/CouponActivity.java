/*
 * Shows the user's coupons as selectable tags and returns the chosen one to the caller. init wires
 * the action bar, the FlowLayout with its adapter, the selection listener and two exit buttons,
 * then initSizeData fetches the coupon list and fills dataSource, whose objects the adapter
 * shares. Selection changes flip each coupon's use flag and update selId and selValue.
 * goToPreActivity passes those two values as result extras and finishes. couponType drives both
 * the list request and the result intent's target class.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.OnFlowSelectListener;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 优惠券页面 */
public class CouponActivity extends BaseActivity {
	final private  String  TAG = "CouponActivity";
	
	private FlowLayout 		mFlowLayout;
	private CouponAdapter<CouponItem> mAdapter;
	/**
	 * Holds the same CouponItem objects the adapter holds after onlyAddAll, so flags set here show
	 * up in the adapter's views.
	 */
	List<CouponItem> dataSource = new ArrayList<CouponItem>();
	
	private int couponType = 1; //1:包车优惠券 2:租车优惠券
	/**
	 * Selected coupon's server id and its discount in yuan; "" and 0 are what the result carries
	 * when nothing is chosen.
	 */
	private String selId = "";
	private int selValue = 0;
	private ImageView img_cmb_use = null;
	private Button btn_submit = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_coupon;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(
				R.string.coupon_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mFlowLayout = (FlowLayout) findViewById(R.id.flow_layout_coupon);
		mAdapter 	= new CouponAdapter<CouponItem>(this);
		mFlowLayout.setTagCheckedMode(1);
		mFlowLayout.setAdapter(mAdapter);
		mFlowLayout.setOnFlowSelectListener(new OnFlowSelectListener() {
			@Override
			public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {
				//如果没有选择项 将所有的选择项去除
				if(null != selectedList && selectedList.size() > 0){
					// Each coupon is matched to the picked adapter positions by mId, which equals
					// its position because initSizeData numbers tags from 0 in adding order.
					// Example: with tags 0, 1 and 2 and selectedList [1], tag 1 is marked in use
					// and its id and discount are copied into selId and selValue, while tags 0 and
					// 2 are cleared.
					CouponItem coupon = null;
					CouponItem selected = null;
					boolean isSelect = false;
					for (int j = 0; j < dataSource.size(); j++) {
						coupon = dataSource.get(j);
						isSelect = false;
						//列表id始终对应适配器中的id
						for(int i : selectedList){
							selected = (CouponItem) parent.getAdapter().getItem(i); //列表中的元素id对应适配器的id
							if(coupon.getmId() == selected.getmId()){
								coupon.setUse(true);
								isSelect = true;
								selId 	= coupon.getId();
								selValue = coupon.getDiscount();
							}else{
								isSelect = false;
							}
						}
						if(isSelect){
							coupon.setUse(true);
						}else{
							coupon.setUse(false);
						}
					}
				 }else{
					 //将所有选择项目标记为false
					 for (int j = 0; j < dataSource.size(); j++) {
							CouponItem coupon = dataSource.get(j);
							coupon.setUse(false);
					}
					// Clearing the selection also clears what will be returned.
					selId = "";
					selValue = 0;
				 }
				// Redraws so each tag's check image follows its use flag.
				mAdapter.notifyDataSetChanged();
			}
		});

		img_cmb_use = (ImageView) findViewById(R.id.img_cmb_use);
		img_cmb_use.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns without a coupon, because selId and selValue are reset before the result
				// is built.
				selId   = "";
				selValue= 0;
				goToPreActivity();
			}
		});
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToPreActivity();
			}
		});
		
		initSizeData();
	}
	
	/**
	 * Requests the coupon list with the session token, a 0 argument and couponType, and appends
	 * one CouponItem per ticket to dataSource. It is called once from init, so the list is not
	 * cleared first.
	 */
	private void initSizeData() {
		ChApi.getTicketList(DataCache.token, 0, couponType,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					JSONObject object = new JSONObject(new String(arg2));
					if(object.getString("state").equals("success")){
						JSONArray jArray = object.getJSONArray("tickets");
						JSONObject o = null;
						int nextTagId = 0;
						for(int i = 0; i < jArray.length(); i++) {
							o = jArray.getJSONObject(i);
							CouponItem tag = new CouponItem();
							/** 构造tag时应按顺序进行构造。并且生成的id应该与内包装构造的id 唯一对应 */
							tag.setmId(nextTagId++);			//该ID为唯一，在适配器中代表每个tag的id 用于判断选中唯一性问题
							tag.setId(o.getString("id"));		//该ID为优惠券id
							// Pre-marks a ticket whose id equals the current selId.
							if(selId.equals(o.getString("id"))){
								tag.setUse(true);
							}
							tag.setStartDate(o.getString("start_date"));
							tag.setEndDate(o.getString("end_date"));
							tag.setDiscount(o.getInt("discount"));
							tag.setCondition(o.getInt("condition"));
							tag.setConsumeType(o.getInt("consume_type"));
							// Every coupon gets this same fixed description; the server's ticket
							// fields do not supply a name.
							tag.setName("该优惠券仅限示例出行服务使用并在有效期内使用");
							dataSource.add(tag);
						}
						
						mAdapter.onlyAddAll(dataSource);	//内置了notifyDateSet
						mAdapter.notifyDataSetChanged();
					}else{
						// A state other than success shows the server's error_message and hands
						// nothing to the adapter.
						DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing key stops the loop midway; tickets added before
					// that stay in dataSource but are never passed to the adapter.
					e.printStackTrace();
					DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
				}
				
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
			}
		});
	}

	/** 
	 * 选好优惠券，返回上级[发起位置] 
	 */
	private void goToPreActivity(){
		// The intent goes back through setResult, so the caller that started this activity for a
		// result receives the coupon and coupon_value extras; the class picked from couponType
		// only sets the intent's component.
		Intent intent;
		if(couponType == 1){		//发起来自露营地 包车
			 intent = new Intent(getApplicationContext(), CampsiteMiriTraReserveActivity.class);
		}else{
			 intent = new Intent(getApplicationContext(), RentCarDetailActivity.class);
		}
		intent.putExtra("coupon", selId);
		intent.putExtra("coupon_value", selValue);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Generic list adapter whose getView fills in only CouponItem data; any other element type
	 * yields an unfilled item layout. Item ids are the positions, and getItem is what the
	 * selection listener casts back to CouponItem.
	 */
	public class CouponAdapter<T> extends BaseAdapter {

		/** 上下文 */
		private final Context mContext;

		/** 数据源 */
		private final List<T> mDataList;

		public CouponAdapter(Context context) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_coupon_flow, null);
			TextView textView 		= (TextView) view.findViewById(R.id.tv_coupon_title);
			ImageView  imgView_use  = (ImageView) view.findViewById(R.id.img_coupon_isuse);
			TextView tv_discount 	= (TextView) view.findViewById(R.id.tv_discount);
			TextView tv_condition 	= (TextView) view.findViewById(R.id.tv_condition);
			TextView tv_date 		= (TextView) view.findViewById(R.id.tv_date);
			
			T data = mDataList.get(position);
			if (data instanceof CouponItem) {
				CouponItem tag = (CouponItem) data;
				//tag item text
				textView.setText(tag.getName());
				//优惠券值
				tv_discount.setText(String.valueOf(tag.getDiscount()));
				// Discounts of 1000 or more, such as 1000 itself, switch the value text to 25sp;
				// lower values keep the layout's size.
				if(tag.getDiscount() >= 1000){
					tv_discount.setTextSize(25);
				}
				tv_condition.setText("满" + tag.getCondition() + "元可用");
				tv_date.setText(tag.getStartDate() + " — " + tag.getEndDate());
				// INVISIBLE keeps the image's space, so a tag keeps the same size whether it is
				// chosen or not.
				if(tag.isUse()){
					imgView_use.setVisibility(View.VISIBLE);
				}else{
					imgView_use.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}

		public void onlyAddAll(List<T> datas) {
			mDataList.addAll(datas);
			notifyDataSetChanged();
		}

		public void clearAndAddAll(List<T> datas) {
			mDataList.clear();
			onlyAddAll(datas);
		}
	}
	
	/**
	 * Non-static inner class, so every instance holds a reference to the enclosing activity; it is
	 * a plain mutable holder for one ticket plus its selection flag.
	 */
	public class CouponItem{
		private int mId;			// 唯一id 用于定位适配器选中的项
		private int discount;		// 优惠券值 单位元
		private String startDate;	//有效开始日期
		private String endDate;		// 有效结束日期
		private int condition;		// 优惠券使用条件 单位元	满value使用
		private int consumeType;	// 优惠券消费类型 1.包车消费 2.租车消费
		private String id;			//优惠券id
		private int rsImage;		//图片id
		private String name;		//名字
		private boolean isUse;		//是否选中使用

		public String getStartDate() {
			return startDate;
		}

		public void setStartDate(String startDate) {
			this.startDate = startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public int getDiscount() {
			return discount;
		}

		public void setDiscount(int discount) {
			this.discount = discount;
		}

		public int getCondition() {
			return condition;
		}

		public void setCondition(int condition) {
			this.condition = condition;
		}

		public int getConsumeType() {
			return consumeType;
		}

		public void setConsumeType(int consumeType) {
			this.consumeType = consumeType;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public int getRsImage() {
			return rsImage;
		}

		public void setRsImage(int rsImage) {
			this.rsImage = rsImage;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isUse() {
			return isUse;
		}

		public void setUse(boolean isUse) {
			this.isUse = isUse;
		}

		public int getmId() {
			return mId;
		}

		public void setmId(int mId) {
			this.mId = mId;
		}
	}
}
