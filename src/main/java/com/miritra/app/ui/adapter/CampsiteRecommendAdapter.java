package com.miritra.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritra.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag adapter for a FlowLayout of campsites: each CampsiteItem shows its name (tv_tag) and its
 * picture (img_tag) in item_campsite_recommend_flow. Items of other types show an empty tag.
 * Item ids are positions.
 */
public class CampsiteRecommendAdapter<T> extends BaseAdapter {

	private final Context mContext;
	private final List<T> mDataList;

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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_campsite_recommend_flow, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_tag);
		ImageView imageView = (ImageView) view.findViewById(R.id.img_tag);
		T t = mDataList.get(position);
		if (t instanceof CampsiteItem) {
			CampsiteItem tag = (CampsiteItem) t;
			textView.setText(tag.getName());
			// Picasso refuses an empty path, so an item without a picture shows the default one.
			if (tag.getRsImage() == null || tag.getRsImage().isEmpty()) {
				imageView.setImageResource(R.drawable.campsite);
			} else {
				Picasso.with(mContext).load(tag.getRsImage()).error(R.drawable.campsite).into(imageView);
			}
		}
		return view;
	}

	/**
	 * Appends to the current items; clearAndAddAll replaces them.
	 */
	public void onlyAddAll(List<T> datas) {
		mDataList.addAll(datas);
		notifyDataSetChanged();
	}

	public void clearAndAddAll(List<T> datas) {
		mDataList.clear();
		onlyAddAll(datas);
	}
}
