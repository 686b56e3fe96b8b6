/*
 * Home screen made of six tappable LinearLayout tiles. getLayoutId hands BaseActivity the
 * activity_index layout. init looks up each tile and gives it a click listener that passes the
 * application context to one UIHelper show method. The tiles share no state, so each click acts on
 * its own.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;

public class IndexActivity extends BaseActivity {
    /**
     * Each tile reference is null until init runs, is assigned once there, and is read only while
     * its own listener is attached.
     */
    private LinearLayout ll_campsite=null;
    private LinearLayout ll_order=null;
    private LinearLayout ll_with_me=null;
    private LinearLayout ll_activity=null;
    private LinearLayout ll_car=null;
    private LinearLayout ll_user=null;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_index;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        // These lookups depend on activity_index already being the content view; a missing id
        // returns null, and the setOnClickListener call below would then throw.
        ll_campsite=(LinearLayout)findViewById(R.id.ll_campsite);
        ll_order=(LinearLayout)findViewById(R.id.ll_order);
        ll_with_me=(LinearLayout)findViewById(R.id.ll_with_me);
        ll_activity=(LinearLayout)findViewById(R.id.ll_activity);
        ll_car=(LinearLayout)findViewById(R.id.ll_car);
        ll_user=(LinearLayout)findViewById(R.id.ll_user);

        ll_campsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showCampsiteActivity(getApplicationContext());
            }
        });

        // The order tile calls the campsite search-for-service helper rather than a separate order
        // helper.
        ll_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showCampsiteSearchForServiceActivity(getApplicationContext());
            }
        });

        ll_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showRentCarActivity(getApplicationContext());
            }
        });

        ll_with_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showWithMeActivity(getApplicationContext());
            }
        });

        ll_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showCampaignActivity(getApplicationContext());
            }
        });

        ll_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showUserActivity(getApplicationContext());
            }
        });
    }
}
