package com.miritra.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miritra.app.R;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first comments of a camp on its detail screen (fg_comment); all of them are on
 * CampsiteCommentMoreActivity. The rows are CampsiteCommentMoreFragment's, added to a plain
 * LinearLayout so that the block takes its whole height inside the detail page.
 */
public class CampsiteCommentFragment extends CampsiteCommentMoreFragment {
    private static final int ROWS = 3;
    private LinearLayout ll_comment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ll_comment = (LinearLayout) inflater.inflate(R.layout.fragment_campsite_comment, container, false);
        return ll_comment;
    }

    public void initData(String camp_id) {
        ChApi.getEvaluation(camp_id, 0, ROWS, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getString("state").equals("success")) {
                        JSONArray jArray = object.getJSONArray("items");
                        List<MListModel> data = new ArrayList<>();
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject comment = jArray.getJSONObject(i);
                            MListModel model = new MListModel();
                            model.setLevel(R.drawable.vip1);
                            model.setName("游客");
                            model.setLike(comment.getString("stars").equals("null") ? 5 : comment.getInt("stars"));
                            model.setGeneralComment(comment.getString("content"));
                            data.add(model);
                        }
                        ListViewAdapter adapter = new ListViewAdapter(ll_comment.getContext(), data);
                        ll_comment.removeAllViews();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            ll_comment.addView(adapter.getView(i, null, ll_comment));
                        }
                    } else {
                        DialogUtils.toast(ll_comment.getContext(), object.getString("error_message"));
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
