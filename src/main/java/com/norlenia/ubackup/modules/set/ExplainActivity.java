/*
 * Static explanation screen whose only action is the back row, which finishes it.
 */
package com.norlenia.ubackup.modules.set;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.util.AppUtils;

/**
 * 说明
 */
public class ExplainActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rlBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pocket devices get the black layout. Both layouts must provide rl_back, which is looked
        // up right after.
        if (!AppUtils.isPocketDevice()) {
            setContentView(R.layout.activity_explain);
        } else {
            setContentView(R.layout.activity_explain_black);
        }
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int tag = v.getId();
        switch (tag) {
            case R.id.rl_back:
                finish();
                break;
            default:
                break;
        }
    }
}
