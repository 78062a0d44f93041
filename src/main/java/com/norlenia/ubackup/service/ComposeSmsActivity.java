/*
 * An activity whose onCreate only calls the base class and sets no layout.
 */
package com.norlenia.ubackup.service;

import android.app.Activity;
import android.os.Bundle;

public class ComposeSmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
