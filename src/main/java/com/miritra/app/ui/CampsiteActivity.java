/*
 * Hosts the campsite home screen: a three-tab pager of hot, China and world campsite lists, an
 * image banner loaded from the server, a search box and a city picker. The overriding init wires
 * the views and then calls the private init(), which starts the banner request. Its success
 * handler fills flyList with link URLs in the same order as the image URLs passed to
 * initNetBanner, so one banner position indexes both. Pressing Enter, tapping the search container
 * or choosing a city each open the campsite search screen through UIHelper, with the city value as
 * the second argument and the typed keyword as the third.
 */
package com.miritra.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.DataCache;
import com.miritra.app.AppConfig;
import com.miritra.app.R;
import com.miritra.app.base.BaseFragmentActivity;
import com.miritra.app.remote.ChApi;
import com.miritra.app.ui.fragment.CampsiteChinaItemFragment;
import com.miritra.app.ui.fragment.CampsiteHotItemFragment;
import com.miritra.app.ui.fragment.CampsiteWorldItemFragment;
import com.miritra.app.util.DialogUtils;
import com.miritra.app.widget.FlyBanner;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 露营地
 */
public class CampsiteActivity extends BaseFragmentActivity {

    /**
     * Tab title string resources, indexed by pager position; their count sets the tab count that
     * getCount returns.
     */
    private final static int[] TITLE = {R.string.campsite_tab_title_hot, R.string.campsite_tab_title_china, R.string.campsite_tab_title_world};
    /**
     * Tab icons, in the same order as TITLE, so position 0 pairs the hot title with the hot icon.
     */
    private final static int[] ICONS = {R.drawable.campsite_tab_icon_hot, R.drawable.campsite_tab_icon_china, R.drawable.campsite_tab_icon_world};

    private FlyBanner mBannerNet;
    EditText et_search = null;
    TextView tv_position = null;
    LinearLayout search_container_inner = null;

