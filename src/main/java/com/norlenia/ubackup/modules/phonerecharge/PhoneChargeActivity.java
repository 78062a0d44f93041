package com.norlenia.ubackup.modules.phonerecharge;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;

/**
 * Entry screen of the find tab; shows only its title bar (the title is the manifest label).
 */
public class PhoneChargeActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
    }
}
