/*
 * Lists rentable vehicles for the store and dates held in DataCache.RENT_CAR_BEAN. They are
 * fetched with ChApi.getVehicleList and parsed by operateData into mData, the same list the
 * ListViewAdapter draws. The sort button flips the price order, and the filter screen returns
 * price, type and brand through onActivityResult; both reload using the current sort and filter.
 * Tapping a row copies that vehicle's fields back into DataCache.RENT_CAR_BEAN and opens the
 * detail screen. The pull-to-refresh and load-more handlers fetch nothing: after a delay they only
 * recount mData and update the indicators.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.chanven.commonpulltorefresh.PtrClassicFrameLayout;
import com.chanven.commonpulltorefresh.PtrDefaultHandler;
import com.chanven.commonpulltorefresh.PtrFrameLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentCarListActivity extends BaseActivity {

    private LinearLayout ll_filter = null;
    private LinearLayout ll_sort = null;
    private TextView tv_sort = null;
    ListView mListView;
    PtrClassicFrameLayout ptrClassicFrameLayout;
    /**
     * The one list shared with mAdapter, which keeps this same reference. operateData clears and
     * refills it in place, so a reply shows only after notifyDataSetChanged.
     */
    private List<RentCarItem> mData = new ArrayList<RentCarItem>();
    private ListViewAdapter mAdapter;
    /**
     * Created along with the activity on the main thread, so the delayed refresh and load-more
     * runnables run there and may touch the views.
     */
    Handler handler = new Handler();
    /**
     * The size of mData when the refresh or load-more handler last ran; it is the baseline for the
     * next load-more check.
     */
    int currentRows = 0;
    /**
     * Page size: exactly this many rows (30) counts as a full page and enables load-more.
     */
    int moreRows = 30;

    /**
     * Passed unchanged to ChApi as the price order; every reload, sorted or filtered, reads it.
     */
    int sort = 0;//价格排顺0默认;从低到高为0;从高到低为1
    /**
     * The filter last chosen on the filter screen; null until one is chosen.
     */
    private String price, type, brand;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rentcar_list;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.rentcar_list_actionbar_title));

        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RentCarListActivity.this.finish();
            }
        });


        // Both the reply handlers and the refresh handlers drive this layout's indicators, so it
        // is found before any request starts.
        ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.test_list_view_frame);
        mListView = (ListView) findViewById(R.id.lv_rentcar);

        tv_sort = (TextView) findViewById(R.id.tv_sort);
        ll_filter = (LinearLayout) findViewById(R.id.ll_filter);
        ll_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToFilter();
            }
        });
        ll_sort = (LinearLayout) findViewById(R.id.ll_sort);
        ll_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips sort and reloads with the filter last chosen, so the list and
                // refresh indicator update when the reply arrives. The label names the order now
                // in effect.
                if (sort == 0) {//0变1
                    tv_sort.setText("价格由高到底");
                    sort = 1;
                    initDatas(1, price, type, brand);
                } else {//1变0
                    tv_sort.setText("价格由底到高");
                    sort = 0;
                    initDatas(0, price, type, brand);
                }
            }
        });

        // This runs before initList creates mAdapter; the response arrives after init returns,
        // so it redraws the rows itself. With first=true it leaves the refresh indicator alone.
        initDatas(sort, true);

        initList();
    }

    /**
     * onActivityResult ignores request code 0 and acts on the result code alone.
     */
    private void goToFilter() {
        Intent intent = new Intent(getApplicationContext(), RentCarFilterActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes anything. Any other result, such as the one a back press returns,
        // keeps the previous filter and list.
        switch (resultCode) {
            case RESULT_OK:
                // An extra that the filter screen leaves out reads as null and goes to ChApi as
                // null for that field.
                price = data.getStringExtra("price");
                type = data.getStringExtra("type");
                brand = data.getStringExtra("brand");
                // The filtered reload keeps the current price order, and later sorts keep the filter.
                initDatas(sort, price, type, brand);
                break;
        }
    }

    /**
     * 显示露营车
     *
     * @param first 是否首次
     */
    private void initDatas(int sort, final boolean first) {

        // Store and dates are read from the shared bean at call time, so each reload uses whatever
        // the bean holds then.
        String store_id = DataCache.RENT_CAR_BEAN.getRentCarStore();
        String start_date = DataCache.RENT_CAR_BEAN.getRentCarDate();
        String end_date = DataCache.RENT_CAR_BEAN.getReturnCarDate();
        ChApi.getVehicleList(store_id, start_date, end_date, sort, new AsyncHttpResponseHandler() {

            // A failed request leaves mData and the list unchanged, and says so.
            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                operateData(new String(arg2));
                mAdapter.notifyDataSetChanged();
                // For the first load, the automatic refresh started in initList closes the
                // indicator after its own one-second delay.
                if (!first) {
                    ptrClassicFrameLayout.refreshComplete();
                }
            }
        });
    }

    /**
     * 筛选后显示房车
     */
    private void initDatas(int sort, String price, String type, String brand) {

        String store_id = DataCache.RENT_CAR_BEAN.getRentCarStore();
        String start_date = DataCache.RENT_CAR_BEAN.getRentCarDate();
        String end_date = DataCache.RENT_CAR_BEAN.getReturnCarDate();
        // Before any filter has been chosen, a sort tap reaches here with price, type and brand
        // all null.
        ChApi.getVehicleList(store_id, start_date, end_date,
                price, type, brand, sort, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                          Throwable arg3) {
                        DialogUtils.toast(getApplicationContext(), "网络连接失败，请稍后重试");
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        operateData(new String(arg2));
                        mAdapter.notifyDataSetChanged();
                        // Unlike the unfiltered load, this always closes the refresh indicator,
                        // since it is reached only from a sort tap or a filter result.
                        ptrClassicFrameLayout.refreshComplete();
                    }
                });
    }


    private void operateData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Clearing comes after the JSON parses, so text that is not JSON leaves the old rows
            // in place. Anything that fails later, including a missing "state", leaves the list
            // empty or partly filled.
            mData.clear();
            if (object.getString("state").equals("success")) {
                JSONArray jArray = object.getJSONArray("campers");
                RentCarItem item;
                // A camper missing any of these keys throws on its getString and ends the loop.
                // Campers before it stay in mData, and the catch only logs.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject o = jArray.getJSONObject(i);
                    item = new RentCarItem();
                    item.setId(o.getString("id"));
                    // The title joins two fields with a space: brand "A" and base_type "B" give "A
                    // B".
                    item.setName(o.getString("brand") + " " + o.getString("base_type"));
                    item.setResImage(o.getString("thumbnail"));
                    item.setSpeedBox(o.getString("gear"));
                    item.setDriverLicense(o.getString("driver_license"));
                    item.setType(o.getString("type"));
                    item.setRidership(o.getString("person_number"));
                    // Both prices come from the same "price" field, so the old and new prices are
                    // always equal here. Displacement and tag are never set, leaving null and 0.
                    item.setOldPrice(o.getString("price"));
                    item.setNewPrice(o.getString("price"));
                    item.setAvailableCount(o.getString("aviable_count"));
                    mData.add(item);
                }
            } else {
                // Shows the server's error_message when present, and otherwise a generic retry
                // message.
                if(!object.has("error_message")){
                    DialogUtils.toast(getApplicationContext(),"未取到数据，请刷新再试。");
                }else {
                    DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initList() {

        // Wraps the same mData instance, so later clears and refills show through
        // notifyDataSetChanged without a new adapter.
        mAdapter = new ListViewAdapter(getApplicationContext(), mData);
        mListView.setAdapter(mAdapter);
        // Posted with a 150 ms delay, so it runs after this method returns. By then the refresh
        // handler set below is in place when autoRefresh starts a refresh.
        ptrClassicFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                ptrClassicFrameLayout.autoRefresh(true);
            }
        }, 150);

        ptrClassicFrameLayout.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // No request is made here. After one second it reads whatever mData holds, sets
                // load-more, records the count and closes the indicator.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int rows = mData.size();
                        // Load-more is enabled only for a full page: 30 rows enables it, while 0,
                        // 29 or 31 rows disable it.
                        if (rows != 0) {
                            if (rows == moreRows)
                                ptrClassicFrameLayout
                                        .setLoadMoreEnable(true);
                            else
                                ptrClassicFrameLayout
                                        .setLoadMoreEnable(false);
                        } else {
                            ptrClassicFrameLayout
                                    .setLoadMoreEnable(false);
                        }
                        currentRows = rows;
                        mAdapter.notifyDataSetChanged();
                        ptrClassicFrameLayout.refreshComplete();
                    }
                }, 1000);
            }

        });


        ptrClassicFrameLayout.setLoadMoreHandler(new PtrFrameLayout.LoadMoreHandler() {
            @Override
            public void loadMore() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compares the size of mData with the count recorded last time. Nothing
                        // here adds rows, so growth comes only from a reload in between. For
                        // example, a baseline of 30 with 60 rows now gives a difference of 30,
                        // reported as more data; 45 rows now, or any count at or below 30, is
                        // reported as the end.
                        int rows = mData.size();
                        mAdapter.notifyDataSetChanged();
                        if (currentRows < rows) {
                            if (rows - currentRows == moreRows)
                                ptrClassicFrameLayout
                                        .loadMoreComplete(true);
                            else
                                // result OK & no more data
                                ptrClassicFrameLayout
                                        .loadMoreComplete(false);
                        } else {
                            ptrClassicFrameLayout
                                    .loadMoreComplete(false);
                        }
                        // The new count becomes the baseline for the next refresh or load-more.
                        currentRows = rows;

                    }
                }, 1000);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The position indexes mData directly, because the adapter's getItem returns null.
                RentCarItem item = mData.get(arg2);
                // The chosen vehicle is handed on through the shared DataCache.RENT_CAR_BEAN, not
                // through intent extras.
                DataCache.RENT_CAR_BEAN.setId(item.getId());
                DataCache.RENT_CAR_BEAN.setName(item.getName());
                DataCache.RENT_CAR_BEAN.setType(item.getType());//厢车种类
                DataCache.RENT_CAR_BEAN.setThumbnail(item.getResImage());
                DataCache.RENT_CAR_BEAN.setDriverLicence(item.getDriverLicense());
                DataCache.RENT_CAR_BEAN.setGear(item.getSpeedBox());
                DataCache.RENT_CAR_BEAN.setPersonNumber(item.getRidership());
                DataCache.RENT_CAR_BEAN.setExecPrice(item.getNewPrice());
                DataCache.RENT_CAR_BEAN.setBasePrice(item.getOldPrice());
                DataCache.RENT_CAR_BEAN.setAvailableCount(item.getAvailableCount());//是否还有房车
                UIHelper.showRentCarDetailActivity(getApplicationContext());
            }
        });

    }


    /**
     * Draws rows straight from the list it was given. getItem returns null and getItemId returns
     * 0, so callers use the list and the position instead.
     */
    public class ListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<RentCarItem> datas;

        public ListViewAdapter(Context context, List<RentCarItem> data) {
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
            // A recycled row is reused as is, and every field below is reassigned except the tag
            // image, as noted there.
            if (null == v) {
                v = inflater.inflate(R.layout.item_rentcar_list, null);
            }

            ImageView img_main = (ImageView) v.findViewById(R.id.img_rentcar_main);
            ImageView img_tag = (ImageView) v.findViewById(R.id.img_rentcar_tag);
            TextView tv_title = (TextView) v.findViewById(R.id.tv_rentcar_title);

            TextView tv_speedbox = (TextView) v.findViewById(R.id.tv_rentcar_speedbox);
            TextView tv_displacement = (TextView) v.findViewById(R.id.tv_rentcar_displacement);
            TextView tv_driverLicense = (TextView) v.findViewById(R.id.tv_rentcar_driverLicense);
            TextView tv_type = (TextView) v.findViewById(R.id.tv_rentcar_type);
            TextView tv_ridership = (TextView) v.findViewById(R.id.tv_rentcar_ridership);
            TextView tv_price = (TextView) v.findViewById(R.id.tv_rentcar_price);

            RentCarItem rentCarItem = datas.get(position);

            // Loads the thumbnail URL into the main image and falls back to the campsite drawable
            // when loading fails.
            Picasso picasso = Picasso.with(getApplicationContext());
            RequestCreator rc = picasso.load(rentCarItem.getResImage());
            rc.error(R.drawable.campsite);
            rc.into(img_main);
            // Tag 0 shows the hot badge and tag 1 the bargain badge; any other value leaves a
            // recycled row's previous badge. Since operateData never sets the tag, every row here
            // has tag 0.
            if (rentCarItem.getTag() == 0) {
                img_tag.setImageResource(R.drawable.rentcar_hot);
            } else if (rentCarItem.getTag() == 1) {//1特价
                img_tag.setImageResource(R.drawable.rent_bargain);
            }
            tv_title.setText(rentCarItem.getName());
            tv_speedbox.setText(rentCarItem.getSpeedBox());
            tv_displacement.setText(rentCarItem.getDisplacement());
            tv_driverLicense.setText(rentCarItem.getDriverLicense());
            tv_type.setText(rentCarItem.getType());
            // The passenger count is shown with the 人 suffix, so "7" becomes "7人".
            tv_ridership.setText(rentCarItem.getRidership() + "人");
            tv_price.setText(rentCarItem.getNewPrice());
            return v;
        }

        /**
         * Returns the live list, the same one as mData, not a copy.
         */
        public List<RentCarItem> getData() {
            return datas;
        }


    }

    /**
     * Holds one vehicle as the strings read from the reply. The tag is the only number and stays 0
     * unless setTag is called.
     */
    public class RentCarItem {

        private String id;
        private String resImage;
        private String name;
        private String speedBox;
        private String displacement;
        private String driverLicense;
        private String type;
        private String ridership;
        private String oldPrice;
        private String newPrice;
        private int tag;
        private String availableCount;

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

        public String getSpeedBox() {
            return speedBox;
        }

        public void setSpeedBox(String speedBox) {
            this.speedBox = speedBox;
        }

        public String getDisplacement() {
            return displacement;
        }

        public void setDisplacement(String displacement) {
            this.displacement = displacement;
        }

        public String getDriverLicense() {
            return driverLicense;
        }

        public void setDriverLicense(String driverLicense) {
            this.driverLicense = driverLicense;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getRidership() {
            return ridership;
        }

        public void setRidership(String ridership) {
            this.ridership = ridership;
        }

        public String getNewPrice() {
            return newPrice;
        }

        public void setNewPrice(String price) {
            newPrice = price;
        }

        public String getOldPrice() {
            return oldPrice;
        }

        public void setOldPrice(String oldPrice) {
            this.oldPrice = oldPrice;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public String getAvailableCount() {
            return availableCount;
        }

        public void setAvailableCount(String availableCount) {
            this.availableCount = availableCount;
        }
    }
}
