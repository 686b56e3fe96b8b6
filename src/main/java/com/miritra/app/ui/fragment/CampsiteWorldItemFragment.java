/*
 * Builds a fragment whose view shows one text line filled from the campsite_building string
 * resource. onActivityCreated only passes the call on to Fragment, and the two declared fields are
 * never assigned in this class.
 */
package com.miritra.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.ui.adapter.CampsiteHotAdapter;
import com.miritra.app.ui.adapter.CampsiteItem;
import com.miritra.app.widget.FlowLayout;

public class CampsiteWorldItemFragment extends Fragment{
    private CampsiteHotAdapter<CampsiteItem> mSizeTagAdapter;
    private FlowLayout mSizeFlowTagLayout;

    public CampsiteWorldItemFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework, which adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_campsite_world, container, false);
        TextView mTextView = (TextView) view.findViewById(R.id.tv_item);
        mTextView.setText(getResources().getString(R.string.campsite_building));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
