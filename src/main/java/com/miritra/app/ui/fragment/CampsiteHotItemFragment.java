package com.miritra.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.UIHelper;
import com.miritra.app.ui.adapter.CampsiteHotAdapter;
import com.miritra.app.ui.adapter.CampsiteItem;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.OnFlowClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campsite screen's first tab: the camps of camp_list (no filter) as tags; a tap opens the
 * camp's detail.
 */
public class CampsiteHotItemFragment extends Fragment {
    private CampsiteHotAdapter<CampsiteItem> mSizeTagAdapter;
    private FlowLayout mSizeFlowTagLayout;

    public CampsiteHotItemFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campsite_hot, container, false);
        mSizeFlowTagLayout = (FlowLayout) view.findViewById(R.id.flow_layout_hot);
        mSizeTagAdapter = new CampsiteHotAdapter<CampsiteItem>(getContext());
        mSizeFlowTagLayout.setAdapter(mSizeTagAdapter);
        mSizeFlowTagLayout.setOnFlowClickListener(new OnFlowClickListener() {
            @Override
            public void onItemClick(FlowLayout parent, View view, int position) {
                CampsiteItem item = (CampsiteItem) parent.getAdapter().getItem(position);
                UIHelper.showCampsiteDetailActivity(getContext().getApplicationContext(), item.getId());
            }
        });
        initSizeData();
        return view;
    }

    /**
     * The same camp_list call and "camps" shape as CampsiteSearchActivity's search without city
     * or keywords.
     */
    private void initSizeData() {
        ChApi.getCampListByKeywords("", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (!object.has("error_code")) {
                        JSONArray jArray = object.getJSONArray("camps");
                        List<CampsiteItem> dataSource = new ArrayList<CampsiteItem>();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject o = jArray.getJSONObject(i);
                            CampsiteItem item = new CampsiteItem();
                            item.setId(o.getString("id"));
                            item.setName(o.getString("name"));
                            item.setRsImage(AppConfig.DEFAULT_IMAGE_PATH + o.getString("thumbnail"));
                            dataSource.add(item);
                        }
                        mSizeTagAdapter.clearAndAddAll(dataSource);
                    } else {
                        DialogUtils.toast(mSizeFlowTagLayout.getContext(), object.getString("error_message"));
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
}
