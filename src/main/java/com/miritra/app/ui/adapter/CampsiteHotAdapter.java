package com.miritra.app.ui.adapter;

import android.content.Context;

/**
 * Tag adapter for the hot campsite list: the same campsite tag (name and picture) as
 * CampsiteRecommendAdapter, with onlyAddAll/clearAndAddAll to fill it.
 */
public class CampsiteHotAdapter<T> extends CampsiteRecommendAdapter<T> {

	public CampsiteHotAdapter(Context context) {
		super(context);
	}
}
