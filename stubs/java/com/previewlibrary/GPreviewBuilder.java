// Stand-in for the ImagePreview library's (com.previewlibrary) GPreviewBuilder that starts the picture preview.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.previewlibrary.enitity.IThumbViewInfo;

import java.util.ArrayList;
import java.util.List;

/** Collects the pictures, start index and indicator type, then opens GPreviewActivity. */
public class GPreviewBuilder {

    public enum IndicatorType {
        Number
    }

    private final Activity activity;
    private final Intent intent;
    private List<IThumbViewInfo> data = new ArrayList<>();

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, GPreviewActivity.class);
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public static GPreviewBuilder from(Fragment fragment) {
        return new GPreviewBuilder(fragment.getActivity());
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> list) {
        data = new ArrayList<IThumbViewInfo>(list);
        return this;
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setSingleData(T info) {
        data = new ArrayList<>();
        data.add(info);
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(GPreviewActivity.EXTRA_INDEX, index);
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        intent.putExtra(GPreviewActivity.EXTRA_TYPE, type);
        return this;
    }

    public void start() {
        // A whole album can pass the Binder size limit of an Intent, so the list is handed over in memory.
        GPreviewActivity.pending = data;
        activity.startActivity(intent);
    }
}
