/*
 * Shows the user's collected campsites in a FlowLayout and lets the user open or remove one. init
 * sets up the action bar and flow layout, then initSizeData requests the collection with the
 * cached token. mHandler passes the reply to operateData, which rebuilds dataSource and copies it
 * into the adapter. Selecting a tag opens that campsite's detail. Each tag's delete area posts
 * delCollect and, on a success state, requests the whole list again.
 */
package com.miritra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.AppConfig;
import com.miritra.app.DataCache;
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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeActivity extends BaseActivity {
    private final String TAG = "LikeActivity";

    private FlowLayout mFlowLayout;
    private CampsiteRecommendAdapter<CampsiteItem> mAdapter;
    /**
     * Holds the items parsed from the latest reply; the adapter keeps its own list, which is
     * refilled from this one in clearAndAddAll.
     */
    List<CampsiteItem> dataSource = new ArrayList<CampsiteItem>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_like;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.like_actionbar_title));

        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFlowLayout = (FlowLayout) findViewById(R.id.like_flow_layout);
        mAdapter = new CampsiteRecommendAdapter<>(this);
        mFlowLayout.setTagCheckedMode(1);
        mFlowLayout.setAdapter(mAdapter);
        mFlowLayout.setOnFlowSelectListener(new OnFlowSelectListener() {
            @Override
            public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {
                // A null or empty selection does nothing.
                if (selectedList == null || selectedList.size() <= 0) {
                    return;
                }

                if (selectedList != null && selectedList.size() > 0) {
                    // Walks dataSource in its own order and checks each item against every
                    // selected adapter position for a matching id. The first match opens its
                    // detail and returns, so only one detail screen is requested even when several
                    // tags are selected.
                    for (int j = 0; j < dataSource.size(); j++) {
                        CampsiteItem dataItem = dataSource.get(j);
                        boolean isSelect = false;
                        for (int i : selectedList) {
                            CampsiteItem selectedItem = (CampsiteItem) parent.getAdapter().getItem(i);
                            if (dataItem.getId() == selectedItem.getId()) {
                                isSelect = true;
                                break;
                            }
                        }
                        if (isSelect) {
                            UIHelper.showCampsiteDetailActivity(getApplicationContext(),dataItem.getId());
                            return;
                        }
                    }
                }
            }
        });

        // Loads the list once on creation; the same call runs again after a successful delete.
        initSizeData();
    }

    private void initSizeData() {
        ChApi.getCollect(DataCache.token, mHandler);
    }

    /**
     * A failed request leaves both lists as they were and shows no message.
     */
    protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            operateData(new String(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };

    private void operateData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // The list is cleared only after the reply parses, so unparseable text keeps the old
            // items on screen. A non-success state leaves the list empty and shows error_message.
            dataSource.clear();
            if (object.getString("state").equals("success")) {
                JSONArray jArray = object.getJSONArray("camps");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject o = jArray.getJSONObject(i);
                    CampsiteItem item = new CampsiteItem();
                    item.setId(o.getString("id"));
                    item.setName(o.getString("name"));
                    AppConfig.getAppConfig(this.getApplicationContext());
                    String rs_addr = AppConfig.DEFAULT_IMAGE_PATH;
                    String image = o.getString("thumbnail");
                    // The thumbnail string is appended with no separator, so a base path /img/ and
                    // a thumbnail c.jpg give /img/c.jpg.
                    item.setRsImage(rs_addr + image);
                    dataSource.add(item);
                }
            } else {
                DialogUtils.toast(this.getApplicationContext(), object.getString("error_message"));
            }
            // Runs on both branches, so after any parsed reply the adapter mirrors dataSource.
            mAdapter.clearAndAddAll(dataSource);
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key part way through the loop lands here with the items read so far, and
            // those are still shown along with the toast.
            mAdapter.clearAndAddAll(dataSource);
            DialogUtils.toast(this.getApplicationContext(), "未取到数据，请刷新再试。");
        }
    }

    /**
     * Adapter for the flow layout. mDataList is private to it and changes only through the two add
     * methods, each of which notifies observers.
     */
    class CampsiteRecommendAdapter<T> extends BaseAdapter {

        private final List<T> mDataList;
        private final Context mContext;

        public CampsiteRecommendAdapter(Context context) {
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored, so no recycled view
            // carries a stale tag or listener.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_campsite_like_flow, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_tag);
            ImageView imageView = (ImageView) view.findViewById(R.id.img_tag);

            final T t = mDataList.get(position);

            final LinearLayout ll_del = (LinearLayout) view.findViewById(R.id.ll_del);
            ll_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the campsite id set further down for CampsiteItem entries; by the
                    // time a click arrives, getView has already set it.
                    String camp_id = v.getTag().toString();
                    try {
                        ChApi.delCollect(getApplicationContext(), DataCache.token, camp_id, new AsyncHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                DialogUtils.toast(getApplicationContext(), "收藏删除失败");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    JSONObject object = new JSONObject(new String(responseBody));
                                    if (object.getString("state").equals("success")) {
                                        DialogUtils.toast(getApplicationContext(), "收藏删除成功");
                                        // Refetches instead of removing the item locally, so the
                                        // list matches what the server now holds.
                                        initSizeData();
                                    } else {
                                        DialogUtils.toast(getApplicationContext(), object.getString("error_message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                        // These checked exceptions come from delCollect; they are only logged, and
                        // no toast is shown.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The adapter is generic, so only CampsiteItem entries get a name, an image and a
            // delete id; other types keep the layout's defaults.
            if (t instanceof CampsiteItem) {
                CampsiteItem tag = (CampsiteItem) t;
                textView.setText(tag.getName());
                Picasso picasso = Picasso.with(mContext);
                RequestCreator rc = picasso.load(tag.getRsImage());
                rc.error(R.drawable.campsite);
                rc.into(imageView);
                ll_del.setTag(tag.getId());
            }

            return view;
        }

        /**
         * Appends without clearing, so repeated direct calls would duplicate entries.
         */
        public void onlyAddAll(List<T> datas) {
            mDataList.addAll(datas);
            this.notifyDataSetChanged();
        }

        /**
         * Clearing first and then appending sends one notification per refresh. Passing dataSource
         * copies its elements, so a later dataSource.clear does not empty the adapter until the
         * next call.
         */
        public void clearAndAddAll(List<T> datas) {
            this.mDataList.clear();
            onlyAddAll(datas);
        }
    }
}