    String config_type = "0005";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_campsite;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);

        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.campsite_actionbar_title));
        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampsiteActivity.this.finish();
            }
        });

        // The indicator is bound only after the pager has its adapter, so it can build its tabs
        // from the adapter's titles and icons.
        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        fly_banner = (FlyBanner) findViewById(R.id.fly_banner);
        fly_banner.setOnItemClickListener(new FlyBanner.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // flyList holds link_url values appended in the same order as the photo_src
                    // values, so the banner position picks the matching link. A position with no
                    // entry, an unusable URI or no app to open it all land in the catch and show a
                    // toast.
                    Uri content_url = Uri.parse(flyList.get(position));
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {

                    DialogUtils.toast(getApplicationContext(), "无法打开该地址");

                }
            }
        });

        search_container_inner = (LinearLayout) findViewById(R.id.search_container_inner);
        search_container_inner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens search with an empty city and whatever keyword is typed, possibly empty;
                // et_search is assigned below, before any click can run this.
                UIHelper.showCampsiteSearchActivity(getApplicationContext(), "", et_search.getText().toString());

            }
        });
        et_search = (EditText) findViewById(R.id.et_search);
        // onKey is a field initialised when the activity is constructed, so it already exists
        // here.
        et_search.setOnKeyListener(onKey);
        tv_position = (TextView) findViewById(R.id.tv_position);
        tv_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogCity();
            }
        });

        init();
    }

    /**
     * Only Enter's key-down is consumed and opens the search, once per press. Every other key
     * returns false, so the EditText still handles normal typing.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {


                // Hides the soft keyboard before moving to the search screen, but only while the
                // input method is active.
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow( v.getApplicationWindowToken(), 0 );

                }
                UIHelper.showCampsiteSearchActivity(getApplicationContext(), "", et_search.getText().toString());
                handled = true;
            }
            return handled;
        }
    };

    private void init() {
        getBanner();

    }

    /**
     * Requests the banner list. If state is "success", each item supplies one image path and one
     * link, in matching order. Any other state toasts the server's error_message. Malformed JSON
     * is only logged, and a network failure does nothing; in both cases initNetBanner is not
     * called.
     */
    private void getBanner() {
        ChApi.getBanner(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // new String(byte[]) decodes the body with the platform's default charset.
                    final JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getString("state").equals("success")) {
                        final JSONArray jArray = object.getJSONArray("items");
                        String[] imgUrl = new String[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {

                            final JSONObject o = jArray.getJSONObject(i);
                            imgUrl[i] = o.getString("photo_src");
                            flyList.add(o.getString("link_url"));

                        }
                        // An empty items array still reaches initNetBanner, which then falls back
                        // to the default image.
                        initNetBanner(imgUrl);
                    } else {
                        // If error_message is absent, getString throws, and the catch below logs
                        // the exception instead of showing a toast.
                        DialogUtils.toast(getApplicationContext(), object.getString("error_message"));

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

    /**
     * 城市列表
     */
    private void showDialogCity() {
        // With an empty city cache, this only calls DataCache.getCityList and returns without a
        // dialog, so a later tap is needed to pick a city.
        if (DataCache.LIST_CITY_CONTENT.size() == 0) {
            DataCache.getCityList(getApplicationContext());
        } else {
            // Dialog entries are the display names in LIST_CITY_CONTENT order. Each name is also a
            // key into LIST_CITY, whose map gives the "value" sent as the city argument.
            final String items[] = DataCache.LIST_CITY_CONTENT.toArray(new String[DataCache.LIST_CITY_CONTENT.size()]);


            new AlertDialog.Builder(this).setTitle("请点击选择地点").setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Searches for the chosen city with an empty keyword, then shows the chosen
                    // name in the position label.
                    UIHelper.showCampsiteSearchActivity(getApplicationContext(), DataCache.LIST_CITY.get(items[which]).get("value"), "");
                    tv_position.setText(items[which]);
                }
            }).show();
        }
    }

    /******************* 网络轮播 ********************************************/
    private FlyBanner fly_banner = null;

    private List<String> flyList = new ArrayList<String>(); // 轮播跳转地址

    /**
     * 初始化网络轮播
     */
    private void initNetBanner(String[] mImagesUrl) {
        // Looked up by the same view id as fly_banner, so both fields refer to one banner.
        mBannerNet = (FlyBanner) findViewById(R.id.fly_banner);
        if (mImagesUrl.length != 0) {
            List<String> imagesUrl = new ArrayList<String>();
            for (int i = 0; i < mImagesUrl.length; i++) {
                // Server paths are relative; for example a photo_src of "banner/1.jpg" becomes
                // AppConfig.DEFAULT_IMAGE_PATH + "banner/1.jpg".
                imagesUrl.add(AppConfig.DEFAULT_IMAGE_PATH + mImagesUrl[i]);
            }
            mBannerNet.setImagesUrl(imagesUrl);
        } else {
            // With no images, one bundled drawable is shown instead.
            List<Integer> defaultImages = new ArrayList<Integer>();
            defaultImages.add(R.drawable.index_banner_default);
            mBannerNet.setDefaultImages(defaultImages);
        }
    }

    /**
     * Supplies the three tab fragments and, for the indicator, their titles and icons.
     */
    class TabPageIndicatorAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions other than 0 to 2 return null; getCount keeps the pager within
            // TITLE.length, which is 3.
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new CampsiteHotItemFragment();
                    break;
                case 1:
                    fragment = new CampsiteChinaItemFragment();
                    break;
                case 2:
                    fragment = new CampsiteWorldItemFragment();
                    break;

                default:
                    break;
            }

            return fragment;
        }

        @Override
        public int getIconResId(int index) {
            // The modulo keeps any index inside the array: with three icons, index 4 maps to 4 % 3
            // = 1, the China icon.
            return ICONS[index % ICONS.length];
        }

        @Override
        public int getCount() {
            return TITLE.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Wraps the position the same way as getIconResId, then resolves the title resource to
            // text.
            return res.getString(TITLE[position % TITLE.length]);
        }
    }

}
