/*
 * Shows a campsite's comments in a pull-to-refresh list that loads more pages as the user scrolls.
 * initList must run after onCreateView, because it uses the list view and refresh frame looked up
 * there; it binds the adapter, schedules an automatic refresh and installs the refresh and
 * load-more handlers. Both handlers go through initData, which asks ChApi.getEvaluation for one
 * page, turns each item into an MListModel added to the shared mData list, and updates
 * currentRows, currentPage and the frame's refresh or load-more state. The adapters read mData
 * directly, so the list is redrawn by notifyDataSetChanged after each change.
 */
package com.miritra.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.R;
import com.miritra.app.remote.ChApi;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.AvatarView;
import com.miritra.app.widget.RatingBar;
import com.chanven.commonpulltorefresh.PtrClassicFrameLayout;
import com.chanven.commonpulltorefresh.PtrDefaultHandler;
import com.chanven.commonpulltorefresh.PtrFrameLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampsiteCommentMoreFragment extends Fragment {
    private ListViewAdapter mAdapter;
    private ListView mListView;
    /**
     * Made with no Looper argument, so it posts to the thread that constructs the fragment; both
     * delayed handlers run their work there.
     */
    Handler handler = new Handler();
    /**
     * The same list object is handed to every adapter built here, so adding or clearing rows here
     * is what the list shows.
     */
    private List<MListModel> mData = new ArrayList<>();
    /**
     * Starts from DataCache.cache_data when the fragment is created, and is replaced by the id
     * given to initList and initData.
     */
    String camp_id = DataCache.cache_data;
    Context context = null;
    Activity activity = null;
    PtrClassicFrameLayout ptrClassicFrameLayout;
    /**
     * Total number of comments loaded so far; a load-more compares the new total with it to learn
     * how many rows the page added.
     */
    int currentRows = 0;
    /**
     * Page size sent as pageNum. A page that brings exactly this many rows (20) is taken to mean
     * more may follow.
     */
    int moreRows = 20;
    /**
     * Page index sent by the next load-more. A refresh sets it to 0 and its response raises it to
     * 1, so load-mores then ask for pages 1, 2, 3 and so on.
     */
    int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campsite_comment_more, container, false);
        // The application context is the one the error toast in initData uses.
        context = getActivity().getApplicationContext();
        activity = getActivity();

        ptrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.test_list_view_frame);
        mListView = (ListView) view.findViewById(R.id.list_comment);

        // Binding here lets the list show whatever mData already holds before initList runs.
        mAdapter = new ListViewAdapter(getContext(), mData);
        mListView.setAdapter(mAdapter);
        return view;
    }

    public void initList(String id){
        camp_id = id;
        // A new adapter over the same mData, built on the activity captured in onCreateView.
        mAdapter = new ListViewAdapter(activity, mData);
        mListView.setAdapter(mAdapter);
        // The automatic refresh runs 150 ms later, so the refresh handler installed just below is
        // already in place when it fires.
        ptrClassicFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrClassicFrameLayout.autoRefresh(true);
            }
        }, 150);

        ptrClassicFrameLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh work starts 1000 ms after the pull begins.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes a refresh replace the list instead of appending to
                        // it; the list is told at once, so it never holds rows that are gone.
                        mData.clear();
                        mAdapter.notifyDataSetChanged();
                        initData(camp_id, 0, moreRows, false);
                        // Example: 20 rows enable load-more; 0, 7 or any count other than 20
                        // disable it.
                        int rows = mData.size();
                        if (rows == 0) { // 获取评论为空
                            ptrClassicFrameLayout.setLoadMoreEnable(false);
                        } else if (rows == moreRows) {
                            ptrClassicFrameLayout.setLoadMoreEnable(true);
                        } else {
                            ptrClassicFrameLayout.setLoadMoreEnable(false);
                        }
                        currentRows = rows;
                        // Paging restarts from the first page on every refresh.
                        currentPage = 0;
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
                        // isMore true sends the response to the load-more branch of initData,
                        // which calls loadMoreComplete once the page has come.
                        boolean more = true;
                        initData(camp_id, currentPage, moreRows, more);
                    }
                }, 1000);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * Requests one page and appends its comments to mData. isMore decides whether the response
     * updates refresh state or load-more state. On an HTTP failure only a load-more is ended.
     */
    public void initData(String camp_id, int current_page, int pageNum, final boolean isMore){
        // Stored so later refreshes and load-mores use the same campsite.
        this.camp_id = camp_id;
        ChApi.getEvaluation(this.camp_id, current_page, pageNum, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // new String(byte[]) decodes the body with the platform's default charset.
                    JSONObject object = new JSONObject(new String(responseBody));
                    // A missing "state" key throws JSONException and ends in the catch below.
                    boolean success = object.getString("state").equals("success");
                    if (success) {
                        JSONArray jArray = object.getJSONArray("items");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject comment = jArray.getJSONObject(i);
                            MListModel model = new MListModel();

                            model.setLevel(R.drawable.vip1); // 等级未设置，暂时先设为1
                            model.setName("游客");   // 名字未设置，设为佚名
                            // When the stars value reads as the text "null", the comment gets 5
                            // stars; otherwise the number is read as an int.
                            model.setLike(comment.getString("stars").equals("null") ? 5 : comment.getInt("stars"));
                            model.setGeneralComment(comment.getString("content"));

                            mData.add(model);
                        }
                        // For a refresh, mData was cleared before the request, so rows is this
                        // page's count alone; a full page of 20 enables load-more and 0 or 7
                        // disables it.
                        if (!isMore) {
                            int rows = mData.size();
                            if (rows == 0) { // 获取评论为空
                                ptrClassicFrameLayout.setLoadMoreEnable(false);
                            } else if (rows == moreRows) {
                                ptrClassicFrameLayout.setLoadMoreEnable(true);
                            } else {
                                ptrClassicFrameLayout.setLoadMoreEnable(false);
                            }
                            currentRows = rows;
                            // Moves past the page just loaded, so the next load-more asks for the
                            // following page.
                            currentPage++;
                            ptrClassicFrameLayout.refreshComplete();
                        } else {
                            // For a load-more, rows minus currentRows is what this page added.
                            // Example: from 20 to 40 adds 20, so the footer stays ready for more;
                            // from 20 to 33 adds 13, and from 20 to 20 adds nothing, and both end
                            // load-more with false.
                            int rows = mData.size();
                            mAdapter.notifyDataSetChanged();
                            if (currentRows < rows) {
                                if (rows - currentRows == moreRows) {
                                    ptrClassicFrameLayout.loadMoreComplete(true);
                                } else {
                                    ptrClassicFrameLayout.loadMoreComplete(false);
                                }
                            }else {
                                ptrClassicFrameLayout.loadMoreComplete(false);
                            }

                            // rows is the total number of loaded comments
                            currentRows = rows;
                            currentPage++;
                        }
                        mAdapter.notifyDataSetChanged();
                    }else {
                        // A response whose state is not "success" shows the server's error_message
                        // as a toast; mData and the paging counters stay as they were.
                        DialogUtils.toast(context, object.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed ends a load-more as "no more".
                    if (isMore) ptrClassicFrameLayout.loadMoreComplete(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A load-more that fails ends as "no more", as a page that brings nothing does.
                if (isMore) ptrClassicFrameLayout.loadMoreComplete(false);
            }
        });
    }

    /**
     * One comment row. head and level hold drawable resource ids, and like is the star count the
     * rating bar shows.
     */
    public class MListModel {
        private int head = 0;
        private String name = "";
        private int level = 0;
        private int like = 0;
        private String generalComment = "";

        public int getHead() {
            return head;
        }
        public void setHead(int head) {
            this.head = head;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public int getLevel() {
            return level;
        }
        public void setLevel(int level) {
            this.level = level;
        }
        public int getLike() {
            return like;
        }
        public void setLike(int like) {
            this.like = like;
        }
        public String getGeneralComment() {
            return generalComment;
        }
        public void setGeneralComment(String generalComment) {
            this.generalComment = generalComment;
        }

    }

    /**
     * Holds the list it is given rather than a copy, so rows added to mData appear after
     * notifyDataSetChanged.
     */
    public class ListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<MListModel> datas;

        public ListViewAdapter(Context context, List<MListModel> data) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when the list passes one, so inflation happens only
            // for new rows.
            View view = convertView;
            if (view == null) {
                try {
                    view = inflater.inflate(R.layout.item_campsite_comment_more, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return view;
                }
            }
            MListModel model = datas.get(position);

            // A head of 0 means no avatar id, and setting the avatar is skipped.
            if (model.getHead() != 0){
                AvatarView imgUserHead = (AvatarView) view.findViewById(R.id.img_user_head);
                imgUserHead.setImageResource(model.getHead());
            }

            TextView tvUserName = (TextView) view.findViewById(R.id.tv_user_name);
            tvUserName.setText(model.getName());

            ImageView imgLevel = (ImageView) view.findViewById(R.id.img_user_level);
            imgLevel.setImageResource(model.getLevel());

            RatingBar imgLike = (RatingBar) view.findViewById(R.id.ratingBar);
            imgLike.setCount(model.getLike());

            TextView tvGeneralComment = (TextView) view.findViewById(R.id.tv_general_comment);
            tvGeneralComment.setText(model.getGeneralComment());

            return view;
        }

        /**
         * Returns the live list that backs the adapter, not a copy.
         */
        public List<MListModel> getData() {
            return datas;
        }
    }
}
