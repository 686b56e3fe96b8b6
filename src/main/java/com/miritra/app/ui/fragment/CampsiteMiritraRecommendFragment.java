/*
 * Fills a flow layout with ten sample recommendation items through a CampsiteRecommendAdapter.
 * onCreateView builds the adapter first, puts the layout in checked mode 1, gives it the adapter
 * and a selection listener, and only then calls initSizeData, which hands the items to that
 * adapter.
 */
package com.miritra.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritra.app.R;
import com.miritra.app.ui.adapter.CampsiteItem;
import com.miritra.app.ui.adapter.CampsiteRecommendAdapter;
import com.miritra.app.widget.FlowLayout;
import com.miritra.app.widget.OnFlowSelectListener;

import java.util.ArrayList;
import java.util.List;

public class CampsiteMiritraRecommendFragment extends Fragment {
    private FlowLayout mFlowMiritraRecommendLayout;
    private CampsiteRecommendAdapter<CampsiteItem> mMiritraRecommendAdapter;

    public CampsiteMiritraRecommendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campsite_miritra_recommend, container, false);
        mFlowMiritraRecommendLayout = (FlowLayout) view.findViewById(R.id.flow_layout_recommend);
        mMiritraRecommendAdapter = new CampsiteRecommendAdapter<CampsiteItem>(getContext());
        mFlowMiritraRecommendLayout.setTagCheckedMode(1);
        mFlowMiritraRecommendLayout.setAdapter(mMiritraRecommendAdapter);
        mFlowMiritraRecommendLayout.setOnFlowSelectListener(new OnFlowSelectListener() {
            @Override
            public void onItemSelect(FlowLayout parent, List<Integer> selectedList) {
                // A null or empty selection does nothing. Otherwise each selected item's string
                // form is joined with a colon after it; picks 0 and 2 give the string of item 0, a
                // colon, the string of item 2 and a colon.
                if (selectedList != null && selectedList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i : selectedList) {
                        sb.append(parent.getAdapter().getItem(i)).append(":");
                    }
                }
            }
        });
        initSizeData();
        return view;
    }


    private void initSizeData(){
        List<CampsiteItem> dataSource = new ArrayList<CampsiteItem>();
        // Ten items with ids "0" to "9"; each name is the same fixed text with its index added,
        // and the image is an empty string.
        for(int i=0;i<10;i++){
            CampsiteItem tag = new CampsiteItem();
            tag.setId("" + i);
            tag.setName("马来西亚马来西亚马来西亚马来西亚马来西亚马来西亚马来西亚" + i);
            tag.setRsImage("");
            dataSource.add(tag);
        }
        mMiritraRecommendAdapter.onlyAddAll(dataSource);
    }
}
