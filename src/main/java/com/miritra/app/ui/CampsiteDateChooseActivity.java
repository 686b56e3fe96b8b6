/*
 * Lets the user pick check-in and check-out dates for the camp given in the "camp_id" extra. It
 * stores both dates, with that id, in the shared DataCache.RENT_HOUSE_BEAN and then opens the next
 * booking screen. Each date row opens a picker preset to today, and its listener accepts a pick
 * only after checking it against the other date, if one is already chosen. The camp id goes into
 * the shared bean during init, before any date can be stored. Submit writes the dates only when
 * both are set.
 */
package com.miritra.app.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.util.DateUtils;
import com.miritra.app.util.DialogUtils;

import java.util.Calendar;

public class CampsiteDateChooseActivity extends BaseActivity {
	private TextView tv_start_date = null;
	private TextView tv_end_date = null;
	/**
	 * Stays empty until a pick is accepted. While empty it means "not chosen", which skips the
	 * cross-check in the other listener and blocks submit.
	 */
	private String start_date = "";
	private String end_date = "";
	private Button btn_submit = null;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_campsite_date_choose;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);

		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.title_activity_campsite_miritra_date_choose));

		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_start_date = (TextView) findViewById(R.id.tv_start_date);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		
		RelativeLayout ll_start_date = (RelativeLayout) findViewById(R.id.ll_start_date);
		RelativeLayout ll_end_date = (RelativeLayout) findViewById(R.id.ll_end_date);
		
		ll_start_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(new DatePickerDialog.OnDateSetListener() {
					  
			        @Override  
			        public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {  
			        	// DatePicker months are zero-based, so monthOfYear 2 with dayOfMonth 5
			        	// gives a string ending in "-3-5". Parts are not zero-padded.
			        	String date = myyear + "-" + (monthOfYear+1) + "-" + dayOfMonth;
			        	// A start is kept only when compare_date against the chosen end returns
			        	// -1. Any other result shows a toast and leaves the previous start and its
			        	// text unchanged.
			        	if (!end_date.isEmpty() && DateUtils.compare_date(date, end_date) != -1){
			        		DialogUtils.toast(getApplicationContext(), "入住时间不能大于退房时间");
			        	}else{
			        		tv_start_date.setText(date);
			        		
			        		start_date = date;
			        	}
			        }  
			    });
			}  
		});
		
		ll_end_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(new DatePickerDialog.OnDateSetListener() {
					  
			        @Override  
			        public void onDateSet(DatePicker view, int myyear, int monthOfYear, int dayOfMonth) {  
			        	String date = myyear + "-" + (monthOfYear+1) + "-" + dayOfMonth;
			        	// This mirrors the start check: an end is kept only when compare_date
			        	// against the chosen start returns 1.
			        	if (!start_date.isEmpty() && DateUtils.compare_date(date, start_date) != 1){
			        		DialogUtils.toast(getApplicationContext(), "入住时间不能大于退房时间");
			        	}else{
			        		tv_end_date.setText(date);
			        		
			        		end_date = date;
			        	}
			        }  
			    });
			}  
		});
		
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!start_date.isEmpty() && !end_date.isEmpty()){
					
					// The dates are written into the same shared bean that already holds the camp
					// id from init, before the next screen is opened.
					DataCache.RENT_HOUSE_BEAN.setStartDate(start_date);
					DataCache.RENT_HOUSE_BEAN.setEndDate(end_date);
					
					UIHelper.showCampsiteMiritraActivity(getApplicationContext());
				}else{
					DialogUtils.toast(getApplicationContext(), "入住时间和退房时间不能为空");
				}
			}
		});
		
		String campID = getIntent().getStringExtra("camp_id");
		DataCache.RENT_HOUSE_BEAN.setCampId(campID);
	}

	/**
	 * Shows a date picker whose initial selection is the device's current date. The chosen date is
	 * delivered only to the given listener, which decides whether to keep it.
	 */
	private void showDateDialog(DatePickerDialog.OnDateSetListener Datelistener) {  
        // 获取当前的日期  
        Calendar c = Calendar.getInstance();  
        int mYear = c.get(Calendar.YEAR); // 获取当前年份  
        int mMonth = c.get(Calendar.MONTH);// 获取当前月份  
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码  
        new DatePickerDialog(this, Datelistener, mYear,  
                mMonth, mDay).show();  
    } 
}
