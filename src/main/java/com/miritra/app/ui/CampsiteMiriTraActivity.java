/*
 * Lists the campers or wood rooms offered at the campsite chosen earlier, and passes the user's
 * pick on to the reservation screen. init reads the campsite id and the dates from
 * DataCache.RENT_HOUSE_BEAN. Each selection in the stay-type spinner sets s_type and calls
 * getDatas, which requests one page of results. operateData parses the reply into MiriTraItem
 * objects and replaces the contents of the FlowLayout's MiriTraAdapter. A card's reserve button
 * writes that item's details and s_type back into RENT_HOUSE_BEAN, then opens the reservation
 * screen.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.adapter.MiriTraItem;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.OnFlowSelectListener;
import com.miritra.app.widget.StrikethroughTextView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 露营地车屋
 */
public class CampsiteMiriTraActivity extends BaseFragmentActivity {
    private final String TAG = CampsiteMiriTraActivity.class.getSimpleName();
    private MiriTraAdapter<MiriTraItem> mMiritraAdapter;
    private FlowLayout mMiritraFlowLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_campsite_miritra;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);

        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.campsite_miritra_actionbar_title));
        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampsiteMiriTraActivity.this.finish();
            }
        });
        mMiritraFlowLayout = (FlowLayout) findViewById(R.id.flow_layout_miritra);
        mMiritraAdapter = new MiriTraAdapter<MiriTraItem>(this);
        mMiritraFlowLayout.setTagCheckedMode(1);
        mMiritraFlowLayout.setAdapter(mMiritraAdapter);
        mMiritraFlowLayout.setOnFlowSelectListener(new OnFlowSelectListener() {

            @Override
            public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {

                if (selectedList != null && selectedList.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i : selectedList) {
                        stringBuilder.append(parent.getAdapter().getItem(i));
                        stringBuilder.append(":");
                    }
                }
            }
        });

        // Read once here and sent with every request, so the values in RENT_HOUSE_BEAN when the
        // screen starts are used for all of them.
        camp_id = DataCache.RENT_HOUSE_BEAN.getCampId();
        start_date = DataCache.RENT_HOUSE_BEAN.getStartDate();
        end_date = DataCache.RENT_HOUSE_BEAN.getEndDate();

        spinner_type = (Spinner) findViewById(R.id.btn_stay_type);
        // The spinner's initial selection also triggers onItemSelected, so the first load comes
        // from here rather than directly from init.
        spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Spinner positions start at 0 while s_type starts at 1: position 0 gives 1, which
                // operateData reads from "campers"; any other position reads "woodroom".
                s_type = pos + 1;
                getDatas();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private boolean isFirst = true;
    private Spinner spinner_type;
    private Spinner spinner_num;
    private String camp_id = "";
    /**
     * Of these request parameters only s_type changes, so every request asks for page 0 with
     * page_count 100 and s_num 1.
     */
    private int s_type = 1;
    private int s_num = 1;
    private int current_page = 0;
    private int page_count = 100;
    private String start_date = "";
    private String end_date = "";

    /**
     * Success passes the body text to operateData; failure toasts the error's message.
     */
    private void getDatas() {
        ChApi.getCamperList(camp_id, s_type, s_num, start_date, end_date, current_page, page_count, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                operateData(new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                DialogUtils.toast(getApplicationContext(), error.getMessage());
            }
        });
    }

    /**
     * Reused parse buffer: it is cleared before each fill, and its items are added into the
     * adapter's own list.
     */
    List<MiriTraItem> dataSource = new ArrayList<MiriTraItem>();

    private void operateData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Cleared before the state check, so a reply without "success" also empties the shown
            // list, because the adapter is refreshed from dataSource either way.
            dataSource.clear();
            if (object.getString("state").equals("success")) {
                JSONArray jArray;
                if (s_type == 1) {
                    jArray = object.getJSONArray("campers");
                } else {
                    jArray = object.getJSONArray("woodroom");
                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject o = jArray.getJSONObject(i);
                    MiriTraItem tag = new MiriTraItem();
                    // A missing key makes getString or getInt throw. The catch then skips the
                    // adapter update, so the cards shown before stay on screen.
                    tag.setId(o.getString("id"));
                    tag.setMate(o.getString("assort_info"));
                    tag.setNewPrice(o.getString("price"));
                    tag.setOldPrice(o.getString("old_price"));
                    tag.setStayNum(o.getInt("person_number"));
                    tag.setAvailableCount(o.getInt("aviable_count"));
                    tag.setImg(AppConfig.DEFAULT_IMAGE_PATH + o.getString("thumbnail"));

                    dataSource.add(tag);
                }
            } else {
                // Without error_message, a fixed fallback message is toasted.
                if (!object.has("error_message")) {
                    DialogUtils.toast(getApplicationContext(), "未取到数据，请刷新再试。");
                } else {
                    DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
                }
            }
            // Replaces the adapter's list with dataSource's items, so the cards match this reply.
            mMiritraAdapter.clearAndAddAll(dataSource);
            mMiritraAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only MiriTraItem elements get data bound. Items of any other type render as an unfilled
     * layout.
     */
    class MiriTraAdapter<T> extends BaseAdapter {
        private final Context mContext;
        /**
         * The adapter's own list; only onlyAddAll and clearAndAddAll change it.
         */
        private final List<T> mDataList;

        public MiriTraAdapter(Context context) {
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
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_campsite_miritra_flow, null);
            TextView tvPlayNum = (TextView) view.findViewById(R.id.tv_play_num);
            TextView tvMate = (TextView) view.findViewById(R.id.tv_mate);
            StrikethroughTextView tvOldPrice = (StrikethroughTextView) view.findViewById(R.id.tv_old_price);
            TextView tvNewPrice = (TextView) view.findViewById(R.id.tv_new_price);
            final ImageView imageView = (ImageView) view.findViewById(R.id.img_main);
            Button btnReserve = (Button) view.findViewById(R.id.btn_reserve);

            // The click handler re-reads mDataList by position at click time. After a reload, the
            // position therefore refers to the current list.
            T t = mDataList.get(position);
            //数据展示
            if (t instanceof MiriTraItem) {
                final MiriTraItem tag = (MiriTraItem) t;
                tvPlayNum.setText(String.valueOf(tag.getStayNum()));
                tvMate.setText(tag.getMate());
                tvOldPrice.setText("原价:" + tag.getOldPrice() + "元");
                tvNewPrice.setText(tag.getNewPrice() + "元");
                // An empty image path shows a bundled placeholder, and a failed download shows a
                // different bundled drawable.
                if (tag.getImg().equals("")) {
                    imageView.setImageResource(R.drawable.campsite2);
                } else {
                    Picasso.with(mContext).load(tag.getImg()).error(R.drawable.campsite).into(imageView);
                }
                btnReserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MiriTraItem tag = (MiriTraItem) mDataList.get(position);
                        // Writes the chosen item into the shared booking bean. Base and exec price
                        // both start at the item's price, and carType records the list the item
                        // came from (1 for campers).
                        DataCache.RENT_HOUSE_BEAN.setCamperId(tag.getId());
                        DataCache.RENT_HOUSE_BEAN.setAssortInfo(tag.getMate());
                        DataCache.RENT_HOUSE_BEAN.setAvailableCount(tag.getAvailableCount());
                        DataCache.RENT_HOUSE_BEAN.setBasePrice(tag.getNewPrice());
                        DataCache.RENT_HOUSE_BEAN.setExecPrice(tag.getNewPrice());
                        DataCache.RENT_HOUSE_BEAN.setPersonNumber(tag.getStayNum());
                        DataCache.RENT_HOUSE_BEAN.setThumbnail(tag.getImg());
                        DataCache.RENT_HOUSE_BEAN.setCarType(s_type);
                        // mContext is this activity, passed in when the adapter was created.
                        UIHelper.showCampsiteMiritraReserveActivity(mContext);
                    }
                });
            }
            return view;
        }

        /**
         * Appends without clearing, then refreshes the view.
         */
        public void onlyAddAll(List<T> datas) {
            mDataList.addAll(datas);
            notifyDataSetChanged();
        }

        /**
         * Clears first, so the list ends up holding exactly the items of datas.
         */
        public void clearAndAddAll(List<T> datas) {
            mDataList.clear();
            onlyAddAll(datas);
        }
    }
}
