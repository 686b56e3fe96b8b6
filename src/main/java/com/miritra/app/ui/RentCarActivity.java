/*
 * Collects a car-rental search. Each store field opens a city list and then StoreSearchActivity,
 * whose answer comes back in onActivityResult keyed by requestCode. Each date field opens a date
 * picker that writes yyyy-MM-dd into its TextView. search checks the stores, the dates and their
 * order, then copies the ids, store names and dates into the shared DataCache.RENT_CAR_BEAN and
 * opens the results screen.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.util.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 租车: the pick-up and return stores (a city, then StoreSearchActivity for a result) and dates
 * (yyyy-MM-dd), put into DataCache.RENT_CAR_BEAN before RentCarListActivity opens.
 */
public class RentCarActivity extends BaseActivity {
	private TextView tv_rent_store = null;
	private TextView tv_return_store = null;
	private TextView tv_rent_date = null;
	private TextView tv_return_date = null;
	private Button btn_search = null;
	/**
	 * Stays "" until StoreSearchActivity returns a store; search treats "" as not chosen.
	 */
	private String rentStoreId = "";
	private String returnStoreId = "";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_rent_car;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.rentcar_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_rent_store = (TextView) findViewById(R.id.tv_rent_store);
		tv_return_store = (TextView) findViewById(R.id.tv_return_store);
		tv_rent_date = (TextView) findViewById(R.id.tv_rent_date);
		tv_return_date = (TextView) findViewById(R.id.tv_return_date);
		btn_search = (Button) findViewById(R.id.btn_search);

		tv_rent_store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogCity(0);
			}
		});
		tv_return_store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogCity(1);
			}
		});
		tv_rent_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(tv_rent_date);
			}
		});
		tv_return_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog(tv_return_date);
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		// Asks DataCache for the city list early when it is still empty, so the first tap on a
		// store field can find it.
		if (DataCache.LIST_CITY_CONTENT.size() == 0) {
			DataCache.getCityList(getApplicationContext());
		}
	}

	/**
	 * 城市列表, then the stores of the chosen city; requestCode 0 is the pick-up store, 1 the return
	 * store.
	 */
	private void showDialogCity(final int requestCode) {
		// With no cities yet, the tap only calls getCityList and returns without a dialog, so the
		// user has to tap again.
		if (DataCache.LIST_CITY_CONTENT.size() == 0) {
			DataCache.getCityList(getApplicationContext());
			return;
		}
		// The dialog lists city names; LIST_CITY maps the chosen name back to the "value" sent to
		// the store search.
		final String items[] = DataCache.LIST_CITY_CONTENT.toArray(new String[DataCache.LIST_CITY_CONTENT.size()]);
		new AlertDialog.Builder(this).setTitle("请点击选择地点").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getApplicationContext(), StoreSearchActivity.class);
				intent.putExtra("city", DataCache.LIST_CITY.get(items[which]).get("value"));
				intent.putExtra("rent_car", true);
				// The same requestCode comes back in onActivityResult and decides which store
				// field gets filled.
				startActivityForResult(intent, requestCode);
			}
		}).show();
	}

	private void showDateDialog(final TextView tv) {
		// The picker opens on today's date.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is zero-based, and so is GregorianCalendar's, so it is passed
				// through unchanged.
				tv.setText(new SimpleDateFormat("yyyy-MM-dd").format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled store search, or one that returns no data, leaves the earlier choice as it
		// was.
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == 0) {
			rentStoreId = data.getStringExtra("id");
			tv_rent_store.setText(data.getStringExtra("name"));
		} else {
			returnStoreId = data.getStringExtra("id");
			tv_return_store.setText(data.getStringExtra("name"));
		}
	}

	private void search() {
		String rentDate = tv_rent_date.getText().toString();
		String returnDate = tv_return_date.getText().toString();
		if (rentStoreId.isEmpty()) {
			DialogUtils.toast(getApplicationContext(), "请选择取车门店");
		} else if (returnStoreId.isEmpty()) {
			DialogUtils.toast(getApplicationContext(), "请选择还车门店");
		} else if (rentDate.isEmpty() || returnDate.isEmpty()) {
			// The date fields start empty and only the picker fills them, so this catches a date
			// that was never picked.
			DialogUtils.toast(getApplicationContext(), "请选择取车和还车日期");
		} else if (returnDate.compareTo(rentDate) <= 0) {
			// yyyy-MM-dd texts compare in date order
			DialogUtils.toast(getApplicationContext(), "还车日期须晚于取车日期");
		} else {
			// Filled just before the list screen opens; the search travels in this shared object
			// and not in intent extras.
			DataCache.RENT_CAR_BEAN.setRentCarStore(rentStoreId);
			DataCache.RENT_CAR_BEAN.setRentCarStoreText(tv_rent_store.getText().toString());
			DataCache.RENT_CAR_BEAN.setReturnCarStore(returnStoreId);
			DataCache.RENT_CAR_BEAN.setReturnCarStoreText(tv_return_store.getText().toString());
			DataCache.RENT_CAR_BEAN.setRentCarDate(rentDate);
			DataCache.RENT_CAR_BEAN.setReturnCarDate(returnDate);
			UIHelper.showRentCarListActivity(getApplicationContext());
		}
	}
}
