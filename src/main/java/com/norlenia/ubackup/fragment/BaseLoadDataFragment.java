package com.norlenia.ubackup.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates getResId(), then loads data with preloadDataInThread on a worker thread and hands it to
 * OnLoadDataFinish on the main thread.
 */
public abstract class BaseLoadDataFragment extends Fragment {
    protected View root;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    protected abstract int getResId();

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * Runs off the main thread; must not touch views.
     */
    protected abstract void preloadDataInThread();

    protected abstract void OnLoadDataFinish();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getResId(), container, false);
        initView();
        initListener();
        initData();
        return root;
    }

    /**
     * Reloads the data; also called again by the subclasses' broadcast receivers.
     */
    public void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                preloadDataInThread();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may be gone when the load ends after the fragment was closed.
                        if (getView() != null) {
                            OnLoadDataFinish();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
    }
}
