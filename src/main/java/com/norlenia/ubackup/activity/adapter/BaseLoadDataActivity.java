package com.norlenia.ubackup.activity.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.norlenia.ubackup.activity.BaseActivity;

/**
 * Sets getResId() as content, then loads data with preloadDataInThread on a worker thread and hands
 * it to OnLoadDataFinish on the main thread.
 */
public abstract class BaseLoadDataActivity extends BaseActivity {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract int getResId();

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * Runs off the main thread; must not touch views.
     */
    protected abstract void preloadDataInThread();

    protected abstract void OnLoadDataFinish();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId());
        initView();
        initListener();
        new Thread(new Runnable() {
            @Override
            public void run() {
                preloadDataInThread();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            OnLoadDataFinish();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
