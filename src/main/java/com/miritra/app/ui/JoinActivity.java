/*
 * Screen with a back button that finishes the activity and a toggle image that shows or hides a
 * content block, with the current state kept in isHide.
 */
package com.miritra.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritra.app.R;
import com.miritra.app.base.BaseActivity;

public class JoinActivity extends BaseActivity {
    /**
     * False at start means the content is visible; the flag is flipped after every tap.
     */
    private boolean isHide = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_join;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        ImageButton btn_actionbar_back = (ImageButton) findViewById(R.id.btn_back);
        btn_actionbar_back.setVisibility(View.VISIBLE);
        TextView tv_actionbar_title = (TextView) findViewById(R.id.tv_actionbar_title);
        tv_actionbar_title.setText(getResources().getString(R.string.join_actionbar_title));

        btn_actionbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both views are final so the anonymous listener can capture them.
        final ImageView btn_up_down = (ImageView) this.findViewById(R.id.btn_hide);
        final LinearLayout ll_join_content = (LinearLayout) this.findViewById(R.id.ll_join_content);
        btn_up_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch reads the state before the flip. From the start, the first tap takes
                // the else path, swaps in btn_join_down and sets the content to GONE, which also
                // frees its layout space; the second tap restores btn_join_up and VISIBLE.
                if (isHide) {
                    btn_up_down.setImageDrawable(res.getDrawable(R.drawable.btn_join_up,null));
                    ll_join_content.setVisibility(View.VISIBLE);
                } else {
                    btn_up_down.setImageDrawable(res.getDrawable(R.drawable.btn_join_down,null));
                    ll_join_content.setVisibility(View.GONE);
                }

                isHide = !isHide;
            }
        });
    }


}
