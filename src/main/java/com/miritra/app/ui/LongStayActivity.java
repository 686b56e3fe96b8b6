/*
 * Lists the user's residents and either deletes them or hands the ticked ones back to the caller.
 * init reads "isPerson" and decides which controls show. onResume calls initData each time, and
 * initData rebuilds mData and the row views together from getLongPersonActivity. A delete sends
 * one id and reloads through initData on success. submit walks the rows and collects the id, name
 * and mobile of each ticked one.
 */
package com.miritra.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常住人口登记: the user's residents (checkins), reloaded each time the screen shows. With
 * "isPerson" true (the default) they can be deleted; with false the user ticks guests and the
 * screen returns them as parallel lists "ids" (Integer), "names" and "phones". Adding opens
 * LongStayAddActivity in both cases.
 */
public class LongStayActivity extends BaseActivity {
	private LinearLayout ll_long_stay = null;
	private Button btn_add = null;
	private Button btn_submit = null;
	/**
	 * Set from the intent in init. true hides the checkboxes and the submit button and shows the
	 * delete links; false does the reverse.
	 */
	private boolean isPerson = true;
	/**
	 * Kept in the same order as the rows in ll_long_stay, so the checkbox in row i belongs to
	 * mData.get(i); submit relies on this.
	 */
	private List<JSONObject> mData = new ArrayList<JSONObject>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_long_stay;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
		btn_actionbar_back.setVisibility(View.VISIBLE);
		TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
		tv_actionbar_title.setText(getResources().getString(R.string.long_stay_actionbar_title));
		btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		isPerson = getIntent().getBooleanExtra("isPerson", true);
		ll_long_stay = (LinearLayout) findViewById(R.id.ll_long_stay);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The added resident appears when this screen resumes and initData runs again.
				UIHelper.showLongPersonAddActivity(getApplicationContext());
			}
		});
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setVisibility(isPerson ? View.GONE : View.VISIBLE);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so this loads the first list too, and reloads it after
		// returning from the add screen.
		initData();
	}

	private void initData() {
		ChApi.getLongPersonActivity(DataCache.token, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject object = new JSONObject(new String(responseBody));
					if (object.getString("state").equals("success")) {
						JSONArray jArray = object.getJSONArray("items");
						// Both are cleared before refilling, so repeated reloads add no duplicate
						// rows and the list and the views stay in step by index.
						mData.clear();
						ll_long_stay.removeAllViews();
						for (int i = 0; i < jArray.length(); i++) {
							mData.add(jArray.getJSONObject(i));
							ll_long_stay.addView(getItemView(jArray.getJSONObject(i)));
						}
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

	/**
	 * o is final so the delete listener can read its id later.
	 */
	private View getItemView(final JSONObject o) {
		View view = LayoutInflater.from(this).inflate(R.layout.item_long_stay, ll_long_stay, false);
		((TextView) view.findViewById(R.id.tv_name)).setText(o.optString("name"));
		((TextView) view.findViewById(R.id.tv_phone)).setText(o.optString("mobile"));
		view.findViewById(R.id.cb_select).setVisibility(isPerson ? View.GONE : View.VISIBLE);
		View tv_del = view.findViewById(R.id.tv_del);
		tv_del.setVisibility(isPerson ? View.VISIBLE : View.GONE);
		tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id comes from the row's own object, so a delete does not depend on the row's
				// position.
				delete(o.optString("id"));
			}
		});
		return view;
	}

	/**
	 * del_checkin takes the body {"items":[{"id":"<id>"}]}.
	 */
	private void delete(String id) {
		try {
			// For id "7" this builds {"items":[{"id":"7"}]}, one item per call.
			JSONObject item = new JSONObject();
			item.put("id", id);
			JSONObject body = new JSONObject();
			body.put("items", new JSONArray().put(item));
			ChApi.delLongPersonActivity(getApplicationContext(), DataCache.token, body.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONObject object = new JSONObject(new String(responseBody));
						if (object.getString("state").equals("success")) {
							DialogUtils.toast(getApplicationContext(), "删除成功");
							// Reloads the list so the deleted resident's row goes away.
							initData();
						} else {
							DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					DialogUtils.toast(getApplicationContext(), "删除失败");
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The callers show the first returned guest, so at least one must be ticked.
	 */
	private void submit() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> phones = new ArrayList<String>();
		for (int i = 0; i < ll_long_stay.getChildCount(); i++) {
			// The tick exists only in the row view; a reload rebuilds the rows and so clears every
			// tick.
			if (((CheckBox) ll_long_stay.getChildAt(i).findViewById(R.id.cb_select)).isChecked()) {
				JSONObject o = mData.get(i);
				// The caller receives ids as Integer, so the id text is parsed here.
				ids.add(Integer.valueOf(o.optString("id")));
				names.add(o.optString("name"));
				phones.add(o.optString("mobile"));
			}
		}
		// With nothing ticked, the screen stays open and sets no result.
		if (ids.size() == 0) {
			DialogUtils.toast(getApplicationContext(), "请选择入住人");
			return;
		}
		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("ids", ids);
		intent.putStringArrayListExtra("names", names);
		intent.putStringArrayListExtra("phones", phones);
		// The three lists line up by position: ids [3, 5] with two names and two phones means
		// index 0 of each describes guest 3.
		setResult(RESULT_OK, intent);
		finish();
	}
}
